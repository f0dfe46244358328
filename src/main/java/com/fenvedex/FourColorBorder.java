package com.fenvedex;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.border.Border;

/**
 * A simple border that supports four colors, one for each edge.
 *
 */
public class FourColorBorder implements Border
{
	private Color topColor;
	private Color leftColor;
	private Color bottomColor;
	private Color rightColor;

	/**
	 * Constructs a border with the given set of colors.
	 *
	 * @param  top  the top color
	 * @param  left  the left color
	 * @param  bottom  the bottom color
	 * @param  right  the right color
	 */
	public FourColorBorder(Color top, Color left, Color bottom, Color right)
	{
		topColor = top;
		leftColor = left;
		bottomColor = bottom;
		rightColor = right;
	}

	/**
	 * Paints the border for the specified component
	 * with the specified position and size.
	 * @param c the component for which this border is being painted
	 * @param g the paint graphics
	 * @param x the x position of the painted border
	 * @param y the y position of the painted border
	 * @param width the width of the painted border
	 * @param height the height of the painted border
	 */
	public void paintBorder(Component c, Graphics g, int x, int y, int width,
	                        int height)
	{
		// Lines use border-local coordinates after the translate.
		g.translate(x, y);

		g.setColor(topColor);
		// Starts at x 1 so the left line owns the top-left pixel.
		g.drawLine(1, 0, width-1, 0);

		g.setColor(leftColor);
		g.drawLine(0, 0, 0, height-1);

		g.setColor(bottomColor);
		g.drawLine(0, height-1, width-1, height-1);

		g.setColor(rightColor);
		// Drawn last and from y 1, so it owns the bottom-right pixel and leaves the top-right
		// pixel to the top line.
		g.drawLine(width-1, 1, width-1, height-1);
	}

	/**
	 * Returns the insets of the border
	 * @param c the component for which this border insets value applies
	 * @return a 1/1/1/1 insets object
	 */
	public Insets getBorderInsets(Component c)
	{
		// One pixel each side, matching the one-pixel lines.
		return new Insets(1, 1, 1, 1);
	}

	/**
	 * Returns whether or not this header border is opaque

	 * @return true
	 */
	public boolean isBorderOpaque()
	{
		// True because every edge pixel is painted.
		return true;
	}
}
