/*
 * Opens the cell's item in the explorer on a double-click, provided the cell holds an expandable
 * TreeItem; the item is passed alone as a one-element array.
 */
package com.fenvedex;

import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

class DoubleClickListener extends MouseAdapter
{
	private final ObjectTable table;

	DoubleClickListener(ObjectTable table)
	{
		this.table = table;
	}


	public void mousePressed(MouseEvent e)
	{
		if (e.getClickCount() >= 2)
		{
			Point p = e.getPoint();
			int r = table.rowAtPoint(p);
			int c = table.columnAtPoint(p);

			// rowAtPoint and columnAtPoint return -1 outside the cells, so presses past the last
			// row or column do nothing.
			if ((r >= 0) && (c >= 0))
			{
				Object o = table.getValueAt(r, c);
				if (o instanceof TreeItem)
				{
					TreeItem v = (TreeItem) o;
					if (v.isExpandable())
					{
						ExplorerWindow.instance.openSelected(new TreeItem[] {v}, 1);
					}
				}
			}
		}
	}
}
