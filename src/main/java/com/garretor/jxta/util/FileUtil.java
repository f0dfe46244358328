/*
 * Static file helpers: writing a test file of random bytes to a given length, copying a file over
 * any existing target, and deleting a file or directory tree. The Random is created once in the
 * static initialiser and shared by all calls. Failures in createTestFile and deleteDirTree are
 * logged rather than thrown, while copyFile rethrows them as IOException.
 */
package com.garretor.jxta.util;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Random;

import org.apache.log4j.Logger;

public class FileUtil {
	
	private static final Logger LOG = Logger.getLogger(FileUtil.class.getName());
	/**
	 * 50 * 1024 = 51200 bytes per write.
	 */
	static final int bufferSize = 50 * 1024;
	static Random randNumGenerator;
	
	static {
		if(randNumGenerator == null) randNumGenerator = new Random();
	}

	private FileUtil() {}

	/**
	 * Creates a file with a random data
	 * Useful for testing
	 */
    public static void createTestFile(String path, String name, long length) {
        try {
            System.out.println("creating test file: "+path+"/"+name+" length:"+length);
    	    long currentSize = 0;
            byte buff[] = new byte[bufferSize];
            File f = new File(path);
            // A failed mkdirs is only logged; opening the stream then fails and is caught below.
            if (!f.exists()) if (!f.mkdirs()) LOG.error("Failed to create directories");
            f = new File(f, name);
    	    // Filled once, so every block written repeats the same 51200 bytes.
    	    randNumGenerator.nextBytes(buff);
            BufferedOutputStream out = null;
      	    out = new BufferedOutputStream(new FileOutputStream(f));
      	    // Writes full buffers and then the remainder: length 120000 gives blocks of 51200,
      	    // 51200 and 17600. With length 0 the body runs once, writes 0 bytes and leaves an
      	    // empty file.
      	    do {
		    	long blockSize = length - currentSize;
      			if(bufferSize < blockSize ) blockSize = bufferSize;
      			out.write(buff, 0, (int) blockSize);
      			currentSize += blockSize;
      	  	} while(currentSize < length);
      	  	out.close();
    	} catch( Exception e) {
      	  LOG.error("Problem creating test files");
        }
    } // end of createTestFile()

	/**
	 * Copy method; an existing destination is replaced
	 * @throws IOException 
	 */ 
	public static void copyFile(File from, File to) throws IOException {
        try {
          // Any failure is rewrapped with both absolute paths and keeps the original as its cause.
          Files.copy(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (Exception e) {
          throw new IOException("Failed to copy " + from.getAbsolutePath() + " to " + to.getAbsolutePath(), e);
        }
	} // end of copyFile()
	   
	   
	/**
	 * Recursively deletes a file tree
	 */
	public static boolean deleteDirTree(File file) {
	 	// Children are deleted before their directory, and a failure does not stop the walk; it
	 	// only makes the result false.
	 	boolean success = true;
	 	try {
	 		if ( file.isDirectory() ) {
	 			// File.list() returns null on an I/O error; the resulting NullPointerException is
	 			// caught and reported as false.
	 			String list[] = file.list();
	   			for ( int i = 0; i < list.length; i++) {
	        			LOG.info("deleting:"+list[i]);
	      				File f = new File(file, list[i]);
	      				// The recursive call comes first so that the && does not skip deleting a
	      				// subtree once success is already false.
	      				if (f.isDirectory()) success = deleteDirTree(f) && success;
	      				else { if ( !f.delete() ) {
	      						LOG.warn("could not erase:"+f.getAbsolutePath());
	      						System.out.println("could not erase:"+f.getAbsolutePath());
	      						success = false; 
	                        } 
	                    }
	   			}
	 		}
	 		// A directory still holding an undeletable child fails here too, so the result is
	 		// false.
	 		if ( !file.delete() ) {
	      		LOG.warn("could not erase:"+file.getAbsolutePath());
	      		System.out.println("could not erase:"+file.getAbsolutePath());
	      		success = false;
	 		}
	 		return success;

	 	} catch(Exception ex) {
      		LOG.error("Error deleting a tree of files",ex);
      		return false;
      	}
	} // end of deleteDirTree()

}
