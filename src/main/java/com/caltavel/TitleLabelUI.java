package com.caltavel;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.JComponent;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicLabelUI;

/**
 * The title tab of a sidebar pane: the label's background as a rounded tab under its text.
 */
public class TitleLabelUI extends BasicLabelUI {

	public static final Color DEFAULT_BACKGROUND = new Color(153, 153, 153);

	public static ComponentUI createUI(JComponent c) {
		return new TitleLabelUI();
	}

	public void paint(Graphics g, JComponent c) {
		// Painting goes through a copy, so the antialiasing hint and colour set here never reach
		// the label text that super.paint draws.
		Graphics2D g2d = (Graphics2D) g.create();
		g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g2d.setColor(c.getBackground());
		// only the text's width, centred, carries the tab
		int w = Math.min(c.getWidth(), c.getPreferredSize().width);
		int h = c.getHeight();
		// Arc width and height equal the height, so both ends are full half-circles; a
		// 20-pixel-high label gets ends of radius 10.
		g2d.fillRoundRect((c.getWidth() - w) / 2, 0, w, h, h, h);
		g2d.dispose();
		super.paint(g, c);
	}
}
