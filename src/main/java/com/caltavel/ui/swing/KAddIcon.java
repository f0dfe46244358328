/*
 * Paints a plus-sign button icon of a settable size, shading one color by state. The base color is
 * used for enabled and rollover, a darker shade for pressed, selected and rollover-selected, and a
 * brighter shade for disabled. Each state method builds a GradientPaint with the same color at
 * both ends, so the fill is solid, and passes it to the static paint routine.
 */
package com.caltavel.ui.swing;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.geom.GeneralPath;

public class KAddIcon extends KAbstractButtonIcon
{
    /**
     * Must be set, through the constructor or setIconSize, before the width or height is read.
     */
    private Dimension size;

    public KAddIcon( Dimension size )
    {
        this.size = size;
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

	public void paintPressedIcon( Component c, Graphics g,  int x, int y )
	{
		KAddIcon.paint((Graphics2D)g,x,y,getIconWidth(), getIconHeight(),
			new GradientPaint(0,0,KColor.TEMP_COLOR_ONE.darker(),
				0,getIconHeight()*2, KColor.TEMP_COLOR_ONE.darker()), Color.lightGray);
	}

    public void paintEnabledIcon( Component c, Graphics g,  int x, int y )
    {
		KAddIcon.paint((Graphics2D)g,x,y,getIconWidth(), getIconHeight(),
			new GradientPaint(0,0,KColor.TEMP_COLOR_ONE,0,getIconHeight()*2, KColor.TEMP_COLOR_ONE),
				Color.lightGray);
    }

    public void paintDisabledIcon( Component c, Graphics g,  int x, int y )
    {
		KAddIcon.paint((Graphics2D)g,x,y,getIconWidth(), getIconHeight(),
			new GradientPaint(0,0,KColor.TEMP_COLOR_ONE.brighter(),
				0,getIconHeight()*2, KColor.TEMP_COLOR_ONE.brighter()), Color.lightGray);
    }

	public void paintSelectedIcon( Component c, Graphics g,  int x, int y )
	{
		paintPressedIcon( c,g, x, y );
	}

    public void paintRolloverIcon( Component c, Graphics g,  int x, int y )
    {
		paintEnabledIcon( c, g, x, y );
    }

	public void paintRolloverSelectedIcon( Component c, Graphics g,  int x, int y )
	{
		paintSelectedIcon( c, g, x, y );
	}

	/**
	 * Fills a plus sign whose arms are a third of the icon width and height.
	 */
	private static void paint(Graphics2D g2d, int x, int y, int w, int h, GradientPaint gradient,
		Color lineColor)
	{
		int[] verticalSection = new int[2];
		int[] horizonalSection = new int[2];
		int offsetWidth = w + x;
		int offsetHeight = h + y;

		verticalSection[0] = ( h / 3 ) + y;
		horizonalSection[0] = ( w / 3 ) + x;
		// Both arrays hold the one-third and two-thirds cut lines offset by the origin. With w = h
		// = 18 at (0, 0) they are 6 and 12, so each arm is 6 wide. Integer division drops
		// remainders: with w = 20 the cuts are 6 and 12 and the right arm is 8 wide.
		verticalSection[1] = ( ( h / 3 ) * 2 ) + y;
		horizonalSection[1] = ( ( w / 3 ) * 2 ) + x;

		g2d.setPaint(gradient);
		// Starting at the top arm's left corner, the path walks the twelve corners of the plus
		// clockwise, and fill closes it implicitly.
		GeneralPath shape = new GeneralPath();
		shape.moveTo(horizonalSection[0], y);
		shape.lineTo(horizonalSection[1],y);
		shape.lineTo(horizonalSection[1], verticalSection[0]);
		shape.lineTo(offsetWidth,verticalSection[0]);
		shape.lineTo(offsetWidth,verticalSection[1]);
		shape.lineTo(horizonalSection[1],verticalSection[1]);
		shape.lineTo(horizonalSection[1],offsetHeight);
		shape.lineTo(horizonalSection[0],offsetHeight);
		shape.lineTo(horizonalSection[0],verticalSection[1]);
		shape.lineTo(x,verticalSection[1]);
		shape.lineTo(x,verticalSection[0]);
		shape.lineTo(horizonalSection[0],verticalSection[0]);
		g2d.fill(shape);
	}
}
