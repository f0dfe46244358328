/*
 * Returns the string form of a new GenerateGUID instance as an identifier.
 */
package com.caltavel.util;

public final class GUIDFactory {

	public static String createGUID() {
		return new GenerateGUID().toString();
	}

}
