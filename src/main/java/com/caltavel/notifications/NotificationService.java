package com.caltavel.notifications;

import com.caltavel.notifications.event.NotificationEvent;
import com.caltavel.notifications.event.NotificationEventListener;

import java.util.ArrayList;
import java.util.List;

public abstract class NotificationService {
    /**
     * the registered notification event listeners, created on first registration
     */
    protected List listeners;
    

    public NotificationService() {
        super();
    }
    /**
     * add a new Notification object to the NotificationManager
     * 
     * @param notification
     */
    public abstract void addNotification(Notification notification);
    
    /**
     * remove a Notification object from the NotificationManager 
     * 
     * @param notification
     */
    public abstract void removeNotification(Notification notification);
    
    /**
     * add a list of Notifications objects to the Manager
     * 
     * @param notifications
     */
    public abstract void addNotifications(List notifications);
    
    /**
     * sets the list of Notifications to the list passed in
     * 
     * @param notifications
     */
    public abstract void setNotifications(List notifications);
    
    /**
     * get the number of Notifications in the repository
     * @return
     */
    public abstract int size();
    
    /**
     * return true if there are no Notifications in the repository
     * @return
     */
    public abstract boolean isEmpty();
    /**
     * return the notifications held in the repository
     */
    public abstract List getNotifications();

    
    // Listener support
    
    /**
     * add a listener to the event source.
     * 
     * @param listener
     */
    public synchronized void addNotificationEventListener(NotificationEventListener listener) {
        // Created on first registration, so a service with no listeners allocates nothing. Removal
        // and firing treat a null list as having no listeners.
        if (listeners == null) {
            listeners = new ArrayList();
        }
        // Duplicates are not checked. A listener added twice is called twice per event, and one
        // removal drops only its first entry.
        listeners.add(listener);
    }
    /**
     * remove a listener.  
     * 
     * @param listener
     */
    public synchronized void removeNotificationEventListener(NotificationEventListener listener) {
        if (listeners != null) {
            listeners.remove(listener);
            
        }
    }
    protected void fireNotificationEvent(NotificationEvent event) {
        Object[] snapshot;
        synchronized (this) {
            if (listeners == null) {
                return;
            }
            snapshot = listeners.toArray();
        }
        int size = snapshot.length;
        if (size > 0) {
            // Listeners are called in registration order on the calling thread, and null entries
            // are skipped. An exception from one listener stops delivery to the rest.
            for (int i=0; i<size; i++) {
                NotificationEventListener listener = (NotificationEventListener) snapshot[i];
                if (listener != null) {
                    listener.notificationEvent(event);
                }
            }
        }      
    }
    
    /**
     * Delivers one event on its own thread once started, so the starter does not wait for
     * listeners to finish.
     */
    final static class Notify extends Thread {
        
        private final NotificationService owner;
        private NotificationEvent event;
        
        public Notify(NotificationService owner, NotificationEvent event) {
            this.owner = owner;
            this.event = event;
        }
        public void run() {
            owner.fireNotificationEvent(event);
        }
    }
}
