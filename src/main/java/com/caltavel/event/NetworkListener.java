package com.caltavel.event;

import java.util.EventListener;

/**
 * Told of the changes of the network's state.
 */
public interface NetworkListener extends EventListener
{
    /**
     * Called for every state change. getType gives the NetworkEvent code.
     */
    public void networkChanged(NetworkEvent e);
}
