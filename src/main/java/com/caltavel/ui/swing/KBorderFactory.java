/*
 * Pairs a chosen set of drawn edges with fixed insets for specific Swing parts. Methods named
 * create build a fresh KBorder on every call. Most get methods return one instance held in a
 * static field and shared by every caller, so calling setBorderColor or setBorderInsets on such a
 * result changes every component that uses it. The panel and tool tip borders are built on their
 * first request and then kept; the popup menu border is rebuilt on every call.
 */
package com.caltavel.ui.swing;

import com.caltavel.ui.util.Utilities;

import java.awt.Insets;

import javax.swing.SwingConstants;
import javax.swing.border.AbstractBorder;

/**
 * Factory class for creating instances of various border classes.
 */
public class KBorderFactory implements SwingConstants, CaltavelUIConstants
{
	private static KBorder panelBorder;

	/**
	 * No edges are drawn, so the result only reserves the given space, in the order top, left,
	 * bottom, right.
	 */
	public static AbstractBorder createEmptyBorder(int top, int left, int bottom, int right)
	{
		final KBorder b = new KBorder(false, false, false, false);
		b.setBorderInsets(top, left, bottom, right);
		return b;
	}

	/**
	 * Draws all four edges in the default border colour and reserves the given insets.
	 */
	public static AbstractBorder createBasicBorder(int top, int left, int bottom, int right)
	{
		final KBorder b = new KBorder(true, true, true, true);
		b.setBorderInsets(top, left, bottom, right);
		return b;
	}

	/**
	 * Draws only the bottom line, with insets of 1 above, 2 below and 5 on the right.
	 */
	public static final AbstractBorder createToolBarBorder()
	{
		final KBorder b = new KBorder(false, false, true, false);
		b.setBorderInsets(1, 0, 2, 5);
		return b;
	}

	/**
	 * Draws the same single bottom line as the tool bar border but with 5-pixel top and bottom
	 * insets and 6-pixel side insets. It is typed as KBorder, so callers can adjust it further.
	 */
	public static final KBorder createMainToolBarBorder()
	{
		final KBorder b = new KBorder(false, false, true, false);
		b.setBorderInsets(5, 6, 5, 6);
		return b;
	}

	/**
	 * Draws left and right lines with zero insets.
	 */
	public static final AbstractBorder createScrollPaneBorder()
	{
		return new KBorder(false, true, false, true);
	}

	/**
	 * Created on the first call and shared afterwards. It draws only a bottom line, and the
	 * explicit zero insets match the default.
	 */
	public static final AbstractBorder getPanelBorder()
	{
		if (panelBorder == null)
		{
			panelBorder = new KBorder(false, false, true, false);
			panelBorder.setBorderInsets(0, 0, 0, 0);
		}
		return panelBorder;
	}

	/**
	 * The int-only constructor leaves every edge flag false, so this border draws nothing and
	 * takes no space.
	 */
	public static final AbstractBorder createSplitPaneBorder()
	{
		return new KBorder(0, 0, 0, 0);
	}

	public static final AbstractBorder createSplitPaneDividerBorder()
	{
		return new KBorder(true, true, true, true);
	}

	public static final KBorder createScrollPaneCornerButtonBorder()
	{
		return new KBorder(true, true, true, true);
	}

	private static final KBorder rightLineBorder = new KBorder(false, false, false, true);

	private static final KBorder verticalParallelLineBorder = new KBorder(false, true, false, true);

	/**
	 * The horizontal variant draws top and bottom lines, and the vertical one above draws left and
	 * right lines; each is a single shared instance.
	 */
	private static final KBorder horizontalParallelLineBorder = new KBorder(true, false, true, false);

	public static final KBorder getHorizontalScrollBarArrowButtonBorder()
	{
		return horizontalParallelLineBorder;
	}

	public static final KBorder getVerticalScrollBarArrowButtonBorder()
	{
		return verticalParallelLineBorder;
	}

	/**
	 * Bottom and right lines mark the cell edges, with 3 pixels of padding on the left and right.
	 */
	public static final KBorder createTableHeaderCellBorder()
	{
		final KBorder b = new KBorder(false, false, true, true);
		b.setBorderInsets(0, 3, 0, 3);
		return b;
	}

	/**
	 * Padding only: 5 above and below and 18 left and right, with no lines.
	 */
	public static final KBorder createButtonBorder()
	{
		return new KBorder(5, 18, 5, 18);
	}

	public static final KBorder createViewPortBorder()
	{
		return new KBorder(false, false, true, false);
	}

	/**
	 * Package-visible and passed by reference to both table cell borders below, so changing its
	 * fields changes the padding of both.
	 */
	static final Insets tableCellInsets = new Insets(0, 2, 0, 2);

	private static final KBorder tableCellBorder = new KBorder(false, false, false, true, KBorderFactory.tableCellInsets, KColor.TABLE_GRID_COLOR);

	public static final KBorder getTableCellBorder()
	{
		return tableCellBorder;
	}

	/**
	 * Uses the same edges, Insets object and grid colour as tableCellBorder but is a separate
	 * instance, so its colour can be changed without affecting the other.
	 */
	private static final KBorder tableCellSelectedBorder = new KBorder(false, false, false, true, KBorderFactory.tableCellInsets, KColor.TABLE_GRID_COLOR);

	public static final KBorder getTableRowSelectedCellBorder()
	{
		return tableCellSelectedBorder;
	}

	/**
	 * Gives only 2 pixels of bottom padding and draws no lines.
	 */
	private static KBorder comboBoxButtonBorder = new KBorder(0, 0, 2, 0);

	public static final KBorder getComboBoxButtonBorder()
	{
		return comboBoxButtonBorder;
	}

	private static final KBorder toggleButtonEmptyBorder = new KBorder(5, 12, 5, 13);

	public static final KBorder getToggleButtonEmptyBorder()
	{
		return toggleButtonEmptyBorder;
	}

	private final static KBorder comboBoxRendererBorder = new KBorder(3, 7, 3, 7);

	public static final KBorder getComboBoxRendererBorder()
	{
		return comboBoxRendererBorder;
	}

	private static KBorder comboBoxBorder = new KBorder(2, 2, 2, 2);

	public static final KBorder getComboBoxBorder()
	{
		return comboBoxBorder;
	}

	/**
	 * The combo box editor and text editor borders use their own border types but are also kept as
	 * single shared instances.
	 */
	private static final KComboBoxEditorBorder comboBoxEditorBorder = new KComboBoxEditorBorder();

	public static final KComboBoxEditorBorder getComboBoxEditorBorder()
	{
		return comboBoxEditorBorder;
	}

	/**
	 * Draws top, left and right but no bottom; the previous control border below draws left,
	 * bottom and right but no top.
	 */
	private static KBorder nextSpinnerControlBorder = new KBorder(true, true, false, true);

	public static final KBorder getNextSpinnerControlBorder()
	{
		return nextSpinnerControlBorder;
	}

	private static final KBorder previousSpinnerControlBorder = new KBorder(false, true, true, true);

	public static final KBorder getPreviousSpinnerControlBorder()
	{
		return previousSpinnerControlBorder;
	}

	private static final KBorder spinnerControlBorder = new KBorder(0, 0, 0, 0);

	public static final KBorder getSpinnerControlBorder()
	{
		return spinnerControlBorder;
	}

	private static final KBorder menuItemBorder = new KBorder(2, 4, 2, 4);

	public static final KBorder getMenuItemBorder()
	{
		return menuItemBorder;
	}

	private static final KBorder progressBarBorder = new KBorder(1, 0, 2, 1);

	public static final KBorder getProgressBarBorder()
	{
		return progressBarBorder;
	}

	/**
	 * Built on the first getToolTipBorder call: all four lines with 2-pixel vertical and 5-pixel
	 * horizontal padding.
	 */
	private static KBorder tooTipBorder;

	public static final KBorder getToolTipBorder()
	{
		if (tooTipBorder == null)
		{
			final KBorder b = new KBorder(true, true, true, true);
			b.setBorderInsets(2, 5, 2, 5);
			tooTipBorder = b;
		}
		return tooTipBorder;
	}

	private static final KTextEditorBorder textEditorBorder = new KTextEditorBorder();

	public static final KTextEditorBorder getTextEditorBorder()
	{
		return textEditorBorder;
	}

	private static final KTextEditorPaneBorder textEditorPaneBorder = new KTextEditorPaneBorder();

	public static final KTextEditorPaneBorder getTextEditorPaneBorder()
	{
		return textEditorPaneBorder;
	}

	private static final KBorder listCellBorder = new KBorder(1, 3, 1, 3);

	public static final KBorder getListCellBorder()
	{
		return listCellBorder;
	}

	private static KBorder popupMenuBorder;

	/**
	 * Makes and stores a new border on every call, so each caller gets its own instance. When
	 * Utilities.isOS reports Mac OS X the side padding is 0 instead of 1. Neither variant draws
	 * lines.
	 */
	public static final KBorder getPopupMenuBorder()
	{
		if (!Utilities.isOS("Mac OS X"))
			popupMenuBorder = new KBorder(5, 1, 5, 1);
		else
			popupMenuBorder = new KBorder(5, 0, 5, 0);
		return popupMenuBorder;
	}
}
