/*
 * Static helpers for files and paths: recursive size totals and deletion over a directory tree,
 * and rewriting of path separators when Env.isOS reports Windows.
 */
package com.caltavel.util;

import java.io.File;

public class FileHelper {

    //--------------------------------------------------------------
	public static long calculateFileSize(File f) {
		// Directories are summed recursively, and a listing that returns null adds nothing. A
		// non-directory returns its own length.
		if(f.isDirectory()) {
			long size = 0;
			File[] files = f.listFiles();
			if(files != null) {
				for(int i = 0; i < files.length; i++) {
					File file = files[i];
					if(file.isDirectory()) {
						size += calculateFileSize(file);
					} else {
						size += file.length();
					}
				}
			}
			return size;
		} else {
			return f.length();
		}
	}

	//-------------------------------------------------------------------------
	public static String createRegExSafeFilePath(String path) {
		// Paths starting with http: or file: come back unchanged on every platform.
		if(path.startsWith("http:") || path.startsWith("file:")) {
			return path;
		} else {
			String tempPath = path;
			if(Env.isOS(Env.WINDOWS)) {
				try {
					// Doubles each backslash, so C:\a becomes C:\\a. Any exception from these
					// replacements is swallowed, and the path is returned as far as it got.
					tempPath = tempPath.replaceAll("\\\\", "\\\\\\\\");
					tempPath = tempPath.replaceAll("/", "\\");
				} catch(Exception e) { }
				System.out.println("normalized path= " + tempPath);
				return tempPath;
			} else {
				return tempPath;
			}
		}
	}

	//-------------------------------------------------------------------------
	public static String createSafeFilePath(String path) {
		String tempPath = path;
		try {
			if(Env.isOS(Env.WINDOWS)) {
				// On Windows the replacement is one backslash, so C:/a/b becomes C:\a\b. Elsewhere
				// backslashes become /, so a\b becomes a/b.
				tempPath = tempPath.replaceAll("/", Env.getRegExSafeFileSeperator());
			} else {
				tempPath = tempPath.replaceAll("\\\\", Env.getRegExSafeFileSeperator());
			}
		} catch (Exception e) {}
		return tempPath;
	}

	//----------------------------------------------------------
    public static int recursiveDelete(File goner) {
    	int killCount = 0;
    	// Children go first because a directory must be empty to delete. A plain file lists as
    	// null and is simply deleted.
    	File[] children = goner.listFiles();
    	if (children != null) {
    		for (int i=0; i<children.length; i++){
    			killCount += recursiveDelete(children[i]);
    		}
    	}
    	// Only successful deletions count, so a directory holding two files yields 3.
    	if (goner.delete()) killCount++;
    	return killCount;
    }
	
}
