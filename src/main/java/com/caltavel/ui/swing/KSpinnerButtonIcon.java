/*
 * A scroll-bar button icon used for spinner buttons that replaces the highlight painting.
 * paintHighlight fills a four-point polygon over one half of the button, on the side named by
 * getDirection, with one end inset by INDENT pixels so one edge is slanted. isIconOpaque prints a
 * trace through Tools.print and always reports true.
 */
package com.caltavel.ui.swing;

import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.geom.GeneralPath;

import javax.swing.SwingConstants;

public class KSpinnerButtonIcon extends KScrollBarButtonIcon {
    private static final int INDENT = 4;

    public KSpinnerButtonIcon(int direction) {
        super(direction);
    }

    public boolean isIconOpaque() {
        Tools.print("KSpinnerButtonIcon");
        return true;
    }

    public void paintHighlight(Graphics g, int x, int y, int width, int height, GradientPaint highlightGradient) {
        Graphics2D g2d = (Graphics2D) g;
        // Vertical buttons split their width in half, and horizontal ones split their height; a
        // width of 16 gives middle = 8.
        int middle = isVertical() ? width / 2 : height / 2;
        g2d.setPaint(highlightGradient);

        GeneralPath oddShape = new GeneralPath();
        // Each branch outlines half of the button. A direction other than the four compass values
        // leaves the path empty, so fill paints nothing.
        if (getDirection() == SwingConstants.NORTH) {
            // North and south shapes start one pixel left of the given x; east and west start at x
            // - 1 only in their first points.
            x--;
            oddShape.moveTo(x, y);
            oddShape.lineTo(x + middle, y + INDENT);
            oddShape.lineTo(x + middle, y + height);
            oddShape.lineTo(x, y + height);
        } else if (getDirection() == SwingConstants.SOUTH) {
            x--;
            oddShape.moveTo(x, y - 1);
            oddShape.lineTo(x + middle, y - 1);
            oddShape.lineTo(x + middle, y + height - INDENT);
            oddShape.lineTo(x, y + height);
        } else if (getDirection() == SwingConstants.EAST) {
            oddShape.moveTo(x - 1, y);
            oddShape.lineTo(x - 1, y + middle);
            oddShape.lineTo(x + width - INDENT, y + middle);
            oddShape.lineTo(x + width, y);
        } else if (getDirection() == SwingConstants.WEST) {
            oddShape.moveTo(x - 1, y);
            oddShape.lineTo(x + INDENT, y + middle);
            oddShape.lineTo(x + width, y + middle);
            oddShape.lineTo(x + width, y);
        }

        g2d.fill(oddShape);
    }

}
