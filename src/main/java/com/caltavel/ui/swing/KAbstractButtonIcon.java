package com.caltavel.ui.swing;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.io.Serializable;

import javax.swing.AbstractButton;
import javax.swing.ButtonModel;
import javax.swing.Icon;
import javax.swing.plaf.UIResource;

public abstract class KAbstractButtonIcon
								implements Icon, UIResource, Serializable, KButtonIconModel
{
	/**
	 * Dimension used by icons on menus.
	 */
	public static final Dimension MENU_ITEM_ICON_SIZE = new Dimension(12,12);
	public static final Dimension TINY_ICON_SIZE = new Dimension(8,8);
    public static final Dimension SMALL_ICON_SIZE = new Dimension(18,18);
    public static final Dimension LARGE_ICON_SIZE = new Dimension(22,22);

    public static final Dimension CUSTOM_ICON_SIZE = new Dimension(26,22);

	//single pixel width of thicker parts of button
	public static final int THICK_BORDER_SIZE = 2;
	//single pixel width of thinner parts of button
	public static final int THIN_BORDER_SIZE = 1;
	//curved edge radius
	public static final int CORNER_RADIUS = 2;

	private boolean iconOpaque = true;

	/**
	 * Sets the current icon dimension.
	 */
	public abstract void setIconSize(Dimension size);

	public abstract Dimension getIconSize();

	/**
	 * Indicates if the background is painted before other parts of the icon are painted.
	 */
	public boolean isIconOpaque()
	{
		return iconOpaque;
	}

	/**
	 * Sets if the background is painted before other parts of the icon are painted.
	 */
	public void setIconOpaque(boolean opaque)
	{
		iconOpaque = opaque;
	}

    /**
     * The component must be an AbstractButton. The background is painted first so the state layer
     * draws over it.
     */
    public void paintIcon(Component c, Graphics g, int x, int y)
    {
		AbstractButton button = (AbstractButton)c;
		ButtonModel model = button.getModel();
		if( isIconOpaque() )
			paintBackground( c, g, x, y );
		// Order matters. Pressed and armed wins. Selected beats rollover. Armed alone, meaning the
		// mouse is held down on the button, looks like rollover. A disabled button that is
		// selected or rolled over is still painted in that state, not as disabled.
		if( model.isPressed() && model.isArmed() )
			paintPressedIcon( c, g, x, y );
		else if( model.isSelected() && model.isArmed() )
			paintRolloverSelectedIcon( c, g, x, y );
		else if ( model.isArmed() )
			paintRolloverIcon( c, g, x, y );
		else if( model.isSelected() )
			paintSelectedIcon( c, g, x, y );
		else if( model.isRollover() )
			paintRolloverIcon( c, g, x, y );
		else if( model.isEnabled() )
			paintEnabledIcon( c, g, x, y );
		else 
			paintDisabledIcon( c, g, x, y );
    }

	/**
	 * Paints the component background when the component is opaque.
	 */
	public void paintBackground(Component c, Graphics g, int x, int y)
	{
		// Only opaque components get a background, even when the icon itself is opaque.
		if( c.isOpaque() )
			KBackground.paint( g, c );
	}
}
