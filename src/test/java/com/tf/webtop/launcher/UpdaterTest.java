/*
 * Tests share one temporary home and one temporary copy of the server data, set up once along with
 * system properties pointing at both. Each test empties home first, so every update starts with
 * nothing installed. Tests that damage server files restore them in finally. RecordingUpdater puts
 * message boxes and exit into a queue. pressStart shows the dialog, clicks the first button, and
 * waits for the first queued message. Tests then inspect files under home/sys/package and the
 * saved manifest update.properties_linux.
 */
package com.tf.webtop.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Locale;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

/**
 * Drives the updater in this JVM under a display, against the update server
 * stand-in serving a copy of stubs/update-data.
 */
public class UpdaterTest {

	/**
	 * Kept for the whole class because the system properties name it; only its contents are
	 * removed between tests.
	 */
	static File home;

	static File serverData;

	static HttpServer server;

	@BeforeClass
	public static void startServer() throws Exception {
		home = Files.createTempDirectory("home").toFile();
		// A copy, so tests can rename or overwrite server files without touching
		// stubs/update-data.
		serverData = Stubs.copy(Stubs.UPDATE_DATA, Files.createTempDirectory("server").toFile());
		server = Stubs.startServer(serverData);
		// read once, when Launcher and Updater load
		System.setProperty("tfo.home", home.getPath());
		System.setProperty("tfo.sysfolder", "sys");
		System.setProperty("tfo.updater.url", Stubs.url(server) + "/update");
		// A relative name that launchExecutable is expected to find under tfo.sys.dir, which is
		// home here.
		System.setProperty("tfo.updater.executable", "install.sh");
		System.setProperty("tfo.sys.dir", home.getPath());
		System.setProperty("tfo.main.class", "OfficeApp");
		System.setProperty("tfo.startup.library", "office.jar");
		// The expected texts are English; the Korean check resets this default in finally.
		Locale.setDefault(Locale.ENGLISH);
	}

	@AfterClass
	public static void stopServer() {
		server.stop(0);
	}

	@Before
	public void emptyHome() throws Exception {
		for (File f : home.listFiles()) {
			// Reverse path order puts each child before its parent, so folders are already empty
			// when File.delete reaches them.
			Files.walk(f.toPath()).map(java.nio.file.Path::toFile).sorted((a, b) -> b.getPath().compareTo(a.getPath()))
					.forEach(File::delete);
		}
	}

	/**
	 * The updater with its message boxes and its exit recorded instead of shown.
	 */
	static class RecordingUpdater extends Updater {
		/**
		 * Filled from whatever thread shows a message or exits; pressStart waits on it.
		 */
		final BlockingQueue<String> messages = new LinkedBlockingQueue<>();

		@Override
		public void showMessageDialog(Component parent, String message) {
			messages.add(message);
		}

		@Override
		public void exit() {
			// Disposes the dialog so no window lingers, then queues "exit" for the tests to wait
			// on.
			dialog.dispose();
			messages.add("exit");
		}

		String pressStart() throws Exception {
			run();
			buttonPanel.firstButton.doClick();
			// Returns null if no message arrives within 30 seconds.
			return messages.poll(30, TimeUnit.SECONDS);
		}
	}

	File installed(String name) {
		return new File(home, "sys/package/" + name);
	}

	@Test
	public void startDownloadsAndInstallsTheNewFilesThenFindsNothingNew() throws Exception {
		RecordingUpdater updater = new RecordingUpdater();
		// True because home is empty while the server lists files.
		assertTrue(updater.isDownloadReady());
		assertEquals(Updater.successMessage, updater.pressStart());
		// After the success message, the updater exits on its own.
		assertEquals("exit", updater.messages.poll(10, TimeUnit.SECONDS));

		assertTrue(installed("readme.txt").isFile());
		assertTrue(installed("settings.cfg").isFile());
		// A file with the platform suffix is installed under the name without the suffix.
		assertFalse(installed("settings.cfg_linux").exists());
		assertTrue(installed("help/index.txt").isFile());
		// The package is unpacked into help/ and not kept as a file.
		assertFalse(installed("help.package").exists());
		assertFalse(installed("extra.txt").exists());
		assertTrue(installed("notes.txt").isFile());
		FileManifest local = new FileManifest();
		try (FileInputStream in = new FileInputStream(installed("update.properties_linux"))) {
			local.load(in);
		}
		// The entry is size,version under the path without the platform suffix.
		assertEquals("35,2.1", local.getProperty("sys/package/settings.cfg"));
		assertEquals(4, local.size());

		RecordingUpdater again = new RecordingUpdater();
		// The second run compares the saved manifest with the server and finds nothing to fetch.
		assertFalse(again.isDownloadReady());
		assertEquals(Updater.latestVersionMessage, again.pressStart());
		// This run's dialog is still open, so the test disposes it.
		again.exit();
	}

	@Test
	public void fileMissingOnTheServerIsLeftOutOfTheSavedManifest() throws Exception {
		File readme = new File(serverData, "sys/package/readme.txt");
		File aside = new File(serverData, "readme.txt");
		// Moving the file out of sys/package makes /download answer 404 for it.
		assertTrue(readme.renameTo(aside));
		try {
			assertEquals(Updater.successMessage, new RecordingUpdater().pressStart());
		}
		finally {
			aside.renameTo(readme);
		}
		String manifest = new String(Files.readAllBytes(installed("update.properties_linux").toPath()));
		assertFalse(manifest, manifest.contains("readme.txt"));
		// Other files are still recorded, so only the missing one is left out.
		assertTrue(manifest, manifest.contains("notes.txt"));
	}

	@Test
	public void packageThatFailsToUnpackShowsTheFailureAndSavesNoManifest() throws Exception {
		File help = new File(serverData, "sys/package/help.package");
		byte[] zip = Files.readAllBytes(help.toPath());
		// Zeros of the same length keep the file size but make the package unreadable.
		Files.write(help.toPath(), new byte[zip.length]);
		RecordingUpdater updater = new RecordingUpdater();
		try {
			assertEquals(Updater.failMessage, updater.pressStart());
		}
		finally {
			Files.write(help.toPath(), zip);
		}
		// No manifest is saved, so the next run tries the whole update again.
		assertFalse(installed("update.properties_linux").exists());
		updater.exit();
	}

	@Test
	public void cancelDuringTheLastDownloadInstallsNothingAndShowsTheFirstView() throws Exception {
		RecordingUpdater updater = new RecordingUpdater() {
			int files;

			@Override
			public void onFileStart(String file, int length) {
				super.onFileStart(file, length);
				// The counter reaches updates.size() on the last file, and the third button
				// cancels the update then.
				if (++files == downloader.updates.size()) {
					buttonPanel.thirdButton.doClick();
				}
			}
		};
		assertEquals(Updater.cancelMessage, updater.pressStart());
		assertFalse(installed("update.properties_linux").exists());
		assertFalse(installed("readme.txt").exists());
		// After a cancel, the first view and its start button are showing again.
		assertTrue(updater.progressView.textPanel.isShowing());
		assertTrue(updater.buttonPanel.firstButton.isShowing());
		updater.exit();
	}

	@Test
	public void unreachableServerShowsTheFailureMessage() throws Exception {
		// Starting and then stopping the server yields a port with no listener.
		HttpServer stopped = Stubs.startServer(serverData);
		stopped.stop(0);
		RecordingUpdater updater = new RecordingUpdater();
		updater.downloader.setServerUrl(Stubs.url(stopped) + "/update");
		assertFalse(updater.isDownloadReady());
		assertEquals(Updater.failMessage, updater.pressStart());
		updater.exit();
	}

	@Test
	public void confirmUpdateAnswersOkAndEscapeCancels() throws Exception {
		Updater updater = new Updater();
		// confirmUpdate blocks until answered, so confirm runs it on its own thread.
		assertTrue(confirm(updater, true));
		assertFalse(confirm(updater, false));
		// The dialog reference is cleared once an answer is given.
		assertNull(updater.confirmDialog);
	}

	boolean confirm(Updater updater, boolean ok) throws Exception {
		FutureTask<Boolean> answer = new FutureTask<>(updater::confirmUpdate);
		new Thread(answer).start();
		// Waits with no time limit until the dialog exists and is visible.
		while (updater.confirmDialog == null || !updater.confirmDialog.isShowing()) {
			Thread.sleep(50);
		}
		JComponent root = updater.confirmDialog.getRootPane();
		// The button click and the key action run on the Swing event thread.
		SwingUtilities.invokeAndWait(() -> {
			if (ok) {
				button(updater.confirmDialog.getContentPane(), Updater.okButtonLabel).doClick();
			}
			else {
				// Runs the action bound to ESCAPE in the root pane, the same as pressing the key.
				Object key = root.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT)
						.get(KeyStroke.getKeyStroke("ESCAPE"));
				root.getActionMap().get(key).actionPerformed(null);
			}
		});
		return answer.get(10, TimeUnit.SECONDS);
	}

	static AbstractButton button(Container container, String label) {
		for (Component c : container.getComponents()) {
			// Searches depth-first and returns the first button with that exact text, or null.
			AbstractButton found = c instanceof AbstractButton && label.equals(((AbstractButton) c).getText())
					? (AbstractButton) c : c instanceof Container ? button((Container) c, label) : null;
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	@Test
	public void launchExecutableRunsTheInstallerFromHome() throws Exception {
		File installer = new File(home, "install.sh");
		// The script touches "installed" next to itself, which proves it ran from home.
		Files.write(installer.toPath(), "#!/bin/sh\ntouch \"$(dirname \"$0\")/installed\"\n".getBytes());
		installer.setExecutable(true);
		Updater.launchExecutable();
		// Polls for up to 5 seconds, because the script runs as a separate process.
		for (int i = 0; i < 50 && !new File(home, "installed").exists(); i++) {
			Thread.sleep(100);
		}
		assertTrue(new File(home, "installed").exists());
	}

	@Test
	public void textsFollowTheLocaleAndTheClientIdIsTheRegisteredKey() throws Exception {
		Files.write(new File(home, "tfoini.properties").toPath(), "Name=x\nRegisteredKey=KEY-123\n".getBytes());
		Updater updater = new Updater();
		assertEquals("Sample Suite Automatic Update", Updater.dialogTitle);
		assertEquals("Start", Updater.startButtonLabel);

		PrintStream out = System.out;
		ByteArrayOutputStream requests = new ByteArrayOutputStream();
		// The server runs in this JVM and prints each request line to System.out, so the request
		// is captured here.
		System.setOut(new PrintStream(requests, true));
		try {
			updater.isDownloadReady();
		}
		finally {
			System.setOut(out);
		}
		// The POST body must be the registered key, the language and the platform, joined by
		// colons.
		assertTrue(requests.toString(), requests.toString().contains("POST /update KEY-123:en:linux"));

		Locale.setDefault(Locale.KOREA);
		try {
			// A new Updater reloads the static texts for the current default locale.
			new Updater();
			assertEquals("Sample Suite 자동 업데이트", Updater.dialogTitle);
			assertEquals("시작", Updater.startButtonLabel);
		}
		finally {
			Locale.setDefault(Locale.ENGLISH);
		}
	}

	@Test
	public void updateModeOpensTheUpdaterInsteadOfTheApplication() throws Exception {
		Launcher launcher = new Launcher(new String[] { "Offline", "Update", "x" });
		// Waits up to 100 × 50 ms = 5 s for the dialog, which appears asynchronously.
		for (int i = 0; i < 100 && (launcher.updater.dialog == null || !launcher.updater.dialog.isShowing()); i++) {
			Thread.sleep(50);
		}
		assertTrue(launcher.updater.dialog.isShowing());
		assertEquals(Updater.dialogTitle, launcher.updater.dialog.getTitle());
		launcher.updater.dialog.dispose();
	}

	@Test
	public void linuxWindowsDrawWithTheDistributionFontConfiguration() throws Exception {
		File config = new File(System.getProperty("sun.awt.fontconfig"));
		// The property must name a file in .tfo3 under user.home, and that file must exist.
		assertEquals(new File(System.getProperty("user.home"), ".tfo3"), config.getParentFile());
		assertTrue(config.isFile());

		BufferedImage image = new BufferedImage(100, 20, BufferedImage.TYPE_INT_RGB);
		Graphics g = image.getGraphics();
		g.setFont(new Font("Dialog", Font.PLAIN, 12));
		g.drawString("Update", 2, 15);
		boolean drawn = false;
		for (int x = 0; x < 100; x++) {
			// Any pixel on row 10 that differs from the corner background means the text was
			// drawn.
			drawn |= image.getRGB(x, 10) != image.getRGB(0, 0);
		}
		assertTrue(drawn);
	}
}
