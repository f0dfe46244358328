/*
 * A Piccolo layer that, once showGrid(true) is called, paints a dotted grid of horizontal and
 * vertical lines every gridSpacing units. The grid is hidden by default, with a spacing of 10.
 */
package com.caltavel.ui;

import edu.umd.cs.piccolo.PLayer;
import edu.umd.cs.piccolo.util.PPaintContext;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;

public class KGridLayer extends PLayer {

	public static final Color GRID_COLOR = new Color(165, 165, 165);
	// dash style
	private static final float dash[] = { 1.0f, 2.0f };
	/**
	 * Dash pattern: 1 unit drawn, 2 units skipped.
	 */
	private final static BasicStroke dashed = new BasicStroke(1.0f,
			BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 1.0f, dash, 0.0f);
	private int gridSpacing;
	private boolean visible;

	public KGridLayer() {
		super();
		this.gridSpacing = 10;
		this.visible = false;
	}

	public void setGridSpacing(int spacing) {
		// Spacing must be positive, because the paint loops advance by it.
		this.gridSpacing = spacing;
	}

	public void showGrid(boolean b) {
		// Only the flag changes; no repaint is requested here.
		this.visible = b;
	}

	@Override
	protected void paint(PPaintContext paintContext) {

		if (visible) {
			// The lines start one spacing before the layer's origin and end one past its far edge,
			// aligned to the origin rather than to multiples of the spacing.
			double bx = getX() - gridSpacing;
			double by = getY() - gridSpacing;
			double rightBorder = getX() + getWidth() + gridSpacing;
			double bottomBorder = getY() + getHeight() + gridSpacing;
			Graphics2D g2;
			g2 = paintContext.getGraphics();
			paintContext.getLocalClip();
			g2.setStroke(dashed);
			g2.setColor(GRID_COLOR);

			for (double y = by; y < bottomBorder; y += gridSpacing) {
				g2.drawLine((int) bx, (int) y, (int) rightBorder, (int) y);
			}
			for (double x = bx; x < rightBorder; x += gridSpacing) {
				g2.drawLine((int) x, (int) by, (int) x, (int) bottomBorder);
			}
		}
	}
}
