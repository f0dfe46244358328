package com.caltavel.presence.event;

public interface PresenceListener {
}
