/*
 * Paints the background of a scroll viewport before its view is drawn. For a table view it paints
 * stripes at the table's row height and draws a vertical grid line at each column's right edge.
 * For a tree view it paints stripes at a fixed 18-pixel height. For any other view it fills the
 * view rectangle.
 */
package com.caltavel.ui.swing;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.util.Enumeration;

import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.JTree;
import javax.swing.JViewport;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicViewportUI;
import javax.swing.table.TableColumn;

public class KBasicViewportUI extends BasicViewportUI {

	/**
	 * One shared instance serves every viewport, since it keeps no per-viewport state.
	 */
	private static KBasicViewportUI kBasicViewportUI = new KBasicViewportUI();

	public static ComponentUI createUI(JComponent c) {
		return kBasicViewportUI;
	}

	public void installUI(JComponent c) {
		super.installUI(c);
	}

	public void paint(Graphics g, JComponent c) {
		JViewport viewPort = (JViewport) c;

		Rectangle viewPortRect = viewPort.getViewRect();
		int x = (int) viewPortRect.getX();
		int y = (int) viewPortRect.getY();
		int w = (int) viewPortRect.getWidth();
		int h = (int) viewPortRect.getHeight();

		if (viewPort.getView() instanceof JTable) {
			JTable table = (JTable) viewPort.getView();
			int rowH = table.getRowHeight();
			int visibleRows = h / rowH;

			// Alternating rows
			for (int rowIndex = 0; rowIndex <= visibleRows; rowIndex++) {
				KUtilities.paintAlternatingRowBackgroundColor(g, x, y, w, rowH, rowIndex, false);
				y += rowH;
			}

			// Table borders
			Enumeration columns = table.getColumnModel().getColumns();
			g.setColor(KColor.TABLE_GRID_COLOR);
			// Lines sit one pixel left of each running column edge. Widths 50 and 80 give lines at
			// x 49 and 129, running from y 0 to h.
			x = 0;
			while (columns.hasMoreElements()) {
				TableColumn tableColumn = (TableColumn) columns.nextElement();
				x += tableColumn.getWidth();
				g.drawLine(x - 1, 0, x - 1, h);
			}
		}

		// JTrees
		else if (viewPort.getView() instanceof JTree) {
			Tools.print("JTree");

			// TODO: Formalize this (height and background color)
			int rowH = 18;
			int visibleRows = h / rowH;

			for (int rowIndex = 0; rowIndex <= visibleRows; rowIndex++) {
				KUtilities.paintAlternatingRowBackgroundColor(g, x, y, w, rowH, rowIndex, false);
				y += rowH;
			}

		}

		// Default view
		else {
			viewPort.setBackground(Color.white);
			// The fill uses whatever color g currently holds; the setBackground call above does
			// not change g.
			g.fillRect(x, y, w, h);
		}
	}
}
