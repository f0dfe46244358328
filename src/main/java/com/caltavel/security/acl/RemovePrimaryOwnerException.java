/*
 * Checked exception with no extra state, built empty or with a message.
 */
package com.caltavel.security.acl;

public class RemovePrimaryOwnerException extends Exception
{
    public RemovePrimaryOwnerException()
    {
        super();
    }

    public RemovePrimaryOwnerException(String aMessage)
    {
        super(aMessage);
    }
}
