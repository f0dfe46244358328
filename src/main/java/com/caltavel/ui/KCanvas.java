/*
 * A Piccolo canvas for editing nodes: it installs its own camera, puts a non-pickable grid layer
 * in the camera's layer list and keeps that layer sized to the visible view. Input goes through a
 * selection handler, a click handler that passes clicks (and presses during text editing) to the
 * shared canvas event handler, and an optional context-menu handler; the default pan and zoom
 * handlers are removed. Read-only mode strips every input listener and the drag-and-drop support,
 * caching the latter so it can be restored. The canvas also finds a free, visible spot for new
 * nodes by stepping diagonally from an offset.
 */
package com.caltavel.ui;

import edu.umd.cs.piccolo.PCamera;
import edu.umd.cs.piccolo.PCanvas;
import edu.umd.cs.piccolo.PLayer;
import edu.umd.cs.piccolo.PNode;
import edu.umd.cs.piccolo.PRoot;
import edu.umd.cs.piccolo.event.PBasicInputEventHandler;
import edu.umd.cs.piccolo.event.PInputEvent;
import edu.umd.cs.piccolo.event.PInputEventListener;
import edu.umd.cs.piccolo.util.PBounds;
import edu.umd.cs.piccolo.util.PPickPath;

import java.awt.Cursor;
import java.awt.Point;
import java.awt.dnd.DropTarget;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.EventListener;
import java.util.Iterator;

import javax.swing.TransferHandler;
import javax.swing.event.EventListenerList;

import org.apache.log4j.Logger;

public class KCanvas extends PCanvas {

	private static transient Logger LOG =
		  Logger.getLogger(KCanvas.class);

	protected KSelectionHandler selectionHandler;
	
	protected KCanvasEventHandler canvasEventHandler;
	
	protected PInputEventListener contextMenuHandler;
	
	// the clicks of the select tool reach the canvas event handler too, and its presses while a text
	// is edited, which end the editing; the other tools register it
	protected PInputEventListener clickHandler = new PBasicInputEventHandler() {
		public void mousePressed(PInputEvent e) {
			// Outside editing a press is ignored here and left to the selection handler.
			if (canvasEventHandler.isEditing()) {
				processInputEvent(e, MouseEvent.MOUSE_PRESSED);
			}
		}

		public void mouseClicked(PInputEvent e) {
			processInputEvent(e, MouseEvent.MOUSE_CLICKED);
		}
	};
	
	protected KGridLayer gridLayer;

	protected boolean isReadOnly;
	private DropTarget dropTargetCache;
  private TransferHandler transferHandlerCache;

	/**
	 * Builds its own event handler and grid layer; the second constructor lets a caller supply
	 * them.
	 */
	public KCanvas() {
		this(new KCanvasEventHandler(), new KGridLayer());
	}

	public KCanvas(KCanvasEventHandler canvasEventHandler, KGridLayer gridLayer) {
		this.canvasEventHandler = canvasEventHandler;
		this.gridLayer = gridLayer;
		// The camera must be set before initCanvas, which rearranges this camera's root and
		// layers.
		setCamera(new KCamera());
		initCanvas();
	}

	protected void initCanvas() {
		
		PRoot root = getRoot();
		PCamera camera = getCamera();
		
		// Not pickable, so clicks pass through the grid to the nodes on other layers.
		gridLayer.setPickable(false);
		
		// set up grid layer, so that canvas can be the last one on the list
		root.removeChild(camera.getLayer(0));
		// The camera's first layer is taken out of both the root and the camera, and the grid
		// layer is added to both in its place.
		camera.removeLayer(0);
		root.addChild(gridLayer);
		camera.addLayer(gridLayer);
		// Both listeners reset the grid's bounds to the camera's view bounds, so the grid covers
		// the visible area after a resize and after pans or zooms change the view transform.
		camera.addPropertyChangeListener("bounds", new PropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent evt) {
				getGridLayer().setBounds(getCamera().getViewBounds());
			}
		});
		camera.addPropertyChangeListener("viewTransform", new PropertyChangeListener() {
      public void propertyChange(PropertyChangeEvent evt) {
        getGridLayer().setBounds(getCamera().getViewBounds());        
      }
		});
		
		selectionHandler = new KSelectionHandler(this);
		
		// Gives the handler this canvas before any event can reach it.
		canvasEventHandler.setCanvas(this);
		addInputEventListener(selectionHandler);
		addInputEventListener(clickHandler);
		
		// With PCanvas's default pan and zoom handlers gone, a drag on empty canvas goes to the
		// selection handler instead of moving the view.
		removeInputEventListener(getPanEventHandler());
		removeInputEventListener(getZoomEventHandler());
		
	}
	
	/**
	 * Is there any active editing going?
	 * 
	 * @return True if there is editing.
	 */
	public boolean isEditing() {
		return getCanvasEventHandler().isEditing();
	}
	
	/**
	 * Stop any active editing that is going.
	 */
	public void stopEditing() {
		getCanvasEventHandler().stopEditing();
	}

	public void processInputEvent(PInputEvent e, int nativeEventType) {
		getCanvasEventHandler().processEvent(e, nativeEventType);
	}
	
	public boolean isReadOnly() {
		return isReadOnly;
	}

  // Read only means no drag and drop, no text editing,
  // no selection and no input event listeners.
  
  public void setIsReadOnly(boolean isReadOnly) {
    this.isReadOnly = isReadOnly;
    if (isReadOnly) {
      // remove selection handler, select, text edit
      this.getSelectionHandler().unselectAll();
      this.getSelectionHandler().removeAllOutlines();
      this.removeAllInputEventListener();
      
      // remove DnD capabilities.
      dropTargetCache = getDropTarget();
      setDropTarget(null);
      transferHandlerCache = getTransferHandler();
      setTransferHandler(null);
      
      setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
      
    } else {
      // Only the selection and click handlers come back here; the context-menu handler is not re-added.
      addInputEventListener(getSelectionHandler());
      addInputEventListener(clickHandler);
      // restore DnD
      setDropTarget(dropTargetCache);
      dropTargetCache = null;
      setTransferHandler(transferHandlerCache);
      transferHandlerCache = null;
    }
  }
  
	public void setContextMenuHandler(PInputEventListener contextMenuHandler) {
		// The previous handler is removed first, so swapping handlers does not leave two attached.
		if (this.contextMenuHandler != null) {
			removeInputEventListener(this.contextMenuHandler);
		}
		this.contextMenuHandler = contextMenuHandler;
		addInputEventListener(this.contextMenuHandler);
	}
	
	public PInputEventListener getContextMenuHandler() {
		return contextMenuHandler;
	}

	public KSelectionHandler getSelectionHandler() {
		return selectionHandler;
	}

	public void setSelectionHandler(KSelectionHandler selectionHandler) {
		// As with the context-menu handler, the old selection handler is detached before the new
		// one is attached.
		if (this.selectionHandler != null) {
			removeInputEventListener(this.selectionHandler);
		}
		this.selectionHandler = selectionHandler;
		addInputEventListener(this.selectionHandler);
	}

	public KCanvasEventHandler getCanvasEventHandler() {
		return canvasEventHandler;
	}
	
	/*  remove all listeners, then add back the default ones
	 *  
	 */
	public void restoreDefaultInputListeners() {
		this.removeAllInputEventListener();
		addInputEventListener(selectionHandler);
		addInputEventListener(clickHandler);
		// The context-menu handler is re-added only when one has been set.
		if (this.contextMenuHandler != null) {
			addInputEventListener(this.contextMenuHandler);
		}	
	}

  public void removeAllInputEventListener() {
    // Selection, outlines and text editing are cleared before the listeners go, so nothing is left
    // selected or half edited once input stops.
    this.getSelectionHandler().unselectAll();
    this.getSelectionHandler().removeAllOutlines();
    this.getCanvasEventHandler().stopEditing();
    EventListenerList list = getCamera().getListenerList();
    // getListeners returns a new array, so the loop runs over that array while removing from the
    // list; every PInputEventListener goes, including the selection, click and context-menu
    // handlers.
    EventListener[] listeners = list.getListeners(PInputEventListener.class);
    if(listeners == null) {
      return;
    }

    for(int i=0; i<listeners.length; i++) {
      PInputEventListener eventListener = (PInputEventListener) listeners[i];
      getCamera().getListenerList().remove(PInputEventListener.class, eventListener);
    }
  }

	public Point getNextViewableLocation(int offsetX, int offsetY) {

		// A new locator is made for each call, so its recursion counter starts at zero every time.
		NextViewableLocationLocator l = new NextViewableLocationLocator(offsetX, offsetY);
		return l.getNextViewableLocation();

	}

	public KGridLayer getGridLayer() {
		return gridLayer;
	}

	public void setPickHalo(int halo) {
		((KCamera) getCamera()).setPickHalo(halo);
	}

	class KCamera extends PCamera {

		int halo = 0;

		public KCamera() {
			PRoot r = new PRoot();
			PLayer l = new PLayer();
			r.addChild(this);
			r.addChild(l);
			addLayer(l);
		}

		public void setPickHalo(int halo) {
			this.halo = halo;
		}

		@Override
		public PPickPath pick(double x, double y, double halo) {
			PBounds b = new PBounds(new Point2D.Double(x-0, y-1), -2, -2);
			PPickPath result = new PPickPath(this, b);

			fullPick(result);

			// When the full pick finds no node, the camera itself and its view transform are
			// pushed so the returned path still has a bottom node.
			if (result.getNodeStackReference().size() == 0) {
				result.pushNode(this);
				result.pushTransform(getTransformReference(false));
			}

			return result;
		}

	}

	class NextViewableLocationLocator {

		int startingX;
		int startingY;

		public NextViewableLocationLocator(int startingX, int startingY) {
			this.startingX = startingX;
			this.startingY = startingY;
		}

		public Point getNextViewableLocation() {
			return calculateNextViewableLocation(this.startingX, this.startingY);
		}

		/**
		 * Counts calls across the recursion; the check runs before each candidate, so after 51
		 * rejected tries the 52nd call returns the view's top-left corner.
		 */
		int counter = 0;
    private Point calculateNextViewableLocation(int offsetX, int offsetY) {

			int x = 0;
			int y = 0;

			x = (int) getCamera().getViewBounds().getX();
			y = (int) getCamera().getViewBounds().getY();
			
			// Example: view origin (100, 50) and offsets (20, 20) give the candidate (120, 70); if
			// a node's origin is there, the next try is (130, 80).
			Point p = new Point(x + offsetX, y + offsetY);
			if (counter++  > 50) {
				return new Point (x, y);
			}

			// A candidate outside the view restarts from the starting offsets with the starting y
			// moved 10 lower, discarding the diagonal steps taken so far.
			if (!getCamera().getViewBounds().contains(p)) {
				startingY += 10;
			  return calculateNextViewableLocation(startingX, startingY);
			}

			if (!originOccupied(p.getX(), p.getY())) {
				return p;
			}
			return calculateNextViewableLocation(offsetX + 10, offsetY + 10);

		}

		/**
		 * @param x the x coordinate to check
		 * @param y the y coordinate to check
		 * @return true if a node on the layer has its origin at the given point
		 */
		public boolean originOccupied(double x, double y) {
			Iterator itr = getLayer().getChildrenIterator();
			while (itr.hasNext()) {
				PNode node = (PNode) itr.next();
				// Matches only an exact origin, x plus x offset and y plus y offset, against the
				// point; a node one pixel away does not count.
				if (node.getX() + node.getXOffset() == x && node.getY() + node.getYOffset() == y) {
					return true;
				}
			}

			return false;
		}
	}
}
