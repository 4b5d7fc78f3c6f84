/*
 * Stand-in for the office application that the launcher starts (the real one
 * is a separate product). Put it in a jar under HOME/SYS/package/ and name that
 * jar in tfo.startup.library; it prints what the launcher handed it.
 */
import java.util.Arrays;

public class OfficeApp {
	public static void main(String[] args) {
		System.out.println("OfficeApp started with " + Arrays.toString(args));
		System.out.println("tfo.common.acl=" + System.getProperty("tfo.common.acl"));
		System.out.println("awt.useSystemAAFontSettings=" + System.getProperty("awt.useSystemAAFontSettings"));
	}
}
