package com.caltavel.event;

import java.util.EventObject;

/**
 * A change of the network's state, sent by com.caltavel.Network.
 */
public class NetworkEvent extends EventObject
{
    /**
     * The codes are not contiguous: 8, 9 and 11 are not defined here. A code should not be derived
     * by arithmetic on its neighbours.
     */
    public static final int STARTING = 1;
    public static final int STOPPED = 2;
    public static final int RECEIVING = 3;
    public static final int SENDING = 4;
    public static final int IDLE = 5;
    public static final int STARTED = 6;
    public static final int STOPPING = 7;
    public static final int FAILED_TO_START = 10;
    public static final int CONNECTING_TO_PEER = 12;
    public static final int FAILED_TO_CONNECT_TO_PEER = 13;
    public static final int UNABLE_TO_SEND_MESSAGES = 14;
    public static final int UNABLE_TO_RECEIVE_MESSAGES = 15;

    private int type;
    private String message;

    /**
     * Whether message is a peer's id or free text depends on type.
     */
    public NetworkEvent(Object source, int type, String message)
    {
        super(source);
        this.type = type;
        this.message = message;
    }

    public int getType()
    {
        return type;
    }

    /** The peer's id for the peer events, else the notes of the network. */
    public String getMessage()
    {
        return message;
    }
}
