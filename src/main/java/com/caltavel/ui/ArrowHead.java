package com.caltavel.ui;

import java.awt.Graphics;
import java.awt.Shape;

/**
 * <p>
 * Description: caltavel interface for drawing arrowheads on linked items
 * </p>
 *******************************************************************************
 */

public interface ArrowHead
{
    public Shape getShape();

    /**
     * Paints an arrowhead for the segment from (x1, y1) to (x2, y2) on the given component.
     */
    public void paint(Graphics g, KComponent c, double x1, double y1, double x2, double y2);
}
