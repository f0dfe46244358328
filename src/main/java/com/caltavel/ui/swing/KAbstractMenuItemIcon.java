package com.caltavel.ui.swing;

import java.awt.Dimension;

/**
 * Uses KAbstractButtonIcon to display icons on menu items.
 *
 * The default icon size is MENU_ITEM_ICON_SIZE (i.e., 14 x 14).
 */
public abstract class KAbstractMenuItemIcon extends KAbstractButtonIcon
{
	/**
	 * Dimension used by icons on menus.
	 */
	public static final Dimension MENU_ITEM_ICON_SIZE = new Dimension(14,14);

	/**
	 * Current dimension of the icon.
	 */
    protected Dimension size = MENU_ITEM_ICON_SIZE;

	public void setIconSize( Dimension size )
	{
		this.size = size;
	}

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
	 * Always false, so paintIcon never paints a background for menu item icons.
	 */
	public boolean isIconOpaque()
	{
		return false;
	}
}
