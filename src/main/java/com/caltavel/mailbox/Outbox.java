package com.caltavel.mailbox;

import com.caltavel.comm.Comm;
import com.caltavel.comm.event.CommEvent;
import com.caltavel.comm.event.CommEventListener;
import com.caltavel.message.Message;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * The messages waiting to be sent to one peer, sent one at a time over the comm. Each message
 * stays until the comm reports it sent (SUCCESS); a failed one goes to the back of the box, so it
 * does not hold up the others. The listeners are told "Added", "Send", "Sent", "Failed" and
 * "Removed".
 */
public class Outbox extends Mailbox implements CommEventListener
{
    public static final String TYPE = "outbox";

    private Comm comm;
    private final LinkedList messages = new LinkedList();
    private Message sending;

    public Outbox(String id, Comm comm)
    {
        super(id);
        this.comm = comm;
        // From here on every comm event reaches commEventCallback, which drops results for
        // messages not on their way.
        comm.addCommEventListener(this);
    }

    public String getType()
    {
        return TYPE;
    }

    public synchronized int size()
    {
        return messages.size();
    }

    /** Whether a message has been handed to the comm and its result not yet reported. */
    public synchronized boolean isSending()
    {
        return sending != null;
    }

    public void add(Message msg)
    {
        synchronized (this) {
            messages.add(msg);
        }
        // Fired outside the lock, so a listener may call back into this outbox.
        fireMailboxEvent("Added");
    }

    public void remove(Message msg)
    {
        boolean removed;
        synchronized (this) {
            removed = messages.remove(msg);
            // Removing the message on its way clears sending, so its late result is ignored and
            // sendNext can send the next one.
            if (msg == sending)
                sending = null;
        }
        if (removed)
            fireMailboxEvent("Removed");
    }

    /** Sends the first message, unless one is on its way. */
    public void sendNext()
    {
        Message msg;
        synchronized (this) {
            if (sending != null || messages.isEmpty())
                return;
            // The message stays first in the list while on its way; getMessages relies on that.
            msg = sending = (Message) messages.getFirst();
        }
        fireMailboxEvent("Send");
        // Called outside the lock with sending already set, so a result reported before this
        // returns still finds its message.
        comm.sendMsg(msg);
    }

    /** The messages waiting, the one on its way first. */
    public synchronized List getMessages()
    {
        return new ArrayList(messages);
    }

    /** Takes out every message not on its way. */
    public List removeWaiting()
    {
        List waiting;
        synchronized (this) {
            waiting = new ArrayList(messages);
            // The message on its way stays in the box, so its result can still move or drop it.
            waiting.remove(sending);
            // Matched by equals; for MessageImpl that compares content, not message ID.
            messages.removeAll(waiting);
        }
        if (!waiting.isEmpty())
            fireMailboxEvent("Removed");
        return waiting;
    }

    /** Forgets the message on its way, so that sendNext sends again. */
    public synchronized void reset()
    {
        // The message stays first, so the next sendNext sends it again.
        sending = null;
    }

    public void commEventCallback(CommEvent e)
    {
        String result = e.getType();
        // Other comm events, such as "ADDED", are not send results.
        if (!CommEvent.SUCCESS.equals(result) && !CommEvent.FAILED.equals(result) && !CommEvent.FAILED_TO_SEND.equals(result))
            return;
        synchronized (this) {
            // Results are matched by message ID; a result for any other message is ignored.
            if (sending == null || !sending.getHeader().getMessageID().equals(e.getMessageID()))
                return;
            messages.remove(sending);
            if (!CommEvent.SUCCESS.equals(result))
                messages.addLast(sending);
            sending = null;
        }
        if (CommEvent.SUCCESS.equals(result)) {
            fireMailboxEvent("Sent");
            // Only success moves on by itself; after a failure nothing is sent until sendNext is
            // called again.
            sendNext();
        } else {
            fireMailboxEvent("Failed");
        }
    }
}
