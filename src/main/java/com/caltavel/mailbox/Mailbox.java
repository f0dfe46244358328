package com.caltavel.mailbox;

import com.caltavel.mailbox.event.MailboxEvent;
import com.caltavel.mailbox.event.MailboxListener;

import java.util.List;
import java.util.Vector;

/**
 * The messages kept for one peer (its id), of one type ("outbox", "inbox"), and the listeners
 * told of their changes.
 */
public abstract class Mailbox
{
    private String id;
    private final List listeners = new Vector();

    protected Mailbox(String id)
    {
        this.id = id;
    }

    public String getID()
    {
        return id;
    }

    public abstract String getType();

    public abstract int size();

    public void addMailboxListener(MailboxListener l)
    {
        // A listener is kept once; adding it again does not make it called twice.
        if (!listeners.contains(l))
            listeners.add(l);
    }

    public void removeMailboxListener(MailboxListener l)
    {
        listeners.remove(l);
    }

    protected void fireMailboxEvent(String type)
    {
        MailboxEvent e = new MailboxEvent(this, type);
        // Dispatch runs over a copy, so a listener may add or remove listeners while being called.
        Object[] list = listeners.toArray();
        for (int i = 0; i < list.length; i++)
            ((MailboxListener) list[i]).mailboxEvent(e);
    }
}
