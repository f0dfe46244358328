/*
 * Declares one paint method for each button state. Each takes the component, the graphics and the
 * icon's top-left corner, so implementers can draw every state differently.
 */
package com.caltavel.ui.swing;

import java.awt.Component;
import java.awt.Graphics;

public interface KButtonIconModel
{
	void paintPressedIcon(Component c, Graphics g, int x, int y);

	void paintSelectedIcon(Component c, Graphics g, int x, int y);

	void paintEnabledIcon(Component c, Graphics g, int x, int y);

	void paintDisabledIcon(Component c, Graphics g, int x, int y);

	void paintRolloverIcon(Component c, Graphics g, int x, int y);

	void paintRolloverSelectedIcon(Component c, Graphics g, int x, int y);
}
