package com.tf.webtop.launcher;

/**
 * Runs the installer when the JVM shuts down.
 */
class ShutdownHookTask extends Thread {

	final String installPath;

	ShutdownHookTask(String installPath) {
		this.installPath = installPath;
	}

	@Override
	public void run() {
		try {
			Runtime.getRuntime().exec(new String[] { installPath });
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
}
