/*
 * Handles clicks on an ObjectTable's header. A single click on the row-number column selects every
 * row and column and sets the cached selection to the model root. A popup-trigger or right-button
 * click shows the viewer menu at the click's screen position.
 */
package com.fenvedex;

import java.awt.Component;
import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.table.TableColumnModel;

class HeaderMouseListener extends MouseAdapter
{
	private final ObjectTable table;
	private final ListSelectionModel selectionModel;


	HeaderMouseListener(ObjectTable table, ListSelectionModel selectionModel)
	{
		this.table = table;
		this.selectionModel = selectionModel;
	}


	public void mouseClicked(MouseEvent e)
	{
		final TableColumnModel columnModel = table.getColumnModel();
		int viewColumn = columnModel.getColumnIndexAtX(e.getX());
		// Converting to the model index keeps select-all on the row-number column even if that
		// column has been dragged elsewhere.
		final int column = table.convertColumnIndexToModel(viewColumn);

		if ((e.getClickCount() == 1) && (column == 0))
		{
			ListSelectionModel rowSel = table.getSelectionModel();
			rowSel.setSelectionInterval(0, table.getRowCount() - 1);

			selectionModel.setSelectionInterval(0, table.getColumnCount() - 1);
			// This must come after both selection calls, because ObjectTable's column selection
			// listener resets selectedObjects to null on every column selection change.
			table.selectedObjects = new TreeItem[] {table.tableModel.root};
		}

		if (e.isPopupTrigger() || e.isMetaDown())
		{
			table.requestFocus();

			Point p = e.getPoint();
			// The point is converted in place from header coordinates to screen coordinates before
			// the menu is shown.
			SwingUtilities.convertPointToScreen(p, (Component) e.getSource());

			ExplorerWindow.instance.showPopupMenu(ExplorerWindow.instance.getViewerMenu(), p);
		}
	}
}
