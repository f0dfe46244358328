/*
 * Defines the tile type the dock accepts: an opaque 75x75 component with a 5/3 empty inset. Its
 * size, border and drop target setters are overridden to only print a notice, which keeps the
 * layout fixed. Subclasses supply the title text and the docked and undocked callbacks, which
 * CanvasDock calls when the item is added and removed.
 */
package com.caltavel;

import java.awt.Dimension;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.border.Border;

public abstract class CanvasDockItem extends JComponent {

	protected static Dimension SIZE = new Dimension(75, 75);
	/**
	 * Set by CanvasDock when the item is added.
	 */
	protected CanvasDock dock;
	protected JComponent container;

	public CanvasDockItem() {
		setOpaque(true);

		// The super setters are called because this class's own overrides refuse every change.
		super.setPreferredSize(CanvasDockItem.SIZE);
		super.setMaximumSize(CanvasDockItem.SIZE);
		super.setMinimumSize(CanvasDockItem.SIZE);

		super.setBorder(BorderFactory.createEmptyBorder(5, 3, 5, 3));
	}

	public abstract void docked();

	public abstract void undocked();

	public abstract String getTitle();

	/**
	 * By default both hooks report the event as unhandled by returning false; subclasses override
	 * them to react.
	 */
	public boolean handleDragEvent(DropTargetDragEvent e) {
		return false;
	}

	public boolean handleDropEvent(DropTargetDragEvent e) {
		return false;
	}

	public void setDropTarget(DropTarget dt) {
		System.out.println("---> [CanvasDockItem] Tou can't set the drop target. "
				+ "Use the methods to 'handleDragEvent()' and 'handleDropEvent()' to process local drop and drag events.");
	}

	public void setBorder(Border border) {
		System.out.println("---> [CanvasDockItem] The border property is read only. ");
	}

	public void setPreferredSize(Dimension size) {
		System.out.println("---> [CanvasDockItem] The preferred size property is read only. ");
	}

	public void setMaximumSize(Dimension size) {
		System.out.println("---> [CanvasDockItem] The maximum size property is read only. ");
	}

	public void setMinimumSize(Dimension size) {
		System.out.println("---> [CanvasDockItem] The minimum size property is read only. ");
	}

	public void setCanvasDock(CanvasDock dock) {
		this.dock = dock;
	}

	public CanvasDock getCanvasDock() {
		return dock;
	}

}
