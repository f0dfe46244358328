/*
 * Puts the canvas into zoom mode. It drops every input listener and the current selection,
 * installs the canvas zoom handler and shows a custom cursor. That cursor is created once in the
 * constructor.
 */
package com.caltavel.ui.actions;

import com.caltavel.ui.KCanvas;

import java.awt.Cursor;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Icon;

public class ZoomAction extends AbstractAction {	
	private Cursor zoomCursor;
	private KCanvas canvas;
	
	public ZoomAction(String name, Icon icon, KCanvas canvas) {
		super(name, icon);
		this.canvas = canvas;
		zoomCursor = CustomCursor.createCustomCursor("zoom_cursor.gif");
	}		

	public void actionPerformed(ActionEvent e) {
		canvas.removeAllInputEventListener();
		// Clearing the selection first means no shape stays selected while the zoom handler is
		// active.
		canvas.getSelectionHandler().unselectAll();
		canvas.addInputEventListener(canvas.getZoomEventHandler());
		canvas.setCursor(zoomCursor);	
	}	
}
