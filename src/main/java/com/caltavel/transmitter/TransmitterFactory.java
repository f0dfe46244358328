package com.caltavel.transmitter;

import com.caltavel.comm.Comm;

import org.apache.log4j.Logger;

public final class TransmitterFactory {
    
    private static Logger LOG = Logger.getLogger(TransmitterFactory.class);
    
    /**
     *  Creates Transmitter base on the TYPE.
     *
     * @param name name of transmitter.
     * @param type type of transmitter.
     * @param commObj comm drive of transmitter.
     * @return transmitter base on the TYPE.
     */
    public static Transmitter createTransmitter(String name, String type, Comm commObj) {
        
        // A null type throws NullPointerException here, while an unknown type returns null.
        if (type.equals(Transmitter.SIMPLE)) {
            return new SimpleTransmitter(name, commObj);
        }
        if (type.equals(Transmitter.SIMPLE_TIME_OUT)) {
            return new SimpleTimeOutTransmitter(name, commObj);
        } else {
            return null;
        }
    }
    
    /**
     *  Creates Transmitter base on the TYPE.
     *
     * @param type type of transmitter.
     * @param commObj comm drive of transmitter.
     * @return transmitter base on the TYPE.
     */
    public static Transmitter createTransmitter(String type, Comm commObj) {
        // The default name is the type plus a suffix, so SIMPLE gives "SIMPLE Transmitter".
        return createTransmitter(type + " Transmitter", type, commObj); //$NON-NLS-1$
    }
}
