/*
 * Container contract that adds, removes and lists DashboardItem entries as an untyped List.
 */
package com.caltavel.dashboard;

import java.util.List;

public interface Dashboard {

	public void addItem (DashboardItem item);

	public void removeItem (DashboardItem item);

	public List getItems ();
}
