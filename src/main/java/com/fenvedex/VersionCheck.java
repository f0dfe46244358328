/*
 * Reads java.specification.version: a "1.x" value passes when x is at least 3, a single number
 * such as "9" passes when above 1.
 */
package com.fenvedex;

/**
 * Java runtime version check of the store: Java 1.3 or later.
 */
public final class VersionCheck {

	private VersionCheck() {
	}

	public static boolean isJavaVersionSupported() {
		String version = System.getProperty("java.specification.version", "0");
		int dot = version.indexOf('.');
		try {
			int major = Integer.parseInt(dot < 0 ? version : version.substring(0, dot));
			if (major != 1)
				return major > 1;
			return Integer.parseInt(version.substring(dot + 1)) >= 3;
		} catch (NumberFormatException e) {
			// A missing or unparsable version fails the check.
			return false;
		}
	}
}
