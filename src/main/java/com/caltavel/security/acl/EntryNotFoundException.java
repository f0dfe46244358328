/*
 * Checked exception offering a no-argument and a message-taking constructor.
 */
package com.caltavel.security.acl;

public class EntryNotFoundException extends Exception
{
	public EntryNotFoundException()
	{
		super();
	}

	public EntryNotFoundException(String msg)
	{
		super(msg);
	}
}
