/*
 * Sends messages over a replaceable Comm object and, as a CommEventListener, receives its results
 * to report them to subscribed TransmitEventListener objects.
 */
package com.caltavel.transmitter;

import com.caltavel.comm.Comm;
import com.caltavel.comm.event.CommEventListener;
import com.caltavel.message.Message;

public interface Transmitter extends CommEventListener {
    
    /**
     * Type keys that TransmitterFactory uses to pick an implementation.
     */
    public static final String SIMPLE = "SIMPLE"; //$NON-NLS-1$
    public static final String SIMPLE_TIME_OUT = "SIMPLE_TIME_OUT"; //$NON-NLS-1$
        
    public void transmitMsg(Message msg);
    public String getName();
    public Comm getCommObject();
    public void setCommObject(Comm commObj);
    
    public void subscribeToTransmitEvents(TransmitEventListener listener);
    public void unsubscribeToTransmitEvents(TransmitEventListener listener);
}
