/*
 * Base DropTargetListener that accepts, as a copy, any drag passing the subclass's acceptDrag
 * test, and outlines the target component in orange while the drag is over it. dragEnter records
 * the component and paints the outline; dragExit and drop repaint it away and clear the component,
 * so getComponent is null outside a drag. drop stores its event so getDropLocation reports that
 * location; before any drop the point given to setDropLocation is used.
 */
package com.caltavel.datatransfer;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;

import javax.swing.JComponent;

public abstract class AbstractDropTargetListener implements DropTargetListener {

	private BasicStroke stroke = new BasicStroke (2.0f);
	private Color acceptDragIndicatorColor = new Color (255, 128, 0);

	private JComponent component;
	private Point dropLocation = new Point();
	private boolean isDnDEvent = true;
	private DropTargetDropEvent dropTargetDropEvent;

	public void setDnDEvent (boolean isDnDEvent)
	{
		this.isDnDEvent = isDnDEvent;
	}

	public boolean isDnDEvent ()
	{
		return isDnDEvent;
	}

	public Point getDropLocation ()
	{
		if (dropTargetDropEvent != null) {
			return dropTargetDropEvent.getLocation ();
		}

		return dropLocation;
	}

	public void setDropLocation (Point point)
	{
		dropLocation = point;
	}

	public DropTargetDropEvent getDropTargetDropEvent ()
	{
		return dropTargetDropEvent;
	}

	public void setDropTargetDropEvent (DropTargetDropEvent e)
	{
		dropTargetDropEvent = e;
	}

	public void dragEnter (DropTargetDragEvent e)
	{
		setDnDEvent (true);
		// Clears the previous drop event so getDropLocation falls back to the stored point until
		// the next drop.
		setDropTargetDropEvent (null);
		component = (JComponent)e.getDropTargetContext ().getComponent ();

		if (!acceptDrag (e)) {
			e.rejectDrag ();
			return;
		} else {
			e.acceptDrag (DnDConstants.ACTION_COPY);
			paintAcceptDragIndicator (e);
		}
	}

	public void dragOver (DropTargetDragEvent e)
	{
		if (!acceptDrag (e)) {
			e.rejectDrag ();
			return;
		} else {
			e.acceptDrag (DnDConstants.ACTION_COPY);
		}
	}

	public void dropActionChanged (DropTargetDragEvent e) {}

	public void dragExit (DropTargetEvent e)
	{
		unpaintAcceptDragIndicator ();
	}

	public void drop (DropTargetDropEvent event)
	{
		setDropTargetDropEvent (event);
		unpaintAcceptDragIndicator ();
		// Completes the drop as successful without consulting acceptDrop.
		event.dropComplete (true);
	}

	public abstract boolean acceptDrag (DropTargetDragEvent e);

	public abstract boolean acceptDrop (DropTargetDropEvent e);

	public JComponent getComponent () 
	{
		return component;
	}

	protected void paintAcceptDragIndicator (DropTargetDragEvent e)
	{
		if (component != null) {
			Graphics2D g2 = (Graphics2D)component.getGraphics().create();
			Rectangle rectangle = component.getBounds ();

			int lineWidth = (int)(stroke.getLineWidth ());

			if (g2 != null) {
				g2.setColor (acceptDragIndicatorColor);
				g2.setStroke (stroke);
				// Inset by half the 2-pixel stroke (1) so the right and bottom edges stay inside
				// the component; drawn straight onto its graphics, so it lasts only until the next
				// repaint.
				g2.drawRect (0, 0, (int)(rectangle.getWidth () - (lineWidth /2)), (int)(rectangle.getHeight () - (lineWidth /2)));
			}
		}
	}

	protected void unpaintAcceptDragIndicator ()
	{
		if (component != null) {
			component.repaint ();
			component = null;
		}
	}
}
