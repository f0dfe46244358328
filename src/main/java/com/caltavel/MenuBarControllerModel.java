package com.caltavel;

/**
 * Defines an object that returns a
 * menubar model for a controller.
 *
 */
public interface MenuBarControllerModel {

	/**
	 * Implementations return the menu bar model belonging to their controller.
	 */
	public MenuBarModel getMenuBarModel();

}
