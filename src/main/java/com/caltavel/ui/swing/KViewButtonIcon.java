/*
 * Draws a rectangle with a rounded inner frame of four arcs. The shadow color is drawn first,
 * shifted one pixel right and down, then the line color on top; both colors come from the caller
 * of paint. The icon reports its own size but paints from the width and height passed in.
 */
package com.caltavel.ui.swing;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;

public class KViewButtonIcon extends KAbstractToolBarCenterIcon {

	private Dimension size;

	public KViewButtonIcon(Dimension iconSize) {
		size = iconSize;
	}

	public void setIconSize(Dimension iconSize) {
		size = iconSize;
	}

	public Dimension getIconSize() {
		return size;
	}

	public int getIconWidth() {
		return size.width;
	}

	public int getIconHeight() {
		return size.height;
	}

	public boolean isIconOpaque() {
		return false;
	}

	public void paint(Graphics g, int x, int y, int w, int h, Color lineColor, Color shadowLineColor) {
		Graphics2D g2d = (Graphics2D) g;

		int margin = 2;
		int middle = w / 2;
		int leftX = x + 6;
		int topY = margin;
		// Width mirrors the left inset about the centre: with x 0 and w 30, middle is 15, leftX 6
		// and width 18, so the rectangle spans 6 to 24; with h 15 its height is 10.
		int width = (middle - leftX) * 2;
		int height = h - 5;

		g2d.setColor(shadowLineColor);
		g2d.setStroke(new BasicStroke(1F));
		g2d.drawRect(leftX + 1, topY + 1, width, height);
		g2d.drawArc(leftX + 5, topY + 3, width - 7, 2, 0, 180);
		g2d.drawArc(leftX + 3, topY + 3, 4, height - 3, 90, 180);
		g2d.drawArc(leftX + 5, height - 1, width - 7, 2, 0, -180);
		g2d.drawArc(width + 1, topY + 3, 4, height - 3, 90, -180);

		g2d.setColor(lineColor);
		g2d.setStroke(new BasicStroke(1F));
		g2d.drawRect(leftX, topY, width, height);
		g2d.drawArc(leftX + 4, topY + 2, width - 8, 2, 0, 180);
		g2d.drawArc(leftX + 2, topY + 2, 4, height - 4, 90, 180);
		g2d.drawArc(leftX + 4, height - 2, width - 8, 2, 0, -180);
		g2d.drawArc(width, topY + 2, 4, height - 4, 90, -180);
	}
}
