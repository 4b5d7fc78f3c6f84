/*
 * Starts the application from command-line arguments by one of three paths: an offline launch, the
 * Updater, or a browser editor on a server. Static fields come from system properties at class
 * load, and the constructor does all the work, so main only constructs it. In online mode the
 * first line of the server info file under home gives the server URL. If that server answers HTTP
 * 200 the browser is opened; otherwise a still-valid offline session stored in user preferences
 * allows a normal launch. A normal launch loads the startup libraries into a LauncherClassLoader
 * and reflectively calls the main class's static main with the same arguments.
 */
package com.tf.webtop.launcher;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.prefs.Preferences;

import javax.swing.UIManager;

public class Launcher {
	/**
	 * The static fields below call this during class initialization, so without tfo.home,
	 * tfo.main.class or tfo.startup.library the Launcher class cannot load at all.
	 */
	private static String readSystemProperty(String propertyName) {
		String systemProperty = System.getProperty(propertyName);
		if (systemProperty == null)
			throw new IllegalStateException(String.format("System property [%s] is required", propertyName));
		return systemProperty;
	}
	// Home folder
	static String home = readSystemProperty("tfo.home");
	
	// System folder
	static String sysFolder = System.getProperty("tfo.sysfolder");

	static String installFolder = home + File.separator + sysFolder + File.separator;

	// MainClass name
	static String mainClassName = readSystemProperty("tfo.main.class");

	// Startup libraries
	static String startupLibraries = readSystemProperty("tfo.startup.library");

	static boolean updaterEnabled = Boolean.parseBoolean(System.getProperty("tfo.updater.enabled", "true"));
	
	/**
	 * Starts as tfo.online.url but in online mode is replaced by the trimmed first line of the
	 * server info file, or by null if that file is empty.
	 */
	static String onlineUrl;
	static String serverInfoFile;

	/**
	 * Positional: args[0] "Online" (any case) selects online mode; args[1] names the application
	 * and, offline with more than two arguments, a value starting with "U" runs the Updater
	 * instead; args[3] is an optional file to open.
	 */
	String[] args;

	Properties properties = new Properties();

	Updater updater;

	static {
		serverInfoFile = System.getProperty( "tfo.server.info", "server.info" );
		onlineUrl = System.getProperty( "tfo.online.url" );
	}
	
	public Launcher(String[] args) {

		this.args = args;

		// added for linux font setting
		if (Platform.isLinux()){
			LinuxFontConfigurator.configure();
		}
		
		BufferedReader br = null;
		File f = null;

		// Offline mode
		if( !isOnlineMode() ) {
			if( args.length > 2 && args[1].startsWith( "U" ) ){
				updater = new Updater();
				updater.start();
			}
			else {
				launchApplication();
			}
		}
		// If online mode, then 
		else {
			f = new File( home, serverInfoFile );			
			if( f.exists() ){
				try {
					try {
						br = new BufferedReader( new FileReader( f ) );
						onlineUrl = br.readLine();
						onlineUrl = ( onlineUrl == null ) ? null : onlineUrl.trim();
					} finally {
						if( br != null )
							try { br.close(); } catch( Exception e ) {}
					}
					
					// Only an HTTP 200 answer opens the browser; an IOException from the file or
					// from opening the editor falls through to the offline check.
					if( isOnlineServerAvailable() ) {
						openOnlineEditor();
						return;
					}
				}
				catch( IOException e ) {}
			}

			// If there is no server info or the connection test is rejected,
			// launch offline session,
			if( isOfflineSessionValid() ) {
				// Must come before launchApplication so the started application sees
				// tfo.common.acl.
				applyAclProperty();
				launchApplication();
			}
		}
	}
	
	/**
	 * Both preferences default to "0", which fails the check. se.offline.env must be positive and
	 * later than the current time in milliseconds, and se.offline.data must equal se_env % 1000
	 * plus se_env shifted right by 10 bits; for se_env 5000 that is 0 + 4 = 4. A non-numeric value
	 * throws NumberFormatException.
	 */
	boolean isOfflineSessionValid(){
		String se_env_str = Preferences.userRoot().get( "se.offline.env", "0" );
		String se_data_str = Preferences.userRoot().get( "se.offline.data", "0" );

		long se_env = new Long( se_env_str );
		long se_data = new Long( se_data_str );
		if(se_env > 0 && se_data != 0){
			if( se_data == ( se_env % 1000 ) + ( se_env >>> 10 ) ){
				if( se_env > System.currentTimeMillis() )
					return true;
			}
		}
		return false;
	}	
	
	void applyAclProperty(){
		String offlineAcl = 
			"file/save as web page:2,file/web page preview:2,file/save as images:2,file/export to ipod:2," +
			"file/exit:2,file/close:2,file/recent files:2,file/send to mail recipient(as attachment):2," +
			"file/send to mail recipient (as attachment):2,insert/picture/from flickr:2,help/check for updates:2," +
			"help/register thinkfree office:2,help/register customer:2,help/about thinkfree office write:2," +
			"help/about thinkfree office show:2,help/about thinkfree office calc:2";
		System.setProperty( "tfo.common.acl", offlineAcl );
	}

	void openOnlineEditor() throws IOException{
		String open = null;
		String encodedOpen = null;
		String command = null;
		if (args.length > 3) 
		{
			open = args[3].replace('\\', '/');
			encodedOpen = open;
			try{
				encodedOpen = URLEncoder.encode(open, "UTF-8");
			}
			catch( IOException e ){}
			command = onlineUrl + "/view.jsp?open=file:///" + encodedOpen  + "&app=" + args[1].toUpperCase() + "_EDITOR";
		}
		else 
		{
			command = onlineUrl + "/view.jsp?app=" + args[1].toUpperCase() + "_EDITOR";
		}
		if (Platform.requiresQuotedUrl()) {
			command = "\"" + command + "\"";
		}
		BrowserOpener.open(command);
	}
	
	boolean isOnlineMode(){
		if( args != null && args.length > 1 ){
			if( args[0].equalsIgnoreCase( "Online" ) )
				return true;
		}
		return false;
	}
	
	boolean isOnlineServerAvailable(){
		try{
			if( onlineUrl == null )
				return false;
			HttpURLConnection uc = ( HttpURLConnection ) ( new URL( onlineUrl ) ).openConnection();
			try {
				return ( uc.getResponseCode() == HttpURLConnection.HTTP_OK );
			} finally {
				uc.disconnect();
			}
		}
		catch( IOException e ){
			return false;
		}
	}
				
	/**
	 * Create classloader and launch application
	 */
	public void launchApplication() {
		try {
			prepareEnvironment();

			// Names are split on ':' or ';', so "a.jar;b.jar" yields two tokens; files missing
			// under the package folder are skipped silently.
			StringTokenizer st = new StringTokenizer( startupLibraries, ":;" );

			ClassLoader classLoader = Thread.currentThread().getContextClassLoader();

			// The new loader delegates to the previous context loader and then replaces it, so
			// code that loads through the thread context or Swing's look-and-feel lookup finds the
			// startup libraries.
			LauncherClassLoader loader = new LauncherClassLoader( classLoader );

			Thread.currentThread().setContextClassLoader( loader );

			if( updater != null ) {
				updater.setClassLoader( loader );
			}

			// L&F ClassLoader
			UIManager.put( "ClassLoader", loader );

			while( st.hasMoreTokens() ) {
				String token = st.nextToken();
				File f = new File( installFolder + "package" + File.separator + token );
				if( f.exists() ) {
					loader.addFile( f );
				}
			}

			Class < ? > mainClass = loader.loadClass( mainClassName );

			// getDeclaredMethod finds main only if the main class declares it itself, and the null
			// target requires it to be static.
			Method m = mainClass.getDeclaredMethod( "main", new Class[] { String[].class } );

			m.invoke( null, new Object[] { args } );
		}
		catch( Throwable e ) {
			// Any failure, including one thrown from the application's main, ends the process with
			// status 1.
			e.printStackTrace();
			System.exit( 1 );
		}
	}

	/**
	 * Prepare environment for application start.
	 */
	public void prepareEnvironment() {
		try {
			if ( Platform.isLinux() ) {
				if ( Platform.isHaansoft() ) {
					Platform.setupEnvironment();
				}
				else if( Platform.needsEnvironmentSetup() ) {
					Platform.setupEnvironment();
				}
			}
		}
		catch( Exception e ) {
			e.printStackTrace();
		}
	}

	public static void main( String[] args ) {
		if( Platform.isMacOSX() )
			System.setProperty( "apple.laf.useScreenMenuBar", "false" );
		
		new Launcher( args );
	}

}
