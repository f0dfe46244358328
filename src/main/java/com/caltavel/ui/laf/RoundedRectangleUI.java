/*
 * Shared UI delegate whose outline is a rounded rectangle equal to the component's bounds. One
 * reusable shape is refitted on each getShape call, so the object returned earlier changes.
 */
package com.caltavel.ui.laf;

import com.caltavel.ui.KComponent;

import java.awt.Shape;
import java.awt.geom.RoundRectangle2D;

public class RoundedRectangleUI extends CompositeUI
{
    private static final double DEFAULT_ARC_SIZE = 15;
    protected static RoundedRectangleUI compositeUI = new RoundedRectangleUI();
    /**
     * setFrame changes only position and size, so the corners keep this 15-unit arc.
     */
    private RoundRectangle2D shape = new RoundRectangle2D.Double(0,0,0,0,DEFAULT_ARC_SIZE,DEFAULT_ARC_SIZE);
    
    public static ComponentUI createComponentUI(KComponent component) 
    {
        return compositeUI;
    }

    public void installUI(KComponent component) 
    {
    }

    public void uninstallUI(KComponent c) 
    {
    }

    public Shape getShape(KComponent component) 
    {
        setShapeBounds(component);
        return shape;
    }
   
    protected void setShapeBounds(KComponent c)
    {
        shape.setFrame(c.getBounds());
	    return;
    }
}
