package com.caltavel.invitation.event;

public class InvitationEvent {
}
