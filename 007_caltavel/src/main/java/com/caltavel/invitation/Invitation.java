package com.caltavel.invitation;

public class Invitation {
}
