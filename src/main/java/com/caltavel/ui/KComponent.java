/*
 * Defines an abstract Piccolo node that diagram components share: it carries a stroke, a stroke
 * paint, a pluggable UI delegate and a set of behaviour flags. Subclasses supply the geometry
 * through getShape and a type code through getType. Bounds come from that shape as widened by the
 * stroke, so updateBoundsFromPath must run after the shape or stroke changes. Drawing goes
 * entirely through the installed ComponentUI. Setters for stroke, stroke paint and the end of a
 * resize publish property-change events for listeners.
 */
package com.caltavel.ui;

import com.caltavel.ui.laf.ComponentUI;

import edu.umd.cs.piccolo.PNode;
import edu.umd.cs.piccolo.util.PPaintContext;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Paint;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.Rectangle2D;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public abstract class KComponent extends PNode implements Serializable {
    /**
     * Property names used as keys in the property-change events fired below.
     */
    public static final String PROPERTY_STROKE_PAINT = "strokePaint";
    public static final String PROPERTY_STROKE = "stroke";
    public static final String PROPERTY_MODEL = "model";
    // other properties
    public static final String DEFAULT_TITLE = "Project";
    /**
     * Attribute keys; the five colour and border keys are the only ones isPropertyNameShapeRelated
     * treats as not shape related.
     */
    public static final String TYPE = "type";
    public static final String SHAPE = "shape";
    public static final String TEXT = "text";
    public static final String BG_COLORS = "bgColors";
    public static final String BG_COLOR = "bgColor";
    public static final String BG_COLOR2 = "bgColor2";
    public static final String FG_COLOR = "fgColor";
    public static final String BORDER_COLOR = "borderColor";
    public static final String BORDER_STROKE = "borderStroke";
    public static final String FONT = "font";
    public static final String BOLD = "bold";
    public static final String ITALIC = "italic";
    public static final String UNDERLINE = "underline";
    public static final String ALIGNMENT = "alignment";
    public static final String GRADIENT = "gradient";
    public static final String LAYOUT = "layout";
    public static final String BOUNDS = "bounds";
    public static final String PADDING = "padding";
    public static final String SIDES = "sides";
    public static final String CORNER_RADIUS = "cornerRadius";
    public static final String LINE_TYPE = "lineType";
    public static final String LINE_DIRECTION = "lineDirection";
    public static final String DRAG_EVENT = "dragEvent";

    /**
     * Type codes returned by getType; KComponentFactory.createShape maps 7 to 11 and 101 to
     * dedicated classes and passes any other value, including 0 to 6, to KShape.
     */
    public static final int RECTANGLE = 0;
    public static final int ROUNDED_RECTANGLE = 1;
    public static final int TRIANGLE = 2;
    public static final int ELLIPSE = 3;
    public static final int POLYGON = 4;
    public static final int DIAMOND = 5;

    public static final int PLAIN = 6;

    /* Composite Shapes */
    public static final int STICKY = 7;
    public static final int PROJECT_BUNDLE = 8;
    public static final int ROOT = 9;
    public static final int FOLDER = 10;

    /* Lines */
    public static final int LINE = 11;

    /* Documents */
    public static final int DOCUMENT = 101;

    /**
     * True for every name except the five colour and border keys: for example "text" gives true
     * and "bgColor" gives false. A null name throws NullPointerException.
     */
    public static boolean isPropertyNameShapeRelated(String aName) {
	return (!aName.equals(BG_COLORS) && !aName.equals(BG_COLOR) && !aName.equals(BG_COLOR2) &&
		!aName.equals(BORDER_COLOR) && !aName.equals(BORDER_STROKE));
    }

    /**
     * Defaults: a width-1 stroke and black paint, so a new component has a visible outline.
     */
    private BasicStroke stroke = new BasicStroke(1);
    private Paint strokePaint = Color.black;
    private ComponentUI ui = null;
    private boolean isConnectable = true;
    private boolean isEditable = true;
    private boolean isDragable = true;
    private boolean isResizeable = true;
    private boolean isResizing = false;
    private boolean isSelected = false;
    private boolean acceptsDataTransfers = true;
    private boolean isShapePropertiesModifiable = true;
    private boolean isTextPropertiesModifiable = true;
    private boolean isComponentLayoutable = true;
    private boolean canHaveContextMenu = true;

    public abstract Shape getShape();
    public abstract int getType();

    /**
     * The three-argument form of the Piccolo this code was written for; Piccolo 1.2 takes a
     * property code first (0: the change is not passed on to the parent).
     */
    public void firePropertyChange(String propertyName, Object oldValue, Object newValue) {
        // Passes code 0 so the change is not propagated to the parent node.
        firePropertyChange(0, propertyName, oldValue, newValue);
    }

    public boolean isTextPropertiesModifiable() {
	return isTextPropertiesModifiable;
    }

    public void setIsTextPropertiesModifiable(boolean b) {
	isTextPropertiesModifiable = b;
    }
    
    public boolean isShapePropertiesModifiable() {
	return isShapePropertiesModifiable;
    }

    public void setIsShapePropertiesModifiable(boolean b) {
	isShapePropertiesModifiable = b;
    }

    public boolean acceptsDataTransfers() {
	return acceptsDataTransfers;
    }
    
    public void setacceptsDataTransfers(boolean b) {
	acceptsDataTransfers = b;
    }

    public boolean isConnectable() {
	return isConnectable;
    }

    public void setIsConnectable(boolean b) {
	isConnectable = b;
    }

    public void setIsEditable(boolean isEditable) {
	this.isEditable = isEditable;
    }

    public boolean isEditable() {
	return isEditable;
    }

    public boolean isSelectable() {
	return getPickable();
    }

    public void setIsSelectable(boolean isSelectable) {
	// Clearing the selection before making the node unpickable keeps a component that cannot be
	// selected from staying selected.
	if(!isSelectable)
	    isSelected = false;
	// Selectability is stored as Piccolo's pickable flag, so unselectable components are also
	// skipped by picking.
	setPickable(isSelectable);
    }

    public boolean isSelected() {
	return isSelected;
    }

    public void setSelected(boolean isSelected) {
	// Requests to select or deselect are ignored while the node is not pickable.
	if(isSelectable())
	    this.isSelected = isSelected;
    }

    public void setIsDragable(boolean isDragable) {
	this.isDragable = isDragable;
    }

    public boolean isDragable() {
	return isDragable;
    }

    public void setIsResizeable(boolean isResizeable) {
	this.isResizeable = isResizeable;
    }

    public boolean isResizeable() {
	return isResizeable;
    }

    public void setIsResizing(boolean isResizing) {
	this.isResizing = isResizing;
	// The BOUNDS event goes out only when resizing ends (false), with a null old value, so
	// listeners see the final bounds rather than every intermediate step.
	if (!isResizing)
	    firePropertyChange(BOUNDS, null, getBounds());
    }

    public boolean isComponentLayoutable() {
	return isComponentLayoutable;
    }
    
    public void setIsComponentLayoutable(boolean b) {
	isComponentLayoutable = b;
    }

    public boolean canHaveContextMenu() {
	return canHaveContextMenu;
    }
    
    public void setCanHaveContextMenu(boolean b) {
	canHaveContextMenu = b;
    }

    public boolean isResizing() {
	return isResizing;
    }

    public void setUI(ComponentUI newUI) {
	ui = newUI;
	// The delegate is installed at once against this component; a null argument throws
	// NullPointerException here.
	ui.installUI(this);
    }

    public ComponentUI getUI() {
	return ui;
    }

    public Paint getStrokePaint() {
	return strokePaint;
    }

    public void setStrokePaint(Paint aPaint) {
	Paint old = strokePaint;
	strokePaint = aPaint;
	// Repaint is requested before listeners are notified, so they see the new paint already in
	// effect.
	invalidatePaint();
	firePropertyChange(PROPERTY_STROKE_PAINT,old,strokePaint);
    }

    public BasicStroke getStroke() {
	return stroke;
    }

    public void setStroke(BasicStroke aStroke) {
	Stroke old = stroke;
	stroke = aStroke;
	// Bounds are recomputed because a wider or narrower stroke changes how far the outline extends
	// beyond the shape.
	updateBoundsFromPath();
	invalidatePaint();
	firePropertyChange(PROPERTY_STROKE,old,stroke);
    }

    /**
     * Get the bounds of the Shape's path including it's stroke.
     */
    public Rectangle2D getPathBoundsWithStroke() {
	// With the default width-1 stroke, a 10x10 rectangle at the origin yields bounds of -0.5,
	// -0.5, 11, 11, since half the width lies outside the path; getShape must not return null
	// here.
	if (stroke != null)
	    return stroke.createStrokedShape(getShape()).getBounds2D();
	else
	    return getShape().getBounds2D();
    }

    /**
     * Paint this component through its UI delegate, if one is installed.
     */
    public void paint(PPaintContext p) {
	// With no UI delegate installed, nothing is drawn.
	if (getUI() != null)
	    getUI().paint(p.getGraphics(), this);
    }

    /**
     * Update the bounds of this shape to match its path.
     */
    public void updateBoundsFromPath() {
	// A missing shape resets the bounds instead of reaching getPathBoundsWithStroke, which would
	// fail on null.
	if (getShape() == null) {
	    resetBounds();
	} else {
	    Rectangle2D b = getPathBoundsWithStroke();
	    setBounds(b.getX(), b.getY(), b.getWidth(), b.getHeight());
	}
    }

    /**
     * Returns true if this shapes bounds intersects the given bounds.
     */
    public boolean intersects(Rectangle2D aBounds) {
	// The node's own bounds are tested first, then the stroked path bounds; both must intersect
	// the given rectangle.
	if (super.intersects(aBounds)) {
	    if (getPathBoundsWithStroke().intersects(aBounds))
		return true;
	}
	return false;
    }
    
    private void writeObject(ObjectOutputStream out) throws IOException {
	// Only the default serialization of this class's non-transient fields is written and read
	// back.
	out.defaultWriteObject();
    }
    
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
	in.defaultReadObject();
    }
}
