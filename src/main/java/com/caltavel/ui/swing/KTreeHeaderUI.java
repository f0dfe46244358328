/*
 * Paints tree header labels over a two-part gradient with embossed text, using one instance shared
 * by every label. installUI refreshes the static text and shadow colors from UIManager on each
 * install.
 */
package com.caltavel.ui.swing;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.UIManager;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicLabelUI;

public class KTreeHeaderUI extends BasicLabelUI {

	private static Color foregroundColor;
	private static Color shadowColor;
	private static final KTreeHeaderUI kTreeHeaderUI = new KTreeHeaderUI();

	public static ComponentUI createUI(JComponent c) {
		return kTreeHeaderUI;
	}
	
	public void installUI(JComponent c) {
		super.installUI(c);
		
		JLabel label = (JLabel) c;
		foregroundColor = UIManager.getColor("TreeHeaderRenderer.foreground");
		shadowColor = UIManager.getColor("TreeHeaderRenderer.shadow");
	}

	public void paint(Graphics g, JComponent c) {
		Tools.paintUIClassName("KTreeHeaderUI"); //$NON-NLS-1$
		Tools.getConfiguredGraphics2D(g);

		Graphics2D g2d = (Graphics2D) g;
		int h = c.getHeight();
		int w = c.getWidth();

		g2d.setPaint(KGradientFactory.getTableHeaderCellGradient(h));
		g2d.fillRect(0, 0, w, h);

		g2d.setPaint(KGradientFactory.getTableHeaderCellHighlightGradient(h));
		// The highlight covers the top half less one row: for a height of 20 it fills rows 0 to 8.
		g2d.fillRect(0, 0, w, (h / 2) - 1);

		super.paint(g, c);
	}

	@Override
	protected void paintEnabledText(JLabel l, Graphics g, String s, int x, int y) {
		// Draw the Text
		g.setColor(shadowColor);
		// The shadow copy sits one pixel right of the text and the foreground one pixel higher, so
		// the two are offset diagonally; disabled labels keep BasicLabelUI's own drawing.
		g.drawString(s, x + 1, y);
		g.setColor(foregroundColor);
		g.drawString(s, x, y - 1);
	}

}
