/*
 * Draws a check mark only in the selected and rollover-selected states, each with its own colour.
 * The enabled, disabled and rollover states paint the shared empty icon, and the pressed state
 * draws nothing.
 */
package com.caltavel.ui.swing;

import java.awt.Component;
import java.awt.Graphics;

public class KCheckBoxMenuItemIcon extends KAbstractMenuItemIcon
{
	private KEmptyIcon emptyIcon = KEmptyIcon.getIcon();

	public void paintPressedIcon(Component c, Graphics g, int x, int y)
	{
	}

	public void paintSelectedIcon(Component c, Graphics g, int x, int y)
	{
		// The check's size comes from the inherited getIconWidth and getIconHeight.
		KUtilities.drawMenuItemCheck(g, x, y, getIconWidth(), getIconHeight(), KColor.CHECK_BOX_MENU_ITEM_SELECTED_INDICATOR_COLOR);
	}

	public void paintEnabledIcon(Component c, Graphics g, int x, int y)
	{
		emptyIcon.paintIcon(c, g, x, y);
	}

	public void paintDisabledIcon(Component c, Graphics g, int x, int y)
	{
		emptyIcon.paintIcon(c, g, x, y);
	}

	public void paintRolloverIcon(Component c, Graphics g, int x, int y)
	{
		emptyIcon.paintIcon(c, g, x, y);
	}

	public void paintRolloverSelectedIcon(Component c, Graphics g, int x, int y)
	{
		KUtilities.drawMenuItemCheck(g, x, y, getIconWidth(), getIconHeight(), KColor.CHECK_BOX_MENU_ITEM_SELECTED_ROLLOVER_INDICATOR_COLOR);
	}
}
