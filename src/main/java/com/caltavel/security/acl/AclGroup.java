/*
 * Declares a principal that groups others: membership test by ID, member listing, adding and
 * removing.
 */
package com.caltavel.security.acl;

import com.caltavel.security.Principal;

public interface AclGroup extends Principal
{     
	public boolean isMember(String ID);
	
	public String[] getMembers();
	
	public boolean addMember(Principal member); 
	
	public boolean removeMember(Principal member); 	
}
