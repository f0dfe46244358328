package com.caltavel.util;

public class StringHelper
{
	/**
	 * Backslashes are doubled before slashes become backslashes: "a/b\c" gives "a\b\\c".
	 */
	public static String normalizeFilePath(String path)
	{
		if (path.startsWith("http:") || path.startsWith("file:"))
			return path;

		String tempPath = path;

		// escape backslashes
		tempPath = tempPath.replaceAll("\\\\", "\\\\\\\\");

		// windows compatibility:
		// convert Unix-style path to DOS-style path
		tempPath = tempPath.replaceAll("/", "\\\\");

		return tempPath;
	}
}
