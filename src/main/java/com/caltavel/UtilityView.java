package com.caltavel;

import com.caltavel.ui.KSimpleTabbedPane;

import java.awt.BorderLayout;
import java.awt.Component;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.Icon;
import javax.swing.JPanel;

/**
 * A generic container widget for utility views; it puts each view in a
 * tab of a <code>KSimpleTabbedPane</code> and forwards its tab selection events.
 * 
 */
public class UtilityView extends JPanel {

    /** A tabbed pane to contain the views. */
    private KSimpleTabbedPane tabs;

    public UtilityView() {
        setLayout(new BorderLayout());

        tabs = new KSimpleTabbedPane();
        // Re-fires tab changes from this panel so listeners never need the inner tab pane. Like
        // any firePropertyChange, nothing fires when the old and new values are equal and
        // non-null.
        tabs.addPropertyChangeListener("tabSelected", new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent e) {    
                firePropertyChange("tabSelected", e.getOldValue(), e.getNewValue());
            }
        });

        add(tabs, BorderLayout.CENTER);
    }

    /**
     * Add a view to the utility widget.
     * 
     * @param title A <code>String</code> containing the title of the view.
     * @param icon An <code>Icon</code> to display on the view's tab.
     * @param c A <code>Component</code> to add as the utility view.
     * @param tip A <code>String</code> containing a tool tip for the view.
     */
    public void addView(String title, Icon icon, Component c, String tip) {
        tabs.addTab(title, icon, c, tip);
    }

    /**
     * Show a utility view.
     * 
     * @param name A <code>String</code> containing the name of the view to
     * show.
     */
    public void show(String name) {
        tabs.tabTo(name);
    }
    
    public String getCurrentView() {
        return tabs.getSelectedTabName();
    }

}
