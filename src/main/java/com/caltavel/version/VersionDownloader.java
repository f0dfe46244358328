/*
 * Downloads every file listed in a remote property-list manifest into a local directory and
 * reports progress to DownloadListener callbacks. downloadFiles fetches the manifest, creates the
 * directory, announces the file count, then copies each entry's url to a file named by its name
 * and compares the file's CRC32 with the entry's checksum. On a mismatch or any error it deletes
 * the whole directory and reports failure; after every file succeeds it writes an empty .update
 * marker file. The version getters read the fetched manifest, so they need downloadFiles to have
 * run first.
 */
package com.caltavel.version;

import com.caltavel.util.Checksummer;
import com.caltavel.util.FileHelper;
import com.caltavel.util.PropertyList;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.EventListener;
import java.util.EventObject;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.JOptionPane;

public class VersionDownloader {

	private String manifestURL;
	private File   localDir;
	private PropertyList manifest;
	/**
	 * Listeners are called synchronously on the downloading thread, in the order they were added.
	 */
	private List listeners = new ArrayList();
	private boolean downloadStopped = false;
	
	public VersionDownloader(String manifestURL, String localDir) {
		this.manifestURL = manifestURL;
		this.localDir = new File(localDir);
	}
	
	public void addListener(DownloadListener l) {
		listeners.add(l);	
	}
	
	private void notifiyListeners(DownloadEvent e) {
		Iterator itr = listeners.iterator();
		while (itr.hasNext()) {
			((DownloadListener)itr.next()).downloadedItem(e);
		}
	}
	
	/**
	 * The flag is checked only at the top of each loop pass, so a stop requested from a listener
	 * callback takes effect before the next file.
	 */
	public void stopDownload() {
		downloadStopped = true;
		deleteDownloadedFiles();
	}
	
	public void deleteDownloadedFiles() {
		// Removes localDir itself and everything in it, including files that were there before the
		// download.
		FileHelper.recursiveDelete(localDir);
	}

	public boolean downloadFiles() {
		try {
			// first get the manifest
			manifest = getManifest();
			// create the update directory
			localDir.mkdirs();
			System.out.println("Update Directory Exists:"+localDir.exists()+" Directory:"+localDir);

			// Reset here so a downloader that was stopped once can be run again.
			downloadStopped = false;
			// iterate over each file and download it 
			List files = manifest.get("files", new ArrayList());
			// 2: number of items changed
			notifiyListeners(new DownloadEvent(this, files.size(), 2));
			
			Iterator itr = files.iterator();
			while (itr.hasNext()) {
				
				if (downloadStopped) {
					// 4: download cancelled
					notifiyListeners(new DownloadEvent(this, null, 4));
					return false;
				}
				try {
					Map fileEntry = (Map)itr.next();
					URL url = new URL((String)fileEntry.get("url"));
					// Names that resolve outside localDir throw IllegalArgumentException, which
					// the catch below reports as failure type 3.
					File file = createTempFileForName((String)fileEntry.get("name"));
					System.out.println("FILE:"+file);
					OutputStream out = createOutputStreamFor((String)fileEntry.get("name"));
					InputStream in = url.openStream();
					byte[] buf = new byte[1024];
					int len;
					while ((len = in.read(buf)) > 0){
						out.write(buf, 0, len);
					}
					in.close();
					out.close();

					// The manifest must hold checksum as a Long; a missing or differently typed
					// value throws and goes through the catch as a failure.
					long checksum = ((Long)fileEntry.get("checksum")).longValue();
					long localChecksum = Checksummer.getInstance().getCRC32Value(file);
					
					if (checksum != localChecksum) {
						// failed
						deleteDownloadedFiles();
						// The failure event carries the File, so the UI can name it.
						notifiyListeners(new DownloadEvent(this, file, 3));
						return false;
					}
					// 1: item downloaded
					notifiyListeners(new DownloadEvent(this, file, 1));
				} catch(Exception e) {
					e.printStackTrace();
					FileHelper.recursiveDelete(localDir);
					notifiyListeners(new DownloadEvent(this, null, 3));
					return false;
				}
				
			} // while
			// 5: all items downloaded
			notifiyListeners(new DownloadEvent(this, null, 5));
			// Created after the success event, so listeners run before the marker exists.
			new File(localDir, ".update").createNewFile();
		} catch(Exception x) {
			JOptionPane.showMessageDialog(null, ""+x.getStackTrace()[0].getLineNumber());
			x.printStackTrace();
			// Reached when the manifest fetch or setup fails; the directory is removed and type 6
			// is sent instead of 3.
			FileHelper.recursiveDelete(localDir);
			// 6: the whole download failed
			notifiyListeners(new DownloadEvent(this, null, 6));
			return false;
		}
		return true;
	}
	
	public String getVersionNumber() {
		return manifest.get("version", "");
	}
	
	public String getVersionBuild() {
		return manifest.get("build", "");
	}

	/**
	 * Returns the name of the first file entry whose type is "version-notes", or "" when there is
	 * none.
	 */
	public String getVersionNotesFileName() {
		Iterator itr = manifest.get("files", new ArrayList()).iterator();
		while (itr.hasNext()) {
			Map fileEntry = (Map)itr.next();
			if ("version-notes".equals(fileEntry.get("type")))
				return (String)fileEntry.get("name");
		}
		return "";
	}

	public String getDownloadedUpdatesDirectory() {
		return localDir.getAbsolutePath();
	}
	
	private String getMainfestUrl() {
		System.out.println("manifestURL:"+manifestURL);
		return manifestURL;
	}
	
	private PropertyList getManifest() throws Exception {
		URL url = new URL(getMainfestUrl());
		URLConnection connection = url.openConnection();
		connection.setDoOutput(true);
		return new PropertyList(connection.getInputStream());
	}
	
	private OutputStream createOutputStreamFor(String name) throws Exception {
		return new FileOutputStream(createTempFileForName(name));
	}
	
	/**
	 * Resolves name under localDir without creating anything, and rejects it unless its canonical
	 * path starts with localDir's canonical path plus a separator. Example: "../x" under /tmp/up
	 * resolves to /tmp/x and is rejected; the added separator also stops /tmp/up2 from matching
	 * /tmp/up.
	 */
	private File createTempFileForName(String name) {
		File file = new File(localDir, name);
		try {
			String base = localDir.getCanonicalPath();
			if (!base.endsWith(File.separator)) {
				base = base + File.separator;
			}
			if (!file.getCanonicalPath().startsWith(base)) {
				throw new IllegalArgumentException("File name outside update directory: " + name);
			}
		} catch (IOException e) {
			throw new IllegalArgumentException("Invalid file name: " + name);
		}
		return file;
	}
	
	/**
	 * Carries either a File item or an item count, plus the numeric type; each constructor leaves
	 * the other field at null or 0.
	 */
	class DownloadEvent extends EventObject {
		
		public final int DOWNLOADED_ITEM = 1;
		public final int NUMBER_OF_ITEMS_CHANGED = 2;
		public final int DOWNLOADED_ITEM_FAILED = 3;
		private Object item;
		private int numberOfItems;
		private int type;
		
		public DownloadEvent(Object source, Object item, int type) {
			super(source);
			this.item = item;
			this.type = type;
		}
		
		/**
		 * Used only for the type 2 count event.
		 */
		public DownloadEvent(Object source, int numberOfItems, int type) {
			super(source);
			this.type = type;
			this.numberOfItems = numberOfItems;
		}
		
		public Object getItem() {
			return this.item;
		}
		
		public int getNumberOfItems() {
			return this.numberOfItems;
		}
		
		public int getType() {
			return this.type;
		}
		
	}
	
	interface DownloadListener extends EventListener {
		void downloadedItem(DownloadEvent e);
	}
	
	public static void main(String args[]) {
		try {
		
			// Takes the manifest URL and download directory with quotes stripped, and prints the
			// absolute directory only when the download succeeds.
			VersionDownloader vd = new VersionDownloader(args[0].replaceAll("\"", ""), args[1].replaceAll("\"", ""));
			if (vd.downloadFiles()) {
				System.out.println("download-directory:"+vd.getDownloadedUpdatesDirectory());
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
}
