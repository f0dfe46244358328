/*
 * Shows a VersionDownloader's progress in a Swing ProgressMonitor and reports the outcome in
 * message dialogs. The constructor registers a listener that maps each numeric event type to a
 * progress update or a dialog. downloadFiles creates the monitor, runs the download on the calling
 * thread, then closes the monitor. Cancellation is polled: each event checks isCanceled and, if it
 * is set, asks the downloader to stop.
 */
package com.caltavel.version;

import com.caltavel.version.VersionDownloader.DownloadEvent;
import com.caltavel.version.VersionDownloader.DownloadListener;

import java.io.File;

import javax.swing.JOptionPane;
import javax.swing.ProgressMonitor;
import javax.swing.Timer;

public class VersionDownloaderUI {

	/**
	 * Static, so one monitor is shared by all instances; it is assigned only in downloadFiles, so
	 * events from a download started elsewhere find it null.
	 */
	private static ProgressMonitor progressMonitor;
	private static Timer progressTimer;
	private static Process downloadProcess;

	private VersionDownloader vd;

	public VersionDownloaderUI(VersionDownloader vd) {
		this.vd = vd;
		vd.addListener(new DownloadListener() {
				
			// Counts per listener and is not reset between runs.
			int numberOfItemsDownloaded = 0;
			public void downloadedItem(DownloadEvent e) {
				// A cancel is noticed only when the next event arrives, after the current file
				// finishes.
				if (progressMonitor != null) {
					if (progressMonitor.isCanceled()) {
						((VersionDownloader)e.getSource()).stopDownload();
					}
				}
				switch(e.getType()) {
					case 1: // item downloaded
						numberOfItemsDownloaded++;
						VersionDownloaderUI.progressMonitor.setNote("Downloaded "+((File)e.getItem()).getName());
						VersionDownloaderUI.progressMonitor.setProgress(numberOfItemsDownloaded);
						break;
					case 2: // number of items changed
						System.out.println("NUMBER OF ITEMS TO DOWNLOAD:"+e.getNumberOfItems());
						// The monitor starts with maximum 0 and gets its real range here; with 3
						// files, progress then runs from 1 to 3.
						VersionDownloaderUI.progressMonitor.setMaximum(e.getNumberOfItems());
						break;
					case 3: // item failed
						if (e.getItem() != null) {
							VersionDownloaderUI.progressMonitor.setNote("Failed to downloaded "+((File)e.getItem()).getName());
						}
						JOptionPane.showMessageDialog(null, "Your Caltavel software was unable to update. (-1)", "Caltavel Updater", JOptionPane.PLAIN_MESSAGE, null);
						break;
					case 4: // cancelled
						JOptionPane.showMessageDialog(null, "Your Caltavel software update has been cancelled.", "Caltavel Updater", JOptionPane.PLAIN_MESSAGE, null);
						break;
					case 5: // all items downloaded
						JOptionPane.showMessageDialog(null, "Your Caltavel software has been successfully downloaded. You must restart Caltavel for the new changes to take effect.", "Caltavel Updater", JOptionPane.PLAIN_MESSAGE, null);
						break;
					case 6: // whole download failed
						JOptionPane.showMessageDialog(null, "Your Caltavel software was unable to update. (-2)", "Caltavel Updater", JOptionPane.PLAIN_MESSAGE, null);
						break;
				}
			}
		});
	}

	public void downloadFiles() {
		// Swing shows the monitor only after its delay, and only if the task looks long.
		VersionDownloaderUI.progressMonitor = new ProgressMonitor(null, "Downloading Updates", "", 0, 0);

		vd.downloadFiles();

		// Closed whatever the result; the outcome has already been shown by the listener's dialog.
		VersionDownloaderUI.progressMonitor.close();

	}
}
