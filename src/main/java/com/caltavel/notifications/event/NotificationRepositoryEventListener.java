/*
 * Callback pair for repository changes, with one method for additions and one for removals.
 */
package com.caltavel.notifications.event;

public interface NotificationRepositoryEventListener {

    public void notificationAdded(NotificationRepositoryEvent event);
    
    public void notificationRemoved(NotificationRepositoryEvent event);

}
