package com.caltavel.ui.swing;

import com.caltavel.ui.util.Utilities;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.JComponent;

/**
 * The default Background class of Caltavel Component. It is a
 * vertical gradient by default.
 */
public class KBackground {
    /**
     * Direction codes for paintBackground. TOOLBAR gives a top to bottom gradient and any other
     * value gives a left to right one.
     */
    protected static final int DEFAULT = 0;
    protected static final int TOOLBAR = 1;
    public static final int GRADIENT_HEIGHT = 2;

    /**
     * Built once and shared by every component that does not use the main window background.
     */
    protected static final GradientPaint paint = KGradientFactory.getBackgroundGradient(GRADIENT_HEIGHT);

    public static Color MAIN_BACKGROUND_GRADIENT_TOP_COLOR;
    public static Color MAIN_BACKGROUND_GRADIENT_BOTTOM_COLOR;

    static {
        // Chosen once when the class loads. These fields are public and not final, so they can
        // still be reassigned.
        if (Utilities.isWindowsOS()) {
            MAIN_BACKGROUND_GRADIENT_TOP_COLOR = new Color(250, 250, 250);
            MAIN_BACKGROUND_GRADIENT_BOTTOM_COLOR = new Color(235, 235, 235);
        } else {
            MAIN_BACKGROUND_GRADIENT_TOP_COLOR = new Color(235, 235, 235);
            MAIN_BACKGROUND_GRADIENT_BOTTOM_COLOR = new Color(204, 204, 204);
        }
    }
    
    
    /**
     * Paint the background of a Component with the specified size.
     * @param g The graphic object
     * @param c The target component
     * @param size The size of the background
     */
    public static void paint(Graphics g, Component c, Dimension size) {
        // This overload always paints vertically.
        paintBackground(g, c, size.width, size.height, TOOLBAR);
    }


    public static void paint(Graphics g, Component c, int direction) {
        paintBackground(g, c, c.getWidth(), c.getHeight(), direction);
    }


    /**
     * Paint the background of a Component with its own size.
     * @param g The graphic object
     * @param c The target component
     */
    public static void paint(Graphics g, Component c) {
        paintBackground(g, c, c.getWidth(), c.getHeight(), TOOLBAR);
    }
    
    
    // gradient direction 1 = "vertical"
    protected static void paintBackground(Graphics g, Component c, int w, int h, int direction) {
        Graphics2D g2d = (Graphics2D)g;
        // Matches only when the client property is the String "true". A Boolean TRUE does not
        // match.
        if (c != null && c instanceof JComponent && "true".equals(((JComponent)c).getClientProperty("useMainWindowBackground"))) {
            // This local variable hides the shared static gradient.
            GradientPaint paint = null;
            if (direction == TOOLBAR) {
                // The gradient ends at 90% of the height, so with h=100 the rows from y=90 down
                // are the plain bottom colour.
                paint = new GradientPaint(0, 0, MAIN_BACKGROUND_GRADIENT_TOP_COLOR, 0, h-(h*0.10f), MAIN_BACKGROUND_GRADIENT_BOTTOM_COLOR);
            } else {
                paint = new GradientPaint(0, 0, MAIN_BACKGROUND_GRADIENT_TOP_COLOR, w-(w*0.10f), 0, MAIN_BACKGROUND_GRADIENT_BOTTOM_COLOR);
            }
                                      
            g2d.setPaint(paint);
            g2d.fillRect(0, 0, w, h);
        } else {
            g2d.setPaint(paint);
            g2d.fillRect(0, 0, w, h);
        }
    }


    public static void paintMenuItemRollover(Graphics g, Dimension size) {
        // A new rollover gradient is fetched on every call.
        GradientPaint kRolloverGradient = KGradientFactory.getBackgroundRolloverGradient(GRADIENT_HEIGHT);
        Graphics2D g2d = (Graphics2D)g;
        g2d.setPaint(kRolloverGradient);
        g2d.fillRect(0, 0, (int)size.getWidth(), (int)size.getHeight());
    }
}
