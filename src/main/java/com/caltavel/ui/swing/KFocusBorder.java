/*
 * Paints the inherited KBorder two pixels inside the given rectangle on every side.
 */
package com.caltavel.ui.swing;

import java.awt.Component;
import java.awt.Graphics;

public class KFocusBorder extends KBorder {

    private static final int kFoucusBorderWidth = 2;
    private static final int kFoucusBorderHeight = 2;
    /**
     * Twice the per-side inset, since both edges shrink; a 100 by 30 area at (0,0) becomes 96 by
     * 26 at (2,2).
     */
    private static final int kFoucusBorderTotalWidth = 2 * 2;
    private static final int kFoucusBorderTotalHeight = 2 * 2;

    @Override
    public void paintBorder(Component c, Graphics g, int x, int y, int w, int h) {
        w -= kFoucusBorderTotalWidth;
        h -= kFoucusBorderTotalHeight;
        x += kFoucusBorderWidth;
        y += kFoucusBorderHeight;

        super.paintBorder(c, g, x, y, w, h);

    }
}
