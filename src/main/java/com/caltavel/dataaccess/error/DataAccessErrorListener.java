/*
 * Callback contract through which DataAccessError objects reach their listeners.
 */
package com.caltavel.dataaccess.error;

public interface DataAccessErrorListener {
	// method
	public void dataAccessErrorCallback(DataAccessError event);
}
