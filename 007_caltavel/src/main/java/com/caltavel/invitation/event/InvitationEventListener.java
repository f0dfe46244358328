package com.caltavel.invitation.event;

public interface InvitationEventListener {
}
