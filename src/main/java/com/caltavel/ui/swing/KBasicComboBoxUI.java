/*
 * Gives JComboBox its own look by overriding the BasicComboBoxUI factory hooks, so the combo gets
 * this package's renderer, editor, popup, arrow button and layout, and then paints its background,
 * current value and focus itself. paint passes the selected index to the renderer before the base
 * painting. After the base painting it sets the arrow icon's focus flag, which the arrow button, a
 * child painted later, then draws. The inner layout manager sizes the arrow button from the combo
 * height and gives the editor the base class's current-value rectangle.
 */
package com.caltavel.ui.swing;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.Rectangle;

import javax.swing.ComboBoxEditor;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.ListCellRenderer;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicComboBoxUI;
import javax.swing.plaf.basic.ComboPopup;

/**
 * @see javax.swing.plaf.basic.BasicComboBoxUI
 */
public class KBasicComboBoxUI extends BasicComboBoxUI {
	/**
	 * Static, so every combo using this UI draws the same icon object behind its current value.
	 */
	private static KComboBoxDisplayAreaIcon displayAreaIcon = new KComboBoxDisplayAreaIcon();
	/**
	 * createRenderer hands back this one object, and paint casts getRenderer() to this type, so a
	 * renderer of another class set on the combo makes paint throw ClassCastException.
	 */
	private KBasicComboBoxRenderer kBasicComboBoxRenderer = new KBasicComboBoxRenderer();
	private KBasicComboBoxEditor kBasicComboBoxEditor = new KBasicComboBoxEditor();
	private boolean isTableCellEditor = false;
	private static final String IS_TABLE_CELL_EDITOR = "JComboBox.isTableCellEditor";
	/**
	 * Built with a KComboBoxArrowButtonIcon as the button icon, which is what lets paint and
	 * paintFocus cast getButtonIcon() to that type.
	 */
	protected KArrowButtonIcon kArrowButtonIcon = new KArrowButtonIcon(new KArrowIcon(new Dimension(6, 6), 5, 0), new KComboBoxArrowButtonIcon());

	public static ComponentUI createUI(JComponent c) {
		return new KBasicComboBoxUI();
	}

	public void installUI(JComponent c) {
		super.installUI(c);
		// Runs after super.installUI, so the arrow offset and the border set here replace what the
		// base install applied.
		kArrowButtonIcon.getArrowIcon().setXOffset(-1);
		c.setBorder(KBorderFactory.getComboBoxBorder());
	}

	protected LayoutManager createLayoutManager() {
		return new KComboBoxLayoutManager();
	}

	protected ComboPopup createPopup() {
		return new KBasicComboPopup(comboBox);
	}

	public ListCellRenderer createRenderer() {
		return kBasicComboBoxRenderer;
	}

	public ComboBoxEditor createEditor() {
		return kBasicComboBoxEditor;
	}

	public JButton createArrowButton() {
		// The 23 height is only the start: layoutContainer resizes the button to the combo height
		// minus 3 and keeps the 18 width.
		KArrowButton arrowButton = new KArrowButton(kArrowButtonIcon, new Dimension(18, 23));
		arrowButton.setBorder(KBorderFactory.getComboBoxButtonBorder());
		return arrowButton;
	}

	public void paint(Graphics g, JComponent c) {
		KBasicComboBoxRenderer renderer = (KBasicComboBoxRenderer)comboBox.getRenderer();
		renderer.setCurrentSelectedIndex(comboBox.getSelectedIndex());
		/*
		 * This will paint the background.
		 */
		if (c.isOpaque())
			KBackground.paint(g, c);
		super.paint(g, c);
		KComboBoxArrowButtonIcon arrowButtonIcon = (KComboBoxArrowButtonIcon)kArrowButtonIcon.getButtonIcon();
		if (!comboBox.isEditable()) {
			/*
			 * This will paint the focus.
			 */
			if (hasFocus) {
				paintFocus(g, c);
				arrowButtonIcon.setHasFocus(true);
			} else
				arrowButtonIcon.setHasFocus(false);
		} else {
			// In editable mode focus is read from the editor component, since the combo itself is
			// not the one typed into.
			boolean editorHasFocus = editor.hasFocus();
			Insets insets = getInsets();
			g.setColor(new Color(220, 220, 220));
			// Light gray line along the bottom inset; with width 100 and all insets 2 it runs from
			// x=3 to x=96 at y=height-2.
			g.drawLine(insets.left + 1, c.getHeight() - insets.bottom, c.getWidth() - insets.left - insets.right, c.getHeight() - insets.bottom);
			if (editorHasFocus)
				paintFocus(g, c);
			arrowButtonIcon.setHasFocus(editorHasFocus);
		}
	}

	public void paintFocus(Graphics g, JComponent c) {
		Graphics2D g2d = (Graphics2D)g;
		// Corner radius is taken from the arrow icon so the focus outline matches the button's
		// rounding.
		int cornerRadius = ((KComboBoxArrowButtonIcon)kArrowButtonIcon.getButtonIcon()).getCornerRadius();
		// With a 120x25 combo this gives a 117x22 rounded rectangle at (1,1), inside the component
		// edges.
		int w = c.getWidth() - 3;
		int h = c.getHeight() - 3;
		g.setColor(KColor.FOCUS_BORDER_COLOR);
		g2d.setStroke(KUtilities.getFocusBorderStroke());
		if (comboBox.isEditable())
			g2d.drawRect(0, 1, 2, h + 3);
		g2d.drawRoundRect(1, 1, w, h, cornerRadius, cornerRadius);
	}

	public void paintCurrentValueBackground(Graphics g, Rectangle bounds, boolean hasFocus) {
		Component c = comboBox;
		// Only the bounds origin is used; the icon paints at its own size and hasFocus is ignored.
		displayAreaIcon.paintIcon(c, g, bounds.x, bounds.y);
	}

	public class KComboBoxLayoutManager implements LayoutManager {
		/**
		 * Add and remove do nothing because layoutContainer reads the arrowButton and editor
		 * fields directly.
		 */
		public void addLayoutComponent(String name, Component comp) {
		}

		public void removeLayoutComponent(Component comp) {
		}

		public Dimension preferredLayoutSize(Container parent) {
			JComboBox cb = (JComboBox)parent;
			return parent.getPreferredSize();
		}

		public Dimension minimumLayoutSize(Container parent) {
			JComboBox cb = (JComboBox)parent;
			return parent.getMinimumSize();
		}

		public void layoutContainer(Container parent) {
			JComboBox cb = (JComboBox)parent;
			int width = cb.getWidth();
			int height = cb.getHeight();
			Insets insets = getInsets();
			// With a 120x25 combo, right inset 2, top inset 1 and button width 18, left-to-right
			// gives bounds (100,1,18,22).
			arrowButton.setSize(new Dimension(arrowButton.getWidth(), height - 3));
			int buttonSize = arrowButton.getHeight();
			int buttonWidth = arrowButton.getWidth();
			if (arrowButton != null) {
				if (cb.getComponentOrientation().isLeftToRight())
					arrowButton.setBounds(width - (insets.right + buttonWidth), insets.top, buttonWidth, buttonSize);
				else
					arrowButton.setBounds(insets.left, insets.top, arrowButton.getWidth(), buttonSize);
			}
			if (editor != null) {
				// Uses the base class's value rectangle so the editor fills the area not taken by
				// the arrow.
				editor.setBounds(rectangleForCurrentValue());
			}
		}
	}

}
