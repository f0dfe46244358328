/*
 * BASE PANEL FOR EVERY INSPECTOR. SUBCLASSES SUPPLY AN ICON, A BUILD STEP AND A DATA UPDATE, WHILE
 * THIS CLASS KEEPS AN ACTIVE FLAG, A CACHED UNAVAILABLE VIEW AND ITS OWN PROPERTY CHANGE
 * LISTENERS. INSTALLING THE CHOOSER PANEL MARKS THE INSPECTOR ACTIVE, AND buildInspector RUNS ONLY
 * ON THE SWITCH FROM INACTIVE TO ACTIVE. UNINSTALLING CLEARS THE FLAG WITHOUT A REBUILD.
 */
package com.caltavel.ui.inspector;

import java.awt.BorderLayout;
import java.beans.PropertyChangeListener;
import java.util.Collection;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.event.SwingPropertyChangeSupport;

public abstract class Inspector extends JPanel
{
    public static final String NOT_AVAILABLE_MSG = "Settings Not Available.";

    private JPanel unavailableView;
    
    private transient SwingPropertyChangeSupport changeSupport;

    private boolean isActive;
    
    // UI METHODS
    abstract public Icon getIcon();
    abstract public void buildInspector();
    abstract public void updateData(Collection newData);
    
    public String getTooTipText() { return null; }
    
    public void uninstallChooserPanel() { isActive = false; }
    
    public void installChooserPanel() { setIsActive(true); }
    
    
    protected JPanel getUnavailableView(String msg)
    {
        // BUILT ONCE AND CACHED: THE msg ARGUMENT ONLY MATTERS ON THE FIRST CALL, AND LATER CALLS
        // ONLY RESIZE THE PANEL TO MATCH THIS INSPECTOR.
        if (unavailableView == null)
        {
            unavailableView = new JPanel();
            // NAMED WITH THE SHARED MESSAGE SO A CARD LAYOUT CAN SHOW IT BY THAT KEY.
            unavailableView.setName(NOT_AVAILABLE_MSG);
            unavailableView.setLayout(new BorderLayout());
            // FOR A NAME OF "Versioning" THIS GIVES "Versioning Settings Not Available."; WITH NO
            // NAME THE MESSAGE STARTS WITH A SPACE.
            if (msg == null) msg = (getName() == null ? "" : getName()) + " " + NOT_AVAILABLE_MSG;
            JLabel label = new JLabel(msg, SwingConstants.CENTER);
            label.setEnabled(false);
            unavailableView.add(label, BorderLayout.CENTER);
        }
        
        unavailableView.setSize(getSize());

        return unavailableView;
    }

    public void addPropertyChangeListener(PropertyChangeListener listener)
    {
        // SUPPORT IS CREATED ON THE FIRST ADD; UNTIL THEN REMOVE AND FIRE DO NOTHING.
        if (changeSupport == null)
            changeSupport = new SwingPropertyChangeSupport(this);
        changeSupport.addPropertyChangeListener(listener);
    }
    
    public void removePropertyChangeListener(PropertyChangeListener listener)
    {
        if (changeSupport != null)
            changeSupport.removePropertyChangeListener(listener);
    }
    
    protected void firePropertyChange(String propertyName, Object oldValue, Object newValue)
    {
        if (changeSupport != null) changeSupport.firePropertyChange(propertyName, oldValue, newValue);
    }
    
    public void setIsActive(boolean isActive)
    {
        boolean oldValue = this.isActive;
        this.isActive = isActive;

        // ONLY REBUILD WHEN THE INSPECTOR BECOMES ACTIVE.
        if (isActive && !oldValue) buildInspector();
    }
    
    public boolean isActive()
    {
        return isActive;
    }
}
