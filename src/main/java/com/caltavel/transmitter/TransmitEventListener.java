/*
 * Callback through which transmitters report each TransmitEvent to subscribers.
 */
package com.caltavel.transmitter;

import java.util.EventListener;

public interface TransmitEventListener extends EventListener {
    
    public void transmitCallback(TransmitEvent e);
}
