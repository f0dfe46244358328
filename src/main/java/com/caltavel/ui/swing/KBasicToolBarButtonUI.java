package com.caltavel.ui.swing;

import java.awt.Graphics;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.plaf.basic.BasicButtonUI;

/**
 * Base of the toolbar button UIs: paints the button's background, then its icon and text.
 * Subclasses give the background of their kind of button in paintBackground.
 */
public class KBasicToolBarButtonUI extends BasicButtonUI {

    public void paint(Graphics g, JComponent c) {
        // The background goes first so the icon and text drawn by super.paint sit over it.
        paintBackground(g, (AbstractButton) c);
        super.paint(g, c);
    }

    /**
     * paint fills the background itself, so there is no plain fill first.
     */
    public void update(Graphics g, JComponent c) {
        paint(g, c);
    }

    protected void paintBackground(Graphics g, AbstractButton b) {
        // A non-opaque button gets no background here, so its parent shows through.
        if (b.isOpaque()) {
            KBackground.paint(g, b);
        }
    }
}
