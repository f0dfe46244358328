package com.caltavel;

import com.caltavel.notifications.Alert;
import com.caltavel.util.PropertyList;

import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Controller for the notification view.
 * 
 */
public class NotificationsViewController {
	
	/**
	 * User-preference key for the panel's visibility. The panel is shown when nothing is stored.
	 */
	public static final String VISIBILITY_PROPERTY_KEY = "com.caltavel.notifications.visible";
	
    private static Logger LOG = Logger.getLogger( NotificationsViewController.class );
	
	private NotificationView view;
	
	/**
	 * Create a Notifications controller for the specified Notifications view.
	 * @param view the Notifications view that this controller controls
	 */
	public NotificationsViewController( NotificationView view ) {
		this.view = view;
		// Visibility defaults to shown when the user has no stored preference.
		view.setVisible( PropertyList.forUser().get( VISIBILITY_PROPERTY_KEY, true ) );
	}

	/**
	 * Get the view being controlled.
	 * @return the Notifications view that this controller controls
	 */
	public NotificationView getView() {
		return view;
	}

	/**
	 * Make the view visible and persist the visibility.
	 */
	public void setViewVisible( boolean visible ) {
		view.setVisible( visible );
		// Persisted so the next constructor call restores the same visibility.
		PropertyList.forUser().put( VISIBILITY_PROPERTY_KEY, visible );
	}
	
	/**
	 * Return whether the view is visible.
	 * @return <code>true</code> if the view is visible.
	 */
	public boolean isViewVisible() { 
		return view.isVisible(); 
	}
	
    public Map getNotifications() {
    	// Returns the data store of the "Notifications" property list rather than one built here.
    	return PropertyList.forObject( "Notifications" ).getDataStore();
    }
    
    public void storeAlert( Alert alert ) {
    }

    public void removeAlert( Alert alert ) {
    }

}
