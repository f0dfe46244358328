/*
 * Draws a flat open-book outline for a toolbar button: a spine in the middle and two pages. Each
 * page is an upper half-arc at the top and at the bottom, joined by an outer vertical edge.
 * Everything is drawn twice: first in the shadow color, moved one pixel right and down, then in
 * the line color on top. The icon reports whatever Dimension it was last given.
 */
package com.caltavel.ui.swing;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;

public class KBookmarkButtonIcon extends KAbstractToolBarCenterIcon {
	/**
	 * Must be non-null before getIconWidth or getIconHeight is called.
	 */
	private Dimension size;

	public KBookmarkButtonIcon(Dimension iconSize) {
		size = iconSize;
	}

	@Override
	public void setIconSize(Dimension iconSize) {
		size = iconSize;
	}

	@Override
	public Dimension getIconSize() {
		return size;
	}

	@Override
	public int getIconWidth() {
		return size.width;
	}

	@Override
	public int getIconHeight() {
		return size.height;
	}

	public boolean isIconOpaque() {
		return false;
	}

	/**
	 * Example for w 30, h 15, x 0: middle 15, arcLeftX 6, arcTopY 2, arcBottomY 11, arcWidth 9,
	 * arcHeight 3, arcRightX 24.
	 */
	public void paint(Graphics g, int x, int y, int w, int h, Color lineColor, Color shadowLineColor) {
		Graphics2D g2d = (Graphics2D) g;

		int margin = 2;
		int middle = w / 2;

		int arcLeftX = x + 6;
		int arcTopY = margin;
		int arcBottomY = h - arcTopY - margin;
		int arcWidth = middle - arcLeftX;
		int arcHeight = arcTopY + 1;
		int arcRightX = middle + arcWidth;

		// Shadow line
		g2d.setColor(shadowLineColor);
		// Page Spine
		g2d.setStroke(new BasicStroke(1.0f));
		// This pass is shifted one pixel right and down, so the later line-color pass leaves a
		// shadow edge.
		g2d.drawLine((middle + 1), arcTopY + 1, middle, arcBottomY + 1);
		// Left Page
		g2d.drawArc((arcLeftX + 1), arcTopY + 1, arcWidth, arcHeight, 0, 180);
		g2d.drawArc((arcLeftX + 1), arcBottomY + 1, arcWidth, arcHeight, 0, 180);
		g2d.drawLine((arcLeftX + 1), arcTopY + 1, arcLeftX + 1, arcBottomY + 1);
		// Right Page
		g2d.drawArc(middle + 1, arcTopY + 1, arcWidth, arcHeight, 0, 180);
		g2d.drawArc(middle + 1, arcBottomY + 1, arcWidth, arcHeight, 0, 180);
		g2d.drawLine((arcRightX + 1), arcTopY + 1, arcRightX + 1, arcBottomY + 1);

		g2d.setColor(lineColor);

		// Page Spine
		g2d.setStroke(new BasicStroke(1.0f));
		g2d.drawLine(middle, arcTopY + 1, middle, arcBottomY + 1);

		// Left Page
		g2d.drawArc((arcLeftX), arcTopY, arcWidth, arcHeight, 0, 180);
		g2d.drawArc((arcLeftX), arcBottomY, arcWidth, arcHeight, 0, 180);
		g2d.drawLine((arcLeftX), arcTopY + 1, arcLeftX, arcBottomY + 1);

		// Right Page
		g2d.drawArc(middle, arcTopY, arcWidth, arcHeight, 0, 180);
		g2d.drawArc(middle, arcBottomY, arcWidth, arcHeight, 0, 180);
		g2d.drawLine((arcRightX), arcTopY + 1, arcRightX, arcBottomY + 1);
	}
}
