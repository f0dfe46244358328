/*
 * Combines a background button icon with an arrow icon. Each state paints the button icon at the
 * given position and then the arrow at the component origin. Selected and rollover-selected reuse
 * the pressed painting, and rollover reuses the enabled painting.
 */
package com.caltavel.ui.swing;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;

/**
 * A button icon that paints a KArrowIcon over a KAbstractButtonIcon
 * that draws its background.
 */
public class KArrowButtonIcon extends KAbstractButtonIcon
{
    private KArrowIcon kArrowIcon; 
    private KAbstractButtonIcon kButtonIcon; 
    /**
     * Stays 0 by 0 unless a size is passed to a constructor or to setIconSize.
     */
    private Dimension size = new Dimension();

    /**
     * Leaves both icons null; both must be set before any paint method runs.
     */
    public KArrowButtonIcon()
	{}

    public KArrowButtonIcon( KArrowIcon arrowIcon, KAbstractButtonIcon buttonIcon )
	{
		kArrowIcon = arrowIcon;
		kButtonIcon = buttonIcon;
	}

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

    public KArrowButtonIcon( Dimension size )
    {
        this.size = size;
    }

	public void setArrowIcon( KArrowIcon ai )
	{
		kArrowIcon = ai;
	}

	public KArrowIcon getArrowIcon()
	{
		return kArrowIcon;
	}

	/**
	 * Accepts a KButtonIcon, while getButtonIcon returns the wider KAbstractButtonIcon type.
	 */
	public void setButtonIcon( KButtonIcon bi )
	{
		kButtonIcon = bi;
	}

	public KAbstractButtonIcon getButtonIcon()
	{
		return kButtonIcon;
	}

	public void paintPressedIcon( Component c, Graphics g,  int px, int py )
	{
		kButtonIcon.paintPressedIcon( c, g, px, py );
        // The arrow is drawn at (0, 0), not (px, py), so it stays at the component's corner
        // whatever offset the button icon gets.
        kArrowIcon.paintIcon( c, g, 0, 0 );
	}

    public void paintEnabledIcon( Component c, Graphics g,  int px, int py )
    {
		kButtonIcon.paintEnabledIcon( c, g, px , py  );
        kArrowIcon.paintIcon( c, g, 0, 0 );
    }

    public void paintDisabledIcon( Component c, Graphics g,  int px, int py )
    {
        kButtonIcon.paintDisabledIcon( c, g, px, py   );
        kArrowIcon.paintIcon( c, g, 0, 0 );
    }

	public void paintSelectedIcon( Component c, Graphics g,  int px, int py )
	{
		paintPressedIcon( c,g, px, py );
	}

    public void paintRolloverIcon( Component c, Graphics g,  int px, int py )
    {
		paintEnabledIcon( c, g, px, py );
    }

	public void paintRolloverSelectedIcon( Component c, Graphics g,  int px, int py )
	{
		paintSelectedIcon( c, g, px, py );
	}
}
