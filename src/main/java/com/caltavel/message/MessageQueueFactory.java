package com.caltavel.message;

/**
* The MessageQueueFactory class response for creating a message queue.
* It uses internal classes to implement the <code>MessageQueue</code> class.
*/
public final class MessageQueueFactory {

    /**
    * creates a new message queue instance.
    */
    public static MessageQueue createMessageQueue() {
        // Each call creates a new queue instance rather than returning a shared one.
        return new MessageQueueImpl();
    }
}
