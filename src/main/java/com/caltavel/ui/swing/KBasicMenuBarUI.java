package com.caltavel.ui.swing;

import java.awt.Graphics;

import javax.swing.JComponent;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicMenuBarUI;

/**
 * UI delegate for {@code JMenuBar} that paints the background when the menu bar is opaque.
 * @see javax.swing.plaf.basic.BasicMenuBarUI
 */
public class KBasicMenuBarUI extends BasicMenuBarUI
{
	public static ComponentUI createUI(JComponent c)
	{
		return new KBasicMenuBarUI();
	}

	public void paint(Graphics g, JComponent c)
	{
		// The background is painted before the base UI so the menus draw over it. Transparent bars
		// skip it.
		if (c.isOpaque())
			KBackground.paint(g, c);
		super.paint(g, c);
	}
}
