package com.caltavel.invitation.event;

import java.util.EventListener;

/**
 * Told of the invitations sent, received and answered.
 */
public interface InvitationEventListener extends EventListener
{
    /**
     * getType on the event tells which kind of change happened.
     */
    public void invitationEvent(InvitationEvent e);
}
