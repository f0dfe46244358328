package com.caltavel.event;

import java.util.EventListener;

/**
 * Answers a ConfirmationRequestEvent: true when the request is confirmed.
 */
public interface ConfirmationRequestListener extends EventListener
{
    /**
     * Answered synchronously. The decision is the return value, not a later event.
     */
    public boolean confirmRequest(ConfirmationRequestEvent e);
}
