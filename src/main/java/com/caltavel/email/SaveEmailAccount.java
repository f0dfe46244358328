/*
 * Stores an account's settings in the user property list under the key that the sending thread
 * reads when it starts.
 */
package com.caltavel.email;

import com.caltavel.util.PropertyList;

public class SaveEmailAccount
{
	public static void saveAccount(EmailAccount acct)
    {
    	PropertyList.forUser().put("com.caltavel.email.account", acct.getAccountInfo());
    }
}
