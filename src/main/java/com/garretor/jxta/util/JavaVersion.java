package com.garretor.jxta.util;

import java.lang.reflect.Field;

/**
 * JXSE 2.5 loads its built-in modules only when Package.getPackage("java.lang") reports a
 * specification version of at least 1.4.1. Since Java 9 the platform's packages report none, so
 * the net peer group cannot start. declare() gives the java.lang package the running Java's
 * specification version; call it before the first peer group is made.
 */
public class JavaVersion {

	private JavaVersion() {}

	/**
	 * Returns at once when java.lang already reports a version, so repeated calls, or a Java that
	 * still reports one, change nothing.
	 */
	public static synchronized void declare() {
		Package lang = Package.getPackage("java.lang");
		if (lang.getSpecificationVersion() != null) {
			return;
		}
		try {
			Field field = sun.misc.Unsafe.class.getDeclaredField("theUnsafe");
			field.setAccessible(true);
			sun.misc.Unsafe unsafe = (sun.misc.Unsafe) field.get(null);
			Class versionInfoClass = Class.forName("java.lang.Package$VersionInfo");
			// Made without running a constructor; only specVersion is set, so the package's other
			// version fields stay null.
			Object versionInfo = unsafe.allocateInstance(versionInfoClass);
			unsafe.putObject(versionInfo, unsafe.objectFieldOffset(versionInfoClass.getDeclaredField("specVersion")),
					System.getProperty("java.specification.version"));
			unsafe.putObject(lang, unsafe.objectFieldOffset(Package.class.getDeclaredField("versionInfo")), versionInfo);
		} catch (Exception e) {
			throw new IllegalStateException("Cannot declare the Java version to JXTA", e);
		}
	}
}
