/*
 * Paints a tab in three layers plus an outline. It builds a path whose top corners are rounded
 * only where the flags ask, fills it with the background gradient, and fills a second path over
 * the upper half with the highlight gradient. It then strokes the first path. A selected tab gets
 * a different stroke colour, and a selected tab that has focus first gets a larger focus outline
 * drawn with the focus stroke. The same four-way choice of corners is built three times; the three
 * paths differ in their bounds.
 */
package com.caltavel.ui.swing;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.geom.GeneralPath;

public class KTabIcon {
    public static final int CORNER_RADIUS = 6;

    public void paintIcon(Graphics g, int x, int y, int w, int h, GradientPaint background,
            GradientPaint highlight, boolean drawLeftRoundCorner, boolean drawRightRoundCorner,
            boolean isSelected, boolean hasFocus) {
        // y1 is the bottom edge, and it is reassigned later: to half height for the highlight and
        // to the enlarged bottom for the focus outline.
        int y1 = 0;
        int x1 = x + w;
        y1 = y + h;

        // Anchor points are Bezier control points 3 pixels in from a corner, and curve points are
        // where straight edges stop, 6 pixels in. For x = 10 and w = 80: x1 = 90, leftCurvePoint =
        // 16, leftAnchorPoint = 13, rightCurvePoint = 84 and rightAnchorPoint = 87.
        final int anchorPoint = 3;
        int leftAnchorPoint = x + anchorPoint;
        int rightAnchorPoint = x1 - anchorPoint;
        int TopAnchorPoint = y + anchorPoint;

        final int cornerRadius = CORNER_RADIUS;
        int leftCurvePoint = x + cornerRadius;
        int rightCurvePoint = x1 - cornerRadius;
        int TopCurvePoint = y + cornerRadius;

        Graphics2D g2d = (Graphics2D) g;
        GeneralPath oddShape = new GeneralPath();

        // With neither flag set the tab is a plain closed rectangle.
        if (!drawLeftRoundCorner && !drawRightRoundCorner) {
            oddShape.moveTo(x, y);
            oddShape.lineTo(x1, y);
            oddShape.lineTo(x1, y1);
            oddShape.lineTo(x, y1);
            oddShape.lineTo(x, y);
        } else if (drawLeftRoundCorner && drawRightRoundCorner) {
            oddShape.moveTo(leftCurvePoint, y);
            oddShape.lineTo(rightCurvePoint, y);
            // The cubic curve turns from the top edge at rightCurvePoint down to (x1,
            // TopCurvePoint), pulled by control points 3 pixels from the corner.
            oddShape.curveTo(rightAnchorPoint, y, x1, TopAnchorPoint, x1, TopCurvePoint);
            oddShape.lineTo(x1, y1);
            oddShape.lineTo(x, y1);
            oddShape.lineTo(x, TopCurvePoint);
            oddShape.curveTo(x, TopAnchorPoint, leftAnchorPoint, y, leftCurvePoint, y);
        } else if (drawLeftRoundCorner) {
            oddShape.moveTo(leftCurvePoint, y);
            oddShape.lineTo(x1, y);
            oddShape.lineTo(x1, y1);
            oddShape.lineTo(x, y1);
            oddShape.lineTo(x, TopCurvePoint);
            oddShape.curveTo(x, TopAnchorPoint, leftAnchorPoint, y, leftCurvePoint, y);
        } else if (drawRightRoundCorner) {
            oddShape.moveTo(x, y);
            oddShape.lineTo(rightCurvePoint, y);
            oddShape.curveTo(rightAnchorPoint, y, x1, TopAnchorPoint, x1, TopCurvePoint);
            oddShape.lineTo(x1, y1);
            oddShape.lineTo(x, y1);
            oddShape.lineTo(x, y);
        }

        // The background fill goes first so that the highlight and the outline are painted over
        // it.
        g2d.setPaint(background);
        g2d.fill(oddShape);

        GeneralPath oddShapeHighlight = new GeneralPath();
        // The highlight stops at half height; for y = 0 and h = 24 its bottom edge is at 12.
        y1 = y + h / 2;
        if (!drawLeftRoundCorner && !drawRightRoundCorner) {
            oddShapeHighlight.moveTo(x, y);
            oddShapeHighlight.lineTo(x1, y);
            oddShapeHighlight.lineTo(x1, y1);
            oddShapeHighlight.lineTo(x, y1);
            oddShapeHighlight.lineTo(x, y);
        } else if (drawLeftRoundCorner && drawRightRoundCorner) {
            oddShapeHighlight.moveTo(leftCurvePoint, y);
            oddShapeHighlight.lineTo(rightCurvePoint, y);
            oddShapeHighlight.curveTo(rightAnchorPoint, y, x1, TopAnchorPoint, x1, TopCurvePoint);
            oddShapeHighlight.lineTo(x1, y1);
            oddShapeHighlight.lineTo(x, y1);
            oddShapeHighlight.lineTo(x, TopCurvePoint);
            oddShapeHighlight.curveTo(x, TopAnchorPoint, leftAnchorPoint, y, leftCurvePoint, y);
        } else if (drawLeftRoundCorner) {
            oddShapeHighlight.moveTo(leftCurvePoint, y);
            oddShapeHighlight.lineTo(x1, y);
            oddShapeHighlight.lineTo(x1, y1);
            oddShapeHighlight.lineTo(leftCurvePoint, y1);
            oddShapeHighlight.lineTo(x, TopAnchorPoint);
            oddShapeHighlight.curveTo(x, TopAnchorPoint, leftAnchorPoint, y, leftCurvePoint, y);
        } else if (drawRightRoundCorner) {
            oddShapeHighlight.moveTo(x, y);
            oddShapeHighlight.lineTo(rightCurvePoint, y);
            oddShapeHighlight
                    .curveTo(rightAnchorPoint, y, x1, TopAnchorPoint, x1, TopAnchorPoint);
            oddShapeHighlight.lineTo(rightCurvePoint, y1);
            oddShapeHighlight.lineTo(x, y1);
            oddShapeHighlight.lineTo(x, y);
        }

        g2d.setPaint(highlight);
        g2d.fill(oddShapeHighlight);

        // Default outline: a one-pixel stroke in the button border colour, used as is for tabs
        // that are not selected.
        g2d.setStroke(new BasicStroke(1));
        g2d.setColor(KColor.BUTTON_BORDER_COLOR_ONE);

        if (isSelected) {
            if (hasFocus) {
                GeneralPath oddShapeFocus = new GeneralPath();
                // The focus outline grows by one pixel on the left, top and right. Because y was
                // decremented first, y1 = y + h + 1 equals the original y + h, so the bottom stays
                // where it was.
                x--;
                y--;
                x1++;
                y1 = y + h + 1;

                // Control and curve points are recomputed from the enlarged bounds so the focus
                // corners follow the larger outline.
                leftAnchorPoint = x + anchorPoint;
                rightAnchorPoint = x1 - anchorPoint;
                TopAnchorPoint = y + anchorPoint;

                leftCurvePoint = x + cornerRadius;
                rightCurvePoint = x1 - cornerRadius;
                TopCurvePoint = y + cornerRadius;

                if (!drawLeftRoundCorner && !drawRightRoundCorner) {
                    oddShapeFocus.moveTo(x, y);
                    oddShapeFocus.lineTo(x1, y);
                    oddShapeFocus.lineTo(x1, y1);
                    oddShapeFocus.lineTo(x, y1);
                    oddShapeFocus.lineTo(x, y);
                } else if (drawLeftRoundCorner && drawRightRoundCorner) {
                    oddShapeFocus.moveTo(leftCurvePoint, y);
                    oddShapeFocus.lineTo(rightCurvePoint, y);
                    oddShapeFocus.curveTo(rightAnchorPoint, y, x1, TopAnchorPoint, x1, TopCurvePoint);
                    oddShapeFocus.lineTo(x1, y1);
                    oddShapeFocus.lineTo(x, y1);
                    oddShapeFocus.lineTo(x, TopCurvePoint);
                    oddShapeFocus.curveTo(x, TopAnchorPoint, leftAnchorPoint, y, leftCurvePoint, y);
                } else if (drawLeftRoundCorner) {
                    oddShapeFocus.moveTo(leftCurvePoint, y);
                    oddShapeFocus.lineTo(x1, y);
                    oddShapeFocus.lineTo(x1, y1);
                    oddShapeFocus.lineTo(x, y1);
                    oddShapeFocus.lineTo(x, TopCurvePoint);
                    oddShapeFocus.curveTo(x, TopAnchorPoint, leftAnchorPoint, y, leftCurvePoint, y);
                } else if (drawRightRoundCorner) {
                    oddShapeFocus.moveTo(x, y);
                    oddShapeFocus.lineTo(rightCurvePoint, y);
                    oddShapeFocus.curveTo(rightAnchorPoint, y, x1, TopAnchorPoint, x1,
                            TopCurvePoint);
                    oddShapeFocus.lineTo(x1, y1);
                    oddShapeFocus.lineTo(x, y1);
                    oddShapeFocus.lineTo(x, y);
                }

                g2d.setColor(KColor.FOCUS_BORDER_COLOR);
                g2d.setStroke(KUtilities.getFocusBorderStroke());
                g2d.draw(oddShapeFocus);
                // The stroke is reset to one pixel so the tab outline drawn at the end does not
                // use the focus stroke.
                g2d.setStroke(new BasicStroke(1));
            }
            // Selected tabs are outlined in this colour whether or not they have focus.
            g2d.setColor(new Color(166, 136, 108));
        }

        // Drawn last, so the outline sits on top of both fills and of the focus ring.
        g2d.draw(oddShape);
    }
}
