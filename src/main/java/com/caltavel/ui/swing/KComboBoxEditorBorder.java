/*
 * A combo box editor border that draws a gray line down the left edge and one across just below
 * the top. It then has KBorder paint from the origin with only its first flag set, and its insets
 * are set to 3, 7, 3, 7.
 */
package com.caltavel.ui.swing;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;

public class KComboBoxEditorBorder extends KBorder {

    public KComboBoxEditorBorder() {
        super(true, false, false, false);
        setBorderInsets(3, 7,3, 7);
    }
    
    public void paintBorder(Component c, Graphics g, int x, int y, int width, int height) {
            g.setColor(new Color(205, 205, 205));
            g.drawLine(x, y, x, height);
            g.setColor(new Color(200, 200, 200));
            g.drawLine(x, y+1, width, y+1);
            super.paintBorder(c, g, 0, 0, width, height);
    }

}
