package com.caltavel.event;

import java.util.EventObject;

/**
 * Sent by the Application once it has loaded.
 */
public class ApplicationEvent extends EventObject
{
    /**
     * Carries no data beyond the source that has finished loading.
     */
    public ApplicationEvent(Object source)
    {
        super(source);
    }
}
