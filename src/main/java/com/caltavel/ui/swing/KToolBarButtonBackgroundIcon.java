/*
 * Paints the rounded background behind toolbar text buttons only when a button is pressed,
 * selected or under the mouse. The enabled and disabled states paint nothing, so the toolbar shows
 * through. A single instance, created with a reported size of 0 by 18, is shared through getIcon,
 * so a size change affects every user of it.
 */
package com.caltavel.ui.swing;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;

public class KToolBarButtonBackgroundIcon extends KAbstractButtonIcon {

	private static KToolBarButtonBackgroundIcon kToolBarButtonBackgroundIcon = new KToolBarButtonBackgroundIcon(new Dimension(0, 18));
	private Dimension size;

	private KToolBarButtonBackgroundIcon(Dimension iconSize) {
		size = iconSize;
	}

	public void setIconSize(Dimension iconSize) {
		size = iconSize;
	}

	public Dimension getIconSize() {
		return size;
	}

	public int getIconWidth() {
		return size.width;
	}

	public int getIconHeight() {
		return size.height;
	}

	public static KToolBarButtonBackgroundIcon getIcon() {
		return kToolBarButtonBackgroundIcon;
	}

	public void paintPressedIcon(Component c, Graphics g, int x, int y) {
		paintBackground((Graphics2D) g, x, y, c.getWidth(), c.getHeight(), KGradientFactory.getToolBarTextButtonPressedBackgroundGradient(2),
				KColor.TOOLBAR_TEXT_BUTTON_BACKGROUND_ROLLOVER_LINE_COLOR);
	}

	public void paintSelectedIcon(Component c, Graphics g, int x, int y) {
		paintBackground((Graphics2D) g, x, y, c.getWidth(), c.getHeight(), KGradientFactory.getToolBarTextButtonPressedBackgroundGradient(2),
				KColor.TOOLBAR_TEXT_BUTTON_BACKGROUND_ROLLOVER_LINE_COLOR);
	}

	public void paintEnabledIcon(Component c, Graphics g, int x, int y) {
	}

	public void paintDisabledIcon(Component c, Graphics g, int x, int y) {
	}

	public void paintRolloverIcon(Component c, Graphics g, int x, int y) {
		paintBackground((Graphics2D) g, x, y, c.getWidth(), c.getHeight(), KGradientFactory.getToolBarTextButtonRolloverBackgroundGradient(2),
				KColor.TOOLBAR_TEXT_BUTTON_BACKGROUND_ROLLOVER_LINE_COLOR);
	}

	public void paintRolloverSelectedIcon(Component c, Graphics g, int x, int y) {
		paintSelectedIcon(c, g, x, y);
	}

	private static void paintBackground(Graphics2D g2d, int x, int y, int w, int h, GradientPaint gradient, Color lineColor) {
		g2d.setPaint(gradient);
		// The arc diameter equals the drawn height, so the ends are fully rounded: for a 20 pixel
		// button the shape is 19 high with a 19 pixel arc. Width and height are reduced by one so
		// the one-pixel outline drawn next stays inside the component.
		g2d.fillRoundRect(x, y, w - 1, h - 1, h - 1, h - 1);

		g2d.setColor(lineColor);
		g2d.drawRoundRect(x, y, w - 1, h - 1, h - 1, h - 1);
	}
}
