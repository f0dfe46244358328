/*
 * Shared UI delegate whose outline is a rectangle equal to the component's bounds. getShape refits
 * one reusable Rectangle2D on each call, so the returned object changes on the next call for any
 * component.
 */
package com.caltavel.ui.laf;

import com.caltavel.ui.KComponent;

import java.awt.Shape;
import java.awt.geom.Rectangle2D;

public class RectangleUI extends CompositeUI
{
    protected static RectangleUI compositeUI = new RectangleUI();
    private Rectangle2D shape = new Rectangle2D.Double();
    
    public static ComponentUI createComponentUI(KComponent c) 
    {
        return compositeUI;
    }

    public void installUI(KComponent c) 
    {
    }

    public void uninstallUI(KComponent c) 
    {
    }

    public Shape getShape(KComponent c) 
    {
        setShapeBounds(c);
        return shape;
    }
   
    protected void setShapeBounds(KComponent c)
    {
        shape.setFrame(c.getBounds());
	    return;
    }
}
