/*
 * Drag source for items in a canvas dock. Only project items produce a transfer, carrying their
 * project as a one-element list in a ConceptTransfer. Clipboard export is always refused.
 * createTransferable remembers the dragged item, and on macOS getVisualRepresentation
 * screen-captures it as the drag image when the superclass offers none.
 */
package com.caltavel.datatransfer;

import com.caltavel.CanvasDock;
import com.caltavel.CanvasDockItem;
import com.caltavel.ProjectDockItem;
import com.caltavel.util.Utilities;

import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.datatransfer.Transferable;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.SwingUtilities;

public class CanvasDockTransferHandler extends KTransferHandler
{
	private CanvasDockItem dockItem;

	public CanvasDockTransferHandler (CanvasDock dock, DefaultDropTargetListener dropTargetListener)
	{
		super (dock, dropTargetListener);
	}

	public boolean canExportToClipboard (JComponent c, int action)
	{
		return false;
	}

	protected Transferable createTransferable (JComponent c)
	{
		Transferable transferable = null;

		setHandlersVisualRepresentationProperties (c);
		// Any other component, or a dock item that isn't a project item, yields null, so nothing
		// is exported.
		if (c instanceof CanvasDockItem) {
			dockItem = (CanvasDockItem)c;
			if (dockItem instanceof ProjectDockItem) {
				ProjectDockItem projectDockItem = (ProjectDockItem)dockItem;
				List projectList = new ArrayList ();
				projectList.add (projectDockItem.getProject ());
				transferable = new ConceptTransfer (projectList);
			}
		}
		return transferable;	
	}

	public Icon getVisualRepresentation (Transferable t)
	{
		if (!Utilities.isMacOSX ()) {
			return super.getVisualRepresentation (t);
		}

        Icon icon = super.getVisualRepresentation (t);
        if (icon != null) {
        	return icon;
        }

		// Any failure, such as Robot being unavailable or dockItem still null because
		// createTransferable hasn't run, returns null and gives no drag image.
		Robot robot = null;
		try {
			robot = new Robot ();
    		Rectangle rect = dockItem.getBounds ();	        		
    		Point p = rect.getLocation ();
    		if (dockItem instanceof ProjectDockItem) {
    			ProjectDockItem item = (ProjectDockItem)dockItem;
    			rect = item.getActualBounds ();
    			p = rect.getLocation ();
    		}
    		SwingUtilities.convertPointToScreen (p, dockItem);
    		rect.setLocation(p);
    		Image bgImage = robot.createScreenCapture (rect);
			return new ImageIcon (bgImage);
		} catch (Exception x) {
			return null;
		}
	}
}
