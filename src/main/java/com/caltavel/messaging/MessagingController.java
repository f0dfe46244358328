package com.caltavel.messaging;

import com.caltavel.comm.Comm;
import com.caltavel.mailbox.Mailboxes;
import com.caltavel.mailbox.Outbox;
import com.caltavel.message.Message;

/**
 * The messages between the local user and one peer (its id): what is sent to the peer waits in
 * the peer's outbox and leaves it one at a time. The outbox of a held controller (a person who
 * gets e-mail updates) keeps its messages until it is released.
 */
public class MessagingController
{
    private String id;
    private Mailboxes mailboxes;
    private boolean held;

    public MessagingController(String id, Comm comm)
    {
        this(id, comm, false);
    }

    public MessagingController(String id, Comm comm, boolean held)
    {
        this.id = id;
        this.held = held;
        // Each controller owns one outbox, bound to the peer id and the comm.
        this.mailboxes = new Mailboxes(new Outbox(id, comm));
    }

    public boolean isHeld()
    {
        return held;
    }

    /** Sends what waits in the outbox of a held controller. */
    public void release()
    {
        // held is never cleared, so messages sent after a release wait for the next release.
        mailboxes.getOutbox().sendNext();
    }

    public String getID()
    {
        return id;
    }

    public Mailboxes getMailboxes()
    {
        return mailboxes;
    }

    /** Puts the message in the peer's outbox and, unless held, sends what waits there. */
    public void send(Message msg)
    {
        mailboxes.getOutbox().add(msg);
        // A held controller only queues; nothing leaves until release is called.
        if (!held)
            mailboxes.getOutbox().sendNext();
    }

    /** Whether a message is on its way to the peer. */
    public boolean isLocked()
    {
        return mailboxes.getOutbox().isSending();
    }

    /** Gives up waiting for the message on its way, so that the outbox sends again. */
    public void reset()
    {
        mailboxes.getOutbox().reset();
    }
}
