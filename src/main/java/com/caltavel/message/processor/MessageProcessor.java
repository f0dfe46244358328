package com.caltavel.message.processor;

import com.caltavel.message.Message;

/**
 * A null return means the message was rejected, so callers must check before using it.
 */
public interface MessageProcessor {
    
    /**
     * Process the incoming message.
     *
     * @param msg incoming message.
     * @return incoming message if the process is successful; otherwise, return null.
     */
    public Message processMsg(Message msg);
}
