/*
 * Draws a one-pixel line in a single colour along any chosen combination of the top, left, bottom
 * and right edges, and reports a separately held Insets that does not depend on which edges are
 * drawn. Constructors fill the edge flags, the insets and the colour through the same setters used
 * later. Values that are not given stay at no edges, zero insets and
 * KColor.COMPONENT_BORDER_COLOR. Painting reads the flags and colour on each call, so changes made
 * through the setters show on the next repaint.
 */
package com.caltavel.ui.swing;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.border.AbstractBorder;

public class KBorder extends AbstractBorder {

	private static final int kFoucusBorderWidth = 2;
	private static final int kFoucusBorderHeight = 2;

	private static final int kFoucusBorderTotalWidth = kFoucusBorderWidth * 2;
	private static final int kFoucusBorderTotalHeight = kFoucusBorderHeight * 2;

	private Color kBorderColor = KColor.COMPONENT_BORDER_COLOR;

	private Insets KInsets = new Insets(0, 0, 0, 0);

	private boolean kTop, kLeft, kBottom, kRight;

	public KBorder()
	{
	}

	/**
	 * Sets only the insets; all four edge flags stay false, so this border reserves space but
	 * draws nothing.
	 */
	public KBorder(int top, int left, int bottom, int right)
	{
		this.setBorderInsets(top, left, bottom, right);
	}

	public KBorder(boolean top, boolean left, boolean bottom, boolean right)
	{
		this.setBorder(top, left, bottom, right);
	}

	public KBorder(boolean top, boolean left, boolean bottom, boolean right, Color borderColor)
	{
		this.setBorder(top, left, bottom, right);
		this.kBorderColor = borderColor;
	}

	public KBorder(boolean top, boolean left, boolean bottom, boolean right, Insets insets, Color borderColor)
	{
		this.setBorder(top, left, bottom, right);
		this.setBorderInsets(insets);
		this.kBorderColor = borderColor;
	}

	public KBorder(boolean top, boolean left, boolean bottom, boolean right, Insets insets)
	{
		this.setBorder(top, left, bottom, right);
		this.setBorderInsets(insets);
	}

	public KBorder(boolean top, boolean left, boolean bottom, boolean right, int insettop, int insetleft, int insetbottom, int insetright)
	{
		this.setBorder(top, left, bottom, right);
		this.setBorderInsets(insettop, insetleft, insetbottom, insetright);
	}

	public KBorder(Color borderColor)
	{
		this.setBorder(true, true, true, true);
		this.kBorderColor = borderColor;
	}

	public void setBorder(boolean top, boolean left, boolean bottom, boolean right)
	{
		this.kTop = top;
		this.kLeft = left;
		this.kBottom = bottom;
		this.kRight = right;
	}

	public void setBorderColor(Color c)
	{
		this.kBorderColor = c;
	}

	/**
	 * Keeps the given object itself. Later changes to that Insets, or to the one returned by
	 * getBorderInsets, change this border's spacing.
	 */
	public void setBorderInsets(Insets insets)
	{
		this.KInsets = insets;
	}

	public void setBorderInsets(int top, int left, int bottom, int right)
	{
		this.KInsets = new Insets(top, left, bottom, right);
	}

	/**
	 * Both getBorderInsets forms hand back the same stored object.
	 */
	public Insets getBorderInsets(Component c)
	{
		return this.KInsets;
	}

	/**
	 * The insets argument is neither filled in nor returned; the stored Insets is returned
	 * instead.
	 */
	@Override
	public Insets getBorderInsets(Component c, Insets insets)
	{
		return this.KInsets;
	}

	/**
	 * Reports the border as opaque whatever edges or insets are set.
	 */
	@Override
	public boolean isBorderOpaque()
	{
		return true;
	}

	public Color getBorderColor()
	{
		return this.kBorderColor;
	}

	/**
	 * Each edge sits on the outermost row or column of the rectangle. For x = 0, y = 0, width = 10
	 * and height = 4, the bottom line runs from (0, 3) to (9, 3) and the right line from (9, 0) to
	 * (9, 3).
	 */
	public void paintBorder(Component c, Graphics g, int x, int y, int width, int height, Color color)
	{
		g.setColor(color);

		if (this.kTop)
			g.drawLine(x, y, x + width - 1, y);

		if (this.kLeft)
			g.drawLine(x, y, x, y + height - 1);

		if (this.kBottom)
			g.drawLine(x, y + height - 1, x + width - 1, y + height - 1);

		if (this.kRight)
			g.drawLine(x + width - 1, y, x + width - 1, y + height - 1);
	}

	/**
	 * This is Swing's painting entry point; it passes the stored colour to the seven-argument
	 * form.
	 */
	public void paintBorder(Component c, Graphics g, int x, int y, int width, int height)
	{
		this.paintBorder(c, g, x, y, width, height, this.kBorderColor);
	}
}
