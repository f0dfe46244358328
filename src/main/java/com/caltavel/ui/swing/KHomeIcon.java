/*
 * Draws a house outline as a button icon: a black roof line, then walls, a center door line and a
 * chimney in a state color. The enabled, pressed and disabled hooks call one private paint routine
 * that fits the drawing into the icon size minus the insets. The selected and rollover hooks draw
 * nothing. Size and insets are instance state set by the constructor and setters, and they are
 * read again on every paint.
 */
package com.caltavel.ui.swing;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.geom.GeneralPath;

public class KHomeIcon extends KAbstractButtonIcon
{
	private Dimension size;
	private Insets insets;
	
	public KHomeIcon(Dimension iconSize)
	{
		// The Dimension is kept by reference, so the width and height reported later follow any
		// change made to that object.
		size = iconSize;
		setIconOpaque(false);
		insets = new Insets(0,0,0,0);
	}
	
	public void setInsets(int top, int left, int bottom, int right)
	{
		// The Insets object is changed in place rather than replaced, so each later paint picks up
		// the new margins.
		insets.top = top;
		insets.left = left;
		insets.bottom = bottom;
		insets.right = right;
	}
	
	@Override
	public void setIconSize(Dimension iconSize)
	{
		size = iconSize;
	}
	
	@Override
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
	
	public void paintPressedIcon(Component c, Graphics g, int x, int y)
	{
		paint((Graphics2D)g, x, y, getIconWidth(), getIconHeight(),
				KColor.TEMP_COLOR_ONE, Color.lightGray);
	}
	
	public void paintEnabledIcon(Component c, Graphics g, int x, int y)
	{
		paint((Graphics2D)g, x, y, getIconWidth(), getIconHeight(),
				KColor.TEMP_COLOR_ONE, Color.lightGray);
	}
	
	public void paintDisabledIcon(Component c, Graphics g, int x, int y)
	{
		paint((Graphics2D)g, x, y, getIconWidth(), getIconHeight(),
				KColor.TEMP_DISABLED_COLOR_ONE, Color.lightGray);
	}
	
	public void paintSelectedIcon(Component c, Graphics g, int x, int y)
	{}
	
	public void paintRolloverIcon(Component c, Graphics g, int x, int y)
	{}
	
	public void paintRolloverSelectedIcon(Component c, Graphics g, int x, int y)
	{}
	
	private void paint(Graphics2D g2d, int x, int y, int w, int h, Color color,
			Color lineColor)
	{
		// The insets shrink the box first. With x=0, w=16 and left=right=2, x becomes 2 and w
		// becomes 12.
		x += insets.left;
		y += insets.top;
		w -= (insets.left + insets.right);
		h -= (insets.top + insets.bottom);
		
		// These are the last pixel column and row, inclusive: in the example above offsetWidth =
		// 12 + 2 - 1 = 13.
		int offsetWidth = w+x-1;
		int offsetHeight = h+y-1;
		int verticalCenter   = h/2+y;
		int horizonalCenter = w/2+x;
		int inset = 2;
		
		GeneralPath shape;
		// roof outline
		g2d.setPaint(Color.black);
		g2d.setStroke(new BasicStroke(1.5f));
		shape = new GeneralPath();
		shape.moveTo(x, verticalCenter);
		shape.lineTo(horizonalCenter, y);
		shape.lineTo(offsetWidth, verticalCenter);
		g2d.draw(shape);
		shape.reset();
		// walls, door line and chimney, drawn without antialiasing
		g2d = Tools.setAntialiasOnGraphcis(g2d, false);
		g2d.setPaint(color.brighter());
		// The walls start two pixels in from each side and just under the roof's eave line, then
		// run down to the bottom row.
		shape.moveTo( x + inset, verticalCenter - inset + 1);
		shape.lineTo(x + inset, offsetHeight);
		shape.lineTo(offsetWidth - inset + 1, offsetHeight);
		shape.lineTo(offsetWidth - inset + 1, verticalCenter - inset + 1);
		shape.moveTo(horizonalCenter, verticalCenter);
		shape.lineTo(horizonalCenter, offsetHeight);
		// The chimney is a vertical line near the right wall, from just above the eave up to one
		// row below the top.
		shape.moveTo(offsetWidth - inset, verticalCenter - inset - 1);
		shape.lineTo(offsetWidth - inset, y+1);
		g2d.draw(shape);
		g2d = Tools.setAntialiasOnGraphcis(g2d, true);
	}
}
