/*
 * Paints a two-pixel horizontal bar across the vertical center of the icon area, inside its
 * insets. Pressed and enabled share one paint, and disabled uses TEMP_DISABLED_COLOR_ONE. The
 * selected and rollover methods paint nothing. Antialiasing is switched off for the stroke and
 * switched back on before returning.
 */
package com.caltavel.ui.swing;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Paint;
import java.awt.geom.GeneralPath;

public class KDeleteIcon extends KAbstractButtonIcon{
    
    private Dimension size;
    /**
     * Starts at zero; setInsets changes this object's fields in place.
     */
    private Insets insets;
    
    public KDeleteIcon(Dimension iconSize) {
        size = iconSize;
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
        paint((Graphics2D)g,x,y,getIconWidth(),getIconHeight(),KColor.TEMP_COLOR_ONE.darker(),Color.lightGray);
    }
    
    public void paintEnabledIcon(Component c, Graphics g, int x, int y) {
        paint((Graphics2D)g,x,y,getIconWidth(),getIconHeight(),KColor.TEMP_COLOR_ONE.darker(),Color.lightGray);
    }
    
    public void paintDisabledIcon(Component c, Graphics g, int x, int y) {
        paint((Graphics2D)g,x,y,getIconWidth(),getIconHeight(),KColor.TEMP_DISABLED_COLOR_ONE,Color.lightGray);
    }
    
    public void paintSelectedIcon(Component c, Graphics g, int x, int y) {
    }
    
    public void paintRolloverIcon(Component c, Graphics g, int x, int y) {
    }
    
    public void paintRolloverSelectedIcon(Component c, Graphics g, int x, int y) {
    }
    
    /**
     * For a 16x16 icon at (0,0) with left and right insets of 3: x becomes 3 and w becomes 10, so
     * offsetWidth is 12 and verticalCenter is 8. The bar then runs from (3,8) to (12,8).
     */
    private void paint(Graphics2D g2d, int x, int y, int w,int h,
            Paint gradient, Color lineColor){
        
        g2d = Tools.setAntialiasOnGraphcis(g2d, false);
        
        x += insets.left;
        y += insets.top;
        w -= insets.left + insets.right;
        h -= insets.top  + insets.bottom;
        
        int offsetWidth = w + x -1;
        int verticalCenter = (h/2 + y);

        g2d.setPaint(gradient);
        // The two-pixel stroke is centered on verticalCenter.
        g2d.setStroke(new BasicStroke(2));
        g2d.setPaint(gradient);

        GeneralPath shape = new GeneralPath();
        shape.moveTo(x, verticalCenter);
        shape.lineTo(offsetWidth, verticalCenter);
        g2d.draw(shape);

        g2d = Tools.setAntialiasOnGraphcis(g2d,true);
    }
}
