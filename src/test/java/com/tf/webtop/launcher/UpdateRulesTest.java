/*
 * Checks, without the network, the building blocks the updater uses: properties that survive a
 * store-then-load round trip, child properties that fall back to a parent, the manifest diff with
 * its size total, and localized text lookup that throws on a missing key.
 */
package com.tf.webtop.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Locale;
import java.util.MissingResourceException;

import org.junit.Test;

/**
 * The rules that the updater's manifests and texts rest on.
 */
public class UpdateRulesTest {

	@Test
	public void storedPropertiesReadBackUnchanged() throws Exception {
		ChainedProperties stored = new ChainedProperties();
		// The key holds a space, and the value holds colon, equals, hash, bang, backslash, space
		// and tab, all of which store must escape for load to read them back.
		stored.put("sys/package/a b.jar", "1,x:y=z#!\\ \t");
		// A leading space in a value is dropped on load unless store escapes it.
		stored.put("lead", " space");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		stored.store(out, "manifest");

		ChainedProperties loaded = new ChainedProperties();
		loaded.load(new ByteArrayInputStream(out.toByteArray()));
		assertEquals(stored, loaded);
	}

	@Test
	public void propertiesFallBackToTheirParent() throws Exception {
		ChainedProperties parent = new ChainedProperties();
		parent.put("only.parent", "p");
		parent.put("both", "p");
		ChainedProperties child = new ChainedProperties(parent);
		// The child defines only "both", so "only.parent" must come from the parent.
		child.load(new ByteArrayInputStream("both=c\n".getBytes()));
		assertEquals("p", child.getProperty("only.parent"));
		assertEquals("c", child.getProperty("both"));
	}

	@Test
	public void diffListsNewAndChangedFilesWithTheirTotalSize() throws Exception {
		FileManifest local = new FileManifest();
		local.load(new ByteArrayInputStream("same=1,1\nchanged=2,1\nplatform.cfg=3,1\n".getBytes()));
		FileManifest remote = new FileManifest();
		remote.load(new ByteArrayInputStream(
				("same=1,1\nchanged=5,2\nplatform.cfg_" + Updater.platformName + "=3,1\nnew=7,1\n").getBytes()));

		// Trace: "same" is equal and skipped. "changed" differs and is listed. "platform.cfg_"
		// plus the platform name is compared as platform.cfg, which is equal, so it is skipped.
		// "new" is listed. The total is 5 + 7 = 12.
		FileManifest updates = local.diff(remote);
		assertEquals(2, updates.size());
		assertEquals("5,2", updates.getProperty("changed"));
		assertEquals("7,1", updates.getProperty("new"));
		assertEquals(12, updates.total);
	}

	@Test
	public void textsFallBackToTheBaseFileAndMissingKeysThrow() {
		// GERMANY has both a language and a country, so getLoader chains the base, de and de_DE
		// files, using whichever exist.
		ResourceLoader german = ResourceLoader.getLoader("com.tf.webtop.launcher.resources.UpdateResource",
				Locale.GERMANY, getClass().getClassLoader());
		assertEquals("Start", german.getString("button_start"));
		try {
			// The key is in none of the chained files, so this must throw
			// MissingResourceException.
			german.getString("no_such_key");
			fail();
		}
		catch (MissingResourceException expected) {
		}
	}
}
