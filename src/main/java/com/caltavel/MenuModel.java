/*
 * Keeps a named group of MenuItemActions keyed by each action's label, wrapping plain Swing
 * Actions as they are added. getLabel returns the group's own label rather than an action's name.
 */
package com.caltavel;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.Action;

/**
 * MenuModel is used to group actions into a named group such as "File", "Edit",
 * etc.
 */
public class MenuModel extends MenuItemAction {
    private String label;
    /**
     * Keyed by label, so adding a second action with the same label replaces the first.
     */
    private Map actions;

    public MenuModel(String label) {
	this(label, null);
    }

    public MenuModel(String label, List actions) {
	this.label = label;
	this.actions = new HashMap();
	setMenuItemActions(actions);
    }

    public String getLabel() {
	return label;
    }

    public void setMenuItemActions(List actions) {
	// A null list leaves the current contents alone. A non-null list replaces them, and elements
	// that are neither a MenuItemAction nor an Action are skipped.
	if (actions != null) {
	    this.actions.clear();
	    int size = actions.size();
	    for (int i=0; i<size; i++) {
		Object obj = actions.get(i);
		if (obj instanceof MenuItemAction) {
		    addMenuItemAction((MenuItemAction) obj);
		}
		else if (obj instanceof Action) {
		    addMenuItemAction((Action) obj);
		}
	    }
	}
    }

    public MenuItemAction getMenuItemAction(String key) {
	return (MenuItemAction) actions.get(key);
    }

    public void addMenuItemAction(MenuItemAction action) {
	actions.put(action.getLabel(), action);
    }

    public void addMenuItemAction(Action action) {
	addMenuItemAction(new MenuItemAction(action));
    }

    /**
     * Key order follows the HashMap, not insertion order.
     */
    public String[] getMenuItemActionKeys() {
	String[] keys = new String[actions.size()];
	actions.keySet().toArray(keys);
	return keys;
    }
}
