/*
 * Each test gets a fresh temporary home holding sys/package/office.jar with the OfficeApp class,
 * runs the launcher in a child java process, then checks the exit code and console text, or the
 * browser log. The launch method points user.home and tfo.home at that home and puts the stubs
 * folder first on PATH, so the opener command the launcher runs is looked up there first. It also
 * passes the log path in BROWSER_LOG. Online tests start the HTTP server from Stubs and write its
 * URL into home/server.info.
 */
package com.tf.webtop.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import org.junit.Before;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

/**
 * Starts the launcher as its users do, in its own JVM with only the program's
 * classes on the class path.
 */
public class LauncherTest {

	File home;

	File browserLog;

	@Before
	public void makeHome() throws Exception {
		home = Files.createTempDirectory("home").toFile();
		browserLog = new File(home, "browser.log");
		// home/sys/package matches -Dtfo.sysfolder=sys, so the office.jar named in LIBRARIES
		// resolves to this file.
		File jar = new File(home, "sys/package/office.jar");
		jar.getParentFile().mkdirs();
		try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar));
				InputStream in = getClass().getResourceAsStream("/OfficeApp.class")) {
			out.putNextEntry(new JarEntry("OfficeApp.class"));
			in.transferTo(out);
		}
	}

	/**
	 * @return the exit code, a newline and what the launcher printed
	 */
	String launch(String... args) throws Exception {
		// The class path holds only the location Launcher was loaded from, so OfficeApp is
		// reachable only through office.jar.
		List<String> command = new ArrayList<>(Arrays.asList(System.getProperty("java.home") + "/bin/java",
				"-cp", new File(Launcher.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath(),
				"-Duser.home=" + home, "-Dtfo.home=" + home, "-Dtfo.sysfolder=sys"));
		command.addAll(Arrays.asList(args));
		// Merges stderr into the output, so exception text such as ClassNotFoundException shows up
		// in the result.
		ProcessBuilder builder = new ProcessBuilder(command).redirectErrorStream(true);
		builder.environment().put("PATH", new File("stubs").getAbsolutePath() + ":" + System.getenv("PATH"));
		builder.environment().put("BROWSER_LOG", browserLog.getPath());
		Process process = builder.start();
		// Reads all output before waitFor, so the child cannot block on a full pipe.
		String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		return process.waitFor() + "\n" + output;
	}

	static final String APP = "-Dtfo.main.class=OfficeApp";

	/**
	 * missing.jar comes first; the offline test still expects exit 0, so a listed jar that is
	 * absent does not stop the launch.
	 */
	static final String LIBRARIES = "-Dtfo.startup.library=missing.jar;office.jar";

	static final String LAUNCHER = "com.tf.webtop.launcher.Launcher";

	@Test
	public void offlineLaunchRunsTheMainClassFromThePackageJars() throws Exception {
		String result = launch(APP, LIBRARIES, LAUNCHER, "Offline", "write", "x", "/tmp/a.doc");
		assertTrue(result, result.startsWith("0\n"));
		assertTrue(result, result.contains("OfficeApp started with [Offline, write, x, /tmp/a.doc]"));
		assertTrue(result, result.contains("tfo.common.acl=null"));
		// prepareEnvironment ran first
		assertTrue(result, result.contains("awt.useSystemAAFontSettings=on"));
	}

	@Test
	public void missingPropertyOrMainClassStopsTheLaunch() throws Exception {
		// LIBRARIES is left out here, which must end the launch with exit code 1.
		String result = launch(APP, LAUNCHER, "Offline", "write");
		assertTrue(result, result.startsWith("1\n"));
		assertTrue(result, result.contains("System property [tfo.startup.library] is required"));

		result = launch("-Dtfo.main.class=NoSuchApp", LIBRARIES, LAUNCHER, "Offline", "write");
		assertTrue(result, result.startsWith("1\n"));
		assertTrue(result, result.contains("java.lang.ClassNotFoundException: NoSuchApp"));
	}

	@Test
	public void onlineModeOpensTheOnlineEditorInTheBrowser() throws Exception {
		HttpServer server = Stubs.startServer(Stubs.UPDATE_DATA);
		try {
			// This URL is written with a trailing newline, and the other online test writes it
			// without one.
			Files.write(new File(home, "server.info").toPath(), (Stubs.url(server) + "\n").getBytes());
			// Expected URL: backslashes become slashes, then the path is form-encoded, so ':'
			// becomes %3A, '/' becomes %2F and the space becomes '+'. The "x" argument does not
			// appear.
			launch(APP, LIBRARIES, LAUNCHER, "Online", "write", "x", "C:\\docs\\a b.doc");
			launch(APP, LIBRARIES, LAUNCHER, "Online", "calc");
		}
		finally {
			server.stop(0);
		}
		// Polls for up to 50 × 100 ms = 5 s, because the opener runs as its own process and may
		// write after the launcher exits.
		for (int i = 0; i < 50 && readLines(browserLog).size() < 2; i++) {
			Thread.sleep(100);
		}
		List<String> opened = readLines(browserLog);
		assertTrue(opened.contains(Stubs.url(server) + "/view.jsp?open=file:///C%3A%2Fdocs%2Fa+b.doc&app=WRITE_EDITOR"));
		assertTrue(opened.contains(Stubs.url(server) + "/view.jsp?app=CALC_EDITOR"));
		assertEquals(2, opened.size());
	}

	@Test
	public void onlineModeWithoutServerOrOfflineSessionStartsNothing() throws Exception {
		HttpServer server = Stubs.startServer(Stubs.UPDATE_DATA);
		// Stopping the server at once leaves a known port with nothing listening on it.
		server.stop(0);
		Files.write(new File(home, "server.info").toPath(), Stubs.url(server).getBytes());
		String result = launch(APP, LIBRARIES, LAUNCHER, "Online", "write", "x", "/tmp/a.doc");
		// Gives a late opener half a second to write to the log before the test checks that
		// nothing was written.
		Thread.sleep(500);
		assertFalse(result, result.contains("OfficeApp started"));
		assertFalse(browserLog.exists());
	}

	static List<String> readLines(File file) throws Exception {
		// A log that was never created counts as no lines.
		return file.exists() ? Files.readAllLines(file.toPath()) : new ArrayList<String>();
	}
}
