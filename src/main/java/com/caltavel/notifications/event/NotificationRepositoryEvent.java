package com.caltavel.notifications.event;

import com.caltavel.notifications.Notification;

import java.util.EventObject;

/**
 * Tells a NotificationRepositoryEventListener that a notification was added to or removed from
 * the repository given as source.
 */
public class NotificationRepositoryEvent extends EventObject {

    protected Notification notification;

    /**
     * EventObject rejects a null source with IllegalArgumentException. The notification is stored
     * without a check.
     */
    public NotificationRepositoryEvent(Object source, Notification notification) {
        super(source);
        this.notification = notification;
    }

    public Notification getNotification() {
        return notification;
    }
}
