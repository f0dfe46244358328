/*
 * Shows a project in a dock as a read-only canvas and loads the project into the canvas again each
 * time the item is docked. Mouse listeners added to this item are wrapped and registered on the
 * inner canvas instead. Each wrapper rebuilds the canvas event with this item as its source, and
 * removal finds the wrapper by the listener it holds. Clicking the canvas fires a data access
 * event that carries the loaded project.
 */
package com.caltavel;

import com.caltavel.concept.Project;
import com.caltavel.controllers.ProjectController;
import com.caltavel.dataaccess.event.DataAccessEvent;

import java.awt.BorderLayout;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

import javax.swing.event.MouseInputAdapter;

public class ProjectDockItem extends CanvasDockItem
{
	protected CanvasView canvasView;
	
	public ProjectDockItem(ProjectController controller)
	{
		// The canvas view is created from the controller before anything else, because every other
		// method here reaches the project through it.
		canvasView = new CanvasView(controller);
		canvasView.setCanvasLoader(new ScaleAnimatedCanvasLoader(canvasView));
		canvasView.setIsReadOnly(true);
		// One adapter is registered for both mouse and motion events, but it only acts on clicks.
		MouseInputAdapter l = new CanvasMouseAdapter();
		canvasView.getCanvas().addMouseListener(l);
		canvasView.getCanvas().addMouseMotionListener(l);
		canvasView.setBorder(CanvasDock.DOCK_ITEM_BORDER);
		setLayout(new BorderLayout());
		add(canvasView, BorderLayout.CENTER);
	}
	
	@Override
	public void docked()
	{
		// Reloads whatever project the canvas already holds, so one must have been loaded before
		// docking.
		canvasView.loadProject(canvasView.getLoadedProject());
	}

	@Override
	public void undocked()
	{
	}

	@Override
	public String getTitle()
	{
		// Takes the title from the loaded project, so a project must already be loaded.
		return(canvasView.getLoadedProject().getTitle());
	}
	
	public Project getProject()
	{
		return(canvasView.getLoadedProject());
	}
	
	public Rectangle getActualBounds()
	{
		// Returns the inner canvas view's bounds, not this component's own bounds.
		return(canvasView.getBounds());
	}
	
	public void addMouseListener(MouseListener l)
	{
		// The listener goes onto the canvas, wrapped so that it receives events whose source is
		// this item.
		canvasView.getCanvas().addMouseListener(new MouseInputWrapper(l));
	}
	
	public void removeMouseListener(MouseListener l)
	{
		// The registered wrapper is looked up by the listener it wraps, because a new wrapper
		// would not match the added one.
		for(MouseListener registered : canvasView.getCanvas().getMouseListeners())
		{
			if(registered instanceof MouseInputWrapper && ((MouseInputWrapper)registered).mouseListener == l)
			{
				canvasView.getCanvas().removeMouseListener(registered);
				return;
			}
		}
	}
	
	public void addMouseMotionListener(MouseMotionListener l)
	{
		canvasView.getCanvas().addMouseMotionListener(new MouseInputWrapper(l));
	}
	
	public void removeMouseMotionListener(MouseMotionListener l)
	{
		for(MouseMotionListener registered : canvasView.getCanvas().getMouseMotionListeners())
		{
			// Matches by identity on the wrapped motion listener and removes only the first
			// wrapper found.
			if(registered instanceof MouseInputWrapper && ((MouseInputWrapper)registered).mouseMotionListener == l)
			{
				canvasView.getCanvas().removeMouseMotionListener(registered);
				return;
			}
		}
	}

	/**
	 * Each wrapper holds just one of its two listeners, depending on the constructor used. It
	 * forwards only the event family that belongs to that listener.
	 */
	protected class MouseInputWrapper extends MouseInputAdapter
	{
		private MouseListener mouseListener;
		private MouseMotionListener mouseMotionListener;
		
		public MouseInputWrapper(MouseListener mouseListener)
		{
			this.mouseListener = mouseListener;
		}

		public MouseInputWrapper(MouseMotionListener mouseMotionListener)
		{
			this.mouseMotionListener = mouseMotionListener;
		}
		
		public void mouseEntered(MouseEvent e)
		{
			mouseListener.mouseEntered(convertMouseEventToLocal(e));
		}

		public void mouseExited(MouseEvent e)
		{
			mouseListener.mouseExited(convertMouseEventToLocal(e));
		}

		public void mouseClicked(MouseEvent e)
		{
			mouseListener.mouseClicked(convertMouseEventToLocal(e));
		}

		public void mousePressed(MouseEvent e)
		{
			mouseListener.mousePressed(convertMouseEventToLocal(e));
		}

		public void mouseReleased(MouseEvent e)
		{
			mouseListener.mouseReleased(convertMouseEventToLocal(e));
		}
		
		public void mouseDragged(MouseEvent e)
		{
			mouseMotionListener.mouseDragged(convertMouseEventToLocal(e));
		}

		public void mouseMoved(MouseEvent e)
		{
			mouseMotionListener.mouseMoved(convertMouseEventToLocal(e));
		}
		
		// Re-targets a canvas mouse event so that its source is this dock item
		public MouseEvent convertMouseEventToLocal(MouseEvent e)
		{
			// Only the source changes; x and y are copied as they are. A click at (12, 30) on the
			// canvas therefore arrives at (12, 30), still in canvas coordinates.
			MouseEvent event = new MouseEvent(ProjectDockItem.this, e.getID(), e.getWhen(), e.getModifiers(), e.getX(), e.getY(), e.getClickCount(), e.isPopupTrigger(), e.getButton());
			return(event);
		}
	}
	
	protected class CanvasMouseAdapter extends MouseInputAdapter
	{
		public void mouseClicked(MouseEvent e)
		{
			// The data access object is the event's source, and the loaded project is passed in
			// two argument positions.
			canvasView.getProjectModel().getDataServices().getDataAccess().fireDataAccessEvent(new DataAccessEvent(canvasView.getProjectModel().getDataServices().getDataAccess(), null, canvasView.getLoadedProject(), 901, canvasView.getLoadedProject(), null, false));
		}
	}
}
