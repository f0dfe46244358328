/*
 * Sends messages through a Comm object and reports each outcome to subscribed listeners as
 * SUCCESS, FAILED or TIMED_OUT. transmitMsg records the message by ID and starts a timeout timer
 * before sending. The Comm answers through commEventCallback, which resends failures until the
 * retry limit is reached. One timer and one retry counter serve the whole transmitter, so both
 * follow only the latest transmitMsg call.
 */
package com.caltavel.transmitter;

import com.caltavel.comm.Comm;
import com.caltavel.comm.event.CommEvent;
import com.caltavel.message.Message;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.log4j.Logger;

public class SimpleTimeOutTransmitter implements Transmitter {
    
    private static Logger LOG = Logger.getLogger(SimpleTimeOutTransmitter.class);
    /**
     * Timeout in milliseconds, 300000 by default (five minutes), read when transmitMsg schedules
     * the timer.
     */
    private long timeOutPeriod = 300000L;
    private int MAX_RETRIES = 5;
    private int RETRIES = 0;
    private ArrayList listeners;
    private Comm commObj;
    private Message lastMsgSend;
    private Timer timeOutTimer;
    private TimeOutTask timeOutTask;
    private String name;
    /**
     * Messages awaiting a Comm result, keyed by message ID; an entry is removed when its result
     * arrives.
     */
    private Map messageCabinet = Collections.synchronizedMap(new HashMap());
    
    public SimpleTimeOutTransmitter(String name, Comm commObj) {
        this.commObj = commObj;
        // Registers with the Comm immediately, so commObj must be non-null.
        this.commObj.addCommEventListener(this);
        listeners = new ArrayList();
        this.name = name;
    }
    
    public String getName() {
        return name;
    }
    
    public void setTimeout(long timeout) {
        this.timeOutPeriod = timeout;
    }
    
    public long getTimeout() {
        return this.timeOutPeriod;
    }
    
    public Message getTrasmittedMsg() {
        return lastMsgSend;
    }
    
    public void transmitMsg(Message msg) {
        RETRIES = 0;
        messageCabinet.put(msg.getHeader().getMessageID(), msg);
        lastMsgSend = msg;
        // Cancels any earlier message's timer before starting a new daemon timer, which does not
        // keep the JVM alive.
        cancelTimeOutTimer();
        timeOutTimer = new Timer(true);
        timeOutTask = new TimeOutTask(this);
        timeOutTimer.schedule(timeOutTask, timeOutPeriod);
        // The message is stored before sending, so a result arriving during sendMsg still finds
        // it.
        commObj.sendMsg(msg);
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
    
    private void fireTransmitEvent(TransmitEvent event) {
        int size = listeners.size();
        for (int i=0; i < size; i++) {
            ((TransmitEventListener)listeners.get(i)).transmitCallback(event);
        }
    }
    
    public void commEventCallback(CommEvent e) {
        LOG.debug("CommEvent Recived:" + e); //$NON-NLS-1$
        String userID = e.getUserID();
        String msgID = e.getMessageID();
        // Removing the entry means each result is handled once; results for unknown or already
        // handled IDs are ignored.
        Message msg = (Message) messageCabinet.remove(msgID);
        if (msg == null) {
            return;
        }
        if (e.getType().equals("SUCCESS")) { //$NON-NLS-1$
            LOG.debug("CommEvent.SUCCESS:" + msgID); //$NON-NLS-1$ //$NON-NLS-2$
            cancelTimeOutTimer();
            fireTransmitEvent(new TransmitEvent(this, TransmitEvent.SUCCESS, userID, msgID));
        } else if (e.getType().equals("FAILED_TO_SEND")) { //$NON-NLS-1$
            RETRIES++;
            LOG.info("Sending Msg failed [id=" + msg.getHeader().getMessageID() + ", retries=" + RETRIES + "]"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
            // With MAX_RETRIES 5, failures one to four trigger a resend and the fifth fires
            // FAILED, so a message is sent at most five times. The timeout timer keeps running
            // across resends.
            if (RETRIES < MAX_RETRIES) {
                LOG.info("ReSending Msg " + "[id=" + msg.getHeader().getMessageID() + ", retries=" + RETRIES + "]"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
                // keep the message tracked so the result of the resend is handled
                messageCabinet.put(msgID, msg);
                commObj.sendMsg(msg);
            } else {
                msg = null;
                cancelTimeOutTimer();
                fireTransmitEvent(new TransmitEvent(this, TransmitEvent.FAILED, userID, msgID));
            }
        } else {
            // The message was already removed, so later events for this ID are ignored.
            LOG.warn("CommEvent was recived but not processed [event=" + e + "]"); //$NON-NLS-1$ //$NON-NLS-2$
        }
    }
    
    protected void cancelTimeOutTimer() {
        if (timeOutTimer != null) {
            timeOutTimer.cancel();
            timeOutTimer = null;
        }
    }

    /**
     * Fires TIMED_OUT for the most recently sent message, with the task itself as source and an
     * empty user ID.
     */
    static class TimeOutTask extends TimerTask {
        private final SimpleTimeOutTransmitter transmitter;
        
        TimeOutTask(SimpleTimeOutTransmitter transmitter) {
            this.transmitter = transmitter;
        }
        
        public void run() {
            transmitter.fireTransmitEvent(
            new TransmitEvent(this, TransmitEvent.TIMED_OUT, "", //$NON-NLS-1$
            transmitter.lastMsgSend.getHeader().getMessageID())
            );
        }
    }
}
