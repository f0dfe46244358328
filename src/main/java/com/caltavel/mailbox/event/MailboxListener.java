package com.caltavel.mailbox.event;

import java.util.EventListener;

/**
 * Told of the changes of a mailbox.
 */
public interface MailboxListener extends EventListener
{
    /**
     * Outbox calls this outside its lock, on the thread that made the change.
     */
    public void mailboxEvent(MailboxEvent e);
}
