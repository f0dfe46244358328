/*
 * Wraps a Swing Action and passes changes to its "enabled" and "Name" properties on to one
 * optional listener. Each passed-on event has this wrapper as its source. setAction moves one
 * shared proxy listener from the old action to the new one, so only the current action reports
 * changes. The string constants are menu and menu-item labels.
 */
package com.caltavel;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.Action;

public class MenuItemAction {
    public static final String FILE_MENU = "File";
    public static final String EDIT_MENU = "Edit";
    public static final String CUT_MENU_ITEM = "Cut";
    public static final String COPY_MENU_ITEM = "Copy";
    public static final String PASTE_MENU_ITEM = "Paste";
    public static final String PASTE_SPECIAL_MENU_ITEM = "Paste Special";
    public static final String DELETE_MENU_ITEM = "Delete";
    public static final String SELECT_ALL_MENU_ITEM = "Select All";
    
    /**
     * The single downstream listener. While it is null, property changes are dropped.
     */
    private PropertyChangeListener actionListener;
    /**
     * Created once and reused on every setAction call, so the same instance can be removed from
     * the previous action.
     */
    private PropertyChangeListener actionListenerProxy;
    private Action action;
    
    public MenuItemAction() {
    }
    
    public MenuItemAction(Action action) {
	setAction(action);
    }
    
    public String getLabel() {
	// Reads the Action.NAME key. It needs an action to have been set, since the no-argument
	// constructor leaves action null.
	return (String) action.getValue("Name");
    }

    public Action getAction() {
        return action;
    }

    public void setAction(Action action) {
	if (this.action != null) {
	    this.action.removePropertyChangeListener(actionListenerProxy);
	}
	
	if (actionListenerProxy == null) {
	    actionListenerProxy = new ActionListenerProxy();
	}
	
        this.action = action;
	// The action passed in must be non-null, because a listener is registered on it here.
	this.action.addPropertyChangeListener(actionListenerProxy);
    }
    
    public void setActionListener(PropertyChangeListener actionListener) {
        this.actionListener = actionListener;
    }

    public void setEnabled(boolean enabled) {
	action.setEnabled(enabled);
    }

    public boolean isEnabled() {
	return action.isEnabled();
    }

    class ActionListenerProxy implements PropertyChangeListener {
	public void propertyChange(PropertyChangeEvent e) {
	    if ((e.getPropertyName().equals("enabled")
		 || e.getPropertyName().equals("Name"))
		 && actionListener != null) {
		// The event is rebuilt with the wrapper as its source, so the listener sees the
		// MenuItemAction rather than the Action. The property name and values are copied
		// unchanged.
		PropertyChangeEvent newEvent =
		    new PropertyChangeEvent(MenuItemAction.this,
            e.getPropertyName(), e.getOldValue(), e.getNewValue());
		actionListener.propertyChange(newEvent);
	    }
	}
    }
}
