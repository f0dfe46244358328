package com.caltavel.presence;

public class PresenceManager {
}
