/*
 * Callbacks that are notified with a MessageEvent when a message is received, added or removed.
 */
package com.caltavel.message.event;

import java.util.EventListener;

/**
 * @see com.caltavel.message.event.MessageEvent
 */
public interface MessageListener extends EventListener {
    
    public void messageReceived(MessageEvent e);
    public void messageAdded(MessageEvent e);
    public void messageRemoved(MessageEvent e);
}
