/*
 * Dashboard entry contract: install and removal callbacks, an update hook and a view component.
 */
package com.caltavel.dashboard;

import java.awt.Component;

public interface DashboardItem {

	public void install (Dashboard dashboard);

	public void removed (Dashboard dashboard);

	public void update ();

	public Component getView ();
}
