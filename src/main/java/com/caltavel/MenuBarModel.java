/*
 * Stores menu models keyed by their label, so adding a second menu with the same label replaces
 * the first. getMenuModelKeys returns the labels in no fixed order, as HashMap keeps none.
 */
package com.caltavel;

import java.util.HashMap;
import java.util.Map;

/**
 * The model of an application's Menubar.
 * 
 *
 */
public class MenuBarModel {

	private Map menus;

	public MenuBarModel() {
		menus = new HashMap();
	}

	public MenuModel getMenuModel(String key) {
		return (MenuModel)menus.get(key);
	}

	public void addMenuModel(MenuModel menu) {
		menus.put(menu.getLabel(), menu);
	}
	
	public String[] getMenuModelKeys() {
		String[] keys = new String[menus.size()];
		menus.keySet().toArray(keys);
		return keys;
	}
	
}
