package com.caltavel.presence.event;

public class PresenceEvent {
}
