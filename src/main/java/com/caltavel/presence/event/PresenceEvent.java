package com.caltavel.presence.event;

import com.garretor.jxta.presence.PresenceData;

import java.util.EventObject;

/**
 * A change of who is online, sent by the PresenceManager: a peer came (1), left (2) or changed its
 * presence (3), or came in a bulk announcement of the peers online (4, one event a peer).
 */
public class PresenceEvent extends EventObject
{
    /**
     * The codes passed as type and returned by getType.
     */
    public static final int ADDED = 1;
    public static final int REMOVED = 2;
    public static final int CHANGED = 3;
    public static final int BULK_ADDED = 4;

    private int type;
    private PresenceData presenceData;

    /**
     * The type is not checked against these codes.
     */
    public PresenceEvent(Object source, int type, PresenceData presenceData)
    {
        super(source);
        this.type = type;
        this.presenceData = presenceData;
    }

    public int getType()
    {
        return type;
    }

    public PresenceData getPresenceData()
    {
        return presenceData;
    }
}
