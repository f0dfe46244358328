/*
 * Keeps a JDO-persisted list of notification event filters and decides whether an event may be
 * notified. Filters run in the order they were added, and the first one whose applyFilter returns
 * null vetoes the event.
 */
package com.caltavel.notifications;

import com.caltavel.notifications.event.NotificationEvent;

import java.util.ArrayList;
import java.util.List;

import javax.jdo.annotations.PersistenceCapable;
import javax.jdo.annotations.Persistent;

@PersistenceCapable
public class NotificationEventFilterRepository {


    @Persistent
    protected List repository;

    public NotificationEventFilterRepository() {
    
        this.repository = new ArrayList();
        
    }


    public void addFilter(NotificationEventFilter notificationEventFilter) {
        repository.add(notificationEventFilter);
    }
    
    public void removeFilter(NotificationEventFilter notificationEventFilter) {
        repository.remove(notificationEventFilter);
    }



    /**
     * run the event through all registered filters 
     * 
     * @param event
     * @return false as soon as a filter rejects the event, true otherwise
     */
    public boolean canNotifiy(NotificationEvent event) {
        for (int i = 0, len = repository.size(); i<len; i++) {
            NotificationEventFilter filter = (NotificationEventFilter) repository.get(i);
            // Each filter receives the original event, and a non-null result is only checked, not
            // handed to the next filter.
            NotificationEvent filtered = filter.applyFilter(event);
            if (filtered == null) {
                return false;
            }
        }
        // Also reached when no filters are registered, so an empty repository lets every event
        // through.
        return true;    
    }
    
}
