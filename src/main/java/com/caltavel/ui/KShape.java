/*
 * Shape component whose type chooses the look-and-feel UI that draws it and fixes its number of
 * sides. setType stores the type, builds the matching UI through createUI, which also resets
 * sides, and then fires a property change. setProperties applies the type, sides and corner radius
 * from a map in that order. Only polygons keep a caller's side count, at least five, and it is
 * remembered across type changes.
 */
package com.caltavel.ui;

import com.caltavel.ui.laf.ComponentUI;
import com.caltavel.ui.laf.EllipseUI;
import com.caltavel.ui.laf.PlainUI;
import com.caltavel.ui.laf.PolygonUI;
import com.caltavel.ui.laf.RectangleUI;
import com.caltavel.ui.laf.RoundedRectangleUI;

import java.awt.Shape;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Map;

public class KShape extends KComposite implements Serializable {
    /**
     * Shape id matched in createUI; values it does not list fall back to a rectangle.
     */
    protected int type;
    protected int sides;
    protected int cornerRadius;
    /**
     * Last polygon side count, reused when the type switches back to polygon.
     */
    private int polySides;

    public KShape(int type) {
        setType(type);
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        Integer old = new Integer(this.type);
        this.type = type;
        // The new UI is installed before the change event fires, so listeners already see the new
        // look.
        setUI(createUI(type));
        firePropertyChange("shape", old, new Integer(type));
    }

    public void setSides(int sides) {
        Integer old = new Integer(this.sides);
        int defaultSides = getShapeTypeDefaultSides(getType());
        // Only a polygon accepts the argument, raised to at least its default: 3 becomes 5, while
        // 7 stays 7. Every other type ignores the argument and takes its default.
        if (type == POLYGON) {
            sides = (sides >= defaultSides) ? sides : defaultSides;
            polySides = sides;
        } else {
            sides = defaultSides;
        }
        this.sides = sides;
        firePropertyChange("sides", old, new Integer(this.sides));
    }

    protected void setDefaultSides() {
        setSides(0);
    }

    /**
     * Ellipse gets 0 sides, triangle 3, polygon 5, and every other type 4.
     */
    protected int getShapeTypeDefaultSides(int type) {
        switch(type) {
            case ROUNDED_RECTANGLE:
                return 4;
            case TRIANGLE:
                return 3;
            case ELLIPSE:
                return 0;
            case POLYGON:
                return 5;
            case DIAMOND:
                return 4;
            default:
                return 4;
        }
    }

    public int getSides() {
        return sides;
    }

    public void setCornerRadius(int cornerRadius) {
        Integer old = new Integer(this.cornerRadius);
        this.cornerRadius = cornerRadius;
        firePropertyChange("cornerRadius", old, new Integer(this.cornerRadius));
    }

    public int getCornerRadius() {
        return cornerRadius;
    }

    /**
     * Creates a UI for a Component.
     *
     * @param type The ID for the shape
     * @return the UI object
     */
    protected ComponentUI createUI(int type) {
        switch(type) {
            case ROUNDED_RECTANGLE:
                setDefaultSides();
                return RoundedRectangleUI.createComponentUI(this);
            case TRIANGLE:
                setDefaultSides();
                return PolygonUI.createComponentUI(this);
            case ELLIPSE:
                setDefaultSides();
                return EllipseUI.createComponentUI(this);
            case POLYGON:
                // Reapplies the remembered polygon count. On first use polySides is 0, which
                // setSides raises to 5.
                setSides(polySides);
                return PolygonUI.createComponentUI(this);
            case DIAMOND:
                setDefaultSides();
                return PolygonUI.createComponentUI(this);
            case PLAIN:
                setDefaultSides();
                return PlainUI.createComponentUI(this);
            default:
                setSides(4);
                return RectangleUI.createComponentUI(this);
        }
    }

    public Shape getShape() {
        return getUI().getShape(this);
    }

    public void setProperties(Map props) {
        super.setProperties(props);
        // The type is applied before sides, so setSides clamps against the new type. Missing keys
        // fall back to type 0, DEFAULT_SIDES and DEFAULT_CORNER_RADIUS.
        setType(((Integer) getProp(props, "shape", new Integer(0))).intValue());
        setSides(((Integer) getProp(props, "sides", new Integer(DEFAULT_SIDES))).intValue());
        setCornerRadius(((Integer) getProp(props, "cornerRadius", new Integer(DEFAULT_CORNER_RADIUS))).intValue());
        // Plain shapes have their UI installed after every property is in place.
        if (getType() == PLAIN) getUI().installUI(this);
    }

    private void writeObject(ObjectOutputStream out) throws IOException {
        out.defaultWriteObject();
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
    }
}
