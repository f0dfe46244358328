/*
 * Integer codes that tell a notification being added apart from one being removed.
 */
package com.caltavel.notifications;

public interface NotificationRepository {

    public static final int ADDED_NOTIFICATION 		= 1;
    public static final int REMOVED_NOTIFICATION	= 2;

}
