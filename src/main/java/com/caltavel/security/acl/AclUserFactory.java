package com.caltavel.security.acl;

import com.caltavel.user.User;

public final class AclUserFactory
{
	public static AclUser createAclUser(User person)
	{
		// Accepts PERSON and NON_CALTAVEL_PERSON, unlike AclPrincipalFactory. Any other type yields
		// null.
		if(person.getType().equals("PERSON") || person.getType().equals("NON_CALTAVEL_PERSON"))
		{
			return new AclPerson(person);
		}
		return null;
	}	
}
