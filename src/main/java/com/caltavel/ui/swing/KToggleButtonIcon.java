/*
 * Paints the rounded, gradient-filled face of a toggle button for each button state. Each state
 * method sizes the face four pixels smaller than the component in each direction. It then picks a
 * matching background and highlight gradient pair from KGradientFactory for that height and passes
 * both to paintIcon. The disabled and rollover states reuse the enabled look, and
 * rollover-selected reuses the selected look. paintIcon layers a shifted border, the gradient
 * fill, a highlight wedge, the outline and a bottom line, in that order.
 */
package com.caltavel.ui.swing;

import java.awt.BasicStroke;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.geom.GeneralPath;

public class KToggleButtonIcon extends KAbstractButtonIcon {

	protected static final int INDENT = 4;
	protected static final int DEFAULT_CORNER_RADIUS = 10;
	protected static final int AJUST = 4;

	/**
	 * Corner arc diameter, used as both arc width and arc height in every rounded rectangle and
	 * halved to inset the bottom line; it can be changed per instance through setCornerRadius.
	 */
	protected int CORNER_RADIUS = DEFAULT_CORNER_RADIUS;

	/**
	 * Reported size only: painting takes its extent from the component, so this stays 0 by 0 until
	 * setIconSize is called.
	 */
	protected Dimension size = new Dimension();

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

	public void setCornerRadius(int radius) {
		CORNER_RADIUS = radius;
	}

	public void paintPressedIcon(Component c, Graphics g, int x, int y) {
		int height = c.getHeight() - 4;
		int width = c.getWidth() - 4;

		paintIcon(g, x, y, width, height, KGradientFactory.getToggleButtonPressedGradient(height),
				KGradientFactory.getToggleButtonPressedHighlightGradient(height));
	}

	public void paintSelectedIcon(Component c, Graphics g, int x, int y) {
		int height = c.getHeight() - 4;
		int width = c.getWidth() - 4;

		paintIcon(g, x, y, width, height, KGradientFactory.getToggleButtonSelectedGradient(height),
				KGradientFactory.getToggleButtonSelectedHighlightGradient(height));
	}

	public void paintEnabledIcon(Component c, Graphics g, int x, int y) {
		int height = c.getHeight() - 4;
		int width = c.getWidth() - 4;

		paintIcon(g, x, y, width, height, KGradientFactory.getToggleButtonGradient(height),
				KGradientFactory.getToggleButtonHighlightGradient(height));
	}

	public void paintDisabledIcon(Component c, Graphics g, int x, int y) {
		paintEnabledIcon(c, g, x, y);
	}

	public void paintRolloverIcon(Component c, Graphics g, int x, int y) {
		paintEnabledIcon(c, g, x, y);
	}

	public void paintRolloverSelectedIcon(Component c, Graphics g, int x, int y) {
		paintSelectedIcon(c, g, x, y);
	}

	public int getCornerRadius() {
		return CORNER_RADIUS;
	}

	public void paintIcon(Graphics g, int x, int y, int width, int height, GradientPaint background, GradientPaint highlight) {
		// Depth of the highlight wedge: for a height of 20 this is 9, so the wedge ends just above
		// the vertical centre.
		int middle = (height / 2) - 1;
		int offsetY1 = 1;

		Graphics2D g2d = (Graphics2D) g;

		// Paint button borders

		// Top border
		g2d.setStroke(new BasicStroke(1F));
		g2d.setColor(KColor.BUTTON_BORDER_COLOR_ONE);
		// Drawn one pixel lower than the fill that follows, so the fill covers all of it except
		// the lowest row, which stays visible as a lower edge.
		g2d.drawRoundRect(x, y + offsetY1, width, height - offsetY1, CORNER_RADIUS, CORNER_RADIUS);

		// Bottom border - need to use darker color so use fillRoundRect
		g2d.setStroke(new BasicStroke(1F));
		g2d.setPaint(background);
		g2d.fillRoundRect(x, y, width, height - offsetY1, CORNER_RADIUS, CORNER_RADIUS);

		// Highlight over the upper half, narrowing towards the middle
		g2d.setPaint(highlight);
		GeneralPath path = new GeneralPath();

		path.moveTo(x, y);
		path.lineTo(x + INDENT, y + middle);
		path.lineTo(x + width - INDENT, y + middle);
		path.lineTo(x + width, y);

		g2d.fill(path);

		g2d.setColor(KColor.COMPONENT_BORDER_COLOR);
		g2d.drawRoundRect(x, y, width, height - offsetY1, CORNER_RADIUS, CORNER_RADIUS);

		g2d.setColor(KColor.BUTTON_BORDER_COLOR_TWO);
		// Inset by half the corner radius at each end, 5 pixels for the default of 10, so the line
		// stays clear of the rounded corners; its row is height plus one and does not add y.
		g2d.drawLine(x + (CORNER_RADIUS / 2), height + offsetY1, x + width - (CORNER_RADIUS / 2), height + offsetY1);
	}
}
