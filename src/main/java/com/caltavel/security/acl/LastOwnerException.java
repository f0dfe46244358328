/*
 * Checked exception declared by Owner.removeOwner; constructors optionally take a message.
 */
package com.caltavel.security.acl;

public class LastOwnerException extends Exception
{
	public LastOwnerException()
	{
		super();	
	}

	public LastOwnerException(String msg)
	{
		super(msg);
	}
}
