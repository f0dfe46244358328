/*
 * Checked exception with optional message; both constructors simply pass to Exception.
 */
package com.caltavel.security.acl;

public class PermissionNotDefinedException extends Exception
{
	public PermissionNotDefinedException()
	{
		super();
	}

	public PermissionNotDefinedException(String msg)
	{
		super(msg);
	}
}
