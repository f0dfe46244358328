package com.caltavel.ui.util;

import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Line2D;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

/**
 * Finds where a line should meet a shape on the canvas: the point of the shape's outline on the
 * way from the shape's center to a target point.
 */
public class ShapeConnector {

    /**
     * The shape is placed by the transform first. Where the line from its center to the target
     * crosses the outline more than once, the crossing nearest the target is taken; where it
     * crosses nowhere (the target lies inside the shape), the center itself.
     */
    public static Point2D getConnectionPoint(Shape shape, AffineTransform transform, Point2D target) {
        Shape placed = transform != null ? transform.createTransformedShape(shape) : shape;
        Rectangle2D bounds = placed.getBounds2D();
        // The center of the bounds, not of the fill: for a ring or an L shape it can fall outside
        // the shape.
        Point2D center = new Point2D.Double(bounds.getCenterX(), bounds.getCenterY());
        Line2D ray = new Line2D.Double(center, target);

        Point2D best = null;
        double bestDistance = Double.MAX_VALUE;
        double[] coords = new double[6];
        double startX = 0, startY = 0, lastX = 0, lastY = 0;
        // A flatness of 1.0 follows curves with straight pieces at most about one unit off, so a
        // crossing on a curve is only that exact.
        for (PathIterator it = placed.getPathIterator(null, 1.0); !it.isDone(); it.next()) {
            int type = it.currentSegment(coords);
            double x = coords[0], y = coords[1];
            if (type == PathIterator.SEG_MOVETO) {
                startX = lastX = x;
                startY = lastY = y;
                continue;
            }
            // The closing edge runs back to the subpath start; without it the last edge of a
            // polygon would never be tested.
            if (type == PathIterator.SEG_CLOSE) {
                x = startX;
                y = startY;
            }
            Point2D p = intersection(ray, new Line2D.Double(lastX, lastY, x, y));
            // On equal distances the first crossing found is kept.
            if (p != null && p.distance(target) < bestDistance) {
                bestDistance = p.distance(target);
                best = p;
            }
            lastX = x;
            lastY = y;
        }
        // The center is also returned when the target equals the center, because a zero-length ray
        // crosses nothing.
        return best != null ? best : center;
    }

    /** The crossing point of two segments, or null where they don't cross. */
    private static Point2D intersection(Line2D a, Line2D b) {
        double dax = a.getX2() - a.getX1(), day = a.getY2() - a.getY1();
        double dbx = b.getX2() - b.getX1(), dby = b.getY2() - b.getY1();
        double denominator = dax * dby - day * dbx;
        // Parallel and collinear segments count as not crossing, even where they overlap.
        if (denominator == 0) {
            return null;
        }
        double ox = b.getX1() - a.getX1(), oy = b.getY1() - a.getY1();
        // t is the fraction along a and u the fraction along b. E.g. a (0,0)-(2,0), b
        // (1,-1)-(1,1): the denominator is 4, t = u = 0.5, and the point is (1,0).
        double t = (ox * dby - oy * dbx) / denominator;
        double u = (ox * day - oy * dax) / denominator;
        if (t < 0 || t > 1 || u < 0 || u > 1) {
            return null;
        }
        return new Point2D.Double(a.getX1() + t * dax, a.getY1() + t * day);
    }
}
