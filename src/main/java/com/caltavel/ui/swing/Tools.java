package com.caltavel.ui.swing;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import org.apache.log4j.Logger;

/**
 * Graphics settings shared by the UI delegates and icons, and their debugging output.
 */
public class Tools {
    /**
     * All output goes out at debug level, so it only appears when that level is enabled for this
     * class.
     */
    private static final Logger LOG = Logger.getLogger(Tools.class);

    /**
     * The graphics with antialiasing and quality rendering switched on, as the delegates paint
     * their rounded shapes and gradients.
     */
    public static Graphics2D getConfiguredGraphics2D(Graphics g) {
        Graphics2D g2d = (Graphics2D) g;
        g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g2d.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
        // Pure stroke control draws strokes at their exact geometry, without nudging them to whole
        // pixels.
        g2d.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);
        return g2d;
    }

    /**
     * Switches antialiasing of shapes and text on or off.
     */
    public static Graphics2D setAntialiasOnGraphcis(Graphics g, boolean on) {
        Graphics2D g2d = (Graphics2D) g;
        // The hints remain on g for all later painting with it, which is why callers switch them
        // off again when they finish.
        g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                on ? RenderingHints.VALUE_ANTIALIAS_ON : RenderingHints.VALUE_ANTIALIAS_OFF);
        g2d.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
                on ? RenderingHints.VALUE_TEXT_ANTIALIAS_ON : RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
        return g2d;
    }

    /**
     * Switches antialiasing of text on.
     */
    public static Graphics2D setTextAntialiasGraphics(Graphics g) {
        Graphics2D g2d = (Graphics2D) g;
        g2d.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        return g2d;
    }

    /**
     * Debugging output of the delegates.
     */
    public static void print(String message) {
        // Callers build the message text even when debug output is turned off.
        LOG.debug(message);
    }

    /**
     * Tells, in the debugging output, which delegate is painting.
     */
    public static void paintUIClassName(String className) {
        LOG.debug("paint " + className);
    }
}
