/*
 * Runs Env against a temporary folder. The system properties are saved before and restored after
 * each test, and PropertyList's cache is cleared both times. The first test lays out a home and a
 * user, then reads the folders and the user's property list file. The second covers a key that was
 * never set and a null value.
 */
package com.caltavel.util;

import static org.junit.Assert.*;

import java.io.File;
import java.util.Properties;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class EnvTest {

	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	private Properties saved;

	@Before
	public void keepProperties() {
		saved = (Properties) System.getProperties().clone();
		PropertyList.clearCache();
	}

	@After
	public void restoreProperties() {
		System.setProperties(saved);
		PropertyList.clearCache();
	}

	@Test
	public void initializeLaysOutTheUserFoldersAndKeepsSettings() throws Exception {
		Env.reset();
		Env.initialize(tmp.getRoot().getPath(), "Caltavel");
		Env.initializeUser("ann@mail.example");

		File home = new File(tmp.getRoot(), "Caltavel");
		File library = new File(home, "Users/ann@mail.example/Library");
		// The home is kept as its canonical path with a trailing separator, so paths are made by
		// appending to it, as DATABASE_PATH is DATA_HOME followed by DATABASE.
		assertEquals(home.getCanonicalPath() + File.separator, Env.get(Env.CALTAVEL_HOME));
		assertTrue(new File(library, "Preferences").isDirectory());
		assertTrue(new File(library, "Data").isDirectory());
		assertTrue(new File(library, "Jxta/Configuration").isDirectory());
		assertTrue(new File(home, "Templates").isDirectory());
		assertEquals(Env.get(Env.DATA_HOME) + Env.DATABASE, Env.get(Env.DATABASE_PATH));
		assertTrue(new File(home, "Users/ann@mail.example/" + Env.UISTORE_PLIST).isFile());

		// values set once the preferences home exists go to the user's property list file
		assertEquals("ann@mail.example", Env.get(Env.PUBLIC_ID));
		Env.set("com.caltavel.test.key", "v1");
		// Clearing the cache makes the new PropertyList read the file rather than a copy already
		// in memory.
		PropertyList.clearCache();
		PropertyList stored = new PropertyList(new File(library, "Preferences/" + PropertyList.USER + PropertyList.EXT));
		assertEquals("v1", stored.get("com.caltavel.test.key", ""));
		assertEquals("ann@mail.example", stored.get(Env.PUBLIC_ID, ""));
	}

	@Test
	public void unsetAndEmptyValues() {
		Env.reset();
		try {
			// An unknown key throws NullPointerException rather than returning null.
			Env.get("com.caltavel.never.set");
			fail("a key found nowhere throws");
		} catch (NullPointerException expected) {
		}
		// The cast chooses the String overload, and a null value reads back as null.
		Env.set("com.caltavel.test.empty", (String) null);
		assertNull(Env.get("com.caltavel.test.empty"));
	}
}
