package com.caltavel.event;

import java.util.EventObject;

/**
 * Event sent by a CanvasLoader to its CanvasLoadListeners: the state is 0 when the load starts,
 * 3 when it has finished, and the loader's own step in between.
 * @see CanvasLoadListener
 * @see com.caltavel.CanvasLoader
 */
public class CanvasLoadEvent extends EventObject
{
    /** The length given when the size of what is loaded is not known. */
    public static final int UNKNOWN_LENGTH = -1;

    private int state;
    /**
     * Nothing in this class sets length or loaded, so getLength gives UNKNOWN_LENGTH and getLoaded
     * gives 0.
     */
    private int length = UNKNOWN_LENGTH;
    private int loaded;

    public CanvasLoadEvent(Object source, int state)
    {
        super(source);
        this.state = state;
    }

    public int getState()
    {
        return state;
    }

    public int getLength()
    {
        return length;
    }

    public int getLoaded()
    {
        return loaded;
    }
}
