/*
 * Builds ACL principals: users typed PERSON become AclPerson, any other type gives null; concepts
 * wrap ID, name and type.
 */
package com.caltavel.security.acl;

import com.caltavel.security.Principal;
import com.caltavel.user.User;

public final class AclPrincipalFactory
{
	public static AclUser createAclUser(User person)
	{
		if(person.getType().equals("PERSON"))
		{
			return new AclPerson(person);
		}
		return null;
	}	
	
	public static Principal createAclConcept(String ID, String name, String type)
	{
		return new AclConcept(ID, name, type);
	}
}
