/*
 * Draws grey left, right, top and bottom lines inside a margin of focusBorderWidth pixels, then
 * passes the reduced rectangle on to KBorder.paintBorder. The insets set in the constructor add
 * the same focus width to each side.
 */
package com.caltavel.ui.swing;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;

public class KTextEditorBorder extends KBorder {
    protected int focusBorderWidth = 2;
    
    public KTextEditorBorder() {
        super(true, false, false, false);
        // Each inset includes the 2-pixel focus width, which gives 5, 4, 5 and 4.
        setBorderInsets(3 + focusBorderWidth, 2 + focusBorderWidth, 3 + focusBorderWidth, 2 + focusBorderWidth);
    }

    public void paintBorder(Component c, Graphics g, int x, int y, int width, int height) {
        Graphics2D g2d = (Graphics2D) g;

        // Shrinks the rectangle by the focus width on every side; width 100 at x = 0 becomes width
        // 96 starting at x = 2.
        x += focusBorderWidth;
        y += focusBorderWidth;
        width -= focusBorderWidth * 2;
        height -= focusBorderWidth * 2;

        g2d.setColor(new Color(205, 205, 205));
        g2d.drawLine(x,           y, x, height);
        g2d.setColor(new Color(205, 205, 205));
        g2d.drawLine(x + width-1, y, x + width-1, y + height-1);
        
        g2d.setColor(new Color(200, 200, 200));
        g2d.drawLine(x, y + 1, width, y + 1);
        g2d.setColor(new Color(220, 220, 220));
        g2d.drawLine(x, height + 1, width, height + 1);
        
        // The superclass receives the shrunken bounds, not the original ones.
        super.paintBorder(c, g, x, y, width, height);
    }

}
