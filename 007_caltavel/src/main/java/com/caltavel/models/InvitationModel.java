package com.caltavel.models;

public class InvitationModel {
}
