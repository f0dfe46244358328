package com.caltavel.event;

import java.util.EventObject;

/**
 * Sent by a Model to its Observers after a change. The type is the data access code of the change
 * (com.caltavel.dataaccess.DataAccessConstants), or LOAD_PROJECT (901) when a model loads a
 * project.
 */
public class ModelUpdateEvent extends EventObject
{
    private int type;

    /**
     * The type is stored unchecked. Subclasses add the concept or user the change is about.
     */
    public ModelUpdateEvent(Object source, int type)
    {
        super(source);
        this.type = type;
    }

    public int getType()
    {
        return type;
    }
}
