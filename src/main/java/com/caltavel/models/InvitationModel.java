/*
 * Reads the local user's invitations from their profile on each call and splits them by whether
 * the local user is the inviter. Writes go through the data access's add and remove operations on
 * the local user, so every query sees the profile as it stands.
 */
package com.caltavel.models;

import com.caltavel.DataServices;
import com.caltavel.invitation.Invitation;
import com.caltavel.user.Person;

import java.util.ArrayList;
import java.util.List;

/**
 * The local user's open invitations, kept in the user's profile through the data access: those
 * the local user sent and those sent to the local user.
 */
public class InvitationModel
{
    private DataServices dataServices;

    public InvitationModel(DataServices dataServices)
    {
        this.dataServices = dataServices;
    }

    public DataServices getDataServices()
    {
        return dataServices;
    }

    public Person getLocalUser()
    {
        return (Person) dataServices.getLocalUser();
    }

    protected List getInvitations()
    {
        List all = getLocalUser().getProfile().getInvitations();
        // A copy, so callers and select cannot change the profile's list; a null list reads as
        // empty.
        return all == null ? new ArrayList() : new ArrayList(all);
    }

    public List getSentInvitations()
    {
        return select(true);
    }

    public List getReceivedInvitations()
    {
        return select(false);
    }

    private List select(boolean sent)
    {
        List all = getInvitations();
        List list = new ArrayList();
        for (int i = 0; i < all.size(); i++) {
            if (all.get(i) instanceof Invitation) {
                Invitation inv = (Invitation) all.get(i);
                // Equal to the inviter means sent; every other invitation, including one whose
                // inviter is null, counts as received.
                if (getLocalUser().equals(inv.getInviter()) == sent)
                    list.add(inv);
            }
        }
        return list;
    }

    public boolean contains(Invitation invitation)
    {
        return getInvitations().contains(invitation);
    }

    public void add(Invitation invitation)
    {
        // Skips an invitation already in the profile, as the invitation's equals judges it.
        if (!contains(invitation))
            dataServices.getDataAccess().add().invitation(getLocalUser(), invitation);
    }

    public void remove(Invitation invitation)
    {
        dataServices.getDataAccess().remove().invitation(getLocalUser(), invitation);
    }
}
