package com.caltavel.ui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.Scrollable;

/**
 * This is the base class for property panes. It provides displaying and
 * formatting of properties. Child panels can decide what properties they
 * want displayed.
 */
public abstract class KPropertiesPane extends JPanel implements
        Scrollable {

    protected List propertyKeys = new ArrayList();
    protected Map componentsMap = new HashMap();
    public static final String SPACER = "spacer"; // tracks where to insert
                                                  // a spacer

    /**
     * This creates an empty instance of the properties panel.
     */
    public KPropertiesPane() {
        super();
    }

    public void addLabel(String s) {
        super.add(new JLabel(s));
    }

    public void addLabel(String s, int size, int style, Color c) {
        JLabel l = new JLabel(s);
        l.setFont(new Font(l.getFont().getName(), style, size));
        if (c != null) {
            l.setForeground(c);
        }
        super.add(l);
    }

    /**
     * This will add a property key to the list of properties displayed in the
     * property panel. The spacer key may be added more than once.
     */
    public void addProperty(String aPropertyKey) {
        // Other keys are kept unique; only the SPACER constant itself, compared by reference, may
        // be added repeatedly.
        if (!propertyKeys.contains(aPropertyKey) || aPropertyKey == SPACER) {
            propertyKeys.add(aPropertyKey);
            // The old value is null, so the event always fires for a non-null key.
            firePropertyChange("addProperty", null, aPropertyKey);
        }
    }

    /**
     * This will remove a property key if it exists in the list.
     */
    public void removeProperty(String aPropertyKey) {
        if (propertyKeys.contains(aPropertyKey)) {
            // List.remove(Object) drops only the first match, so each call removes one SPACER
            // entry.
            propertyKeys.remove(aPropertyKey);
            firePropertyChange("removeProperty", null, aPropertyKey);
        }
    }

    /***************************************************************************
     * METHOD OVERRIDES *
     **************************************************************************/
    /**
     * This will add a component previously created for display for a
     * property and remember it under the property key.
     */
    public Component add(String key, Component c) {
        // A second add under the same key replaces the map entry, but the earlier component stays
        // in the panel.
        componentsMap.put(key, c);
        super.add(key, c);
        validate();
        return (c);
    }

    /**
     * The map entry is kept; an unknown key only revalidates.
     */
    public void remove(String key) {
        Component c = (Component) componentsMap.get(key);
        if (c != null) {
            remove(c);
        }
        validate();
    }

    public List getPropertyKeys() {
        return (propertyKeys);
    }

    /**
     * Only components registered under a current property key are toggled; other children keep
     * their state.
     */
    public void setEnabled(boolean aBoolean) {
        List propertyKeys = getPropertyKeys();
        for (int i = 0; i < propertyKeys.size(); i++) {
            Component c = (Component) componentsMap.get(propertyKeys.get(i));
            if (c != null) {
                c.setEnabled(aBoolean);
            }
        }
        super.setEnabled(aBoolean);
    }

    public Dimension getPreferredScrollableViewportSize() {
        return (this.getPreferredSize());
    }

    public int getScrollableBlockIncrement(Rectangle visibleRect, int orientation,
            int direction) {
        // Fixed 12 px step for every orientation and direction.
        return (12);
    }

    /**
     * An empty pane stretches to the viewport height; with children it keeps its preferred height
     * and scrolls.
     */
    public boolean getScrollableTracksViewportHeight() {
        // Note: hack for behaviour of scrool pane -- if height is less than
        // scroll pane,
        // doesn't expand to fill
        if (this.getComponentCount() == 0) {
            return (true);
        } else {
            return (false);
        }
    }

    public boolean getScrollableTracksViewportWidth() {
        return (true);
    }

    public int getScrollableUnitIncrement(Rectangle visibleRect, int orientation,
            int direction) {
        return (12);
    }
}
