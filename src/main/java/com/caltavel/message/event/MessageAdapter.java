/*
 * Empty implementations of all MessageListener callbacks, so subclasses override only the ones
 * they need.
 */
package com.caltavel.message.event;

/**
 * @see com.caltavel.message.event.MessageEvent
 */
public class MessageAdapter implements MessageListener {

    public void messageReceived(MessageEvent e) {
    }

    public void messageAdded(MessageEvent e) {
    }

    public void messageRemoved(MessageEvent e) {
    }
}
