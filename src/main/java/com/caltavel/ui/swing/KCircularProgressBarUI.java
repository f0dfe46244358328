/*
 * Paints an indeterminate progress bar as a spinner of eight dots arranged clockwise around a
 * square and shaded from dark to light. On the first indeterminate paint, paint computes the dot
 * positions with setCellLocations. After that, paintProgressBarAnimation fills each dot with the
 * colour getCellColor picks relative to firstColorPosition, then advances that position. Each
 * repaint therefore moves the darkest dot one step clockwise, with a fading tail behind it. A
 * determinate bar gets only its background.
 */
package com.caltavel.ui.swing;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Point;

import javax.swing.JComponent;
import javax.swing.plaf.ComponentUI;

public class KCircularProgressBarUI extends KBasicProgressBarUI
{
	private static final int		CELLCOUNT							= 8;
	/**
	 * Shades run from darkest at index 0 to lightest at index 7; getCellColor maps each cell's
	 * offset from the head onto this table.
	 */
	private static final Color[]	colors								= {
																				new Color(77, 77, 77),
																				new Color(89, 89, 89),
																				new Color(115, 115, 115),
																				new Color(153, 153, 153),
																				new Color(179, 179, 179),
																				new Color(191, 191, 191),
																				new Color(204, 204, 204),
																				new Color(217, 217, 217) };

	private Point									cellOneLocation;
	private Point									cellTwoLocation;
	private Point									cellThreeLocation;
	private Point									cellFourLocation;
	private Point									cellFiveLocation;
	private Point									cellSixLocation;
	private Point									cellSevenLocation;
	private Point									cellEightLocation;

	// Sizes are given as width, height.
	private Dimension								PREFERRED_SIZE						= new Dimension(15, 15);
	private Dimension								MINIMUM_SIZE						= new Dimension(15, 15);
	/**
	 * Set by setCellLocations and never cleared, so the dots keep the positions computed for the
	 * component size at the first indeterminate paint.
	 */
	private boolean								cellLocationSet					= false;
	private int										cellDiameterCache					= 0;
	/**
	 * Cell number, from 1 to 8, that is painted with the darkest shade;
	 * incrementFirstColorPosition cycles it.
	 */
	private int										firstColorPosition				= 1;

	public static ComponentUI createUI(JComponent x)
	{
		return new KCircularProgressBarUI();
	}

	@Override
	public void installUI(JComponent c)
	{
		super.installUI(c);

		progressBar.setBorder(new KBorder(1, 1, 1, 1));
		setRepaintInterval(100);
	}

	@Override
	public Dimension getPreferredSize(JComponent c)
	{
		Dimension size = new Dimension(PREFERRED_SIZE);
		Insets border = progressBar.getInsets();

		size.width = size.width + border.left + border.right;
		size.height = size.height + border.top + border.bottom;
		return size;
	}

	public Dimension getSize(JComponent c)
	{
		return getPreferredSize(c);
	}

	@Override
	public Dimension getMinimumSize(JComponent c)
	{
		Dimension pref = getPreferredSize(progressBar);
		// Overwrites the preferred size completely, so the minimum size does not include the
		// border insets.
		pref.setSize(MINIMUM_SIZE);
		return pref;
	}

	@Override
	public Dimension getMaximumSize(JComponent c)
	{
		Dimension pref = getPreferredSize(progressBar);
		// Keeps the preferred height but lets layouts stretch the width without limit.
		pref.width = Short.MAX_VALUE;
		return pref;
	}

	public void setCellLocations()
	{
		double ratio = 0.25;
		// The dot diameter is a quarter of the shorter side, forced even so the radius halves
		// exactly; a 17x17 bar gives round(4.25)=4, a radius of 2 and a middle of 8.
		cellDiameterCache = (int) Math.round(Math.min(progressBar.getHeight(), progressBar.getWidth()) * ratio);
		if ((cellDiameterCache % 2) != 0)
		{
			cellDiameterCache--;
		}
		int minLength = Math.min(progressBar.getWidth(), progressBar.getHeight());
		int cellRadius = cellDiameterCache / 2;
		int horizontalMiddle = minLength / 2;
		int verticalMiddle = minLength / 2;

		int x1 = horizontalMiddle - cellRadius;
		int x2 = horizontalMiddle + cellRadius;
		int x3 = minLength - cellDiameterCache - 1;
		int y1 = verticalMiddle - cellRadius;
		int y2 = verticalMiddle + cellRadius;
		int y3 = minLength - cellDiameterCache - 1;

		// In the 17x17 example the dots land at (6,0), (10,2), (12,6), (10,10), (6,12), (2,10),
		// (0,6) and (2,2), clockwise from the top inside the square of the shorter side, which is
		// anchored at the top-left corner.
		cellOneLocation = new Point(x1, 0);
		cellTwoLocation = new Point(x2, cellRadius);
		cellThreeLocation = new Point(x3, y1);
		cellFourLocation = new Point(x2, y2);
		cellFiveLocation = new Point(x1, y3);
		cellSixLocation = new Point(cellRadius, y2);
		cellSevenLocation = new Point(0, y1);
		cellEightLocation = new Point(cellRadius, cellRadius);

		cellLocationSet = true;
	}

	public Color getCellColor(int cell)
	{
		// index ranges from -7 to 7. A cell ahead of the head maps to 8-index, so the cell just
		// ahead is lightest; a cell behind maps to its distance. With the head at 3, cells 3, 2, 1
		// and 8 get shades 0, 1, 2 and 3.
		int index = cell - firstColorPosition;
		if (index > 0)
		{
			index = 8 - index;
		}
		else
		{
			index = Math.abs(index);
		}
		return colors[index];
	}

	public void incrementFirstColorPosition()
	{
		// Wraps from 8 back to 1 so the head keeps circling.
		if (firstColorPosition < 8)
		{
			firstColorPosition++;
		}
		else
		{
			firstColorPosition = 1;
		}
	}

	@Override
	public void paint(Graphics g, JComponent c)
	{
		if (c.isOpaque())
		{
			KBackground.paint(g, c);
		}

		if (progressBar.isIndeterminate())
		{
			if (!cellLocationSet)
			{
				this.setCellLocations();
			}
			Tools.getConfiguredGraphics2D(g);
			int x = 0;
			int y = 0;

			if (c.getAlignmentY() == Component.CENTER_ALIGNMENT)
			{
				// Offset that centers the bar within its parent
				y = (c.getParent().getHeight() - c.getHeight()) / 2;
			}

			if (c.getAlignmentX() == Component.CENTER_ALIGNMENT)
			{
				x = (c.getParent().getWidth() - c.getWidth()) / 2;
			}

			paintProgressBarAnimation(g, c.getWidth(), c.getHeight(), x, y);
		}
	}

	protected void paintProgressBarAnimation(Graphics g, int w, int h, int x, int y)
	{

		g.setColor(getCellColor(1));
		g.fillOval(cellOneLocation.x, cellOneLocation.y, cellDiameterCache, cellDiameterCache);

		g.setColor(getCellColor(2));
		g.fillOval(cellTwoLocation.x, cellTwoLocation.y, cellDiameterCache, cellDiameterCache);

		g.setColor(getCellColor(3));
		g.fillOval(cellThreeLocation.x, cellThreeLocation.y, cellDiameterCache, cellDiameterCache);

		g.setColor(getCellColor(4));
		g.fillOval(cellFourLocation.x, cellFourLocation.y, cellDiameterCache, cellDiameterCache);

		g.setColor(getCellColor(5));
		g.fillOval(cellFiveLocation.x, cellFiveLocation.y, cellDiameterCache, cellDiameterCache);

		g.setColor(getCellColor(6));
		g.fillOval(cellSixLocation.x, cellSixLocation.y, cellDiameterCache, cellDiameterCache);

		g.setColor(getCellColor(7));
		g.fillOval(cellSevenLocation.x, cellSevenLocation.y, cellDiameterCache, cellDiameterCache);

		g.setColor(getCellColor(8));
		g.fillOval(cellEightLocation.x, cellEightLocation.y, cellDiameterCache, cellDiameterCache);

		// Advancing after drawing means each repaint, at the interval set in installUI, rotates
		// the dark head by one cell.
		incrementFirstColorPosition();
	}

	/**
	 * Draws nothing, and paint above never calls it, so a determinate bar shows only its
	 * background.
	 */
	@Override
	protected void paintDeterminate(Graphics g, JComponent c)
	{

	}

	protected void paintIndeterminate(Graphics g, int width, int height)
	{

	}

	@Override
	protected void paintBorder(Graphics g, int w, int h, int amountFull)
	{

	}

}
