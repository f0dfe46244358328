package com.caltavel.ui;

import com.caltavel.Confirmation;
import com.caltavel.ui.util.ShapeConnector;

import edu.umd.cs.piccolo.PNode;
import edu.umd.cs.piccolo.event.PDragSequenceEventHandler;
import edu.umd.cs.piccolo.event.PInputEvent;
import edu.umd.cs.piccolo.util.PPickPath;
import edu.umd.cs.piccolo.util.PStack;

import java.awt.BasicStroke;
import java.awt.geom.Point2D;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

import org.apache.log4j.Logger;

/**
 * PInputEventHandler for adding lines to the canvas.
 * <p>
 * This handler is used for
 * <ul>
 * 	<li>For drawing lines between objects on the canvas</li>
 * 	<li>For drawing free standing lines on the canvas</li>
 * </ul>
 */
public class KLineInputEventHandler extends PDragSequenceEventHandler {
    
	private static transient Logger LOG = Logger.getLogger(KLineInputEventHandler.class);
	
	/** Point where dragging originally started. */
	protected Point2D startPoint;
	/** KComponent where dragging originally started. */
	protected KComponent pickedNode;
	/** Connectable component currently under the mouse while dragging. */
	protected KComponent mouseOverNode;
	
	/** Used to fire property change events. */
	private PropertyChangeSupport propertyChangeSupport;
	/** Line currently being manipulated. */
	private KLine line;
	
	/** The current KCanvas being used for drawing. */
	private KCanvas canvas;
	/** The type of line being added i.e. dependency,basic etc.*/
	private String lineType;
	/** Indicates if the line is a free standing line.
	 * True => If start position was not on any PNode.
	 */
	private boolean isFreeStandingLine = false;
	
	/**
	 * Creates a new LineInputEventHandler object.
	 * @param canvas the KCanvas on which the lines are to be drawn.
	 * @param converter selection map kept by this handler. 
	 */
	public KLineInputEventHandler(KCanvas canvas, ConceptCanvasSelectionMap converter) {
		this.canvas = canvas;
		this.selectionModelConverter = converter;
		propertyChangeSupport = new PropertyChangeSupport(this);
	}

	/**
	 * @param propertyName
	 * @param listener
	 */
	public void addPropertyChangeListener(String propertyName,
			PropertyChangeListener listener) {
		if (propertyName != null) {
			propertyChangeSupport.addPropertyChangeListener(propertyName, listener);
		} else {
			propertyChangeSupport.addPropertyChangeListener(listener);
		}
	}
	/**
	 * Selection map passed in at construction.
	 */
	private ConceptCanvasSelectionMap selectionModelConverter;
	
	/** @see #removePropertyChangeListener(String, PropertyChangeListener) */
	public void removePropertyChangeListener(PropertyChangeListener listener) {
		removePropertyChangeListener(null, listener);
	}

	/** @see #addPropertyChangeListener(String, PropertyChangeListener) */
	public void removePropertyChangeListener(String propertyName,
			PropertyChangeListener listener) {
		if (propertyName != null) {
			propertyChangeSupport.removePropertyChangeListener(propertyName, listener);
		} else {
			propertyChangeSupport.removePropertyChangeListener(listener);
		}
	}

	/** @see java.beans.PropertyChangeSupport#firePropertyChange(String, Object, Object) */
	protected void firePropertyChange(String propertyName, Object oldValue, Object newValue) {
        propertyChangeSupport.firePropertyChange(propertyName, oldValue, newValue);
    }
	
	/**
	 * Returns line currently being manipulated.
	 * @return KLine
	 */
	public KLine getLine() {
		return line;
	}

	/**
	 * Dispatches event indicating completion of a drag.
	 */
	public void dragComplete(PInputEvent e) {
		// drop the line if it started on a component but did not
		// end on one
		if (mouseOverNode == null && pickedNode != null) {
				canvas.getLayer().removeChild(line);
		}

		// the drag started and ended on components: a relationship
		if (pickedNode != null && mouseOverNode != null)
		{
			firePropertyChange("dragComplete", "relationship", line);																			
		}
		
		//if the drag did not start on any node, then
		//fire an event for adding standalone line
		if (pickedNode == null)
		{
			// A free-standing line is taken off the layer before listeners receive it.
			canvas.getLayer().removeChild(line);
			firePropertyChange("dragComplete", "freeStandingLine", line);																						
		}
		
		//a new object needs to be created for the next one that needs to be dragged
		line = null;
	}
	
	/**
	 * Used to set the line to null.
	 */
	public void setLineToNull(){
		this.line = null;
	}

	/**
	 * Returns KComponent where current drag sequence started.
	 * @return KComponent where drag sequence started, if any;
	 * otherwise, null.
	 */
	public KComponent getMouseDownEventComponent() {
		return pickedNode;
	}

	/**
	 * Returns KComponent where current drag sequence ended.
	 * @return KComponent where drag sequence ended, if any;
	 * otherwise, null.
	 */
	public KComponent getMouseUpEventComponent() {
		return mouseOverNode;
	}
	/**
	 * Allows the other classes to set the type of the line.
	 * @param lineType
	 */
	public void setLineType(String lineType){
		this.lineType = lineType;
	}
	/**
	 * Returns the lineType for the line being 
	 * manipulated.
	 * @return lineType
	 */
	public String getLineType(){
		return this.lineType;
	}

	/**
	 * Returns if the current drag is for free standing 
	 * lines i.e. those that do not originate from a picked node. 
	 * @return boolean
	 */
	public boolean isFreeStandingLine(){
		return this.isFreeStandingLine;
	}

    /**
     * Starts the drag. 
     * This method:
     * <ul>
     * <li>Creates line component </li>
     * <li>Sets the stroke of the line</li>
     * <li>Adds the line to the canvas layer</li>
     * </ul>
     * @see PDragSequenceEventHandler#startDrag(PInputEvent)
     */
    public void startDrag(PInputEvent e) {
        super.startDrag(e);
        isFreeStandingLine = false;
        line = null;
        pickedNode = null;
        mouseOverNode = null;
		PNode node = e.getPickedNode();
		// Only a KComponent that refuses connections is rejected; other nodes, including the bare
		// layer, pass.
		if (!isConnectable(node)) {
			Confirmation.confirmMessage("", "You cannot draw a line or arrow connecting to this item.");
			return;
		}
		// The line is non-pickable, so it never hides the component under the cursor.
		line = new NonPickableLine(getLineType());
		if (node instanceof KComponent) {
			KComponent c = (KComponent) node;
			if (c.isConnectable()) {
				pickedNode = c;
				startPoint = e.getPosition();
				// The returned point is not used; updateLine computes the real start.
				ShapeConnector.getConnectionPoint(pickedNode.getShape(), pickedNode.getTransform(), e.getPosition());
				line.setIsResizeable(false); // prevent Handles traversal
			}
		} else {
			startPoint = e.getPosition();
		}
		if (pickedNode != null) {
			// Stroke width is the inverse of the view scale; at scale 2 it is 0.5, which gives one
			// screen pixel.
			line.setStroke(new BasicStroke((float) (1.0 / e.getCamera().getViewScale())));
			canvas.getLayer().addChild(line);
            firePropertyChange("startDrag",null, line);
		} else {
			line.setStroke(new BasicStroke((float) (1.0 / e.getCamera().getViewScale())));
			canvas.getLayer().addChild(line);
			isFreeStandingLine = true;
		}
    }
    /**
     * While drag is in progress, update the line displayed.
     * @see PDragSequenceEventHandler#drag(PInputEvent)
     */	
    public void drag(PInputEvent e) {
		super.drag(e);
		updateLine(e);
		firePropertyChange("drag",null, line);
    }

	/**
	 * Updates the line a final time and completes the drag. 
	 * @see PDragSequenceEventHandler#endDrag(PInputEvent)
	 */	
	public void endDrag(PInputEvent e) {
		super.endDrag(e);
		updateLine(e);
		dragComplete(e);
	}

	/**
	 * When dragging, this method is called to update the
	 * display of the line being currently drawn. 
	 * @param e PInputEvent
	 */
	public void updateLine(PInputEvent e) {
		if (line != null) {
			// Reset before setting so each update starts from a clean line.
			line.reset();
			if (pickedNode != null) {
				if (mouseOverNode != null) {
					if (isConnectable(mouseOverNode)) {
						// End A faces the cursor and end B faces A, so the segment joins the two
						// outlines.
						Point2D cPointA = ShapeConnector.getConnectionPoint(pickedNode.getShape(), pickedNode.getTransform(), e.getPosition());
						Point2D cPointB = ShapeConnector.getConnectionPoint(mouseOverNode.getShape(), mouseOverNode.getTransform(), cPointA);
						line.setLine((int) cPointA.getX(), (int) cPointA.getY(), (int) cPointB.getX(), (int) cPointB.getY());
					}
				} else {
					Point2D cPoint = ShapeConnector.getConnectionPoint(pickedNode.getShape(), pickedNode.getTransform(), e.getPosition());
					Point2D p = e.getPosition();
					line.setLine((int) cPoint.getX(), (int) cPoint.getY(), (int) p.getX(), (int) p.getY());
				}
			} else {
				Point2D p = e.getPosition();
				line.setLine((int) startPoint.getX(), (int) startPoint.getY(), (int) p.getX(), (int) p.getY());
			}
		}
	}

    /**
     * Use to update line if we have reach a valid mouseUpNode.
     * See mouseExited() for more info on when we set a node as 
     * a valid mouseUpNode, or set it to null. 
     * @see PDragSequenceEventHandler#mouseEntered(PInputEvent)
     */	
	public void mouseEntered( PInputEvent e ) {
        super.mouseEntered(e);
        // The first component entered is kept until mouseExited clears it.
        if (line != null && mouseOverNode == null){
            mouseOverNode = getFirstComponent(e.getPath());
            updateLine(e);
        }
	}

    /**
     * Use to update the line/reset mouseUpNode whilst dragging.
     * @see PDragSequenceEventHandler#mouseExited(PInputEvent)
     */	
	public void mouseExited( PInputEvent e ) {
        super.mouseExited(e);
        if (line != null) {
            mouseOverNode = null;
            updateLine(e);
        }
	}

	/**
	 * Return the first connectable component on the stack of PNodes under the
	 * mouse.
	 * @param path pick path under the mouse.
	 * @return KComponent
	 */
	protected KComponent getFirstComponent(PPickPath path) {
		PStack nodeStack = path.getNodeStackReference();

		// Walks from the top of the pick stack down to find the deepest node first.
		for (int i = nodeStack.size() -1; i >= 0; i--) {
			PNode node = (PNode) nodeStack.get(i);
			// Skips the start node and the line itself so a line cannot connect to its own source.
			if (node instanceof KComponent && node != pickedNode && node != line) {
				KComponent c = (KComponent) node;
				if (c.isConnectable()) {
					return c;
				}
			}
		}

		return null;
	}
	
	/**
	 * Checks to see if node/mouseUpNode supports connecting to another node.
	 * @param node the PNode to check.
	 * @return boolean
	 */
	protected boolean isConnectable(PNode node) {
		if (node instanceof KComponent && !((KComponent)node).isConnectable()) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Represent a KLine instance which can not be picked, for
	 * use in the fullPick search
	 */
	class NonPickableLine extends KLine {
		public NonPickableLine(String lineType) {
			setLineType(lineType);
		}

		/**
		 * Never picked, so the target under the cursor stays visible to picking.
		 */
		public boolean fullPick(PPickPath pickPath) {
			return false;
		}
	}

}
