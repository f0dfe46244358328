/*
 * Outcome of a transmission reported to TransmitEventListener callbacks, carrying a result type
 * and the message and user IDs.
 */
package com.caltavel.transmitter;

import java.util.EventObject;

public class TransmitEvent extends EventObject {
    
    public static final String FAILED = "FAILED"; //$NON-NLS-1$
    public static final String SUCCESS = "SUCCESS"; //$NON-NLS-1$
    public static final String TIMED_OUT = "TIMED_OUT"; //$NON-NLS-1$
    
    /**
     * One of FAILED, SUCCESS or TIMED_OUT; the shown transmitters set the user ID to an empty
     * string for time-outs.
     */
    protected String type;
    protected String msgID;
    protected String userID;
    
    public TransmitEvent(Object source, String type, String userID, String msgID) {
        super(source);
        this.type = type;
        this.userID = userID;
        this.msgID = msgID;
    }
    
    public String getType() {
        return type;
    }
    
    public String getMessageID() {
        return msgID;
    }
    
    public String getUserID() {
        return userID;
    }
}
