/*
 * Keeps messages in a synchronized list, adding at the tail and removing from the head, so getMsg
 * returns the oldest first, or null when empty.
 */
package com.caltavel.message;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MessageQueueImpl implements MessageQueue {

    protected List msgs = Collections.synchronizedList(new ArrayList());

    public Message getMsg() {
        // Holding the list's lock keeps the empty check and remove(0) together, so another thread
        // cannot take the last message between them.
        synchronized(msgs) {
            if(msgs.isEmpty() == false)
                return (Message)msgs.remove(0);
            else
                return null;
        }
    }

    public void putMsg(Message msg) {
        msgs.add(msg);
    }

    public int getLength() {
        return msgs.size();
    }

}
