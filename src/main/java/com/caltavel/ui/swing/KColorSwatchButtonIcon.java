/*
 * Paints a color swatch as a button icon by delegating to one KColorSwatchIcon that it owns. The
 * enabled state paints the base color; the pressed, selected and rollover-selected states paint a
 * darker shade of it. Each paint first sets the swatch's color and then paints it, so the swatch's
 * stored color is whatever the last paint used.
 */
package com.caltavel.ui.swing;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;

//====================================================================================================================================================================================================================

public class KColorSwatchButtonIcon extends KButtonIcon 
{
	private static final BasicStroke oulineStroke = new BasicStroke( 2.0f );

	/**
	 * Base color given to the constructor; the pressed shade is derived from it on each paint.
	 */
	private Color color;
	/**
	 * Built with the same color and size, and recolored on every paint call.
	 */
	private KColorSwatchIcon icon;

	//----------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------

	public KColorSwatchButtonIcon( final Color color, final Dimension iconSize )
	{
		super( iconSize );
		this.color = color;
		// The swatch also gets the color here, so it holds a color before the first paint.
		icon = new KColorSwatchIcon( color, iconSize );
	}

	//----------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------

	@Override
	public int getIconWidth()
	{
		// Adds the outline stroke width on both sides: with a 2-pixel stroke, a 16-wide swatch
		// reports 20.
		return icon.getIconWidth( );
	}

	//----------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------

	@Override
	public int getIconHeight()
	{
		return icon.getIconHeight( );
	}

	//----------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------

	@Override
	public void paintPressedIcon( final Component c, final Graphics g, final int x, final int y )
	{
		// java.awt.Color.darker scales each channel by 0.7, so (200, 100, 50) is painted as (140,
		// 70, 35), and the swatch outlines it darker again.
		paint( c, g, x, y, color.darker( ) );
	}

	//----------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------

	@Override
	public void paintEnabledIcon( final Component c, final Graphics g, final int x, final int y )
	{
		paint( c, g, x, y, color );
	}

	//----------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------

	@Override
	public void paintSelectedIcon( final Component c, final Graphics g, final int x, final int y )
	{
		// Selected states share the pressed look, so a selected swatch stays dark whether or not
		// the mouse is over it.
		paintPressedIcon( c, g, x, y );
	}

	//----------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------

	@Override
	public void paintRolloverSelectedIcon( final Component c, final Graphics g, final int x, final int y )
	{
		paintPressedIcon( c, g, x, y );
	}

	//----------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------

	public void paint( final Component c, final Graphics g, final int x, final int y, final Color color )
	{
		// Must come before painting because the swatch reads its own color field, and other states
		// may have left a different one.
		icon.setIconColor( color );
		icon.paintIcon( c, g, x, y );
	}

	//----------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------
}

//====================================================================================================================================================================================================================
