package com.caltavel.ui.swing;

import java.awt.Graphics;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicToggleButtonUI;

/**
 * Toggle button UI: a rounded face (KToggleButtonIcon) that shows the button's state, with the
 * icon and text over it. Subclasses paint another face by overriding paintBackground.
 */
public class KBasicToggleButtonUI extends BasicToggleButtonUI {

    /**
     * There is one face per UI instance, and createUI makes a new UI for each button.
     */
    private final KToggleButtonIcon face = new KToggleButtonIcon();

    public static ComponentUI createUI(JComponent c) {
        return new KBasicToggleButtonUI();
    }

    public void paint(Graphics g, JComponent c) {
        // With content area fill off, no face is drawn; only the icon and text are painted.
        if (((AbstractButton) c).isContentAreaFilled()) {
            paintBackground(c, Tools.getConfiguredGraphics2D(g));
        }
        super.paint(g, c);
    }

    /**
     * Paints the face inset by 2 pixels on each side.
     */
    protected void paintBackground(JComponent c, Graphics g) {
        face.paintIcon(c, g, 2, 2);
    }

    /** The face shows the pressed state; no second fill. */
    protected void paintButtonPressed(Graphics g, AbstractButton b) {
    }
}
