/*
 * Supplies one shared UI delegate for all toolbar buttons. installDefaults reads the icon under
 * "ToolBarButton.backgroundIcon" into a static field, so it must run before paintBackground, and
 * the last install sets the icon for every button. It also places text before the icon and sets
 * the button border.
 */
package com.caltavel.ui.swing;

import java.awt.Color;
import java.awt.Graphics;

import javax.swing.AbstractButton;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.plaf.ComponentUI;

public class KToolBarButtonUI extends KBasicToolBarButtonUI {

	private static KToolBarButtonUI kToolBarButtonUI = new KToolBarButtonUI();
	private static Icon buttonBackgroundIcon;
	private static Color foregroundShadow;

	public static ComponentUI createUI(JComponent c) {
		return kToolBarButtonUI;
	}

	public static KToolBarButtonUI createUI() {
		return kToolBarButtonUI;
	}

	public String getPropertyPrefix() {
		return "ToolBarButton" + ".";
	}

	public void installDefaults(AbstractButton b) {
		super.installDefaults(b);

		String propPrefix = getPropertyPrefix();

		buttonBackgroundIcon = UIManager.getIcon(propPrefix + "backgroundIcon");

		b.setHorizontalTextPosition(SwingConstants.LEADING);
		b.setBorder(new KBorder(1, 6, 2, 6));
	}

	public void paint(Graphics g, JComponent c) {
		AbstractButton b = (AbstractButton) c;
		// Forced on at every paint, so the button can show its rollover look even if rollover was
		// switched off elsewhere.
		if (!b.isRolloverEnabled()) {
			b.setRolloverEnabled(true);
		}

		super.paint(g, c);
	}

	protected void paintBackground(Graphics g, AbstractButton b) {
		buttonBackgroundIcon.paintIcon(b, g, 0, 0);
	}
}
