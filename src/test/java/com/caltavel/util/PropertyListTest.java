/*
 * Checks PropertyList, a key-value store saved as an XML property list file. Each put or remove on
 * a list opened on a file is written to that file at once, so a second PropertyList on the same
 * file reads what the first stored. get takes a default whose type chooses how the value is read.
 * The default is also what get returns when the key is absent, unreadable or of another type.
 */
package com.caltavel.util;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PropertyListTest {

	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void writesAnXmlPropertyListAndReadsItBack() throws Exception {
		File f = new File(tmp.getRoot(), "settings.plist");
		// No save call follows the puts, so the checks read the file written by put alone.
		PropertyList out = new PropertyList(f);
		Map nested = new HashMap();
		nested.put("host", "127.0.0.1");
		out.put("name", "Ann");
		out.put("count", 7);
		out.put("auto", true);
		// A value beyond int range must keep its long value.
		out.put("size", 5000000000L);
		out.put("ratio", 2.5d);
		out.put("peers", new String[] { "a", "b" });
		out.put("mail", nested);
		// Byte 200 is negative as a Java byte and must survive the round trip unchanged.
		out.put("key", new byte[] { 1, 2, 3, (byte) 200 });

		String xml = new String(Files.readAllBytes(f.toPath()), "UTF-8");
		assertTrue(xml, xml.contains("<plist version=\"1.0\">"));
		assertTrue(xml, xml.contains("<key>name</key>"));

		PropertyList in = new PropertyList(f);
		assertEquals("Ann", in.get("name", ""));
		// The default's type picks the return type: 0 asks for an int, 0L for a long and 0d for a
		// double.
		assertEquals(7, in.get("count", 0));
		assertTrue(in.get("auto", false));
		assertEquals(5000000000L, in.get("size", 0L));
		assertEquals(2.5d, in.get("ratio", 0d), 0.0001);
		assertEquals(Arrays.asList("a", "b"), Arrays.asList(in.get("peers", new String[0])));
		assertEquals("127.0.0.1", in.get("mail", (Map) null).get("host"));
		assertArrayEquals(new byte[] { 1, 2, 3, (byte) 200 }, in.get("key", (byte[]) null));
	}

	@Test
	public void aDoubleReadsBackWithItsFullPrecision() throws Exception {
		File f = new File(tmp.getRoot(), "zoom.plist");
		PropertyList out = new PropertyList(f);
		out.put("zoom", 0.1d);
		out.put("alpha", 0.7f);
		PropertyList in = new PropertyList(f);
		// The comparisons use zero tolerance, so any rounding while writing would make them fail.
		assertEquals(0.1d, in.get("zoom", 0d), 0d);
		assertEquals(0.7f, in.get("alpha", 0f), 0f);
	}

	@Test
	public void removeIsWrittenThrough() throws Exception {
		File f = new File(tmp.getRoot(), "settings.plist");
		PropertyList out = new PropertyList(f);
		out.put("a", "1");
		out.put("b", "2");
		out.remove("a");
		PropertyList in = new PropertyList(f);
		assertEquals("none", in.get("a", "none"));
		assertEquals("2", in.get("b", ""));
	}

	@Test
	public void brokenFileOrWrongTypeGivesTheDefault() throws Exception {
		File f = tmp.newFile("broken.plist");
		// A truncated document is read as an empty list rather than causing an exception.
		Files.write(f.toPath(), "<plist><dict><key>x".getBytes("UTF-8"));
		PropertyList broken = new PropertyList(f);
		assertTrue(broken.isEmpty());
		assertEquals("dflt", broken.get("x", "dflt"));

		PropertyList list = new PropertyList(false);
		list.put("n", "not a number");
		// A string that is not a number gives the int default 3, and a missing key gives the long
		// default.
		assertEquals(3, list.get("n", 3));
		assertEquals(9L, list.get("missing", 9L));
	}

	@Test
	public void partialListTakesOnlyTheNamedDictionary() throws Exception {
		File f = new File(tmp.getRoot(), "store.plist");
		PropertyList out = new PropertyList(f);
		Map inner = new HashMap();
		inner.put("title", "Plan");
		out.put("other", "skip");
		out.put("project", inner);

		// Only the dictionary under project becomes the list, so a top-level key such as other is
		// absent from it.
		PropertyList part = PropertyList.createPartialPropertyList(f, "project");
		assertEquals("Plan", part.get("title", ""));
		assertEquals("", part.get("other", ""));
	}

	@Test
	public void serializableObjectsTravelAsData() {
		PropertyList list = new PropertyList(false);
		// putData stores a serializable object, and toString gives the list's text form, which the
		// stream constructor reads back with the object intact.
		list.putData("obj", new java.util.ArrayList(Arrays.asList("x", "y")));
		assertEquals(Arrays.asList("x", "y"), (List) list.getData("obj", (Object) null));
		PropertyList copy = new PropertyList(new java.io.ByteArrayInputStream(list.toString().getBytes()));
		assertEquals(Arrays.asList("x", "y"), (List) copy.getData("obj", (Object) null));
	}

	@Test
	public void aDateWrittenWhereTheZoneIsNotAmericanReadsBack() throws Exception {
		java.util.TimeZone zone = java.util.TimeZone.getDefault();
		// A non-American default zone is set so the date is written and parsed under it, and the
		// finally block restores the previous zone for later tests.
		java.util.TimeZone.setDefault(java.util.TimeZone.getTimeZone("Europe/Berlin"));
		try {
			File f = new File(tmp.getRoot(), "dated.plist");
			java.util.Date when = new java.util.Date(1700000000000L);
			new PropertyList(f).put("sent", when);
			assertEquals(when, new PropertyList(f).get("sent", (java.util.Date) null));
		} finally {
			java.util.TimeZone.setDefault(zone);
		}
	}
}
