/*
 * Paints a small arrow for toolbar buttons by drawing one shared KArrowIcon twice, the first pass
 * shifted a pixel right and down as a shadow. The enabled and disabled looks draw the shadow color
 * underneath and the foreground on top. The pressed, selected and rollover looks swap the two
 * colors. A single instance is handed out through getIcon.
 */
package com.caltavel.ui.swing;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;

import javax.swing.AbstractButton;
import javax.swing.Icon;
import javax.swing.UIManager;

public class KToolBarButtonArrowIcon extends KAbstractButtonIcon {

	private static final KArrowIcon arrow = new KArrowIcon(new Dimension(8, 6), 5, 9);
	private static final KToolBarButtonArrowIcon kToolBarButtonArrowIcon = new KToolBarButtonArrowIcon();
	private Dimension size = new Dimension(8, 6);
	
	/**
	 * Read once, when the class is loaded, from the ToolBarButton keys, so later changes to those
	 * UIManager entries are not picked up.
	 */
	private static Color foreground = UIManager.getColor("ToolBarButton.foreground");
	private static Color foregroundShadow = UIManager.getColor("ToolBarButton.foregroundShadow");

	public static Icon getIcon() {
		return kToolBarButtonArrowIcon;
	}

	public boolean isIconOpaque() {
		return false;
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

	public void paintPressedIcon(Component c, Graphics g, int x, int y) {
		// The component must be an AbstractButton, or this cast fails.
		arrow.paintIcon((AbstractButton) c, g, x + 1, y + 1, foreground);
		arrow.paintIcon((AbstractButton) c, g, x, y, foregroundShadow);
	}

	public void paintSelectedIcon(Component c, Graphics g, int x, int y) {
		paintPressedIcon(c, g, x, y);
	}

	public void paintEnabledIcon(Component c, Graphics g, int x, int y) {
		arrow.paintIcon((AbstractButton) c, g, x + 1, y + 1, foregroundShadow);
		arrow.paintIcon((AbstractButton) c, g, x, y, foreground);
	}

	public void paintDisabledIcon(Component c, Graphics g, int x, int y) {
		paintEnabledIcon(c, g, x, y);
	}

	public void paintRolloverIcon(Component c, Graphics g, int x, int y) {
		paintPressedIcon(c, g, x, y);
	}

	public void paintRolloverSelectedIcon(Component c, Graphics g, int x, int y) {
		paintPressedIcon(c, g, x, y);
	}
}
