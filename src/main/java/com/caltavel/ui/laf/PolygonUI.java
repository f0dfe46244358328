/*
 * Builds a triangle, diamond or regular polygon outline that fills a composite node's bounds.
 * createComponentUI always returns the one shared instance. getShape reads the side count from the
 * node, places the node's styled text when the shape is a triangle, then refills one reusable
 * Polygon and returns it. The Polygon and the side count are fields on that shared instance, so
 * each call overwrites the shape returned by the call before it.
 */
package com.caltavel.ui.laf;

import com.caltavel.ui.KComponent;
import com.caltavel.ui.KComposite;
import com.caltavel.ui.KShape;

import java.awt.Polygon;
import java.awt.Shape;

public class PolygonUI extends CompositeUI {
	public static final int TRIANGLE_DEFAULT_SIDES = 3;
	public static final int DIAMOND_DEFAULT_SIDES  = 4;
	public static final int DEFAULT_POLYGON_SIDES  = 5;
	/**
	 * The single instance that createComponentUI hands to every component.
	 */
	protected static PolygonUI compositeUI = new PolygonUI();
	private Polygon shape = new Polygon();
	/**
	 * Assigned from the node at the start of each getShape call; setStyleTextBounds and
	 * setShapeBounds both read it, so they must run after that assignment.
	 */
	private int numberOfSides;

	public static ComponentUI createComponentUI(KComponent component) {
		return compositeUI;
	}

	public void installUI(KComponent component) {
	}

	public void uninstallUI(KComponent c) {
	}

	public Shape getShape(KComponent component) {
		// The component must be both a KComposite and a KShape, or one of these casts throws
		// ClassCastException.
		KComposite c = (KComposite) component;
		KShape s = (KShape) c;
		numberOfSides = s.getSides();
		setStyleTextBounds(c);
		setShapeBounds(c);
		return shape;
	}

	protected void setStyleTextBounds(KComposite c) {
		// Only triangles (three or fewer sides) move the text: it is centred horizontally, and its
		// centre sits at two thirds of the height, where the triangle is wider. For example, y 0,
		// height 90 and text height 20 give a text top of 60 - 10 = 50.
		if (numberOfSides <= 3) {
			c.getStyledText().setBounds(
					(c.getX() + c.getWidth()/2) - (c.getStyledText().getWidth()/2),
					(c.getY() + c.getHeight()/1.5) - (c.getStyledText().getHeight()/2), 
					c.getStyledText().getWidth(), 
					c.getStyledText().getHeight());					
		}
		
		return;
	}
	protected void setShapeBounds(KComposite c) {
		// The Polygon is reused, so its old points must be cleared before new ones are added.
		shape.reset();
		
		// Apex at the top centre and base along the bottom edge; counts below three also get this
		// triangle.
		if (numberOfSides <= 3) {
			int x1 = (int) (c.getX() + c.getWidth()/2);
			int y1 = (int) (c.getY());
			int x2 = (int) (c.getX());
			int y2 = (int) (c.getY() + c.getHeight());
			int x3 = (int) (c.getX() + c.getWidth());
			int y3 = (int) (c.getY() + c.getHeight());

			shape.addPoint(x1,y1);
			shape.addPoint(x2,y2);
			shape.addPoint(x3,y3);
		}
		
		else if (numberOfSides == 4) {
			// The diamond's corners are the midpoints of the top, left, bottom and right edges.
			int x1 = (int) (c.getX() + c.getWidth()/2);
			int y1 = (int) (c.getY());
			int x2 = (int) (c.getX());
			int y2 = (int) (c.getY() + c.getHeight()/2);
			int x3 = (int) (c.getX() + c.getWidth()/2);
			int y3 = (int) (c.getY() + c.getHeight());
			int x4 = (int) (c.getX() + c.getWidth());
			int y4 = (int) (c.getY() + c.getHeight()/2);

			shape.addPoint(x1,y1);
			shape.addPoint(x2,y2);
			shape.addPoint(x3,y3);
			shape.addPoint(x4,y4);
		}
		
		else {
			// Separate horizontal and vertical radii stretch the polygon to fit the bounds when
			// they are not square.
			int radiusW = (int) (c.getWidth()/2);
			int radiusH = (int) (c.getHeight()/2);
			int centerX = (int) (c.getX() + c.getWidth()/2);
			int centerY = (int) (c.getY() + c.getHeight()/2);
			int x, y;

			for (int i = 0; i < numberOfSides; i++) {
		        // For odd counts the first vertex sits at -π/2, pointing straight up. Even counts
		        // shift back half a step so a flat edge lies on top. With 6 sides the step is π/3,
		        // so the first angle is -π/2 - π/6 = -2π/3.
		        if (numberOfSides % 2 == 1) {
					x = (int) (radiusW * (Math.cos((i * (2*Math.PI/numberOfSides))-Math.PI/2)));
					y = (int) (radiusH * (Math.sin((i * (2*Math.PI/numberOfSides))-Math.PI/2)));
		        }
		        else {
					x = (int) (radiusW * (Math.cos((i * (2*Math.PI/numberOfSides))-Math.PI/2-Math.PI/numberOfSides)));
					y = (int) (radiusH * (Math.sin((i * (2*Math.PI/numberOfSides))-Math.PI/2-Math.PI/numberOfSides)));
		        }
				// The cos and sin offsets are relative to the centre, so they are moved into the
				// node's coordinates here.
				shape.addPoint(x + centerX, y + centerY);
			}
		}

		return;
	}
}
