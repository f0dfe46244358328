/*
 * Holds the current shape choice and a shared property map used to build new shapes. As a
 * PropertyChangeListener it copies each change it hears into the map and re-fires it to its own
 * listeners. setSelectedShape turns a display name into a shape id and seeds the map with
 * type-specific defaults. getSelectedShape then creates a shape from that id and applies the whole
 * map. The static helpers do the same name mapping into a new map or a bare id.
 */
package com.caltavel.ui;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

public class KShapeManager implements PropertyChangeListener {

    private static transient Logger LOG = Logger.getLogger(KShapeManager.class);
    private PropertyChangeSupport propertyChangeSupport;
    private Map properties;
    /**
     * Id used by getSelectedShape; it stays 0 until a name is selected.
     */
    private int currentShape = 0;

    public KShapeManager() {
        properties = new HashMap();
        propertyChangeSupport = new PropertyChangeSupport(this);
    }

    public Map getProperties() {
        return properties;
    }

    public void addPropertyChangeListener(String name, PropertyChangeListener l) {
        propertyChangeSupport.addPropertyChangeListener(name, l);
    }

    public void propertyChange(PropertyChangeEvent e) {
        // The value is stored before re-firing, so a listener reading getProperties already sees
        // it. PropertyChangeSupport fires nothing when the old and new values are equal and
        // non-null.
        properties.put(e.getPropertyName(), e.getNewValue());
        propertyChangeSupport.firePropertyChange(e.getPropertyName(), e.getOldValue(), e.getNewValue());
    }

    public KComposite getSelectedShape() {
        // Each call creates a new shape from the current id and the full map.
        KComposite theShape = KComponentFactory.createShape(currentShape);
        theShape.setProperties(getProperties());
        return theShape;
    }

    public void setSelectedShape(String shapeText) {
        // Names not matched here, Rectangle included, leave id 0. Triangle and Diamond force their
        // side count, Pentagon keeps an existing count of five or more and otherwise sets five,
        // and Sticky adds its default colours, stroke and visible text.
        int shape = 0;
        if (shapeText.equals("Rounded Rectangle")) {
            shape = 1;
        } else if (shapeText.equals("Ellipse")) {
            shape = 3;
        } else if (shapeText.equals("Triangle")) {
            shape = 2;
            properties.put("sides", new Integer(3));
        } else if (shapeText.equals("Diamond")) {
            shape = 5;
            properties.put("sides", new Integer(4));
        } else if (shapeText.equals("Pentagon")) {
            shape = 4;
            Integer sides = (Integer)properties.get("sides");
            if (sides == null || sides.intValue() < 5) properties.put("sides", new Integer(5));
        } else if (shapeText.equals("Plain Text")) {
            shape = 6;
        } else if (shapeText.equals("Sticky")) {
            shape = 7;
            properties.put("bgColor", KSticky.DEFAULT_BG_COLOR);
            properties.put("borderColor", KSticky.DEFAULT_BORDER_COLOR);
            properties.put("borderStroke", KSticky.DEFAULT_BORDER_STROKE);
            properties.put("isTextVisible", new Boolean(true));
        }
        currentShape = shape;
        properties.put("shape", new Integer(currentShape));
        // bounds is dropped, so the next shape built from the map gets no bounds left over from
        // earlier.
        properties.remove("bounds");
    }

    /**
     * Names offered for picking, each mapped to an id by the methods here. Plain Text and Sticky
     * are accepted by those methods but are not listed.
     */
    private static final Object[] SHAPE_NAMES = {
        "Rectangle",
        "Rounded Rectangle",
        "Ellipse",
        "Triangle",
        "Pentagon",
        "Diamond",
    };

    public static Object[] getShapeNames() {
        return SHAPE_NAMES;
    }

    public static Map createShapePropertiesForShapeName(String shapeName) {

        // Same mapping and defaults as setSelectedShape, but written into a new map. Because the
        // map starts empty, Pentagon always gets five sides.
        Map properties = new HashMap();
        int shape = 0;
        if (shapeName.equals("Rounded Rectangle")) {
            shape = 1;
        } else if (shapeName.equals("Ellipse")) {
            shape = 3;
        } else if (shapeName.equals("Triangle")) {
            shape = 2;
            properties.put("sides", new Integer(3));
        } else if (shapeName.equals("Diamond")) {
            shape = 5;
            properties.put("sides", new Integer(4));
        } else if (shapeName.equals("Pentagon")) {
            shape = 4;
            Integer sides = (Integer)properties.get("sides");
            if (sides == null || sides.intValue() < 5) properties.put("sides", new Integer(5));
        } else if (shapeName.equals("Plain Text")) {
            shape = 6;
        } else if (shapeName.equals("Sticky")) {
            shape = 7;
            properties.put("bgColor", KSticky.DEFAULT_BG_COLOR);
            properties.put("borderColor", KSticky.DEFAULT_BORDER_COLOR);
            properties.put("borderStroke", KSticky.DEFAULT_BORDER_STROKE);
            properties.put("isTextVisible", new Boolean(true));
        }
        properties.put("shape", new Integer(shape));
        properties.remove("bounds");
        return properties;
    }

    public static int createShapeIdForShapeName(String shapeName) {
        // Returns the id only, with no property defaults. Pentagon gives 4, and any name not
        // matched gives 0.
        int shape = 0;
        if (shapeName.equals("Rounded Rectangle")) {
            shape = 1;
        } else if (shapeName.equals("Ellipse")) {
            shape = 3;
        } else if (shapeName.equals("Triangle")) {
            shape = 2;
        } else if (shapeName.equals("Diamond")) {
            shape = 5;
        } else if (shapeName.equals("Pentagon")) {
            shape = 4;
        } else if (shapeName.equals("Plain Text")) {
            shape = 6;
        } else if (shapeName.equals("Sticky")) {
            shape = 7;
        }
        return shape;
    }
}
