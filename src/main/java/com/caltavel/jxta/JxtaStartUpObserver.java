/*
 * Reports how an asynchronous JXTA start ended; StarterThread calls exactly one of these methods
 * once begin returns.
 */
package com.caltavel.jxta;

public interface JxtaStartUpObserver {
	public void jxtaStarted();
	public void jxtaFailed();
}
