package com.caltavel.controllers;

public class InvitationController {
}
