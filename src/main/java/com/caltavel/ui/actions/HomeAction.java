package com.caltavel.ui.actions;

import com.caltavel.NavigationController;
import com.caltavel.event.CanvasLoadEvent;
import com.caltavel.event.CanvasLoadListener;

import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.AbstractAction;
import javax.swing.Icon;

/**
 * A convenience class for navigation home actions.
 * Handles enabling and disabling.
 */
public class HomeAction extends AbstractAction implements
        PropertyChangeListener, CanvasLoadListener {
    /** This action's navigation controller */
    private NavigationController nav;

    /** Whether we are loading a canvas */
    private boolean loading;

    /**
     * Creates an action that causes the specified navigation controller
     * to navigate home.
     * 
     * @param text the text to display for this action
     * @param icon the icon to display for this action
     * @param nav the canvas navigation controller 
     */
    public HomeAction(String text, Icon icon, NavigationController nav) {
        super(text, icon);
        this.nav = nav;
        // The setEnabled override below ignores every call, so state can only be changed through
        // super. The action starts disabled until the controller reports a change.
        super.setEnabled(false);

        // listen for home events and enabled/disabled events
        nav.addPropertyChangeListener("home", this);
        // Only the "home" and "enabled" properties trigger a recompute. Changes to any other
        // controller property leave the enabled state as it is.
        nav.addPropertyChangeListener("enabled", this);
    }

    /**
     * Navigates to the home canvas.
     * 
     * @param e <code>ActionEvent</code>
     */
    public void actionPerformed(ActionEvent e) {
        nav.home();
    }

    /**
     * Overridden to do nothing.  The enabled state is determined by whether
     * we have a home canvas and whether the navigation controller is
     * enabled.
     *
     * @param enabled ignored
     */    
    public void setEnabled(boolean enabled) {
        // do nothing
    }

    /**
     * Listens for the home and enabled properties.
     * 
     * @param e the property that changed
     */
    public void propertyChange(PropertyChangeEvent e) {
        // Changes that arrive while a canvas loads are dropped. This is not lossy, because
        // loadFinished recomputes from the controller's current state.
        if (!loading)
            super.setEnabled(this.nav.hasHome() && this.nav.isEnabled());
    }

    /**
     * Disables this action during loading.
     * 
     * @param e <code>CanvasLoadEvent</code>
     */
    public void loadStarted(CanvasLoadEvent e) {
        loading = true;
        // This goes through super because this class's own setEnabled does nothing.
        super.setEnabled(false);        
    }
    
    /**
     * Do nothing.
     * 
     * @param e <code>CanvasLoadEvent</code>
     */
    public void loading(CanvasLoadEvent e) {
        // do nothing
    }

    /**
     * Enables this action unless we have no home canvas.
     * 
     * @param e <code>CanvasLoadEvent</code>
     */
    public void loadFinished(CanvasLoadEvent e) {
        loading = false;
        // Both conditions are read fresh here, so anything that changed during loading is picked
        // up.
        super.setEnabled(this.nav.hasHome() && this.nav.isEnabled());
    }
}
