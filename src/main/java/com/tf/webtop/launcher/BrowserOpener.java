/*
 * Hands a URL to the desktop's opener command: rundll32 on Windows, open on Mac, xdg-open on every
 * other system.
 */
package com.tf.webtop.launcher;

import java.io.IOException;

/**
 * Opens a URL in the desktop's browser.
 */
public class BrowserOpener {

	public static void open(String url) throws IOException {
		String[] command;
		if (Platform.getPlatformId() == 1) {
			command = new String[] { "rundll32", "url.dll,FileProtocolHandler", url };
		}
		else if (Platform.isMac()) {
			command = new String[] { "open", url };
		}
		else {
			command = new String[] { "xdg-open", url };
		}
		// Returns as soon as the process starts, without waiting for the opener or checking its
		// exit code.
		Runtime.getRuntime().exec(command);
	}
}
