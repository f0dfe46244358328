/*
 * Stand-in for Apple's Mac application events (com.apple.eawt), which no registry serves. The
 * program uses it only when running on a Mac; elsewhere nothing calls it. It keeps the listeners
 * it is given and does nothing more.
 */
package com.apple.eawt;

import java.util.ArrayList;
import java.util.List;

public class Application {

	private static Application application;

	private final List listeners = new ArrayList();

	private boolean preferencesMenuEnabled;

	public static synchronized Application getApplication() {
		if (application == null) {
			application = new Application();
		}
		return application;
	}

	public void setEnabledPreferencesMenu(boolean enabled) {
		preferencesMenuEnabled = enabled;
	}

	public void addApplicationListener(ApplicationAdapter listener) {
		// Only kept in the list; unlike the real com.apple.eawt class, no event ever reaches these
		// listeners.
		listeners.add(listener);
	}
}
