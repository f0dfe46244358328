/*
 * Paints popup menus: the package background when the menu is opaque, then, outside Mac OS X, a
 * border in the popup border colour. createUI hands every popup menu the same UI object, and they
 * also share one border that is built on first use.
 */
package com.caltavel.ui.swing;

import com.caltavel.ui.util.Utilities;

import java.awt.Graphics;

import javax.swing.JComponent;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicPopupMenuUI;

/**
 * @see javax.swing.plaf.basic.BasicPopupMenuUI
 */
public class KBasicPopupMenuUI extends BasicPopupMenuUI
{
	private static KBasicPopupMenuUI kBasicPopupMenuUI = new KBasicPopupMenuUI();
	private static KBorder border;

	public static ComponentUI createUI(JComponent c)
	{
		return kBasicPopupMenuUI;
	}

	public void paint(Graphics g, JComponent c)
	{
		if (c.isOpaque())
			KBackground.paint(g, c);
		/*
		 * No border is painted on Mac OS X.
		 */	
		if( ! Utilities.isOS("Mac OS X"))
		{
			// Created lazily on the first non-Mac paint and reused by every later paint.
			if (border == null)
				border = new KBorder(KColor.WINDOWS_POPUP_MENU_BORDER_COLOR);
			border.paintBorder(c, g, c.getX(), c.getY(), c.getWidth(), c.getHeight());

		}

	}
}
