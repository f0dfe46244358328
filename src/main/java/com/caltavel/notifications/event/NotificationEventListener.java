/*
 * Single-method callback that receives notification events from an event source.
 */
package com.caltavel.notifications.event;

public interface NotificationEventListener {

    public void notificationEvent(NotificationEvent event);
  
}
