/*
 * Runs one of several update-tool modes chosen by the first command-line argument: checking for a
 * newer version, downloading an update with or without a progress dialog, printing the stored
 * download directory, or storing a manifest URL and download directory in an XML property list.
 * With no arguments it reads the bundled version info and asks VersionChecker whether the remote
 * manifest lists an update from that version. If the user accepts, it reads the manifest URL and
 * download directory from the property file in the working directory and hands them to run, which
 * drives VersionDownloader through VersionDownloaderUI. Exceptions in any mode are printed and
 * swallowed, so main returns normally.
 */
package com.caltavel;

import com.caltavel.util.Env;
import com.caltavel.util.PropertyList;
import com.caltavel.version.VersionChecker;
import com.caltavel.version.VersionDownloader;
import com.caltavel.version.VersionDownloaderUI;
import com.caltavel.version.VersionInfo;

import java.io.File;

import javax.swing.JOptionPane;

public class Updater {

	/**
	 * Resolved against Env.getResourcesHome() for -ufl, -svdp and main2, but against user.dir in
	 * the no-argument path.
	 */
	private static String VD_PROP_FILE_NAME = "version_update_properties.xml";
	
	public static void main(String[] args) {
		try {
			if (args.length>0) {
				String cmd = args[0];
				// For -vds, -vd and -svdp, args[1] and args[2] are required; with fewer, the
				// ArrayIndexOutOfBoundsException is caught below and only printed. Double quotes
				// are stripped, so "\"/tmp/up\"" becomes /tmp/up.
				if (cmd.equals("-vc")) {
					// run the VersionChecker using builtin properties
					VersionChecker.main(new String[0]);
				} else if (cmd.equals("-vds")) {
					// run the VersionDownloader with the given manifest url and download directory
					VersionDownloader.main(new String[] {args[1].replaceAll("\"", ""), args[2].replaceAll("\"", "")});
				} else if (cmd.equals("-vd")) {
					// run the VersionDownloader with a progress UI
					run(args[1].replaceAll("\"", ""), args[2].replaceAll("\"", ""));
				} else if (cmd.equals("-ufl")) {
					// When the property file is absent, -ufl prints nothing.
					if (new File(Env.getResourcesHome(), VD_PROP_FILE_NAME).exists()) {
						PropertyList props = new PropertyList(new File(Env.getResourcesHome(), VD_PROP_FILE_NAME));
						System.out.println("download-directory:"+props.get("download-directory", ""));
					}
				} else if (cmd.equals("-svdp")) {
					// Stored under the same keys that -ufl and the no-argument path read back.
					PropertyList props = new PropertyList(new File(Env.getResourcesHome(), VD_PROP_FILE_NAME));
					props.put("manifest-url", args[1].replaceAll("\"", ""));
					props.put("download-directory", args[2].replaceAll("\"", ""));
				}
				
			} else {
				// print the directory the app was launched from
				System.out.println("USER DIR:"+System.getProperty("user.dir"));
				// with the current version info
				VersionChecker vc = new VersionChecker(new VersionInfo(VersionInfo.class.getResourceAsStream("VersionInfo.plist")));
				// False when the manifest fetch failed, because the checker then holds an empty
				// manifest, so startup continues without a prompt.
				if (vc.hasNewVersion()) {
					Object[] options = { "Update Now", "Update Later" };
					int choice = JOptionPane.showOptionDialog(null, "\n    Your Caltavel software is out of date: would you like to update now or later?    \n\n", "Caltavel Updater", JOptionPane.YES_NO_OPTION, JOptionPane.PLAIN_MESSAGE, null, options, options[0]);
						// Choice 0 is the first option, "Update Now"; closing the dialog returns
						// -1 and is treated like "Update Later".
						if (choice == 0) {
						PropertyList props  = new PropertyList(new File(System.getProperty("user.dir"), VD_PROP_FILE_NAME));
						run(props.get("manifest-url", ""), props.get("download-directory", ""));
					}
				}
			}
		}catch (Exception e) {
			e.printStackTrace();
			
		}
	}
	
	public static void run(String maifest, String dir) {
		VersionDownloaderUI ui = new VersionDownloaderUI(new VersionDownloader(maifest, dir));
		ui.downloadFiles();
	}
	
	/**
	 * Alternate entry point: -d prints the directory, -p stores both settings without downloading,
	 * and two bare arguments store them and then download without a progress UI.
	 */
	public static void main2(String args[]) {
		// always download if no command line paramas are provided
		boolean download = true;
		try {
			// open the properties.xml for the config
			PropertyList props  = new PropertyList(new File(Env.getResourcesHome(), VD_PROP_FILE_NAME));
			if (args.length > 0) {
				// download-directory
				if (args[0].equals("-d")) {
					System.out.println("download-directory:"+props.get("download-directory", ""));
					download = false;
				} else if (args[0].equals("-p")) {
					// allow setting the properties
					props.put("manifest-url", args[1]);
					props.put("download-directory", args[2]);
					download = false;
				} else if (args.length == 2) {
					props.put("manifest-url", args[0]);
					props.put("download-directory", args[1]);
				}
			}
			System.out.println("manifest-url:"+props.get("manifest-url", ""));
			System.out.println("download-directory:"+props.get("download-directory", ""));
			if (download) {
				try {
					// Only the directory has quotes stripped here; the manifest URL is used as
					// stored.
					VersionDownloader vd = new VersionDownloader(props.get("manifest-url", ""), props.get("download-directory", "").replaceAll("\"", ""));
					if (vd.downloadFiles()) {
						// set the new version info
						VersionInfo vi = new VersionInfo();
						// Version and build come from the manifest that downloadFiles just
						// fetched.
						vi.setVersion(vd.getVersionNumber());
						vi.setBuild(vd.getVersionBuild());
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} catch(Exception x) {
			x.printStackTrace();
		}
	}
}
