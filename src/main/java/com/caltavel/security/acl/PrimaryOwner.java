package com.caltavel.security.acl;

import com.caltavel.security.Principal;

/**
 * Used to indicate the leader of the Access Control List.
 *
 */
public interface PrimaryOwner {

    /**
     * Assigns the primary owner.
     *
     * @param aPrincipal The principal authorizing the assignment.
     * @param anOwner The new primary owner.
     * @return true if the permissions were updated; false otherwise.
     * @throws NotPrimaryOwnerException if the authorizing principal is not the primary owner.
     * @throws EntryNotFoundException if the new owner was not found in the access list.
     */
    public boolean setPrimaryOwner( Principal aPrincipal, Principal anOwner )
            throws NotPrimaryOwnerException, EntryNotFoundException;

    /**
     * Determines if the specified principal is the primary owner.
     *
     * @param aPrincipal A principal to test.
     * @return True if the principal is the primary owner.
     */
    public boolean isPrimaryOwner( Principal aPrincipal );

}
