package com.tf.webtop.launcher;

import java.util.Enumeration;

/**
 * Update manifest: one "path=size,version" line per file.
 */
class FileManifest extends ChainedProperties {

	/**
	 * Sum of the sizes of the files listed in a diff.
	 */
	int total;

	/**
	 * @return the remote entries that this manifest lacks or holds with
	 *         another value. A remote name ending in "_" + platform is
	 *         compared with the name without that suffix, as installed.
	 */
	FileManifest diff(FileManifest remote) {
		FileManifest result = new FileManifest();
		String suffix = "_" + Updater.platformName;
		for (Enumeration names = remote.keys(); names.hasMoreElements();) {
			String name = (String) names.nextElement();
			String value = remote.getProperty(name);
			String localName = name.endsWith(suffix) ? name.substring(0, name.length() - suffix.length()) : name;
			if (!value.equals(getProperty(localName))) {
				result.put(name, value);
				result.total += Integer.parseInt(value.substring(0, value.indexOf(',')).trim());
			}
		}
		return result;
	}
}
