/*
 * Helpers that start the HTTP server class compiled from stubs, build its base URL, and copy a
 * folder tree.
 */
package com.tf.webtop.launcher;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.stream.Stream;

import com.sun.net.httpserver.HttpServer;

/**
 * Starts the stand-ins of stubs/, which Maven compiles with the tests.
 */
class Stubs {

	static final File UPDATE_DATA = new File("stubs/update-data");

	/**
	 * Starts stubs/UpdateServer.java on a free port of this machine.
	 */
	static HttpServer startServer(File folder) throws Exception {
		// Reflection is used because UpdateServer is in the default package, which a named package
		// cannot import. Port 0 lets the system choose a free port.
		return (HttpServer) Class.forName("UpdateServer").getDeclaredMethod("start", int.class, File.class)
				.invoke(null, 0, folder);
	}

	static String url(HttpServer server) {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	static File copy(File from, File to) throws IOException {
		try (Stream<Path> paths = Files.walk(from.toPath())) {
			for (Path path : (Iterable<Path>) paths::iterator) {
				// Maps each walked path to the same relative place under the target folder.
				Path target = to.toPath().resolve(from.toPath().relativize(path).toString());
				if (!Files.isDirectory(path)) {
					// Folders are created only as parents of copied files, so empty folders are
					// not copied.
					Files.createDirectories(target.getParent());
					Files.copy(path, target, StandardCopyOption.REPLACE_EXISTING);
				}
			}
		}
		return to;
	}
}
