/*
 * Event carrying the affected notification and an integer type code on top of the EventObject
 * source, set in the constructor and read back through getters.
 */
package com.caltavel.notifications.event;

import com.caltavel.notifications.Notification;

import java.util.EventObject;

public class NotificationEvent extends EventObject {
	
    protected Notification notification;   
    protected int eventType;
    /**
     * @param source
     * @param eventType
     * @param notification
     */
    public NotificationEvent(Object source, int eventType, Notification notification) {
        // EventObject's constructor throws IllegalArgumentException when the source is null.
        super(source);
        this.eventType = eventType;
        this.notification = notification;
    }
    /**
     * @return Returns the eventType.
     */
    public int getEventType() {
        return eventType;
    }
    /**
     * @return Returns the notification.
     */
    public Notification getNotification() {
        return notification;
    }
}
