/*
 * Declares owner checks, plus adding and removing owners given two principals, with checked
 * exceptions for refused changes.
 */
package com.caltavel.security.acl;

import com.caltavel.security.Principal;

public interface Owner
{ 
    public boolean addOwner(Principal owner, Principal entry) throws NotOwnerException;

    public boolean removeOwner(Principal owner, Principal entry) throws NotOwnerException, LastOwnerException, RemovePrimaryOwnerException;
    
    public boolean isOwner(Principal user);
}
