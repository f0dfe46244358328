/*
 * Checked exception declared by Owner's add and remove methods; message optional.
 */
package com.caltavel.security.acl;

public class NotOwnerException extends Exception
{
	public NotOwnerException()
	{
		super();	
	}

	public NotOwnerException(String msg)
	{
		super(msg);
	}
}
