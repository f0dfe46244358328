package com.caltavel.ui.swing;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.awt.geom.GeneralPath;

import javax.swing.JComponent;

/**
 * Painting rules shared by the delegates and renderers: alternating row colours, gradients,
 * check marks and the focus stroke.
 */
public class KUtilities {

    /**
     * One BasicStroke is shared by every caller. BasicStroke has no setters, so callers cannot
     * alter it.
     */
    private static final Stroke focusBorderStroke = new BasicStroke(2.0f);

    /**
     * The background of a row: the selection colour for a selected row, otherwise white for even
     * rows and the light row colour for odd rows.
     */
    public static Color getAlternatingRowBackgroundColor(int row, boolean isSelected) {
        if (isSelected) {
            return KColor.TABLE_ROW_SELECTED_COLOR;
        }
        // Row 0 is white. For negative rows, Java's % gives -1 for odd values, so those still get
        // TABLE_ROW_COLOR.
        return (row % 2 == 0) ? Color.white : KColor.TABLE_ROW_COLOR;
    }

    public static void paintAlternatingRowBackgroundColor(Graphics g, int x, int y, int w, int h, int row,
            boolean isSelected) {
        g.setColor(getAlternatingRowBackgroundColor(row, isSelected));
        g.fillRect(x, y, w, h);
    }

    /**
     * Gives a cell renderer the background of its row; called before the renderer's own
     * getXxxCellRendererComponent so that it paints with it.
     */
    public static void setCellRendererComponentAlternatingBackgroundColor(JComponent c, int row,
            boolean isSelected) {
        // Opaque is required because a non-opaque component such as a default JLabel does not
        // paint its background colour.
        c.setOpaque(true);
        c.setBackground(getAlternatingRowBackgroundColor(row, isSelected));
        if (isSelected) {
            c.setForeground(Color.white);
        } else {
            c.setForeground(Color.black);
        }
    }

    /**
     * Fills the rectangle, with corners rounded by arc, with a gradient from color1 to color2, top
     * to bottom when vertical, else left to right.
     */
    public static void drawGradient(Graphics2D g2d, Color color1, Color color2, Rectangle rect, Dimension arc,
            boolean vertical) {
        GradientPaint paint = vertical
                ? new GradientPaint(rect.x, rect.y, color1, rect.x, rect.y + rect.height, color2)
                : new GradientPaint(rect.x, rect.y, color1, rect.x + rect.width, rect.y, color2);
        g2d.setPaint(paint);
        g2d.fillRoundRect(rect.x, rect.y, rect.width, rect.height, arc.width, arc.height);
    }

    /**
     * Draws a check mark filling the icon's area.
     */
    public static void drawMenuItemCheck(Graphics g, int x, int y, int w, int h, Color color) {
        // Works on a copy so that the antialiasing and round stroke do not stay on the caller's
        // Graphics. dispose releases the copy.
        Graphics2D g2d = (Graphics2D) g.create();
        g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g2d.setColor(color);
        g2d.setStroke(new BasicStroke(2.0f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        GeneralPath check = new GeneralPath();
        // For a 16x16 area at 0,0 the points are (2.4, 8.8), (6.4, 12.8) and (13.6, 3.2).
        check.moveTo(x + w * 0.15f, y + h * 0.55f);
        check.lineTo(x + w * 0.4f, y + h * 0.8f);
        check.lineTo(x + w * 0.85f, y + h * 0.2f);
        g2d.draw(check);
        g2d.dispose();
    }

    public static Stroke getFocusBorderStroke() {
        return focusBorderStroke;
    }
}
