/*
 * Builds each new invitation with a fresh GUID from GUIDFactory, and the current time in
 * milliseconds as its stamp.
 */
package com.caltavel.invitation;

import com.caltavel.user.User;
import com.caltavel.util.GUIDFactory;

/**
 * Makes the invitations the local user sends.
 */
public final class InvitationFactory
{
    private InvitationFactory()
    {
    }

    public static Invitation createInvitation(User inviter, User invitee)
    {
        return new Invitation(GUIDFactory.createGUID(), inviter, invitee, System.currentTimeMillis());
    }
}
