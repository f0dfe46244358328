/*
 * Zips a file or a folder tree into one archive and unzips an archive into a directory, copying
 * through 2048-byte buffers. Zip entry names are paths relative to the base field, which zip sets
 * from the first input's parent and keeps for later calls on the same instance. Folders are walked
 * depth first, each adding a name ending in "/". Errors are printed rather than thrown: zip still
 * returns outFile, and unzip returns null.
 */
package com.caltavel.util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.apache.log4j.Logger;

public class Zipper {

	private static Logger LOG = Logger.getLogger(Zipper.class);

	static final int BUFFER = 2048;
	static final int FILE = 1;
	static final int FOLDER = 2;

	/**
	 * This is never reset, so a second zip on the same instance names entries relative to the
	 * first input's parent.
	 */
	File base = null;
	
	public File zip(File inFile, File outFile)
	{
		try
		{
			LOG.debug("InFile:" + inFile.getAbsoluteFile());
			LOG.debug("OutFile:" + outFile.getAbsoluteFile());
			ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(outFile.getAbsoluteFile())));
			if (base == null)
			{
				base = inFile.getAbsoluteFile().getParentFile();
			}
			LOG.debug("Base:" + base);
			if (inFile.isDirectory())
			{
				_zipFolder(inFile.getAbsoluteFile(),  out);
			}
			else
			{
				_zipFile(inFile.getAbsoluteFile(), out);
			}
			
			// Closing the ZipOutputStream is what writes the archive's central directory.
			cleanUp(out);

		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		return (outFile);
	}
	
	private String createBasePath(File f)
	{
		LOG.debug("File:" + f + " Base Path:" + f.getPath().replaceAll(FileHelper.createRegExSafeFilePath(base.getPath() + File.separator), ""));
		// Strips base plus a separator, made regex-safe by FileHelper, from the path: with base
		// "/home/u", "/home/u/docs/a.txt" becomes "docs/a.txt".
		return (f.getPath().replaceAll(FileHelper.createRegExSafeFilePath(base.getPath() + File.separator), ""));
	}
	
	private void _zipFolder(File folder, ZipOutputStream out)
	{
		try
		{
			BufferedInputStream in = null;
	        // The trailing slash is what ZipEntry.isDirectory tests, so unzip recreates this entry
	        // as a folder.
	        ZipEntry dirEntry = new ZipEntry(createBasePath(folder) + "/");
	        out.putNextEntry(dirEntry);
	        // listFiles gives null for an unreadable folder; the resulting exception is printed
	        // and the rest of this folder is skipped.
	        File[] files = folder.listFiles();
	        for (int i=0; i<files.length; i++)
	        {
	        	System.out.println(files[i].getName());
	        	if (files[i].isDirectory())
	        	{
	        		_zipFolder(files[i], out);
	        	}
	        	else
	        	{
		        	_zipFile(files[i], out);
	        	}
	        }
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	private void _zipFile(File file, ZipOutputStream out)
	{
		try
		{
			BufferedInputStream in = new BufferedInputStream(new FileInputStream(file), BUFFER);
			LOG.debug("Zip File Entry Name:" + createBasePath(file));
			out.putNextEntry(new ZipEntry(createBasePath(file)));
			byte[] data = new byte[BUFFER];
			int count;
			// The last read may fill only part of the buffer, so only count bytes are written.
			while ((count = in.read(data, 0, BUFFER)) != -1)
			{
				out.write(data, 0, count);
			}		
			out.closeEntry();
			cleanUp(in);
			
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}	

	public File unzip(File zipFile, File location)
	{
		LOG.debug("ZipFile:" + zipFile);
		LOG.debug("Location:" + location);
		File _location = null;
		try
		{
			File base = null;
			int baseType = 0; // unknown until the first entry is read
			File unzippedFile = null;
			FileInputStream fis = new FileInputStream(zipFile.getAbsoluteFile());
			ZipInputStream zis = new ZipInputStream(new BufferedInputStream(fis));
			// location becomes the base to work off of. We are going to unzip the file and copy it to this given base
			
			if (location == null)
			{
				// With no location given, entries are written next to the archive.
				_location = zipFile.getAbsoluteFile().getParentFile();
			}
			else
			{
				_location = location.getAbsoluteFile();
			}
			_location.mkdirs();
			ZipEntry entry;

			while ((entry = zis.getNextEntry()) != null)
			{
				String entryName = FileHelper.createSafeFilePath(entry.getName());
				LOG.debug("Entry Name:" + entryName);
				// set the base once, on the first entry
				if (base == null)
				{
					base = _location.getAbsoluteFile();
					LOG.info("Base:" + base + File.separator + entryName);
				}
		
				// The first entry decides the result. A folder entry makes that folder the return
				// value. A first file entry makes each extracted file replace the return value, so
				// the last file is returned.
				if (baseType == 0)
				{
					baseType = entry.isDirectory() ? FOLDER : FILE;
					if (baseType == FOLDER)
					{
						unzippedFile = new File(base, entryName);
					}
				}
				
				LOG.info("Extracting: " + entryName + " IsDirectory:" + entry.isDirectory() + " Parent:" + base);
				if (entry.isDirectory())
				{
					_createFolder(entry, base);
					continue;
				}
				// Parent folders come only from directory entries, so a file whose folder entry
				// has not come earlier fails to open and f is null.
				File f = _createFile(entry, base, zis);
				if (baseType == FILE)
					unzippedFile = f;

			}
			zis.close();
			return(unzippedFile);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}		
		return (null);
	}

	private File _createFile(ZipEntry entry, File parent, ZipInputStream zis)
	{
		try
		{
			String entryName = FileHelper.createSafeFilePath(entry.getName());
			File writeToFile = new File(parent, entryName);
			LOG.debug("Write To File:" + writeToFile);
			FileOutputStream fos = new FileOutputStream(writeToFile);
			BufferedOutputStream dest = new BufferedOutputStream(fos, BUFFER);
			byte[] data = new byte[BUFFER];
			int count;
			// Reading stops at the end of the current entry, not at the end of the archive.
			while ((count = zis.read(data, 0, BUFFER)) != -1)
			{
				dest.write(data, 0, count);
			}
			dest.flush();
			dest.close();
			return (writeToFile);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		return (null);
	}
	
	private File _createFolder(ZipEntry entry, File parent)
	{
		String entryName = FileHelper.createSafeFilePath(entry.getName());
        File newFolder = new File(parent, entryName);
        newFolder.mkdirs();
        return (newFolder);
	}

	private void cleanUp(InputStream in) throws Exception
	{
		in.close();
	}

	private void cleanUp(OutputStream out) throws Exception
	{
		out.flush();
		out.close();
	}

}
