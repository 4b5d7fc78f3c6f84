/*
 * Stand-in for the update server, which is also the online server that the
 * launcher's Online mode checks. Serves FOLDER, laid out as the server's copy of
 * HOME, on this machine only:
 *   java stubs/UpdateServer.java PORT FOLDER
 * GET any path: 200 (the online check).
 * POST any path but /download (tfo.updater.url): answers the download address.
 * POST /download: the body is a path under FOLDER; answers that file, or 404.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;

public class UpdateServer {

	public static void main(String[] args) throws IOException {
		start(Integer.parseInt(args[0]), new File(args[1]));
	}

	public static HttpServer start(int port, final File folder) throws IOException {
		final String root = folder.getCanonicalPath() + File.separator;
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", exchange -> {
			String body = new String(exchange.getRequestBody().readAllBytes(), "UTF-8").trim();
			System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + body);
			if (!exchange.getRequestMethod().equals("POST")) {
				send(exchange, 200, new byte[0]);
			}
			else if (!exchange.getRequestURI().getPath().equals("/download")) {
				String address = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/download";
				send(exchange, 200, address.getBytes("UTF-8"));
			}
			else {
				File file = new File(root, body);
				if (!file.getCanonicalPath().startsWith(root)) {
					send(exchange, 403, new byte[0]);
				}
				else if (!file.isFile()) {
					send(exchange, 404, new byte[0]);
				}
				else {
					try (InputStream in = new FileInputStream(file)) {
						exchange.sendResponseHeaders(200, file.length());
						in.transferTo(exchange.getResponseBody());
					}
					exchange.close();
				}
			}
		});
		server.start();
		System.out.println("UpdateServer on http://127.0.0.1:" + server.getAddress().getPort() + " serving " + root);
		return server;
	}

	static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		exchange.getResponseBody().write(body);
		exchange.close();
	}
}
