/*
 * Reads VersionInfo from the shipped file and from a property list in memory. It then checks that
 * updateInfo replaces every value rather than merging them.
 */
package com.caltavel.version;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;

import org.junit.Test;

public class VersionInfoTest {

	@Test
	public void theShippedVersionInfoGivesTheRunningVersion() {
		VersionInfo info = new VersionInfo();
		assertFalse(info.isEmpty());
		assertEquals("1.0", info.getVersion());
		assertEquals("1", info.getBuild());
		assertEquals("", info.getCopyright());
	}

	@Test
	public void updateInfoReplacesTheValues() {
		VersionInfo info = new VersionInfo();
		VersionInfo other = new VersionInfo(new ByteArrayInputStream(
				"<plist version=\"1.0\"><dict><key>version</key><string>2.0</string></dict></plist>".getBytes()));
		info.updateInfo(other);
		assertEquals("2.0", info.getVersion());
		// The build that the other info lacks becomes empty instead of keeping 1.
		assertEquals("", info.getBuild());
	}
}
