/*
 * A border that draws a top line and a line two pixels above the bottom, each switchable on or
 * off, then has KBorder paint the sides chosen at construction. Its insets are set to 3, 7, 3, 7.
 */
package com.caltavel.ui.swing;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;

public class KEtchedBorder extends KBorder {
    private boolean kDrawBottom = true;
    private boolean kDrawTop= true;
    
    public KEtchedBorder(boolean top,boolean left,boolean bottom,boolean right) {
        super(top,left,bottom,right);
        setBorderInsets(3,7,3,7);
    }
    
    public void drawBottom(boolean b){
        kDrawBottom = b;
    }
    
    public void drawTop(boolean b){
        kDrawTop = b;
    }
    
    public void paintBorder(Component c, Graphics g, int x, int y, int width, int height) {
        
        if (kDrawTop){
            g.setColor(new Color(210, 210, 210));
            // The top line runs one pixel past the given width.
            g.drawLine(x, y, width+1, y);
        }
        
        if (kDrawBottom){
            g.setColor(new Color(225, 225, 225));
            g.drawLine(x, height-2, width, height-2); 
        }
        
        if (!kDrawTop){
            super.paintBorder(c, g, x, y, width, height);
        } else {
            // With the top line drawn, KBorder's area starts one pixel lower and is one pixel
            // shorter, leaving that line as drawn.
            super.paintBorder(c, g, x, y+1, width, height-1);
        }
        
    }
}
