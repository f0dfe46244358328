/*
 * Sizes and places a combo's dropdown so that it opens over the combo with the selected row lying
 * on the combo, 10 pixels wider than the widest row and capped by the screen. computePopupBounds
 * ignores the bounds it is offered and builds its own from getMaxPopupWidth and getMaxPopupHeight.
 * Measuring the height walks every row through the renderer and raises maxPopupWidth as it goes.
 * That field is never lowered.
 */
package com.caltavel.ui.swing;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;

import javax.swing.JComboBox;
import javax.swing.JScrollPane;
import javax.swing.ListCellRenderer;
import javax.swing.plaf.basic.BasicComboPopup;

public class KBasicComboPopup extends BasicComboPopup {

	/**
	 * Widest renderer preferred width seen so far; starts at 0.
	 */
	private int maxPopupWidth;

	public KBasicComboPopup(JComboBox comboBox) {
		super(comboBox);
		setBorder(KBorderFactory.getPopupMenuBorder());
	}

	public Rectangle computePopupBounds(int px, int py, int pw, int ph) {
		// Popuped Menu size
		Dimension popupSize = comboBox.getSize();

		// Border Size
		Insets insets = getInsets();

		// Half of this goes on each side because x is -5, so the popup overhangs the combo by 5
		// pixels left and right.
		int additionalWidth = 10;
		// X Location x - HelfOfPopupMenu
		// Y Location - selectedListItem Location

		/* Gives the location of the Item selected */
		Point selectedListItemLocation = list.indexToLocation(comboBox.getSelectedIndex());
		// No selection: align with the first item
		int selectedListItemY = selectedListItemLocation == null ? 0 : (int) selectedListItemLocation.getY();

		popupSize.setSize(getMaxPopupWidth() + additionalWidth, getMaxPopupHeight());

		// Negative y lifts the popup so the selected row's top meets the combo's top: a row at
		// y=60 with top inset 1 gives y=-61.
		return (new Rectangle(-(additionalWidth/2), - (selectedListItemY + insets.top), 
				popupSize.width, popupSize.height));
	}

	/**
	 * Sums the preferred heights of the first rows and records the widest
	 * row width for the popup width.
	 */

	protected int getPopupHeightForRowCount(int maxRowCount) {
		// Caps rows at the item count; for an empty model the loop is skipped and the 100 fallback
		// is returned.
		int minRowCount = Math.min(maxRowCount, comboBox.getItemCount());
		int height = 0;

		ListCellRenderer renderer = list.getCellRenderer();
		Object value = null;

		for (int i = 0; i < minRowCount; ++i) {
			value = list.getModel().getElementAt(i);
			Component c = renderer.getListCellRendererComponent(list, value, i, false, false);
			height += c.getPreferredSize().height;
			maxPopupWidth = Math.max(maxPopupWidth,c.getPreferredSize().width);
		}

		return height == 0 ? 100 : height;
	}

	protected int getMaxPopupHeight() {
		int height = getPopupHeightForRowCount(comboBox.getItemCount());
		// Leaves 115 pixels of screen free; on a 1080-high screen the popup stops at 965.
		int screenHeight = (int) Toolkit.getDefaultToolkit().getScreenSize().getHeight()
				- 115;
		if (height > screenHeight)
			return screenHeight;
		return height;
	}

	protected int getMaxPopupWidth() {
		// At least the combo width and at most the screen width, before computePopupBounds adds
		// the 10.
		return Math.min(
				Math.max(maxPopupWidth, comboBox.getSize().width),
				(int)Toolkit.getDefaultToolkit().getScreenSize().getWidth());
	}

	protected JScrollPane createScroller() {
		JScrollPane sp = super.createScroller();
		// Must be set before updateUI so the reinstalled scroll pane UI sees it.
		sp.putClientProperty("ScrollPane.smallScrollBars", "true");
		sp.updateUI(); // re-init for smallScrollBars
		return sp;

	}
}
