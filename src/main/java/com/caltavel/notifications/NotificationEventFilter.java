/*
 * Contract that takes a NotificationEvent and returns a NotificationEvent.
 */
package com.caltavel.notifications;

import com.caltavel.notifications.event.NotificationEvent;

public interface NotificationEventFilter{

	public NotificationEvent applyFilter(NotificationEvent notificationEvent);
}
