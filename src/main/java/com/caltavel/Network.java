/*
 * Wraps a Comm, registering itself as the comm's listener on construction, and turns each
 * CommEvent it reports into a NetworkEvent for every network listener. start and stop pass
 * straight to the comm. The running flag changes only in the comm's callbacks, so it follows what
 * the comm last reported, not which method was called.
 */
package com.caltavel;

import com.caltavel.comm.Comm;
import com.caltavel.comm.JxtaComm;
import com.caltavel.comm.event.CommEvent;
import com.caltavel.comm.event.CommEventListener;
import com.caltavel.event.NetworkEvent;
import com.caltavel.event.NetworkListener;

import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

/**
 * The peer-to-peer network of the program (its JXTA comm): it starts and stops the
 * comm and tells its listeners of the comm's state as NetworkEvents.
 */
public class Network implements CommEventListener
{
    /**
     * Keys are CommEvent types and values are NetworkEvent codes; both IDLE and FINISHED_SENDING
     * become IDLE, and a type left out of the table is never passed on.
     */
    private static final Map TYPES = new HashMap();
    static {
        TYPES.put(CommEvent.STARTING, Integer.valueOf(NetworkEvent.STARTING));
        TYPES.put(CommEvent.STOPPED, Integer.valueOf(NetworkEvent.STOPPED));
        TYPES.put(CommEvent.RECEIVING, Integer.valueOf(NetworkEvent.RECEIVING));
        TYPES.put(CommEvent.SENDING, Integer.valueOf(NetworkEvent.SENDING));
        TYPES.put(CommEvent.IDLE, Integer.valueOf(NetworkEvent.IDLE));
        TYPES.put(CommEvent.FINISHED_SENDING, Integer.valueOf(NetworkEvent.IDLE));
        TYPES.put(CommEvent.STARTED, Integer.valueOf(NetworkEvent.STARTED));
        TYPES.put(CommEvent.STOPPING, Integer.valueOf(NetworkEvent.STOPPING));
        TYPES.put(CommEvent.FAILED_TO_START, Integer.valueOf(NetworkEvent.FAILED_TO_START));
        TYPES.put(CommEvent.CONNECTING_TO_PEER, Integer.valueOf(NetworkEvent.CONNECTING_TO_PEER));
        TYPES.put(CommEvent.FAILED_TO_CONNECT_TO_PEER, Integer.valueOf(NetworkEvent.FAILED_TO_CONNECT_TO_PEER));
        TYPES.put(CommEvent.UNABLE_TO_SEND_MESSAGES, Integer.valueOf(NetworkEvent.UNABLE_TO_SEND_MESSAGES));
        TYPES.put(CommEvent.UNABLE_TO_RECEIVE_MESSAGES, Integer.valueOf(NetworkEvent.UNABLE_TO_RECEIVE_MESSAGES));
    }

    private Comm comm;
    /**
     * True only after a STARTED event, and false again after STOPPED or FAILED_TO_START; other
     * events leave it as it is.
     */
    private boolean running;
    private final Vector listeners = new Vector();

    public Network(Comm comm)
    {
        this.comm = comm;
        comm.addCommEventListener(this);
    }

    public Comm getComm()
    {
        return comm;
    }

    public void start()
    {
        comm.start();
    }

    public void stop()
    {
        comm.stop();
    }

    public boolean isRunning()
    {
        return running;
    }

    /** Whether the network has no message left to send or take in. */
    public boolean canStop()
    {
        // A comm of any other kind offers no check of pending messages, so it can always stop.
        return !(comm instanceof JxtaComm) || ((JxtaComm) comm).canStop();
    }

    /** Shuts the network down; one that never started has nothing to shut. */
    public void dispose()
    {
        // A running JxtaComm is disposed rather than stopped, and a network that is not running
        // calls neither; the network is taken off the comm either way.
        if (running && comm instanceof JxtaComm)
            ((JxtaComm) comm).dispose();
        else if (running)
            comm.stop();
        comm.removeCommEventListener(this);
    }

    public void addNetworkListener(NetworkListener l)
    {
        // Duplicates are skipped so that a listener hears each event once.
        if (!listeners.contains(l))
            listeners.add(l);
    }

    public void removeNetworkListener(NetworkListener l)
    {
        listeners.remove(l);
    }

    public void commEventCallback(CommEvent e)
    {
        Integer type = (Integer) TYPES.get(e.getType());
        if (type == null)
            return;
        if (type.intValue() == NetworkEvent.STARTED)
            running = true;
        else if (type.intValue() == NetworkEvent.STOPPED || type.intValue() == NetworkEvent.FAILED_TO_START)
            running = false;
        // The user id is used when it is set and not empty; a null or empty one makes the notes
        // the message.
        String message = e.getUserID() != null && e.getUserID().length() > 0 ? e.getUserID() : e.getNotes();
        NetworkEvent event = new NetworkEvent(this, type.intValue(), message);
        // A copy, so a listener that adds or removes listeners while it is being notified does not
        // upset the loop.
        Object[] list = listeners.toArray();
        for (int i = 0; i < list.length; i++)
            ((NetworkListener) list[i]).networkChanged(event);
    }
}
