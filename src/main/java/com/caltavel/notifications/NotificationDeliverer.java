/*
 * Single-method contract that receives a NotificationEvent for delivery.
 */
package com.caltavel.notifications;

import com.caltavel.notifications.event.NotificationEvent;

public interface NotificationDeliverer {

	public void deliverNotification(NotificationEvent notificationEvent);
}
