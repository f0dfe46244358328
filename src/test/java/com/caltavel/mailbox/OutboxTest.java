/*
 * Drives a MessagingController for peer "pat" through a comm double that records each message it
 * is asked to send and can fire a result event for a given message. Two messages are sent, and
 * only the first goes out while the controller is locked. A reported failure unlocks the
 * controller, and sendNext then sends the second message. Each success sends the next queued
 * message, ending with the failed first one. The listener's log pins the exact order of outbox
 * events.
 */
package com.caltavel.mailbox;

import static org.junit.Assert.*;

import com.caltavel.comm.AbstractComm;
import com.caltavel.comm.event.CommEvent;
import com.caltavel.message.Message;
import com.caltavel.message.MessageFactory;
import com.caltavel.messaging.MessagingController;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * A peer's outbox sends one message at a time and keeps it until the comm reports the result: a
 * sent one leaves and the next goes, a failed one waits behind the others.
 */
public class OutboxTest {

    /**
     * Keeps sent messages in a list instead of sending them; result() plays the network's answer
     * back to the listeners.
     */
    static class RecordingComm extends AbstractComm {
        final List<Message> sent = new ArrayList<Message>();
        public void start() {}
        public void stop() {}
        public void sendMsg(Message msg) { sent.add(msg); }
        void result(String type, Message msg) {
            // The event carries the peer "pat" and the message id, which the outbox uses to match
            // the result to the message it holds.
            fireCommEvent(new CommEvent(this, type, "pat", msg.getHeader().getMessageID(), ""));
        }
    }

    private Message msg(String text) {
        return MessageFactory.createMsg(Message.CONTENT, "alex", new String[] { "pat" }, "note", text, null);
    }

    @Test
    public void messagesLeaveOneAtATimeAndAFailedOneWaitsBehindTheOthers() {
        RecordingComm comm = new RecordingComm();
        MessagingController toPat = new MessagingController("pat", comm);
        Outbox outbox = toPat.getMailboxes().getOutbox();
        final List<String> events = new ArrayList<String>();
        outbox.addMailboxListener(e -> events.add(e.getType()));
        Message first = msg("one"), second = msg("two");

        toPat.send(first);
        toPat.send(second);
        // Only one message was handed to the comm; the second waits, yet both count toward the
        // outbox size of 2.
        assertEquals(1, comm.sent.size());
        assertTrue(toPat.isLocked());
        assertEquals(2, outbox.size());

        comm.result(CommEvent.FAILED_TO_SEND, first);
        assertFalse(toPat.isLocked());
        // After a failure nothing goes out by itself, so sendNext has to start the next send.
        outbox.sendNext();
        assertSame(second, comm.sent.get(1));
        comm.result(CommEvent.SUCCESS, second);
        // The success of the second message triggers the next send, and the failed first message,
        // now queued behind it, goes out.
        assertSame(first, comm.sent.get(2));
        comm.result(CommEvent.SUCCESS, first);
        assertEquals(0, outbox.size());
        // Each send adds "Added", each handover to the comm "Send", and each result "Failed" or
        // "Sent".
        assertEquals(java.util.Arrays.asList("Added", "Send", "Added", "Failed", "Send", "Sent", "Send", "Sent"), events);
    }
}
