package com.tf.webtop.launcher;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

/**
 * Operating system and Linux distribution checks.
 */
public class Platform {

	private static final String osName = System.getProperty("os.name", "");

	/**
	 * @return 1 on Windows, 2 on Mac, 3 on Linux, 0 elsewhere
	 */
	public static int getPlatformId() {
		if (osName.startsWith("Windows"))
			return 1;
		if (isMac())
			return 2;
		if (isLinux())
			return 3;
		return 0;
	}

	public static boolean isLinux() {
		return osName.startsWith("Linux");
	}

	public static boolean isMac() {
		return osName.startsWith("Mac");
	}

	public static boolean isMacOSX() {
		return osName.startsWith("Mac OS X");
	}

	/**
	 * The Windows URL handler needs the URL quoted.
	 */
	public static boolean requiresQuotedUrl() {
		return getPlatformId() == 1;
	}

	/**
	 * Windows replaces the installed files only after the running program ends.
	 */
	public static boolean runsInstallerOnShutdown() {
		return getPlatformId() == 1;
	}

	public static boolean isFedora() {
		return new File("/etc/fedora-release").exists() || hasId("fedora");
	}

	public static boolean isRedHat() {
		return new File("/etc/redhat-release").exists() || hasId("rhel");
	}

	public static boolean isHaansoft() {
		return new File("/etc/haansoft-release").exists() || hasId("haansoft");
	}

	public static boolean isBooyo() {
		return new File("/etc/booyo-release").exists() || hasId("booyo");
	}

	public static boolean isUbuntu() {
		return hasId("ubuntu");
	}

	public static boolean isDebian() {
		return new File("/etc/debian_version").exists() || hasId("debian");
	}

	public static boolean isAsianuxUmpc() {
		return readRelease("/etc/asianux-release").contains("UMPC");
	}

	public static boolean isUmpc() {
		return readRelease("/etc/lsb-release").contains("UMPC") || readRelease("/etc/os-release").contains("UMPC");
	}

	/**
	 * A distribution derived from Ubuntu, such as Linux Mint.
	 */
	public static boolean isUbuntuCompatible() {
		return (" " + releaseValue("/etc/os-release", "ID_LIKE") + " ").contains(" ubuntu ");
	}

	/**
	 * Sets the desktop text settings for the application about to load.
	 */
	public static void setupEnvironment() {
		System.setProperty("awt.useSystemAAFontSettings", "on");
		System.setProperty("swing.aatext", "true");
	}

	public static boolean needsEnvironmentSetup() {
		return System.getProperty("awt.useSystemAAFontSettings") == null;
	}

	private static boolean hasId(String id) {
		return id.equalsIgnoreCase(releaseValue("/etc/os-release", "ID"))
				|| id.equalsIgnoreCase(releaseValue("/etc/lsb-release", "DISTRIB_ID"));
	}

	/**
	 * @return the unquoted value of a KEY=value line, or "" when there is none
	 */
	private static String releaseValue(String path, String key) {
		for (String line : readRelease(path).split("\n")) {
			if (line.startsWith(key + "=")) {
				return line.substring(key.length() + 1).replace("\"", "").trim();
			}
		}
		return "";
	}

	private static String readRelease(String path) {
		StringBuilder text = new StringBuilder();
		BufferedReader br = null;
		try {
			br = new BufferedReader(new FileReader(path));
			String line;
			while ((line = br.readLine()) != null) {
				text.append(line).append('\n');
			}
		}
		catch (IOException e) {
		}
		finally {
			if (br != null)
				try { br.close(); } catch (IOException e) {}
		}
		return text.toString();
	}
}
