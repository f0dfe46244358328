/*
 * Unchecked exception for data access failures, with an optional message.
 */
package com.caltavel.dataaccess.event;

public class DataAccessException extends RuntimeException {
	
	public DataAccessException() {super();}
	public DataAccessException(String message) {super(message);}
}
