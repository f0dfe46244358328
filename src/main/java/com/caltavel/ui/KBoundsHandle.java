/*
 * Attaches round resize handles to Piccolo nodes and reports their drags to the owning component.
 * addBoundsHandlesTo picks which corner and side locators a node gets, and each locator is wrapped
 * in a KBoundsHandle that takes the shared default shape and colours. When a handle sits on a
 * KComponent that is not resizeable, its drag and cursor listeners are stripped, so it shows but
 * does nothing. A drag on a KComponent sets its resizing flag for the span of the drag and fires
 * "dragEvent" property changes whose old value is "startDrag", "drag" or "endDrag" and whose new
 * value is the input event.
 */
package com.caltavel.ui;

import edu.umd.cs.piccolo.PNode;
import edu.umd.cs.piccolo.event.PInputEvent;
import edu.umd.cs.piccolo.util.PDimension;
import edu.umd.cs.piccolox.handles.PBoundsHandle;
import edu.umd.cs.piccolox.util.PBoundsLocator;

import java.awt.Color;
import java.awt.Shape;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Point2D;

public class KBoundsHandle extends PBoundsHandle {
  
  /**
   * Public and not final, so any code can swap these defaults; they are read when each handle is
   * built.
   */
  public static float DEFAULT_HANDLE_SIZE = 8;
  /**
   * The shape is built once at class load from the size above, so changing DEFAULT_HANDLE_SIZE
   * later leaves the shape at 8 by 8.
   */
  public static Shape DEFAULT_HANDLE_SHAPE = new Ellipse2D.Float(0,0,DEFAULT_HANDLE_SIZE,DEFAULT_HANDLE_SIZE);
  public static Color DEFAULT_STROKE_COLOR = Color.gray;
  public static Color DEFAULT_COLOR_ONE = Color.white;
  public static Color DEFAULT_COLOR_TWO = Color.gray;
  public static Color DEFAULT_PAINT = Color.LIGHT_GRAY;
  
  /**
   * Kept so the drag callbacks can reach the node that the handle resizes.
   */
  PBoundsLocator boundsLocator;

  /**
   * In charge of adding the handles to a KComponent
   * @param aNode the node that gets the handles
   */
  public static void addBoundsHandlesTo(PNode aNode) {
    KComponent component = null;
  	if (aNode instanceof KComponent) {
  		component = (KComponent) aNode;
  	}
  	// Only a KLine takes the two-handle path, chosen by its direction code; every other node,
  	// KComponent or not, gets all eight handles.
  	if (component != null && component instanceof KLine) {
  		KLine line = (KLine) component;
  		int lineDirection = line.getLineDirection();
  		switch (lineDirection) {
  		// Codes 1 and 5, 2 and 6, 3 and 7, and 4 and 8 give the same pair of corners; for example,
  		// 2 and 6 both get south-west and north-east.
  		case 1:
  			aNode.addChild(new KBoundsHandle(PBoundsLocator.createNorthWestLocator(aNode)));
  			aNode.addChild(new KBoundsHandle(PBoundsLocator.createSouthWestLocator(aNode)));
  			break;
  		case 2:
  			aNode.addChild(new KBoundsHandle(PBoundsLocator.createSouthWestLocator(aNode)));
  			aNode.addChild(new KBoundsHandle(PBoundsLocator.createNorthEastLocator(aNode)));
  			break;
  		case 3:
  			aNode.addChild(new KBoundsHandle(PBoundsLocator.createNorthWestLocator(aNode)));
  			aNode.addChild(new KBoundsHandle(PBoundsLocator.createNorthEastLocator(aNode)));
  			break;
  		case 4:
  			aNode.addChild(new KBoundsHandle(PBoundsLocator.createNorthWestLocator(aNode)));
  			aNode.addChild(new KBoundsHandle(PBoundsLocator.createSouthEastLocator(aNode)));
  			break;
  		case 5:
  			aNode.addChild(new KBoundsHandle(PBoundsLocator.createNorthWestLocator(aNode)));
  			aNode.addChild(new KBoundsHandle(PBoundsLocator.createSouthWestLocator(aNode)));
  			break;
  		case 6:
  			aNode.addChild(new KBoundsHandle(PBoundsLocator.createNorthEastLocator(aNode)));
  			aNode.addChild(new KBoundsHandle(PBoundsLocator.createSouthWestLocator(aNode)));
  			break;
  		case 7:
  			aNode.addChild(new KBoundsHandle(PBoundsLocator.createNorthWestLocator(aNode)));
  			aNode.addChild(new KBoundsHandle(PBoundsLocator.createNorthEastLocator(aNode)));
  			break;
  		case 8:
  			aNode.addChild(new KBoundsHandle(PBoundsLocator.createNorthWestLocator(aNode)));
  			aNode.addChild(new KBoundsHandle(PBoundsLocator.createSouthEastLocator(aNode)));
  			break;
  		default:
  			// unknown line direction, no handles
  			break;
  		}


  	} else {
  		aNode.addChild(new KBoundsHandle(PBoundsLocator.createEastLocator(aNode)));
  		aNode.addChild(new KBoundsHandle(PBoundsLocator.createWestLocator(aNode)));
  		aNode.addChild(new KBoundsHandle(PBoundsLocator.createNorthLocator(aNode)));
  		aNode.addChild(new KBoundsHandle(PBoundsLocator.createSouthLocator(aNode)));
  		aNode.addChild(new KBoundsHandle(PBoundsLocator.createNorthEastLocator(aNode)));
  		aNode.addChild(new KBoundsHandle(PBoundsLocator.createNorthWestLocator(aNode)));
  		aNode.addChild(new KBoundsHandle(PBoundsLocator.createSouthEastLocator(aNode)));
  		aNode.addChild(new KBoundsHandle(PBoundsLocator.createSouthWestLocator(aNode)));
  	}
  }

  public KBoundsHandle(PBoundsLocator aLocator) {
    super(aLocator);
    boundsLocator = aLocator;
    // Every handle is given the same shape object and the same default stroke and fill colours.
    setPathTo(DEFAULT_HANDLE_SHAPE);
    setStrokePaint(DEFAULT_STROKE_COLOR);
    setPaint(DEFAULT_PAINT);
    
    PNode node = aLocator.getNode();
    if (node instanceof KComponent) {
    	KComponent component = (KComponent) node;
    	// Removing the dragger and cursor handlers leaves the handle visible on a fixed-size
    	// component but inert: no resize drag and no cursor change over it.
    	if (component != null && !component.isResizeable()) {
    		removeInputEventListener(this.getHandleDraggerHandler());
    		removeInputEventListener(this.getHandleCursorEventHandler());
    	}
    }
  }  
  
  /** Piccolo 1.2's firePropertyChange is protected: the handle tells its component through KComponent's. */
  private static void firePropertyChange(PNode node, String propertyName, Object oldValue, Object newValue) {
    // Nodes that are not KComponents get no notification, so drags on them fire nothing.
    if (node instanceof KComponent) {
      ((KComponent) node).firePropertyChange(propertyName, oldValue, newValue);
    }
  }

  @Override
  public void startHandleDrag(Point2D aLocalPoint, PInputEvent aEvent) {

		PNode node = this.boundsLocator.getNode();
		if (node instanceof KComponent) {
			KComponent component = (KComponent) node;
			// initiate Drag handler
			component.setIsResizing(true);
			// The flag is set and the start event fired before the superclass begins the drag, so
			// listeners hear of the drag before any bounds change.
			firePropertyChange(node, "dragEvent", "startDrag", aEvent);
    }
		super.startHandleDrag(aLocalPoint, aEvent);
  }  
  
  @Override
	public void dragHandle(PDimension aLocalDimension, PInputEvent aEvent) {
		// The superclass resizes first, so listeners receiving "drag" see the node's updated
		// bounds.
		super.dragHandle(aLocalDimension, aEvent);
		PNode node = this.boundsLocator.getNode();
		firePropertyChange(node, "dragEvent", "drag", aEvent);
	}
  
  @Override
  public void endHandleDrag(Point2D aLocalPoint, PInputEvent aEvent) {

		PNode node = this.boundsLocator.getNode();
		if (node instanceof KComponent) {
			KComponent component = (KComponent) node;
			// return Drag handler
			component.setIsResizing(false);
			// The flag is cleared and "endDrag" is fired before the superclass finishes the drag.
			firePropertyChange(node, "dragEvent", "endDrag", aEvent);
    }
    super.endHandleDrag(aLocalPoint, aEvent);
  }
}
