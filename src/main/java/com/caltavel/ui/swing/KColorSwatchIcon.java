package com.caltavel.ui.swing;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.io.Serializable;

import javax.swing.Icon;
import javax.swing.SwingConstants;
import javax.swing.plaf.UIResource;

/** 
 * A class which provides the impementation of a the Caltavel Color Swatch Icon.
 * The icon is a rounded swatch filled with the icon's color and outlined in a darker shade.
 * The class can also be passed a Java Color object to use as the icon's color.
 * The class is implemented as a Java Icon.
 */

//====================================================================================================================================================================================================================

public class KColorSwatchIcon implements Icon, UIResource, Serializable, SwingConstants
{
	/**
	 * This is the size used when the one-argument constructor leaves it unset.
	 */
	private Dimension size = KAbstractMenuItemIcon.MENU_ITEM_ICON_SIZE;
	private Color color;
	private static final BasicStroke oulineStroke = new BasicStroke( 2.0f );

	//----------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------

	/**
	 * Creates a swatch icon of the default menu item icon size in the given color.
	 * When the color is null only the outline is painted.
	 */

	public KColorSwatchIcon( final Color color ) 
	{ 
		this.color = color;
	}

	//----------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------

	/**
	 * Creates a swatch icon of the given size in the given color.
	 */
	public KColorSwatchIcon( final Color color, final Dimension size )
	{
		this.color = color;
		// The Dimension is kept, not copied, so later changes to that object resize the icon.
		this.size = size;
	}

	//----------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------

	/**
	 * Sets the size of the icon.
	 * For consistency the size of the icon should match the size of other
	 * icons in the same context (e.g. the icon size in a context menu).
	 * 
	 * @param size
	 *            Sets the size of the icon.
	 */
	public void setIconSize( final Dimension size )
	{
		this.size = size;
	}

	//----------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------

	/**
	 * Method used to get the color of the icon.
	 * 
	 * @return the color of the icon.
	 */
	public Color getIconColor( )
	{
		return color;
	}

	//----------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------

	/**
	 * Sets the color of the icon.
	 * 
	 * @param color the color of the icon.
	 */
	public void setIconColor( final Color color )
	{
		// Null is allowed, and then only the grey outline is painted.
		this.color = color;
	}
	//-------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------
	
	/**
	 * Implementation of Icon's getIconWidth method.
	 */
	public int getIconWidth( ) 
	{ 
		// A full stroke width is reserved on each side for the outline, so a swatch 16 wide
		// reports a width of 20.
		return size.width + ( (int)oulineStroke.getLineWidth() * 2 );
	}

	//----------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------
		
	/**
	 * Implementation of Icon's getIconHeight method.
	 */
	public int getIconHeight( ) 
	{ 
		return size.height + ( (int)oulineStroke.getLineWidth() * 2 );
	}

	//-------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------

	/**
	 * Implementation of Icon's paintIcon method.
	 */
	public void paintIcon( final Component c, final Graphics g, int x, int y )
	{
		// Antialiasing is turned on for the curved edges and turned off again on the caller's
		// Graphics before returning.
		Graphics2D g2 = Tools.setAntialiasOnGraphcis( g, true );

		// The swatch starts one stroke width in from the origin so that the 2-pixel outline, which
		// is drawn centred on the shape's edge, stays inside the reported bounds.
		x += (int)oulineStroke.getLineWidth( );
		y += (int)oulineStroke.getLineWidth( );

		if ( color != null )
		{
			g2.setColor( color );
			// Arc sizes equal to the width and height make the shape an oval, which is a circle
			// when the size is square.
			g2.fillRoundRect( x, y, size.width, size.height, size.width, size.height );
		}

		g2.setStroke( oulineStroke );

		// The outline is the fill color darkened by java.awt.Color.darker. With no color, only the
		// outline is drawn, in white darkened, which is (178, 178, 178).
		if ( color != null ) g2.setColor( color.darker( ) );
		else g2.setColor( Color.white.darker( ) );

		g2.drawRoundRect( x, y, size.width, size.height, size.width, size.height );
		
		g2 = Tools.setAntialiasOnGraphcis( g, false );
	}

	//-------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------
}
