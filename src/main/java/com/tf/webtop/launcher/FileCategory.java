package com.tf.webtop.launcher;

import java.util.Properties;

/**
 * Keys of the server's tfo.txp file. Each lists comma-separated file names
 * under the package folder that the update keeps or drops.
 */
enum FileCategory {
	INCLUDE("include", true),
	EXCLUDE("exclude", false);

	final String key;

	final boolean included;

	FileCategory(String key, boolean included) {
		this.key = key;
		this.included = included;
	}

	String[] getFiles(Properties props) {
		String files = props.getProperty(key, "").trim();
		return files.length() == 0 ? new String[0] : files.split("\\s*,\\s*");
	}

	boolean isIncluded() {
		return included;
	}
}
