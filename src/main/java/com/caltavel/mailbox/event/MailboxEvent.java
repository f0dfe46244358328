package com.caltavel.mailbox.event;

import com.caltavel.mailbox.Mailbox;

import java.util.EventObject;

/**
 * A change of a mailbox: "Added", "Send", "Sent", "Failed" or "Removed".
 */
public class MailboxEvent extends EventObject
{
    private String type;

    public MailboxEvent(Mailbox mailbox, String type)
    {
        // The source is always a Mailbox, so the cast in getMailbox holds; a null mailbox makes
        // EventObject throw IllegalArgumentException.
        super(mailbox);
        this.type = type;
    }

    public Mailbox getMailbox()
    {
        return (Mailbox) getSource();
    }

    public String getType()
    {
        return type;
    }
}
