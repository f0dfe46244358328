package com.caltavel.invitation.event;

import com.caltavel.invitation.Invitation;

import java.util.EventObject;

/**
 * Something that happened to an invitation: SENT (100), RECEIVED (101), ANSWERED (103, the
 * invitee's answer reached the inviter), or the invitee's answer itself (10001 accepted, 10002
 * declined) as a view hands it to the InvitationController.
 */
public class InvitationEvent extends EventObject
{
    /**
     * The answer codes 10001 and 10002 travel in the same type field, so a new code must not reuse
     * them or these three.
     */
    public static final int SENT = 100;
    public static final int RECEIVED = 101;
    public static final int ANSWERED = 103;

    /**
     * The event holds the given invitation reference itself, not a copy.
     */
    private Invitation invitation;
    private int type;
    private boolean remote;

    /**
     * @param remote true when the event came from the other peer
     */
    public InvitationEvent(Object source, Invitation invitation, int type, boolean remote)
    {
        super(source);
        this.invitation = invitation;
        this.type = type;
        this.remote = remote;
    }

    public Invitation getInvitation()
    {
        return invitation;
    }

    public int getType()
    {
        return type;
    }

    public boolean isRemote()
    {
        return remote;
    }
}
