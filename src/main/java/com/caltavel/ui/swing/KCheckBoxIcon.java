/*
 * Paints a check box icon with Java2D in three layers: border, gradient background and upper
 * highlight. In the selected state it then adds a filled check mark. Every state either calls the
 * static paint method or reuses another state's method. paint first fades the Graphics when the
 * component is disabled, and all drawing starts one pixel above the given y.
 */
package com.caltavel.ui.swing;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Composite;
import java.awt.Dimension;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.geom.GeneralPath;

public class KCheckBoxIcon extends KAbstractButtonIcon
{
	private Dimension size = new Dimension();

	public KCheckBoxIcon(Dimension iconSize)
	{
		size = iconSize;
	}

	@Override
	public void setIconSize(Dimension iconSize)
	{
		size = iconSize;
	}

	@Override
	public Dimension getIconSize()
	{
		return size;
	}

	public int getIconWidth()
	{
		return size.width;
	}

	public int getIconHeight()
	{
		return size.height;
	}

	public void paintPressedIcon(Component c, Graphics g, int x, int y)
	{
		// The pressed look passes the icon height plus 4 and plus 10 to the pressed gradient
		// factories; for a 13-pixel icon that is 17 and 23.
		paint((Graphics2D) g, x, y - 1, getIconWidth(), getIconHeight(), KColor.RADIO_BUTTON_BORDER_COLOR_ONE, KColor.COMPONENT_BORDER_COLOR, KGradientFactory.getButtonPressedGradient(getIconHeight() + 4),
		        KGradientFactory.getButtonPressedHighlightGradient(getIconHeight() + 10), c);
	}

	public void paintSelectedIcon(Component c, Graphics g, int x, int y)
	{
		paint((Graphics2D) g, x, y - 1, getIconWidth(), getIconHeight(), KColor.RADIO_BUTTON_BORDER_COLOR_ONE, KColor.COMPONENT_BORDER_COLOR, KGradientFactory.getButtonPressedGradient(getIconHeight() + 4),
		        KGradientFactory.getButtonPressedHighlightGradient(getIconHeight() + 10), c);
		// The check mark is drawn after the pressed background so it stays on top.
		drawSelectedIcon((Graphics2D) g, x, y - 1, getIconWidth());
	}

	public void paintEnabledIcon(Component c, Graphics g, int x, int y)
	{
		// The unselected look uses the plain button gradients, both given the icon height plus 6.
		paint((Graphics2D) g, x, y - 1, getIconWidth(), getIconHeight(), KColor.RADIO_BUTTON_BORDER_COLOR_ONE, KColor.COMPONENT_BORDER_COLOR, KGradientFactory.getButtonGradient(getIconHeight() + 6),
		        KGradientFactory.getButtonHighlightGradient(getIconHeight() + 6), c);
	}

	public void paintDisabledIcon(Component c, Graphics g, int x, int y)
	{
		paintEnabledIcon(c, g, x, y);
	}

	public void paintRolloverIcon(Component c, Graphics g, int x, int y)
	{
		paintEnabledIcon(c, g, x, y);
	}

	public void paintRolloverSelectedIcon(Component c, Graphics g, int x, int y)
	{
		paintSelectedIcon(c, g, x, y);
	}

	/**
	 * Order matters: the background fill covers the inside of the border strokes, and the
	 * highlight then paints over the top of that fill. Any Composite set by setComposite stays on
	 * g2d after this returns.
	 */
	public static void paint(Graphics2D g2d, int x, int y, int width, int height, Color borderColorOne, Color borderColorTwo, GradientPaint backgroundGradient, GradientPaint highlightGradient, Component c)
	{
		g2d = setComposite(g2d, c);
		drawBorder(g2d, x, y, width, height, borderColorOne, borderColorTwo);
		drawBackground(g2d, x, y, width, height, backgroundGradient);
		drawHighlight(g2d, x, y, width, height, highlightGradient);
	}

	private static void drawBorder(Graphics2D g2d, int x, int y, int width, int height, Color c1, Color c2)
	{
		// Either border colour may be null to skip that stroke; the bottom line in
		// CHECK_BOX_BORDER_COLOR_THREE is always drawn.
		if (c1 != null)
		{
			g2d.setStroke(new BasicStroke(2f));
			g2d.setColor(c1);
			// The 2-pixel stroke is shifted one pixel down from the 1-pixel stroke drawn next.
			g2d.drawRoundRect(x, y + 1, width, height, 2, 2);
		}
		if (c2 != null)
		{
			g2d.setStroke(new BasicStroke(1f));
			g2d.setColor(c2);
			g2d.drawRoundRect(x, y, width, height, 2, 2);
		}
		g2d.setColor(KColor.CHECK_BOX_BORDER_COLOR_THREE);
		g2d.drawLine(x + 1, y + height, x + width - 1, y + height);
	}

	private static void drawBackground(Graphics2D g2d, int x, int y, int width, int height, GradientPaint gradient)
	{
		g2d.setPaint(gradient);
		g2d.fillRoundRect(x, y, width, height, 2, 2);
	}

	private static void drawHighlight(Graphics2D g2d, int x, int y, int width, int height, GradientPaint gradient)
	{
		g2d.setPaint(gradient);
		// The highlight height comes from the width. For width 14 it fills and outlines a 12 by 6
		// rectangle at (x + 1, y + 1).
		g2d.fillRoundRect(x + 1, y + 1, width - 2, width / 2 - 1, 2, 2);
		g2d.drawRoundRect(x + 1, y + 1, width - 2, width / 2 - 1, 2, 2);
	}

	private static void drawSelectedIcon(Graphics2D g2d, int x, int y, int width)
	{
		// Traces a check mark whose two lowest points lie at the horizontal middle. For width 14
		// the points relative to x and y are (2,4), (4,4), (7,7), (13,3), (15,3) and (7,11), and
		// fill closes the path back to the start.
		final int mid = width / 2;

		final GeneralPath oddShape = new GeneralPath();
		oddShape.moveTo(x + 2, y + 4);
		oddShape.lineTo(x + 4, y + 4);
		oddShape.lineTo(x + mid, y + 7);
		oddShape.lineTo(x + width - 1, y + 3f);
		oddShape.lineTo(x + width + 1, y + 3f);
		oddShape.lineTo(x + mid, y + 11);
		g2d.setColor(KColor.CHECK_BOX_SELECTED_INDICATOR_COLOR);
		g2d.fill(oddShape);
	}

	protected static Graphics2D setComposite(Graphics g, Component c)
	{
		final Graphics2D g2d = (Graphics2D) g;
		// Only a disabled component is faded. The current alpha, or 1 when the composite is not an
		// AlphaComposite, is multiplied by 0.65, so an existing 0.5 becomes 0.325.
		if (!c.isEnabled())
		{
			final Composite current = g2d.getComposite();
			float currentAlaph = 1f;
			if (current instanceof AlphaComposite)
				currentAlaph = ((AlphaComposite) current).getAlpha();
			final AlphaComposite newComposite = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, currentAlaph * 0.65f);
			g2d.setComposite(newComposite);
		}
		return g2d;
	}
}
