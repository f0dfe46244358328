/*
 * Draws popup menu separators as one line in the separator colour across the component's vertical
 * middle. Install gives every separator a preferred height of 10, so the line normally falls at
 * y=5.
 */
package com.caltavel.ui.swing;

import java.awt.Dimension;
import java.awt.Graphics;

import javax.swing.JComponent;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicPopupMenuSeparatorUI;

/**
 * @see javax.swing.plaf.basic.BasicPopupMenuSeparatorUI
 */
public class KBasicPopupMenuSeparatorUI extends BasicPopupMenuSeparatorUI
{
	/**
	 * One UI object shared by every separator, since paint keeps no per-component state.
	 */
	private static KBasicPopupMenuSeparatorUI kBasicPopupMenuSeparatorUI = new KBasicPopupMenuSeparatorUI();

	public static ComponentUI createUI(JComponent c)
	{
		return kBasicPopupMenuSeparatorUI;
	}

	public void paint(Graphics g, JComponent c)
	{
		// Integer half of the height: 10 gives 5, and an odd 11 also gives 5.
		int y = c.getHeight() / 2;
		
		g.setColor(KColor.SEPERATOR_LINE_COLOR);
		g.drawLine(0, y, c.getWidth(), y);
	}
	
	public void installUI(JComponent c)
	{
		super.installUI(c);
		c.setPreferredSize(new Dimension(0, 10));
	}
}
