/*
 * Drop listener for a KCanvas. During a drag of files, strings, tasks or concepts, it outlines the
 * pickable composite under the pointer if that composite accepts data transfers. dragEnter caches
 * the canvas and its selection handler from the component the base class recorded. dragOver
 * hit-tests the layer children and moves the outline. getDroppedOnComponent then tells the drop
 * handler which composite, if any, was targeted.
 */
package com.caltavel.datatransfer;

import com.caltavel.ui.KCanvas;
import com.caltavel.ui.KComposite;
import com.caltavel.ui.KSelectionHandler;

import edu.umd.cs.piccolo.PNode;

import java.awt.Point;
import java.awt.datatransfer.DataFlavor;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.geom.Point2D;
import java.util.ListIterator;

public class CanvasDropTargetListener extends DefaultDropTargetListener
{
	private KCanvas canvas;
	private KSelectionHandler selectionHandler;
	/**
	 * Composite currently outlined as the drop target; null over empty canvas or over a composite
	 * that refuses transfers.
	 */
	private KComposite mouseOverComponent;

	public KComposite getDroppedOnComponent ()
	{
		return mouseOverComponent;
	}

	public void clearDroppedOnComponent ()
	{
		mouseOverComponent = null;
	}

	public PNode getCanvasComponent (Point location)
	{
        PNode component = null;

        if (canvas != null) {
        	// The event location is in canvas coordinates; localToView maps it through the camera
        	// into layer coordinates, so pans and zooms are accounted for.
        	Point2D viewLocation = canvas.getCamera ().localToView (new Point2D.Double (location.getX (), location.getY ()));
        	ListIterator it = canvas.getLayer ().getChildrenIterator();
        	while (it.hasNext()) {
        		PNode node = (PNode) it.next();
        		// The drag location, mapped through the camera into layer coordinates, is compared
        		// against each layer child's full bounds. The last pickable match wins.
        		if (node.getFullBounds ().contains (viewLocation) && node.getPickable ()) {
        			component = node;
        		}
        	}
        }
        return component;
	}	

	public void dragEnter (DropTargetDragEvent event)
	{
		super.dragEnter (event);

		// The component must be a KCanvas; super.dragEnter has just stored it.
		canvas = (KCanvas)getComponent ();
		selectionHandler = canvas.getSelectionHandler ();
		clearDroppedOnComponent ();
	}

	public void dragOver (DropTargetDragEvent event)
	{
		super.dragOver (event);

		if (acceptDrag (event) && canvas != null) {
			PNode node = getCanvasComponent (event.getLocation ());
			if (node instanceof KComposite) {
				KComposite cnode = (KComposite)node;
				// Outlines change only when the hovered composite changes, so repeated dragOver
				// events over the same node do nothing.
				if (!cnode.equals (mouseOverComponent)) {
					if (mouseOverComponent != null) {
						selectionHandler.removeOutline (mouseOverComponent);
					}
					if (!cnode.acceptsDataTransfers ()) {
						cnode = null;
					}
					mouseOverComponent = cnode;
					if (mouseOverComponent != null) {
						selectionHandler.addOutline (mouseOverComponent);
					}
				}
			} else {
				// Moving from a composite onto empty canvas removes its outline and redraws the
				// whole-canvas accept indicator.
				if (mouseOverComponent != null) {
					selectionHandler.removeOutline (mouseOverComponent);
					paintAcceptDragIndicator (event);
				}
				mouseOverComponent = null;
			}
		}
	}

	public boolean acceptDrag (DropTargetDragEvent e)
	{
		return (e.isDataFlavorSupported (DataFlavor.javaFileListFlavor) ||
				e.isDataFlavorSupported (DataFlavor.stringFlavor) ||
				e.isDataFlavorSupported (TaskTransfer.TASK_FLAVOR) ||
				e.isDataFlavorSupported (ConceptTransfer.CONCEPT_FLAVOR));
	}

	public boolean acceptDrop (DropTargetDropEvent e)
	{
		return (e.isDataFlavorSupported (DataFlavor.javaFileListFlavor) ||
				e.isDataFlavorSupported (DataFlavor.stringFlavor) ||
				e.isDataFlavorSupported (TaskTransfer.TASK_FLAVOR) ||
				e.isDataFlavorSupported (ConceptTransfer.CONCEPT_FLAVOR));
	}
}
