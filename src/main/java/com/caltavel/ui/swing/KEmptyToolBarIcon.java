/*
 * A toolbar icon that paints KBackground over the component in place of a glyph, ignoring x and y;
 * its size comes from KButtonIcon.
 */
package com.caltavel.ui.swing;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;

public class KEmptyToolBarIcon extends KButtonIcon{
    private Dimension size;
    
    public KEmptyToolBarIcon(Dimension iconSize) {
        super(iconSize);
    }
        
    public void paintIcon(Component c, Graphics g, int x, int y) {
        KBackground.paint(g, c);
    }
}
