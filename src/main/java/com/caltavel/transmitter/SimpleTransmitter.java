/*
 * Sends messages through a Comm object and turns each Comm result into a TransmitEvent for
 * subscribed listeners. Pending messages are kept by ID in a map guarded by its own lock.
 * commEventCallback removes the matching entry and hands delivery to an EventSender, which runs on
 * the AWT event thread or, if scheduling there throws, on a thread of its own.
 */
package com.caltavel.transmitter;

import com.caltavel.comm.Comm;
import com.caltavel.comm.event.CommEvent;
import com.caltavel.message.Message;

import java.awt.EventQueue;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

public class SimpleTransmitter implements Transmitter, Serializable {

    private static Logger LOG = Logger.getLogger(SimpleTransmitter.class);

    private String name = null;
    /**
     * Transient, so subscribed listeners are left out when the transmitter is serialized.
     */
    private transient ArrayList listeners;
    private Comm commObj;
    private Map messageCabinet = new HashMap();

    public SimpleTransmitter(String name, Comm commObj) {
        this.commObj = commObj;
        this.commObj.addCommEventListener(this);
        listeners = new ArrayList();
        this.name = name;
    }

    public SimpleTransmitter(Comm commObj) {
        this(null, commObj);
    }

    public String getName() {
        if (name != null) {
            // For example, name "Main" gives "Main - com.caltavel.transmitter.SimpleTransmitter";
            // without a name only the class name is returned.
            return name + " - " + getClass().getName(); //$NON-NLS-1$
        }
        return getClass().getName();
    }

    public void transmitMsg(Message msg) {
        // The put and the send share a lock with commEventCallback, so a result cannot be looked
        // up before its message is recorded.
        synchronized(messageCabinet) {
            messageCabinet.put(msg.getHeader().getMessageID(), msg);
            LOG.debug("------ SEND MESSAGE ID: " + msg.getHeader().getMessageID()); //$NON-NLS-1$
            commObj.sendMsg(msg);
        }
    }

    public Comm getCommObject() {
        return commObj;
    }

    public void setCommObject(Comm commObj) {
        if (this.commObj != null) {
            this.commObj.removeCommEventListener(this);
        }
        this.commObj = commObj;
        this.commObj.addCommEventListener(this);
    }

    public void subscribeToTransmitEvents(TransmitEventListener listener) {
        listeners.add(listener);
    }

    public void unsubscribeToTransmitEvents(TransmitEventListener listener) {
        listeners.remove(listener);
    }

    private synchronized void fireTransmitEvent(TransmitEvent event) {
        int size = listeners.size();
        // Listeners are notified from the most recently subscribed to the first.
        for (int i = size - 1; i >= 0; i--) {
            ((TransmitEventListener)listeners.get(i)).transmitCallback(event);
        }
    }

    public void commEventCallback(CommEvent e) {
        String userID = e.getUserID();
        String msgID = e.getMessageID();
        Message msg;
        synchronized(messageCabinet) {
            msg = (Message) messageCabinet.remove(msgID);
        }
        // Results for unknown or already handled message IDs are dropped, so each message yields
        // at most one event.
        if (msg == null) {
            return;
        }

        try {
            EventQueue.invokeLater(new EventSender(this, e.getType(), userID, msgID));
        } catch (Exception x) {
            new EventSender(this, e.getType(), userID, msgID).start();
        }
    }

    class EventSender extends Thread {

        SimpleTransmitter t;
        String eventID;
        String userID;
        String msgID;


        public EventSender(SimpleTransmitter t, String eventID, String userID, String msgID) {
            this.t = t;
            this.eventID = eventID;
            this.userID = userID;
            this.msgID = msgID;
        }

        /**
         * Only FAILED_TO_SEND and SUCCESS produce an event; any other Comm result type is dropped,
         * although its message was already removed.
         */
        public void run() {
            if (eventID.equals("FAILED_TO_SEND")) { //$NON-NLS-1$
                fireTransmitEvent(new TransmitEvent(t, TransmitEvent.FAILED, userID, msgID));
            } else if (eventID.equals("SUCCESS")) { //$NON-NLS-1$
                fireTransmitEvent(new TransmitEvent(t, TransmitEvent.SUCCESS, userID, msgID));
            }
        }

    }
}
