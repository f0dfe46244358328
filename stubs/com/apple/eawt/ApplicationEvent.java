/*
 * Stand-in for Apple's Mac application events (com.apple.eawt): an event a handler can mark as
 * handled. Nothing sends one off a Mac.
 */
package com.apple.eawt;

import java.util.EventObject;

public class ApplicationEvent extends EventObject {

	private boolean handled;

	public ApplicationEvent(Object source) {
		super(source);
	}

	public boolean isHandled() {
		return handled;
	}

	public void setHandled(boolean handled) {
		this.handled = handled;
	}
}
