/*
 * Callback contract through which DataAccessEvent objects reach registered listeners.
 */
package com.caltavel.dataaccess.event;

import java.util.EventListener;

public interface DataAccessEventListener extends EventListener {
	public void dataAccessCallback(DataAccessEvent event);
}
