package com.caltavel.presence.event;

import java.util.EventListener;

/**
 * Told by the PresenceManager of the changes of who is online.
 */
public interface PresenceListener extends EventListener
{
    /**
     * Called on the thread that fires the event. A throw stops delivery to later listeners.
     */
    public void presenceEvent(PresenceEvent e);
}
