/*
 * Draws the same grey edge lines as KTextEditorBorder, but on the full rectangle with no
 * focus-width offset, then calls KBorder.paintBorder with the bounds unchanged. The insets still
 * reserve the focus width around the content.
 */
package com.caltavel.ui.swing;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;

public class KTextEditorPaneBorder extends KBorder {
    protected int focusBorderWidth = 2;
    
    public KTextEditorPaneBorder() {
        super(true, false, false, false);
        // Each inset adds the 2-pixel focus width, which gives 5, 4, 5 and 4, even though painting
        // does not shift inward.
        setBorderInsets(3 + focusBorderWidth, 2 + focusBorderWidth, 3 + focusBorderWidth, 2 + focusBorderWidth);
    }

    public void paintBorder(Component c, Graphics g, int x, int y, int width, int height) {
        Graphics2D g2d = (Graphics2D) g;

        g2d.setColor(new Color(205, 205, 205));
        g2d.drawLine(x,           y, x, height);
        g2d.setColor(new Color(205, 205, 205));
        g2d.drawLine(x + width-1, y, x + width-1, y + height-1);
        
        g2d.setColor(new Color(200, 200, 200));
        g2d.drawLine(x, y + 1, width, y + 1);
        g2d.setColor(new Color(220, 220, 220));
        g2d.drawLine(x, height + 1, width, height + 1);
        
        // The superclass is given the original bounds, unlike KTextEditorBorder, which passes a
        // reduced rectangle.
        super.paintBorder(c, g, x, y, width, height);
    }

}
