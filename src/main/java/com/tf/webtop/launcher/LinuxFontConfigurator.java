/*
 * Picks a font configuration for the detected Linux distribution and points the sun.awt.fontconfig
 * system property at it. configure asks the bundled linuxfontconfig.properties for a file name and
 * copies that classpath resource into the user's config folder the first time. It then sets the
 * property to the copied path. A null from any step (no matching distribution, no key, no
 * resource, a failed copy) leaves the property unset.
 */
package com.tf.webtop.launcher;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * Linux 배포판별 font 설정을 담당
 */
public class LinuxFontConfigurator {
	
	private static final String RESOURCE_PATH = "com/tf/webtop/launcher/resources/";
	private static final String FONT_CONFIG_NAME = "linuxfontconfig.properties";
	private static final String FONT_CONFIG_PATH = RESOURCE_PATH + FONT_CONFIG_NAME;
	/**
	 * The user's home folder plus tfo.configfolder, defaulting to ".tfo3"; extracted files sit
	 * directly inside it.
	 */
	private static final String CONFIG_FOLDER = System.getProperty("user.home")+File.separator+System.getProperty("tfo.configfolder", ".tfo3");

	public static void configure(){
		// select font config file name
		String configFileName = selectFontConfigFile();
		if(configFileName == null) return;

		String fontConfig = extractFontConfig(configFileName);
		if( fontConfig != null )
			setFontConfig(fontConfig);
	}
	
	private static String selectFontConfigFile() {
		Properties fontConfigProperties = loadFontProperties();
		
		String configFileName = null;
		// The first matching check wins, so where checks overlap their order decides the result;
		// both UMPC checks share one key, and the Ubuntu-compatible fallback reuses the Ubuntu
		// entry.
		if(Platform.isFedora()){
			configFileName = fontConfigProperties.getProperty("Fedora");
		}else if (Platform.isHaansoft()){
			configFileName = fontConfigProperties.getProperty("HaanSoft");
		}else if (Platform.isBooyo()){
			configFileName = fontConfigProperties.getProperty("Booyo");
		}else if (Platform.isRedHat()){
			configFileName = fontConfigProperties.getProperty("RedHat");
		}else if(Platform.isUbuntu()){
			configFileName = fontConfigProperties.getProperty("Ubuntu");
		}else if (Platform.isDebian()){
			configFileName = fontConfigProperties.getProperty("Debian");
		}else if (Platform.isAsianuxUmpc()){
			configFileName = fontConfigProperties.getProperty("AsianuxUMPC");
		}else if (Platform.isUmpc()) {
			configFileName = fontConfigProperties.getProperty("AsianuxUMPC");
		} else if (Platform.isUbuntuCompatible()) {
			configFileName = fontConfigProperties.getProperty("Ubuntu");
		}
		else{ 
			return null;
		}
		System.out.println("configFileName : " + configFileName );
		return configFileName;
	}
	
	private static Properties loadFontProperties() {
		ClassLoader cl = LinuxFontConfigurator.class.getClassLoader();
		InputStream is = cl.getResourceAsStream(FONT_CONFIG_PATH);
		Properties properties = new Properties();
		try {
			// Read errors are printed and the possibly empty Properties is still returned, so
			// later lookups give null.
			properties.load(is);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return properties;
	}

	private static void setFontConfig(String fontConfig) {
		System.out.println("System.setProerty  sun.awt.fontconfig = " + fontConfig );
		System.setProperty("sun.awt.fontconfig", fontConfig );
	}
	
	private static String extractFontConfig(String configFileName) {
		String extractedConfigPath = CONFIG_FOLDER + File.separator + configFileName;
		String resourcePath = RESOURCE_PATH + configFileName; 
		
		File file = new File(extractedConfigPath);
		// An existing extracted file is reused as it is, without comparing it to the bundled
		// resource.
		if(file.exists()) return extractedConfigPath;
		
		File configFolder = new File(CONFIG_FOLDER);
		// mkdir creates only the last folder level; if it fails, createNewFile throws and the
		// method returns null.
		if(!configFolder.exists()) configFolder.mkdir();
		
		try {
			ClassLoader cl = LinuxFontConfigurator.class.getClassLoader();
			InputStream in = cl.getResourceAsStream(resourcePath);
			if(in != null) {
				file.createNewFile();
				OutputStream out = new FileOutputStream(file);
				copyStream(in, out);
				in.close();
				out.close();
			}else  { //in == null;
				return null;
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		
		return extractedConfigPath;
	}

	private static void copyStream(InputStream in, OutputStream out) throws IOException {
		byte[] buf = new byte[10240];
		int len = -1;
		// Loops until read returns -1, writing only the len bytes actually read each time.
		while((len = in.read(buf)) > -1) {
			out.write(buf, 0, len);
		}
	}
	
}
