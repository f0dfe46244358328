package com.caltavel.mailbox;

/**
 * The mailboxes kept for one peer.
 */
public class Mailboxes
{
    /**
     * Only the outbox is kept; it is whatever the constructor was given.
     */
    private Outbox outbox;

    public Mailboxes(Outbox outbox)
    {
        this.outbox = outbox;
    }

    public Outbox getOutbox()
    {
        return outbox;
    }
}
