/*
 * Scrollable panel that holds a Messaging instance for subclasses. It always matches the
 * viewport's width but matches its height only while it has no children. Once populated, it
 * scrolls vertically in 12-pixel steps.
 */
package com.caltavel;

import java.awt.Dimension;
import java.awt.Rectangle;

import javax.swing.JPanel;
import javax.swing.Scrollable;

public class MailboxView extends JPanel implements Scrollable {

	protected Messaging messaging;
	
	public MailboxView(Messaging messaging) {
		super();
		this.messaging = messaging;
	}
	
	protected Messaging getMessaging()	{
		return messaging;	
	}
	
	// Scrollable methods--------------------------------------------------------------------
	public Dimension getPreferredScrollableViewportSize()	{
		return getPreferredSize();
	}

	public int getScrollableBlockIncrement(Rectangle r,	int orietation, int direction) {
		return 12;
	}

	public boolean getScrollableTracksViewportHeight() {
		return getComponentCount() == 0;
	}

	public boolean getScrollableTracksViewportWidth() {
		return true;
	}

	public int getScrollableUnitIncrement(Rectangle r, int orientation, int direction) {
		return 12;
	}

}
