package com.caltavel.util;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Collects files for one software version, then copies them into a per-version directory and
 * writes a manifest.xml that describes them.
 */
public class VersionManifest {
	// The version number of the software
	private String version;

	// The directory the version is stored in
	private String versionDir;

	// The base URL of the version directory
	private String baseURL;

	// The manifest of new files
	private PropertyList manifest;

	// The metadata of the added files
	private ArrayList addedFilesManifestInfo;

	// The actual files to copy to the manifest's home directory
	private ArrayList addedFiles;

	public VersionManifest (String version, String build, String baseURL)
	{
		this.version = version;
		// Dots and spaces become underscores, so version "2.1 beta" is stored under "2_1_beta".
		versionDir = version.replace('.', '_').replace(' ', '_');
		this.baseURL = baseURL + "/" + versionDir;
		addedFilesManifestInfo = new ArrayList();
		addedFiles = new ArrayList();
		manifest = new PropertyList();
		manifest.put("version", this.version);
		manifest.put("build", build);
		manifest.put("base-url", this.baseURL);
	}
	
	public void addDescription (String description)
	{
		manifest.put("description", description);
	}
	
	public void addNotes (File notes)
	{
		addFile(notes, "version-notes", baseURL + "/" + notes.getName());
	}
	
	public void addJar (File jar)
	{
		addFile(jar, "jar", baseURL + "/" + jar.getName());
	}
	
	// Creates all the files in the version directory; this method is to be invoked after all the resources
	//   have been added
	public void createManifest (File localDirectory)
	{
		// Copy all the files to the version directory
		manifest.put("files", addedFilesManifestInfo);
		File dir = new File(localDirectory, versionDir);
		dir.mkdirs();
		Copier copier = new Copier();
		// The manifest keeps an entry for every added file even when its copy fails or is deleted
		// for a checksum mismatch. Errors are printed per file and the loop goes on.
		for (int i = 0; i < addedFiles.size(); i++)
		{
			try {
				File f = (File)addedFiles.get(i);
				File nf = copier.copy(f, new File(dir, f.getName()));
				long cknf = Checksummer.getInstance().getCRC32Value(nf);
				long ckf = Checksummer.getInstance().getCRC32Value(f);
				if (cknf != ckf)
				{
					nf.delete();
				    System.out.println("The copied file's checksum did not match the original's. The copied file was deleted.[" + f.getName() + "]");
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		// The manifest is written only after every copy has been attempted.
		manifest.setPath(dir + File.separator + "manifest.xml");
		manifest.sync();
	}

	
	
	private void addFile (File f, String type, String downloadUrl)
	{
		// Missing files are skipped silently. A file joins both lists together, and only once its
		// checksum succeeds, so the two lists stay in step.
		if (f.exists())
		{
			HashMap fmi;
			try {
				long checksum = Checksummer.getInstance().getCRC32Value(new FileInputStream(f));
				fmi = new HashMap();
				fmi.put("checksum", new Long(checksum));
				fmi.put("name", f.getName());
				fmi.put("type", type);
				fmi.put("url", downloadUrl);

				addedFilesManifestInfo.add(fmi);
				addedFiles.add(f);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

}
