package com.caltavel.invitation;

public class InvitationFactory {
}
