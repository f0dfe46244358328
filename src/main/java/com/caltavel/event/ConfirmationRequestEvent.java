package com.caltavel.event;

import java.util.EventObject;

/**
 * Asks a listener to confirm something about its source (for example a user to convert).
 */
public class ConfirmationRequestEvent extends EventObject
{
    /**
     * Carries only the source. The listener works out from it what to confirm.
     */
    public ConfirmationRequestEvent(Object source)
    {
        super(source);
    }
}
