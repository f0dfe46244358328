/*
 * An icon of settable size whose state paint methods all lead to paintEnabledIcon, which draws
 * nothing. It therefore paints nothing unless a subclass overrides paintEnabledIcon or another
 * state method.
 */
package com.caltavel.ui.swing;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;

public class KButtonIcon extends KAbstractButtonIcon
{
	private Dimension size;

	public KButtonIcon(Dimension iconSize)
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

	/**
	 * Pressed and rollover-selected fall back to the selected look, which in turn falls back to
	 * the enabled look.
	 */
	public void paintPressedIcon(Component c, Graphics g, int x, int y)
	{
		paintSelectedIcon(c, g, x, y);
	}

	public void paintSelectedIcon(Component c, Graphics g, int x, int y)
	{
		paintEnabledIcon(c, g, x, y);
	}

	public void paintEnabledIcon(Component c, Graphics g, int x, int y)
	{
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
}
