/*
 * Builds diagram components from the type codes declared on KComponent. Lines come from
 * createLine, which adds an end arrowhead only for the "dependency" line type. createShape turns a
 * type code into a new composite, and changeShape updates the type of an existing KShape in place.
 */
package com.caltavel.ui;

import org.apache.log4j.Logger;

public class KComponentFactory {
    private static transient Logger LOG = Logger.getLogger(KComponentFactory.class);

    public static KLine createLine() {
	return createLine(null);
    }
    
    public static KLine createLine(String lineType) {
	KLine line = new KLine();
	// A null or any other line type gives a plain line with no arrowhead.
	if("dependency".equals(lineType))
	    line.setEndArrowHead(new KArrowHead());
	return line;
    }

    /**
     * Create a new shape object of a given type in the hierarchy
     */
    public static KComposite createShape(int type) {
	KComposite shape = null;
	switch (type) {
	/* Composite Shapes */
	case KComponent.STICKY:
	    shape = new KSticky();
	    break;
	case KComponent.PROJECT_BUNDLE:
	    shape = new KProjectBundle();
	    break;
	case KComponent.ROOT:
	    shape = new KRoot();
	    break;
	case KComponent.FOLDER:
	    shape = new KFolder();
	    break;
	/* Lines */
	case KComponent.LINE:
	    shape = new KLine();
	    break;
	/* Documents */
	case KComponent.DOCUMENT:
	    shape = new KDocument();
	    break;
	default:
	    // Any code without a dedicated class, such as RECTANGLE (0) or an unknown value, becomes a
	    // generic KShape carrying that code.
	    shape = new KShape(type);
	    break;
	}
	return shape;
    }
    
    public static void changeShape(KShape c, int type) {
	// Only the type is changed; the same instance is kept.
	c.setType(type);
    }
}
