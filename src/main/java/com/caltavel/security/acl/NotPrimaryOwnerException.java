/*
 * Checked exception offering a no-argument and a message-taking constructor.
 */
package com.caltavel.security.acl;

public class NotPrimaryOwnerException extends Exception
{
	public NotPrimaryOwnerException()
	{
		super();	
	}

	public NotPrimaryOwnerException(String msg)
	{
		super(msg);
	}
}
