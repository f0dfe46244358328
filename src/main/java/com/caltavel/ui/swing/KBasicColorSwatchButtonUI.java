/*
 * Draws a colour swatch button as nothing but its icon, centred in the button, and sizes the
 * button to that icon; one UI instance serves every button.
 */
package com.caltavel.ui.swing;

import java.awt.Dimension;
import java.awt.Graphics;

import javax.swing.AbstractButton;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.plaf.basic.BasicButtonUI;

/**
 * UI of a colour swatch button: only the swatch icon, centred, which shows the button's state
 * itself (KColorSwatchButtonIcon); no face, border or focus ring.
 */
public class KBasicColorSwatchButtonUI extends BasicButtonUI {

    /**
     * One instance is handed to every button, which works because the class keeps no per-button
     * fields.
     */
    private static final KBasicColorSwatchButtonUI kBasicColorSwatchButtonUI = new KBasicColorSwatchButtonUI();

    public static KBasicColorSwatchButtonUI createUI(JComponent c) {
        return kBasicColorSwatchButtonUI;
    }

    public void installDefaults(AbstractButton b) {
        super.installDefaults(b);
        b.setBorderPainted(false);
        b.setFocusPainted(false);
        b.setContentAreaFilled(false);
        b.setOpaque(false);
    }

    public void paint(Graphics g, JComponent c) {
        Icon icon = ((AbstractButton) c).getIcon();
        if (icon != null) {
            // Centring example: a 20x20 button with a 16x16 icon paints it at (2, 2); an icon
            // larger than the button gets negative offsets.
            icon.paintIcon(c, g, (c.getWidth() - icon.getIconWidth()) / 2, (c.getHeight() - icon.getIconHeight()) / 2);
        }
    }

    public Dimension getPreferredSize(JComponent c) {
        Icon icon = ((AbstractButton) c).getIcon();
        return icon == null ? new Dimension(0, 0) : new Dimension(icon.getIconWidth(), icon.getIconHeight());
    }
}
