package com.caltavel.security.acl;

import com.caltavel.security.Principal;

/**
 * An object guarded by an Acl. Every method that changes access takes oid, the ID the caller
 * claims as the current owner, so the owner check lives in the implementation rather than at each
 * call site. Results come back as booleans, so callers must check them to learn whether a change
 * took effect. removeEntry is the one change a non-owner may make, and only to remove itself.
 */
public interface AccessControlledItem {
	
	/**
	 * Get the access control list associated with this object.
	 * 
	 * @return the Acl instance associated with this object
	 */
	public Acl getAcl();
	
	/**
	 * Set the access control list for this object.
	 * 
	 * @param acl the Acl instance associated with this object
	 */
	public void setAcl(Acl acl);
	
	/**
	 * Check if a given Principal ID is the owner of this object.
	 * 
	 * @param pid The ID of the Principal to check
	 * @return TRUE if this Principal is the owner of this object
	 */
	public boolean isOwner(String pid);
	
	/**
	 * Adds a given Principal to the access control list of this object 
	 * with the specified permissions.
	 *  
	 * @param oid ID of the current owner
	 * @param p The Principal to add
	 * @param permissions A Permissions instance describing the rights of the
	 *        new Principal
	 * @return TRUE if the rights were added successfully.
	 */
	public boolean addPrincipal(String oid, Principal p, Permissions permissions);
	
	/**
	 * Set the ownership of this object
	 * 
	 * @param oid ID of the current owner
	 * @param pid ID of the new owner
	 * @return TRUE if successful, FALSE if the Principal wasn't found in the Acl
	 */
	public boolean setOwner(String oid, String pid);
	
	/**
	 * Set the rights of one of the Principals in the Acl.
	 * 
	 * @param oid ID of the current owner
	 * @param pid ID of a Principal in the Acl to modify
	 * @param permissions A Permissions instance describing the new rights of this Principal
	 * @return TRUE if successful, FALSE if the Principal wasn't found in the Acl
	 */
	public boolean setPermissions(String oid, String pid, Permissions permissions);
	
	/**
	 * Check if a given Principal ID has a specific permission to this object.
	 * 
	 * @param pid ID of the Principal to check
	 * @param permission One of the Permissions constants describing this permission
	 * @return TRUE if the Principal has the Permission requested
	 */
	public boolean checkPermission(String pid, int permission);
	
	/**
	 * Remove a given Principal from the Acl. The given Principal should either
	 * be the owner or the one removing themself from this object.
	 * 
	 * @param oid ID of the current owner
	 * @param pid ID of the Principal to remove
	 * @return TRUE if the Principal was removed successfully.
	 */
	public boolean removeEntry(String oid, String pid);
	
	/**
	 * Return TRUE if this implementation has an Acl.
	 */
	public boolean hasAcl();

}
