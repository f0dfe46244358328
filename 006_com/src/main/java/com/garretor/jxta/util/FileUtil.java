package com.garretor.jxta.util;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Random;

import org.apache.log4j.Logger;

public class FileUtil {
	
	private static final Logger LOG = Logger.getLogger(FileUtil.class.getName());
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
            if (!f.exists()) if (!f.mkdirs()) LOG.error("Failed to create directories");
            f = new File(f, name);
    	    // The buffer is filled once, so every block carries the same random bytes.
    	    randNumGenerator.nextBytes(buff);
            BufferedOutputStream out = null;
      	    out = new BufferedOutputStream(new FileOutputStream(f));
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
	 * Copy method that uses OS specific routines
	 * @throws IOException 
	 */ 
	public static void copyFile(File from, File to) throws IOException {
        Runtime rt = Runtime.getRuntime();
        if (to.exists()) to.renameTo(new File("foo"));
        new File("foo").delete();
        try {
          rt.exec("copy "+ from.getAbsolutePath().replaceAll("/", "\\") + " " + to.getAbsolutePath().replaceAll("/", "\\"));
        } catch (Exception e) {
        }
	} // end of copyFile()
	   
	   
	/**
	 * Recursively deletes a file tree
	 */
	public static boolean deleteDirTree(File file) {
	 	boolean success = true;
	 	try {
	 		if ( file.isDirectory() ) {
	 			String list[] = file.list();
	   			for ( int i = 0; i < list.length; i++) {
	        			LOG.info("deleting:"+list[i]);
	      				File f = new File(file, list[i]);
	      				if (f.isDirectory()) deleteDirTree(f);
	      				else { if ( !f.delete() ) {
	      						LOG.warn("could not erase:"+f.getAbsolutePath());
	      						System.out.println("could not erase:"+f.getAbsolutePath());
	      						success = false; 
	                        } 
	                    }
	   			}
	 		}
	 		if ( !file.delete() ) {
	      		LOG.warn("could not erase:"+file.getAbsolutePath());
	      		System.out.println("could not erase:"+file.getAbsolutePath());
	 		}
	 		return success;

	 	} catch(Exception ex) {
      		LOG.error("Error deleting a tree of files",ex);
      		return false;
      	}
	} // end of deleteDirTree()

}
