/*
 * Stand-in for Apple's Mac application events (com.apple.eawt): the adapter whose handlers the
 * program overrides. Nothing calls them off a Mac.
 */
package com.apple.eawt;

public class ApplicationAdapter {

	public void handleAbout(ApplicationEvent e) {
	}

	public void handleOpenApplication(ApplicationEvent e) {
	}

	public void handleOpenFile(ApplicationEvent e) {
	}

	public void handlePreferences(ApplicationEvent e) {
	}

	public void handlePrintFile(ApplicationEvent e) {
	}

	public void handleQuit(ApplicationEvent e) {
	}
}
