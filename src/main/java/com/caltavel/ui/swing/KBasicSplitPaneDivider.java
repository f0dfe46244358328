package com.caltavel.ui.swing;

import java.awt.Graphics;

import javax.swing.border.Border;
import javax.swing.plaf.basic.BasicSplitPaneDivider;
import javax.swing.plaf.basic.BasicSplitPaneUI;

/**
 * Divider of the look and feel: the background gradient with the divider's border over it.
 */
public class KBasicSplitPaneDivider extends BasicSplitPaneDivider {

    public KBasicSplitPaneDivider(BasicSplitPaneUI ui) {
        super(ui);
    }

    /**
     * The layers go background, then border, then child components such as the one-touch buttons,
     * so each layer covers the one before.
     */
    public void paint(Graphics g) {
        KBackground.paint(g, this);
        Border border = getBorder();
        if (border != null) {
            border.paintBorder(this, g, 0, 0, getWidth(), getHeight());
        }
        paintComponents(g);
    }
}
