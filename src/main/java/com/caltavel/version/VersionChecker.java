/*
 * Decides whether an update exists for the running version. The constructor fetches a
 * property-list manifest from the URL stored under "url" in the bundled properties.plist, and
 * hasNewVersion scans its "updates" entries for one whose "from" matches the local version. The
 * matching entry's "to" and "manifest" values are left in fields for the getters, so those are
 * meaningful only after hasNewVersion returns true.
 */
package com.caltavel.version;

import com.caltavel.util.PropertyList;

import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

public class VersionChecker {

	private VersionInfo localVersionInfo;
	private PropertyList manifest;
	private String to;
	private String manifestURL;
	
	public VersionChecker(VersionInfo localVersionInfo) {
		this.localVersionInfo = localVersionInfo;
		System.out.println(localVersionInfo);
		manifest = getManifest();
	}

	/**
	 * Each visited entry overwrites to and manifestURL, so after a false result they hold the last
	 * entry's values. Example: local "1.2" with entries from "1.1" then "1.2" stops at the second
	 * and keeps its values.
	 */
	public boolean hasNewVersion() {
		Iterator itr = manifest.get("updates", new ArrayList()).iterator();
		String from = "";
		while (itr.hasNext()) {
			Map entry = (Map)itr.next();
			from = (String) entry.get("from");
			to   = (String) entry.get("to");
			manifestURL = (String) entry.get("manifest");
			System.out.println("local version:"+localVersionInfo.getVersion()+" from:"+from+" to:"+to+" manifest:"+manifestURL);
			// Both sides are trimmed, so "1.2 " matches "1.2"; an entry with no "from" throws
			// NullPointerException out of this method.
			if (from.trim().equals(localVersionInfo.getVersion().trim())) {
				return true;
			}
		}
		return false;
	}
	
	public String getNewVersionManifestURL() {
		return manifestURL;
	}

	public String getNewVersionNumber() {
		return to;
	}
	
	private PropertyList getManifest() {
		try {
			URL url = new URL(getUpdateCheckUrl());
			URLConnection connection = url.openConnection();
			connection.setDoOutput(true);
			return new PropertyList(connection.getInputStream());
		} catch (Exception e) {
			// error, let the app run
			e.printStackTrace();
			// With an empty manifest, hasNewVersion falls back to its empty-list default and
			// reports no update.
			return new PropertyList();
		}
	}
	
	private String getUpdateCheckUrl() {
		PropertyList plist = new PropertyList(VersionChecker.class.getResourceAsStream("properties.plist"));
		return plist.get("url", "");
	}
	
	public static void main(String args[]) {
		try {
			VersionChecker vc = new VersionChecker(new VersionInfo());
			if (vc.hasNewVersion()) {
				System.out.println("hasNewVersion:true");
				System.out.println("manifest:"+vc.getNewVersionManifestURL());
			} else {
				System.out.println("hasNewVersion:false");
				System.out.println("manifest:");
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
}
