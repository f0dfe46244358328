/*
 * Paints menus with gradients. A selected menu, which is one whose popup is open, gets the
 * rollover gradient, and other menus get the plain background gradient, each filling the whole
 * item. Text is forced to black unless the menu is selected. Outside Mac OS X, antialiasing is
 * switched off around the text drawing and switched back on after it.
 */
package com.caltavel.ui.swing;

import com.caltavel.ui.util.Utilities;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;

import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.UIManager;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicMenuUI;

/**
 * @see javax.swing.plaf.basic.BasicMenuUI
 */
public class KBasicMenuUI extends BasicMenuUI
{
	private static GradientPaint kSelectedGradient = KGradientFactory.getBackgroundRolloverGradient(2);
	private static GradientPaint kBackgroundGradient = KGradientFactory.getBackgroundGradient(2);

	public static ComponentUI createUI(JComponent c)
	{
		return new KBasicMenuUI();
	}

	public void installUI(JComponent c)
	{
		super.installUI(c);
		// Replaces the base default gap with the UIManager value under this UI's prefix; a missing
		// key gives 0.
		defaultTextIconGap = UIManager.getInt(getPropertyPrefix() + ".textIconGap");
	}

	public void paint(Graphics g, JComponent c)
	{
		super.paint(Tools.getConfiguredGraphics2D(g), c);
	}

	public void paintBackground(Graphics g, JMenuItem menuItem, Color bgColor)
	{
		Graphics2D g2d = (Graphics2D)g;
		// Selected holds while the menu's popup is open, so an open menu keeps the rollover
		// gradient.
		if(menuItem.getModel().isSelected())
			g2d.setPaint(kSelectedGradient);
		else
			g2d.setPaint(kBackgroundGradient);
		g2d.fillRect(0, 0, menuItem.getWidth(), menuItem.getHeight());
	}

	public void paintText(Graphics g, JMenuItem menuItem, Rectangle textRect, String text)
	{
		if(!Utilities.isOS("Mac OS X"))
			g = Tools.setAntialiasOnGraphcis(g, false);

		// A selected menu keeps whatever colour is already set on g, so only unselected text is
		// pinned to black.
		if( ! menuItem.getModel().isSelected() )
			g.setColor(Color.black);

		super.paintText(g, menuItem, textRect, text);

		if(!Utilities.isOS("Mac OS X"))
			g = Tools.setAntialiasOnGraphcis(g, true);

	}

}
