/*
 * Fills a split-pane divider with a two-colour gradient across its thickness and then paints its
 * border over the fill.
 */
package com.caltavel;

import com.caltavel.ui.swing.KBackground;
import com.caltavel.ui.swing.KBasicSplitPaneDivider;

import java.awt.Dimension;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.JSplitPane;
import javax.swing.border.Border;
import javax.swing.plaf.basic.BasicSplitPaneUI;

/**
 * Paints the divider with a gradient background and its border.
 *
 */
public class MainWindowSplitPaneDividerUI extends KBasicSplitPaneDivider {
	
	public MainWindowSplitPaneDividerUI(BasicSplitPaneUI ui) {
		super(ui);
	}
	
	public void paint(Graphics g) {
		Dimension size = this.getSize();
		Graphics2D g2d = (Graphics2D)g;
		
	    int h = this.getHeight();
	    int w = this.getWidth();
		GradientPaint paint = null;
		// The gradient runs across the divider's thickness and reaches the bottom colour at 90% of
		// it. For a 10-pixel vertical-split divider, the top colour is at y 0 and the bottom
		// colour at y 9.
		if (getBasicSplitPaneUI().getOrientation() == JSplitPane.VERTICAL_SPLIT) {
			paint = new GradientPaint(0, 0, KBackground.MAIN_BACKGROUND_GRADIENT_TOP_COLOR,
									  0, h - h * 0.1f, KBackground.MAIN_BACKGROUND_GRADIENT_BOTTOM_COLOR);
		}
		else {
			paint = new GradientPaint(0, 0, KBackground.MAIN_BACKGROUND_GRADIENT_TOP_COLOR, 
									  w - w * 0.1f, 0, KBackground.MAIN_BACKGROUND_GRADIENT_BOTTOM_COLOR);
		}
	    g2d.setPaint(paint);
	    g2d.fillRect(0, 0, w, h);

	    Border border = getBorder();
		if (border != null) {
			// The border is painted one pixel past each end along the divider's length, so only
			// its sides across the thickness show inside the divider.
			if (getBasicSplitPaneUI().getOrientation() == JSplitPane.HORIZONTAL_SPLIT) {
						border.paintBorder(this, g, 0, -1, size.width,
									   			   size.height + 2);
			}
			else {
			    border.paintBorder(this, g, -1, 0, size.width + 2,
				   			   					size.height);
			}
		}
	}
	
}
