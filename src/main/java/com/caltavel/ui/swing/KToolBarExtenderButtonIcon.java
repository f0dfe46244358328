/*
 * Draws a double chevron, two right-pointing arrow heads side by side, sized by the icon's own
 * dimensions rather than the component's. The enabled look uses the toolbar button foreground
 * color. Pressed, selected and rollover-selected all reuse the rollover color, and disabled draws
 * nothing. Both colors are read once from UIManager when the class loads.
 */
package com.caltavel.ui.swing;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.geom.GeneralPath;

import javax.swing.UIManager;

public class KToolBarExtenderButtonIcon extends KAbstractButtonIcon {

	private Dimension size;

	private static Color rolloverColor = UIManager.getColor("ToolBarButton.foregroundShadow");
	private static Color enabledColor = UIManager.getColor("ToolBarButton.foreground");
	
	public KToolBarExtenderButtonIcon(Dimension iconSize) {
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

	public boolean isIconOpaque() {
		return false;
	}

	public void paintPressedIcon(Component c, Graphics g, int x, int y) {
		paintRolloverIcon(c, g, x, y);
	}

	public void paintEnabledIcon(Component c, Graphics g, int x, int y) {
		paint(g, x, y, getIconWidth(), getIconHeight(), enabledColor);
	}

	public void paintRolloverIcon(Component c, Graphics g, int x, int y) {
		paint(g, x, y, getIconWidth(), getIconHeight(), rolloverColor);
	}

	public void paintSelectedIcon(Component c, Graphics g, int x, int y) {
		paintRolloverIcon(c, g, x, y);
	}

	public void paintRolloverSelectedIcon(Component c, Graphics g, int x, int y) {
		paintRolloverIcon(c, g, x, y);
	}

	public void paintDisabledIcon(Component c, Graphics g, int x, int y) {
	}

	private static void paint(Graphics g, int x, int y, int w, int h, Color lineColor) {
		Graphics2D g2d = (Graphics2D) g;

		// For an 8 by 8 icon at 0,0 the first chevron runs (0,0), (4,4), (0,8) and the second runs
		// (4,0), (8,4), (4,8), so the second starts at the first one's tip column.
		int x1 = x + (w / 2);
		int x2 = x + w;
		int y1 = y + (h / 2);
		int y2 = y + h;

		g2d.setStroke(new BasicStroke(2F, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER));
		g2d.setColor(lineColor);

		GeneralPath path = new GeneralPath();

		path.moveTo(x, y);
		path.lineTo(x1, y1);
		path.lineTo(x, y2);
		g2d.draw(path);

		// Clearing the path keeps the first chevron from being stroked a second time.
		path.reset();
		path.moveTo(x1, y);
		path.lineTo(x2, y1);
		path.lineTo(x1, y2);
		g2d.draw(path);
	}
}
