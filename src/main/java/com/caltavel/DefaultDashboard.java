/*
 * Stacks dashboard items vertically on a white panel, newest on top, with trailing vertical glue
 * that holds them against the top edge. Item views are added to the panel, and the items are kept
 * in a list so they can be returned or removed. Scrollable answers make the panel fit the viewport
 * width and step by 12 in every direction.
 */
package com.caltavel;

import com.caltavel.dashboard.Dashboard;
import com.caltavel.dashboard.DashboardItem;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JPanel;
import javax.swing.Scrollable;

public class DefaultDashboard extends JPanel implements Dashboard, Scrollable
	{
	private List dashboardItems;
	
	public DefaultDashboard()
		{
		setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
		add(Box.createVerticalGlue());
		putClientProperty("Panel.useBackground", "true");
		setBackground(Color.WHITE);
		dashboardItems = new ArrayList();
		}
	
	public void addItem(DashboardItem item)
		{
		dashboardItems.add(item);
		// The item is installed before its view is inserted at index 0, so the newest item appears
		// first and the glue stays last.
		item.install(this);
		add(item.getView(), 0);
		}
	
	/* (non-Javadoc)
	 * @see com.caltavel.dashboard.Dashboard#removeItem(com.caltavel.dashboard.DashboardItem)
	 */
	@Override
	public void removeItem(DashboardItem item)
		{
		dashboardItems.remove(item);
		remove(item.getView());
		// The item is notified only after it has left both the list and the panel.
		item.removed(this);
		}

	public List getItems()
		{
		// Returns the live list, so changes to it affect this dashboard.
		return dashboardItems;
		}
	
	/* (non-Javadoc)
	 * @see javax.swing.Scrollable#getPreferredScrollableViewportSize()
	 */
	@Override
	public Dimension getPreferredScrollableViewportSize()
		{
		return getPreferredSize();
		}
	
	/* (non-Javadoc)
	 * @see javax.swing.Scrollable#getScrollableBlockIncrement(java.awt.Rectangle, int, int)
	 */
	@Override
	public int getScrollableBlockIncrement(Rectangle r, int orietation, int direction)
		{
		return 12;
		}
	
	/* (non-Javadoc)
	 * @see javax.swing.Scrollable#getScrollableTracksViewportHeight()
	 */
	@Override
	public boolean getScrollableTracksViewportHeight()
		{
		// The glue added by the constructor counts as a component, so this stays false unless
		// every child has been removed.
		return getComponentCount() == 0;
		}
	
	/* (non-Javadoc)
	 * @see javax.swing.Scrollable#getScrollableTracksViewportWidth()
	 */
	@Override
	public boolean getScrollableTracksViewportWidth()
		{
		return true;
		}

	/* (non-Javadoc)
	 * @see javax.swing.Scrollable#getScrollableUnitIncrement(java.awt.Rectangle, int, int)
	 */
	@Override
	public int getScrollableUnitIncrement(Rectangle r, int orientation, int direction)
		{
		// The same 12 is returned for every orientation and direction, and the rectangle is
		// ignored.
		return 12;
		}
	}
