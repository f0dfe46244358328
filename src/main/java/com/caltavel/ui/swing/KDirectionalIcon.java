/*
 * Paints a filled triangle pointing NORTH, EAST, SOUTH or WEST within the icon area minus its
 * insets. Pressed and enabled use TEMP_COLOR_ONE, and disabled uses TEMP_DISABLED_COLOR_ONE.
 * Selected and rolled-over-selected paint like pressed, and rollover paints like enabled.
 */
package com.caltavel.ui.swing;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Paint;
import java.awt.geom.GeneralPath;

import javax.swing.SwingConstants;

public class KDirectionalIcon extends KAbstractButtonIcon implements SwingConstants {
    
    /**
     * Fixed at construction; any value other than the four handled constants leaves the path
     * empty, so nothing is filled.
     */
    private int kDirection;
    private Dimension size;
    private Insets insets;
    
    public KDirectionalIcon(Dimension iconSize,int direction) {
        size = iconSize;
        kDirection = direction;
        setIconOpaque(false);
        insets = new Insets(0,0,0,0);
    }
    
    public void setInsets(int top, int left, int bottom, int right){
        insets.top = top;
        insets.left = left;
        insets.bottom = bottom;
        insets.right = right;
    }
    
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
        paint((Graphics2D)g,x,y,getIconWidth(),getIconHeight(),KColor.TEMP_COLOR_ONE,Color.lightGray, kDirection);
    }
    
    public void paintEnabledIcon(Component c, Graphics g, int x, int y) {
        paint((Graphics2D)g,x,y,getIconWidth(),getIconHeight(),KColor.TEMP_COLOR_ONE,Color.lightGray,kDirection);
    }
    
    public void paintDisabledIcon(Component c, Graphics g, int x, int y) {
        paint((Graphics2D)g,x,y,getIconWidth(),getIconHeight(),KColor.TEMP_DISABLED_COLOR_ONE,Color.lightGray, kDirection);
    }
    
    public void paintSelectedIcon(Component c, Graphics g, int x, int y) {
        paintPressedIcon(c,g,x,y);
    }
    
    public void paintRolloverIcon(Component c, Graphics g, int x, int y) {
       paintEnabledIcon(c,g,x,y);
    }
    
    public void paintRolloverSelectedIcon(Component c, Graphics g, int x, int y) {
        paintSelectedIcon(c,g,x,y);
    }
    
    /**
     * For a 9x9 icon at (0,0) with no insets: offsetWidth and offsetHeight are 8 and both centers
     * are 4. NORTH gives (0,8), (4,0), (8,8); EAST gives (0,0), (0,8), (8,4).
     */
    private void paint(Graphics2D g2d, int x, int y, int w,int h,
            Paint gradient, Color lineColor, int direction){
        
        GeneralPath shape = new GeneralPath();
        
        x += insets.left;
        y += insets.top;
        w -= insets.left + insets.right;
        h -= insets.top  + insets.bottom;
        
        int offsetWidth = w + x -1;
        int offsetHeight = h + y -1;
        int verticalCenter = (h/2 + y);
        int horizonalCenter = (w/2 + x);
        
        switch (direction){

            case NORTH:
                shape.moveTo(x,offsetHeight);
                shape.lineTo(horizonalCenter,y);
                shape.lineTo(offsetWidth,offsetHeight);
            break;
                
            case EAST:
                 shape.moveTo(x,y);
                 shape.lineTo(x,offsetHeight);
                 shape.lineTo(offsetWidth,verticalCenter);
            break;
             
            case SOUTH:
                shape.moveTo(x,y);
                shape.lineTo(horizonalCenter,offsetHeight);
                shape.lineTo(offsetWidth,y);
            break;
                
            case WEST:
                shape.moveTo(offsetWidth,y);
                shape.lineTo(x,verticalCenter);
                shape.lineTo(offsetWidth,offsetHeight);
            break;

        }
        
        g2d.setPaint(gradient);
        // Each triangle path is left open; fill closes it back to the first point.
        g2d.fill(shape); 
    }
}
