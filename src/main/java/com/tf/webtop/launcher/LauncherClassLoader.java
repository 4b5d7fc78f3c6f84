/*
 * A URLClassLoader that starts with no URLs; addFile exposes the protected addURL so Launcher can
 * append library files after construction.
 */
package com.tf.webtop.launcher;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;

/**
 * ClassLoader for application execution.
 */
public class LauncherClassLoader
	extends URLClassLoader
{
	public LauncherClassLoader() {
		super(new URL[0]);
	}
	
	public LauncherClassLoader( ClassLoader loader ) {
		super( new URL[0], loader );
	}
	
	/**
	 * 파일을 추가한다.
	 * @param file
	 * @throws IOException
	 */
	public void addFile(File file)
			throws IOException {
		try {
			// A null file, or one that cannot be turned into a URL, is reported as IOException.
			if (file == null)
				throw new IOException("URL is null");

			addURL(file.toURL());
		} catch (MalformedURLException e) {
			throw new IOException("Invalid URL: " + file.getPath());
		}
	}
}
