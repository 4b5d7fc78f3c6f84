/*
 * Sets tfo.premium.edition in a static block, before the test touches Updater. It then checks the
 * premium title and list text and that the image panel holds an image 150 pixels wide.
 */
package com.tf.webtop.launcher;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The premium edition, which the updater reads once, when it loads.
 */
public class PremiumEditionTest {

	static {
		System.setProperty("tfo.premium.edition", "true");
	}

	@Test
	public void premiumTextsAndImageAreShown() throws Exception {
		java.util.Locale.setDefault(java.util.Locale.ENGLISH);
		Updater updater = new Updater();
		assertEquals("Sample Suite Premium Automatic Update", Updater.dialogTitle);
		// The expected text contains a literal backslash-n, not a line break.
		assertEquals("Sample Suite Premium Calc\\nSample Suite Premium Write\\nSample Suite Premium Show",
				Updater.updateListMessage);
		updater.run();
		assertEquals(150, ((ImagePanel) updater.imagePanel).image.getWidth(null));
		updater.dialog.dispose();
	}
}
