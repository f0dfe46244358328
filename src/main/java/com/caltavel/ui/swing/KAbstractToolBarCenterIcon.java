package com.caltavel.ui.swing;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;

/**
 * The center icon drawn for ToolBar buttons.
 *
 * Subclasses paint the icon in the tool bar text colors; pressed, selected
 * and rollover states use the rollover colors and the disabled state paints nothing.
 */
public abstract class KAbstractToolBarCenterIcon extends KAbstractButtonIcon
{
	public void paintPressedIcon(Component c, Graphics g, int x, int y)
	{
		paintRolloverIcon( c, g, x, y );
	}

	public void paintSelectedIcon(Component c, Graphics g, int x, int y)
	{
		paintRolloverIcon( c, g, x, y );
	}

    /**
     * Passes the component's full width and height, not the icon size, so subclasses can paint
     * across the whole button.
     */
    public void paintRolloverIcon(Component c, Graphics g, int x, int y)
    {
		paint( g, x, y, c.getWidth(), c.getHeight(),
			KColor.TOOLBAR_TEXT_BUTTON_TEXT_ROLLOVER_COLOR,
			KColor.TOOLBAR_TEXT_BUTTON_TEXT_SHADOW_ROLLOVER_COLOR );
    }

    public void paintEnabledIcon(Component c, Graphics g, int x, int y)
    {
		paint( g, x, y, c.getWidth(), c.getHeight(),
			KColor.TOOLBAR_TEXT_BUTTON_TEXT_COLOR,
			KColor.TOOLBAR_TEXT_BUTTON_TEXT_SHADOW_COLOR );
    }

	public void paintRolloverSelectedIcon(Component c, Graphics g, int x, int y)
	{
		paintRolloverIcon( c, g, x, y );
	}

    /**
     * Intentionally empty, so disabled tool bar buttons show no center icon.
     */
    public void paintDisabledIcon(Component c, Graphics g, int x, int y)
    {
    }

	public abstract void paint(Graphics g, int x, int y, int w, int h, Color color, Color shadowColor );
}
