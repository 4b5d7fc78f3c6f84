package com.tf.webtop.launcher;

import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;
import java.util.MissingResourceException;

/**
 * Reads UTF-8 resource files for a locale: the base file, then the language
 * file, then the language and country file, each falling back to the one
 * before it.
 */
class ResourceLoader {

	final ChainedProperties properties;

	final String baseName;

	ResourceLoader(String baseName, ChainedProperties properties) {
		this.baseName = baseName;
		this.properties = properties;
	}

	static ResourceLoader getLoader(String baseName, Locale locale, ClassLoader classLoader) {
		String path = baseName.replace('.', '/');
		ChainedProperties properties = load(null, classLoader, path + ".properties");
		if (locale.getLanguage().length() > 0) {
			path += "_" + locale.getLanguage();
			properties = load(properties, classLoader, path + ".properties");
			if (locale.getCountry().length() > 0) {
				properties = load(properties, classLoader, path + "_" + locale.getCountry() + ".properties");
			}
		}
		return new ResourceLoader(baseName, properties);
	}

	/**
	 * @return the properties read from the named resource on top of parent,
	 *         or parent itself when there is no such resource
	 */
	private static ChainedProperties load(ChainedProperties parent, ClassLoader classLoader, String name) {
		InputStream is = classLoader.getResourceAsStream(name);
		if (is == null) {
			return parent;
		}
		ChainedProperties properties = new ChainedProperties(parent);
		try {
			try {
				properties.load(is);
			}
			finally {
				is.close();
			}
		}
		catch (IOException e) {
			e.printStackTrace();
		}
		return properties;
	}

	String getString(String key) {
		String value = properties == null ? null : properties.getProperty(key);
		if (value == null) {
			throw new MissingResourceException("Missing resource: " + key, baseName, key);
		}
		return value;
	}
}
