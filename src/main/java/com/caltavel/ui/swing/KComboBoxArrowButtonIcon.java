/*
 * Paints a combo box's arrow-button area as a shape with rounded right corners, filled with a
 * vertical gradient and overlaid with a highlight wedge over its upper half. Each state method
 * takes the width and height from the component and passes gradients from KGradientFactory into
 * the shared paintIcon. Pressed, selected and rollover states all paint like the enabled state.
 * The focus flag, set from outside, decides whether a focus-colored rectangle is painted behind
 * the shape and whether the lower shadow outline and bottom line are drawn.
 */
package com.caltavel.ui.swing;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.geom.GeneralPath;

public class KComboBoxArrowButtonIcon extends KAbstractButtonIcon {
    
    /**
     * The highlight wedge's bottom edge stops INDENT + 1 pixels short of the right edge, then
     * slopes up to the top-right corner.
     */
    private static final int INDENT = 3;
    /**
     * Subtracted from the painted height before the gradients are built.
     */
    private static final int AJUST = 3;
    /**
     * Only reported by getCornerRadius; the drawn corners use fixed 5- and 2-pixel offsets
     * instead.
     */
    private static final int CORNER_RADIUS = 10;
    
    private boolean kHasFocus = false;
    /**
     * Null until setIconSize is called, so getIconWidth and getIconHeight throw
     * NullPointerException before then.
     */
    private Dimension size;
    
    public void setIconSize(Dimension iconSize) {
        size = iconSize;
    }
    
    public Dimension getIconSize() {
        return size;
    }
    
    public int getIconWidth() {
	    return size.width;
    }
    
    public int getIconHeight() {
	    return size.height;
    }
    
    public void paintPressedIcon(Component c, Graphics g, int x, int y) {
        paintEnabledIcon(c, g, x, y);
    }

    /**
     * For example, a component 24 high gives height 23, and the gradients are built for 20.
     */
    public void paintEnabledIcon(Component c, Graphics g, int x, int y) {
        int width = c.getWidth();
        int height = c.getHeight() - 1; 
        int adjustedHeight = height - AJUST;
        paintIcon(g,c,x,y,width,height,
        KGradientFactory.getComboBoxArrowButtonGradient(adjustedHeight),
        KGradientFactory.getComboBoxArrowButtonHighlightGradient(adjustedHeight));
    }

    public void paintDisabledIcon(Component c, Graphics g, int x, int y) {
        int width = c.getWidth();
        int height = c.getHeight() - 1; 
        int adjustedHeight = height - AJUST;
        paintIcon(g,c,x,y,width,height,
        KGradientFactory.getComboBoxArrowButtonDisabledGradient(adjustedHeight),
        KGradientFactory.getComboBoxArrowButtonHighlightDisabledGradient(adjustedHeight));
    }
    
    public void paintSelectedIcon(Component c, Graphics g, int x, int y) {
        paintEnabledIcon(c, g, x, y);
    }
    
    public void paintRolloverSelectedIcon(Component c, Graphics g, int x, int y) {
        paintEnabledIcon(c, g, x, y);
    }

    public void paintRolloverIcon(Component c, Graphics g, int x, int y) {
        paintEnabledIcon(c, g, x, y);
    }

    public int getCornerRadius() {
        return CORNER_RADIUS;
    }
    
    public void setHasFocus(boolean b) {
        kHasFocus = b;
    }
    
    public boolean hasFocus() {
        return kHasFocus;
    }
    
    /**
     * The passed x and y are not used: drawing always starts at x = -1, y = 0 relative to the
     * component.
     */
    public void paintIcon(Graphics g,Component c,int x,int y,int width,int height,
    GradientPaint backgroundGradient, GradientPaint highlightGradient) {
        x = -1;
        y=0;
        // For height 23, middle is 10, the row where the highlight wedge ends.
        int middle = height / 2 - 1;
        
        Graphics2D g2d = Tools.getConfiguredGraphics2D(g);

        if (kHasFocus) {
            g2d.setColor(KColor.FOCUS_BORDER_COLOR);
            // One pixel wider than the component, which makes up for the -1 starting x.
            g2d.fillRect(x, y, c.getWidth()+1, c.getHeight());
        }

        GeneralPath oddShape = new GeneralPath();
        
        // For width 20 and height 23: adjustedWidth is 19 and adjustedHeight is 22. The top-right
        // curve runs from (14,0) to (19,5) with control points (17,0) and (19,2). The bottom-right
        // curve runs from (19,17) to (14,22).
        int adjustedWidth = x + width;
        int adjustedHeight = y + height - 1;
        int curveOneStartPoint = adjustedWidth - 5;
        int curveOneEndPoint = y + 5;
        int curveOneAnchorPointOne = adjustedWidth - 2;
        int curveOneAnchorPointTwo = y + 2;
        int curveTwoStartPoint = adjustedHeight - 5;
        int curveTwoEndPoint = curveOneStartPoint;
        int curveTwoAnchorPointOne = adjustedHeight - 2;
        int curveTwoAnchorPointTwo = curveOneAnchorPointOne;
        
        // Without focus, the same outline shifted down one pixel is stroked before the fill, so
        // only its lower edge stays visible below the shape.
        if (!kHasFocus) {
            oddShape.moveTo(x, y+1);
            oddShape.lineTo(curveOneStartPoint, y+1);
            oddShape.curveTo(curveOneAnchorPointOne, y+1,
                         adjustedWidth, curveOneAnchorPointTwo+1,
                         adjustedWidth, curveOneEndPoint+1);
            oddShape.lineTo(adjustedWidth, curveTwoStartPoint+1);
            oddShape.curveTo(adjustedWidth, curveTwoAnchorPointOne+1,
                         curveTwoAnchorPointTwo, adjustedHeight+1,
                         curveTwoEndPoint, adjustedHeight+1);
            oddShape.lineTo(x, adjustedHeight+1);
            g2d.setStroke(new BasicStroke(1.0f));
            g2d.setColor(KColor.BUTTON_BORDER_COLOR_ONE);
            g2d.draw(oddShape);
        }

        // The path is left open on its left side; fill closes it back to (x, y).
        oddShape.reset();
        oddShape.moveTo(x, y);
        oddShape.lineTo(curveOneStartPoint, y);
        oddShape.curveTo(curveOneAnchorPointOne, y,
                     adjustedWidth, curveOneAnchorPointTwo,
                    adjustedWidth, curveOneEndPoint);
        oddShape.lineTo(adjustedWidth, curveTwoStartPoint);
        oddShape.curveTo(adjustedWidth, curveTwoAnchorPointOne,
                     curveTwoAnchorPointTwo, adjustedHeight,
                     curveTwoEndPoint, adjustedHeight);
        oddShape.lineTo(x, adjustedHeight);
        g2d.setPaint(backgroundGradient);
        g2d.fill(oddShape);

        // The wedge runs down the left edge to middle, across to width - 1 - INDENT, then up to
        // the top-right corner, and fill closes it.
        GeneralPath oddShape2 = new GeneralPath();
        g2d.setPaint(highlightGradient);
        oddShape2.moveTo(x, y);
        oddShape2.lineTo(x, y+middle);
        oddShape2.lineTo(x+width - 1 - INDENT, y+middle);
        oddShape2.lineTo(x+width, y);
        g2d.fill(oddShape2);
        
        // The outline is stroked last so it lies on top of the fill and the highlight; the fixed
        // RGB color set next is the one in effect.
        g2d.setColor(KColor.COMPONENT_BORDER_COLOR);
        g2d.setColor(new Color(191, 157, 124));
        g2d.draw(oddShape);

        // x and y are reset here, so the inner left line runs at x = 0 from y = 1 to the original
        // height minus 2.
        x = 0;
        y = 1;
        height = height - 2;
        g2d.setColor(new Color(229, 188, 149));
        g2d.drawLine(x, y, x, height);

        if (!kHasFocus) {
            g2d.setColor(new Color(166, 136, 108));
            // x is now 0, so this line spans from -1 to curveOneStartPoint along the bottom edge.
            g2d.drawLine(x-1, adjustedHeight, curveOneStartPoint, adjustedHeight);
        }
    }

}
