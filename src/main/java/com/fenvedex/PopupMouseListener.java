/*
 * Shows the table's context menu on a mouse press that is the platform popup trigger or uses the
 * right button.
 */
package com.fenvedex;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

class PopupMouseListener extends MouseAdapter
{
	private final ObjectTable table;


	PopupMouseListener(ObjectTable table)
	{
		this.table = table;
	}


	public void mousePressed(MouseEvent e)
	{
		if (e.isPopupTrigger() || e.isMetaDown())
		{
			table.showContextMenu(e.getPoint());
		}
	}
}
