package com.caltavel.ui;

import com.caltavel.ui.laf.LineUI;

import edu.umd.cs.piccolo.PNode;
import edu.umd.cs.piccolo.util.PAffineTransform;
import edu.umd.cs.piccolo.util.PPaintContext;
import edu.umd.cs.piccolo.util.PPickPath;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Pnode for allowing the drawing and manipulation of lines on a canvas.
 */
public class KLine extends KComposite implements Serializable
{
	private static transient Logger LOG = Logger.getLogger(KLine.class);	

    /** Represents a basic line (collaboration or relationship). */
    public final static String PROPERTY_LINE_TYPE_BASIC = "basic";
    
    /** Represents a dependency line (includes a directional arrow). */
    public final static String PROPERTY_LINE_TYPE_DEPENDENCY = "dependency";
	
	private static final PAffineTransform TEMP_TRANSFORM = new PAffineTransform();

	/**
	 * Path of the line.
	 */
	// This reference is transient; the shape is rebuilt
	// dynamically from the line coordinates.
	private transient GeneralPath path;
	
	/**
	 * Flag to indicate that the bounds are being updated 
	 * so as to avoid the request to flush the route cache.
	 */
	private transient boolean updatingBoundsFromPath;	

	//whether TextProperties should be rendered for this line (defaults to false)
	boolean showText = false;
	
	// identifies the nodes that the line is pointing to, actually originating from.
	// North, East, West, South
	int lineDirection = -1;
	
	// identifies what type of line it is
	// arrow line, line, dashes arrow line, dashes line, etc.
	String lineType = PROPERTY_LINE_TYPE_BASIC;
	
	// x,y coordinates of the start and end points
	int x1 = 0;
	int y1 = 0;
	int x2 = 0;
	int y2 = 0;
	
	private KArrowHead endArrowHead;
	private KArrowHead startArrowHead;

	/**
	 * Construct a line. Important notes about lines:
	 * <ul>
	 * <li>Lines can not be connected.</li>
	 * <li>Text is <b>not</b> default set. To enable textProperties for this
	 * line, invoke setShowText(true);</li>
	 * <li>Lines can only be edited colour-wise for their BorderStroke,
	 * BorderPaint properties. This is due to the reliance of these properties
	 * for drawing dependency lines properly.</li>
	 * <li>setLine(x1,y1,x2,y2) should be used in place of setBounds to modify
	 * a line's size.</li>
	 * </ul>
	 */
	public KLine() {
		// showText is still false here, so the rendered styled text is blanked.
		setText("");
		setBorderColor(Color.black);
		
		path = new GeneralPath();
		
		setBorderStroke(new BasicStroke(1));

		// Starts with 1x1 bounds until setLine gives the real extent.
		setBounds(0, 0, 1, 1);

		setUI(LineUI.createComponentUI(this));

		setIsTextPropertiesModifiable(false);
	}
	
    /**
	 * Returns the line type.
	 * @return the line type.
	 */
	public int getType()
	{
		// Fixed type code for every line.
		return LINE;
	}
	
    /** 
     * True if other items can be connected to this one.
     * @return Returns the connectable.
     */
    public boolean isConnectable() {
        return false;
    }

	public void setIsResizing(boolean isResizing) {
		super.setIsResizing(isResizing);
		// Fires only once resizing ends. With a null old value the change event is always
		// delivered.
		if (!isResizing) {
			// dispatch a notification when the size change is complete
			// for lines, we use this as an indication the the line's position
			// has been changed
			firePropertyChange("lineDirection", null, new Integer(getLineDirection()));
		}
	}

	/**
	 * Use to specfy whether text should be rendered for this
	 * KLine. If true, textProperties is invoked on setText.
	 *
	 * @param showText show text flag
	 */
	public void setShowText(boolean showText) {
		this.showText = showText;
		setText(getText());
	}

	/**
	 * Return whether text is being rendered for this line
	 * @return true if text is being rendered for this line
	 */
	public boolean isShowText() {
		return showText;
	}

	/**
	 * Sets the text; the rendered text stays empty unless showText is set.
	 */
	public void setText(String text) {
		super.setText(text);
		// The text is kept in the model while the rendered copy stays empty.
		if (!showText) getStyledText().setText("");
	}

	/**
	 * Sets the stroke of the line.
	 */
	public void setBorderStroke(Stroke s) {
		super.setBorderStroke(s);
	}

	/**
	 * Sets the colour of the line; also used as its background colour.
	 */
	public void setBorderColor(Color c) {
		super.setBorderColor(c);
		// Calls super because this class's own setBackgroundColor does nothing.
		super.setBackgroundColor(c);
	}

	/**
	 * Background always follows the border colour via setBorderColor.
	 */
	public void setBackgroundColor(Color c) {
		// overriden here - setBackgroundColor not used in lines
	}
	
	/**
	 * Use to update stroke and paint values for our ArrowHead shape
	 */
	private void updatePropsForArrowHeads() {
		if (endArrowHead != null)
		{
			endArrowHead.setStroke(getBorderStroke());
			endArrowHead.setStrokePaint(getBorderColor());
			endArrowHead.setPaint(getBorderColor());
		}
		
		if (startArrowHead != null)
		{
			startArrowHead.setStroke(getBorderStroke());
			startArrowHead.setStrokePaint(getBorderColor());
			startArrowHead.setPaint(getBorderColor());
		}
	}

	/**
	 * Returns the shape of the line pnode.
	 * Clients should use this method for collision detection. 
	 * @return the path from the starting point to the end point.
	 */
	public Shape getShape() {
		// The shared path is rebuilt on every call, so the returned object changes on the next
		// call.
		path.reset();
		path.moveTo(x1, y1);
		path.lineTo(x2, y2);
		return path;
	}

	/**
	 * @see KComposite#intersects(Rectangle2D)
	 */
	public boolean intersects(Rectangle2D aBounds) {
		// The cheap bounds test runs first; then the segment or either arrow head must hit the
		// rectangle.
		if (super.intersects(aBounds)
				&& (getShape().intersects(aBounds)
					|| (getStartArrowHead() != null && getStartArrowHead().getShape().intersects(aBounds))
					|| (getEndArrowHead() != null && getEndArrowHead().getShape().intersects(aBounds)))) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Set arrowhead at the starting point of the line.
	 * @param arrowHead the arrowHead of the starting point.
	 */
	public void setStartArrowHead(KArrowHead arrowHead) {
		// Any previous head is removed, so each end has at most one head child. arrowHead must be
		// non-null.
		if (startArrowHead != null) removeChild(startArrowHead);
		startArrowHead = arrowHead;
		// Stroke and paint are copied before the shape is built and the head is added.
		updatePropsForArrowHeads();
		// The endpoints are reversed so the start head points from the end toward the start.
		startArrowHead.createShape(getX2(), getY2(), getX1(), getY1(), 20, 10, 8, 10);
		addChild(startArrowHead);
	}
	
	/**
	 * Set arrowhead at the end point of the line.
	 * @param arrowHead the arrowhead of the end point.
	 */
	public void setEndArrowHead(KArrowHead arrowHead) {
		if (endArrowHead != null) removeChild(endArrowHead);
		endArrowHead = arrowHead;
		updatePropsForArrowHeads();
		endArrowHead.createShape(getX1(), getY1(), getX2(), getY2(), 20, 10, 8, 10);
		addChild(endArrowHead);
	}

	/**
	 * Gets the arrow head at the starting point of the line.
	 * @return KArrowHead
	 */
	public KArrowHead getStartArrowHead() {
		return this.startArrowHead;
	}

	/**
	 * Gets the arrow head at the end point of the line.
	 * @return KArrowHead
	 */
	public KArrowHead getEndArrowHead() {
		return this.endArrowHead;
	}
	/**
	 * Analyzes the position of a mouse event relative to this line and 
	 * identifies the line end point nearest to it, if any.
	 * @param p Point to test.
	 * @return 1 for the starting point, 2 for the end point, 0 if neither
	 * is within 5 pixels of the point.
	 */
	public int identifyNearestPoint(Point2D p) {
		// Uses a 10x10 box centred on p; for p=(100,100) it spans 95 to 105. The start point is
		// checked first, so it wins when both ends fit.
		Rectangle rect = new Rectangle((int) (p.getX() - 5), (int) (p.getY() - 5), 10, 10);
		if (rect.contains(getP1())) {
			return 1;
		} else if (rect.contains(getP2())) {
			return 2;
		} else {
			return 0;
		}
	}

	/**
	 * Returns the point representing the starting point of this line.
	 * @return Point
	 */
	public Point getP1() {
		return new Point(x1, y1);
	}
	
	/**
	 * Returns the point representing the end point of this line.
	 * @return Point
	 */
	public Point getP2() {
		return new Point(x2, y2);
	}

	/**
	 * Gets the x-coordinate of the starting point of the line.
	 * @return the x-coordinate of the starting point of the line.
	 */
	public int getX1() {
		return x1;
	}

	/**
	 * Gets the y-coordinate of the starting point of the line.
	 * @return the y-coordinate of the starting point of the line.
	 */
	public int getY1() {
		return y1;
	}

	/**
	 * Get the x-coordinate of the end point of the line.
	 * @return the x-coordinate of the end point of the line.
	 */
	public int getX2() {
		return x2;
	}

	/**
	 * Get the y-coordinate of the end point of the line.
	 * @return the y-coordinate of the end point of the line.
	 */
	public int getY2() {
		return y2;
	}

	/**
	 * Set the line.
	 * @param x1 the x-coordinate of the starting point.
	 * @param y1 the y-coordinate of the starting point.
	 * @param x2 the x-coordinate of the end point.
	 * @param y2 the y-coordinate of the end point.
	 */
	public void setLine(double x1, double y1, double x2, double y2) {
		// Casts truncate toward zero, so 3.9 becomes 3 and -3.9 becomes -3.
		setLine((int) x1, (int) y1, (int) x2, (int) y2);
	}
	
	public void setLine(int x1, int y1, int x2, int y2) {

		this.x1 = x1;
		this.y1 = y1;
		this.x2 = x2;
		this.y2 = y2;
		
		// Heads are rebuilt after the new coordinates are stored so they follow the segment.
		if (getStartArrowHead() != null)
		{
			// get the coordinates of the direction
			// of the arrowHead and draw the arrow head shape
			getStartArrowHead().createShape(getX2(), getY2(), getX1(), getY1(), 20, 10, 8, 10);
		}
		
		if (getEndArrowHead() != null)
		{
			getEndArrowHead().createShape(getX1(), getY1(), getX2(), getY2(), 20, 10, 8, 10);
		}
		
		updateBoundsFromPath();
		invalidatePaint();
	}

	/**
	 * Set the line.
	 * @param p1 the starting point of the line.
	 * @param p2 the end point of the line.
	 */
	public void setLine(Point p1, Point p2) {
		setLine(p1.x, p1.y, p2.x, p2.y);
	}

	/**
	 * Reset the line.
	 */
	public void reset() {
		setLine(0, 0, 0, 0);
		updateBoundsFromPath();
		invalidatePaint();
	}

	/**
	 * Updates the bounds from the line path and notifies the line direction.
	 */
	public void updateBoundsFromPath() {
		// Marks that the bounds change comes from the path.
		updatingBoundsFromPath = true;
		if (getShape() == null) {
			resetBounds();
		} else {
			Rectangle2D b = getPathBoundsWithStroke();
			setBounds((int) b.getX(), (int) b.getY(), (int) b.getWidth(), (int) b.getHeight());
		}
		// The field holds the old direction here; getLineDirection then recomputes and stores the
		// new one.
		firePropertyChange("lineDirection", new Integer(lineDirection), new Integer(getLineDirection()));

		updatingBoundsFromPath = false;
	}
	
	/**
	 * Returns the line type.
	 * @return String 
	 */
	public String getLineType()
	{
		return lineType;
	}
	
	/**
	 * Sets the line type.
	 * @param lineType identifier of the line type. If type
	 * is DEPENDENCY, sets endArrowHead to an instance of KArrowHead
	 * @see KLine#PROPERTY_LINE_TYPE_BASIC
	 * @see KLine#PROPERTY_LINE_TYPE_DEPENDENCY.
	 */
	public void setLineType(String lineType)
	{
		String old = this.lineType;
		this.lineType = lineType;
		// Only the dependency type adds an end head; other types leave existing heads alone.
		if (PROPERTY_LINE_TYPE_DEPENDENCY.equals((lineType)))
		{
			setEndArrowHead(new KArrowHead());
		}
		firePropertyChange("lineType", old, lineType);
	}
		
	/**
	 * Sets the direction of the line.
	 * @param lineDirection int containing the compass value to set the line to.
	 */
	public void setLineDirection(int lineDirection)
	{
		this.lineDirection = lineDirection;
		// based on this value, set the points for the X1, Y1 and X2, Y2
		// so that a path is generated accordingly.
		Rectangle2D b = getBounds();
		// Codes 1 to 8 run clockwise from north, and the line spans the current bounds. Other
		// values leave the coordinates unchanged.
		switch (lineDirection) {
			case 1 :
					LOG.debug("NORTH");
					// SET THE LINE ACCORDING TO COMPASS VALUE
					setLine(b.getX(), b.getY() + b.getHeight(), b.getX(), b.getY());
					break;
			case 2 :
					LOG.debug("NORTH_EAST");
					setLine(b.getX(), b.getY() + b.getHeight(), b.getX() + b.getWidth(), b.getY());					
					break;
			case 3 :
					LOG.debug("EAST");
					setLine(b.getX(), b.getY(), b.getX() + b.getWidth(), b.getY());
					break;
			case 4 :
					LOG.debug("SOUTH_EAST");
					setLine(b.getX(), b.getY(), b.getX() + b.getWidth(), b.getY() + b.getHeight());
					break;
			case 5 :
					LOG.debug("SOUTH");
					setLine(b.getX(), b.getY(), b.getX(), b.getY() + b.getHeight());
					break;
			case 6 :
					LOG.debug("SOUTH_WEST");
					setLine(b.getX() + b.getWidth(), b.getY(), b.getX(), b.getY() + b.getHeight());
					break;
			case 7 :
					LOG.debug("WEST");
					setLine(b.getX() + b.getWidth(), b.getY(), b.getX(), b.getY());
					break;
			case 8 :
					LOG.debug("NORTH_WEST");
					setLine(b.getX() + b.getWidth(), b.getY() + b.getHeight(), b.getX(), b.getY());
					break;
			default :
					break;
		}
	}
		
	/**
	 * Gets the direction of the line.
	 * @return int direction of the line.
	 */	
	public int getLineDirection()
	{
		// check the coordinates between the source point and the end point
		// and decide the direction of the arrow
			int x1 = getX1();
			int y1 = getY1();
			int x2 = getX2();
			int y2 = getY2();

			// A zero-length line matches no branch and keeps the previous value, which starts at
			// -1.
			if (x1 < x2 && y1 < y2) {
				System.out.println("SE");
				lineDirection = 4;		

			} else if (x1 > x2 && y1 > y2) {
				System.out.println("NW");
				lineDirection = 8;		

			} else if (x1 < x2 && y1 > y2) {
				System.out.println("NE");
				lineDirection = 2;

			} else if (x1 > x2 && y1 < y2) {
				System.out.println("SW");
				lineDirection = 6;

			} else if (x1 < x2 && y1 == y2) {
				System.out.println("E");
				lineDirection = 3;

			} else if (x1 > x2 && y1 == y2) {
				System.out.println("W");
				lineDirection = 7;

			} else if (x1 == x2 && y1 < y2) {
				System.out.println("S");
				lineDirection = 5;

			}  else if (x1 == x2 && y1 > y2) {
				System.out.println("N");
				lineDirection = 1;

			} 
	
		return lineDirection;	
	}

	/** 
	 * @see com.caltavel.ui.KComposite#setProperties(java.util.Map)  
	 */
	public void setProperties(Map props) {
		super.setProperties(props);
		// Defaults are 3 (east) and basic. Direction is applied before type, so an added head uses
		// the repositioned line.
		setLineDirection(((Integer) getProp(props, "lineDirection", new Integer(3))).intValue());
		setLineType((String) getProp(props, "lineType", PROPERTY_LINE_TYPE_BASIC));		
		
		LOG.debug("LINE V-PROPS: " + props);
	}

	/**
	 * @see edu.umd.cs.piccolo.PNode#fullPaint(PPaintContext)
	 */
	public void fullPaint(PPaintContext paintContext) {
		// Transparency and transform are popped in the reverse order they were pushed; children
		// paint after this line.
		if (getVisible() && fullIntersects(paintContext.getLocalClip())){
			paintContext.pushTransform(getTransform());
			paintContext.pushTransparency(getTransparency());
			if (!getOccluded()) paint(paintContext);
			int count = getChildrenCount();
			for (int i = 0; i < count; i++){
				PNode each = getChild(i);
				each.fullPaint(paintContext);
			}
			paintAfterChildren(paintContext);
			paintContext.popTransparency(getTransparency());
			paintContext.popTransform(getTransform());
		}
	}
	
	/**
	 * @see edu.umd.cs.piccolo.PNode#fullPick(PPickPath)
	 */
	public boolean fullPick(PPickPath pickPath) {
		// A pick on an arrow head is reported as the line by popping the head off the pick path.
		if (super.fullPick(pickPath)) {
			PNode picked = pickPath.getPickedNode();
			if (picked instanceof KArrowHead) {
				pickPath.popTransform(picked.getTransformReference(false));
				pickPath.popNode(picked);
			}
			return true;
		}
		return false;
	}

	private void writeObject(ObjectOutputStream out) throws IOException {
		out.defaultWriteObject();
	}
	
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		path = new GeneralPath();
	}
}
