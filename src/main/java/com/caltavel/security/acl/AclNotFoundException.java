/*
 * Checked exception with optional message; both constructors simply pass to Exception.
 */
package com.caltavel.security.acl;

public class AclNotFoundException extends Exception
{
	public AclNotFoundException()
	{
		super();
	}

	public AclNotFoundException(String msg)
	{
		super(msg);
	}
}
