package com.caltavel.presence;

import com.caltavel.comm.JxtaComm;
import com.caltavel.comm.event.CommEvent;
import com.caltavel.comm.event.CommEventListener;
import com.caltavel.presence.event.PresenceEvent;
import com.caltavel.user.User;

import com.garretor.jxta.presence.PeerPresence;
import com.garretor.jxta.presence.PresenceData;
import com.garretor.jxta.presence.PresenceListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * Who is online: it follows the peer presence of the JXTA network once the network has started,
 * keeps the presence of each peer online (by peer id, as the peer presence does: a peer that leaves
 * may be known by its peer id alone), and tells its listeners of each change.
 */
public class PresenceManager implements PresenceListener, CommEventListener
{
    /**
     * Returned by getStatus for anyone not online or with no status. isOnline compares against
     * this text, so a status that is literally "Offline" counts as offline.
     */
    public static final String OFFLINE = "Offline";

    private JxtaComm comm;
    private User localUser;
    private PeerPresence peerPresence;
    private final Map online = new HashMap();
    /**
     * A Vector, so each add, remove and toArray is synchronized on its own; fire works on a copy.
     */
    private final List listeners = new Vector();

    public PresenceManager(JxtaComm comm, User localUser)
    {
        this.comm = comm;
        this.localUser = localUser;
        // Registered from the constructor, so presence is followed only after a STARTED event.
        comm.addCommEventListener(this);
    }

    /** The user of the profile the program has loaded. */
    public void setLocalUser(User localUser)
    {
        this.localUser = localUser;
    }

    /** Starts following the peer presence when the network has started, and stops when it stops. */
    public void commEventCallback(CommEvent e)
    {
        // The null check makes a repeated STARTED do nothing while a peer presence is held.
        if (CommEvent.STARTED.equals(e.getType()) && peerPresence == null) {
            peerPresence = comm.getPeerPresence();
            if (peerPresence != null) {
                // with the presence that arrived while the network was starting
                synchronized (peerPresence) {
                    peerPresence.addPresenceListener(this);
                    bulkPeerAdd(peerPresence.getPeerGroupPeers());
                }
            }
        } else if (CommEvent.STOPPED.equals(e.getType()) && peerPresence != null) {
            peerPresence.removePresenceListener(this);
            peerPresence = null;
            List gone;
            // Copied and cleared under the lock; the REMOVED events are fired after it is
            // released.
            synchronized (online) {
                gone = new ArrayList(online.values());
                online.clear();
            }
            // every listener reads the data of the peer an event is about
            for (int i = 0; i < gone.size(); i++)
                fire(PresenceEvent.REMOVED, (PresenceData) gone.get(i));
        }
    }

    public void addPresenceListener(com.caltavel.presence.event.PresenceListener l)
    {
        // Registering the same listener twice has no effect.
        if (!listeners.contains(l))
            listeners.add(l);
    }

    public void removePresenceListener(com.caltavel.presence.event.PresenceListener l)
    {
        listeners.remove(l);
    }

    /**
     * Listeners run on the caller's thread in registration order. One that throws stops delivery
     * to the listeners after it.
     */
    protected void fire(int type, PresenceData pd)
    {
        PresenceEvent e = new PresenceEvent(this, type, pd);
        Object[] list = listeners.toArray();
        for (int i = 0; i < list.length; i++)
            ((com.caltavel.presence.event.PresenceListener) list[i]).presenceEvent(e);
    }

    public void peerAdded(PresenceData pd)
    {
        synchronized (online) {
            // Keyed by peer ID, so a repeated add for a peer replaces its data and fires ADDED
            // again.
            online.put(pd.getPeerID(), pd);
        }
        fire(PresenceEvent.ADDED, pd);
    }

    public void peerRemoved(PresenceData pd)
    {
        synchronized (online) {
            // A peer that is not held still fires REMOVED.
            online.remove(pd.getPeerID());
        }
        fire(PresenceEvent.REMOVED, pd);
    }

    public void peerPresenceChanged(PresenceData pd)
    {
        synchronized (online) {
            online.put(pd.getPeerID(), pd);
        }
        fire(PresenceEvent.CHANGED, pd);
    }

    /**
     * All peers are stored before any event is fired. A listener that reads getOnlineUsersData
     * during the first BULK_ADDED therefore already sees the whole batch.
     */
    public void bulkPeerAdd(HashMap peers)
    {
        synchronized (online) {
            for (Iterator it = peers.values().iterator(); it.hasNext();) {
                PresenceData pd = (PresenceData) it.next();
                online.put(pd.getPeerID(), pd);
            }
        }
        for (Iterator it = peers.values().iterator(); it.hasNext();)
            fire(PresenceEvent.BULK_ADDED, (PresenceData) it.next());
    }

    /** The presence data of everyone online. */
    public List getOnlineUsersData()
    {
        synchronized (online) {
            return new ArrayList(online.values());
        }
    }

    /** The presence of the user with this id or e-mail address, or null when not online. */
    public PresenceData getOnlineUsersPresenceData(String id)
    {
        synchronized (online) {
            PresenceData pd = null;
            // Stops at the first match. With several matches, which one is found depends on
            // HashMap order. id must not be null.
            for (Iterator it = online.values().iterator(); pd == null && it.hasNext();) {
                PresenceData p = (PresenceData) it.next();
                if (id.equals(p.getID()) || id.equals(p.getEmail()))
                    pd = p;
            }
            return pd;
        }
    }

    /** The presence status of the user with this id or e-mail address; Offline when not online. */
    public String getStatus(String id)
    {
        PresenceData pd = getOnlineUsersPresenceData(id);
        return pd == null || pd.getStatus() == null ? OFFLINE : pd.getStatus();
    }

    public boolean isOnline(String id)
    {
        return !OFFLINE.equals(getStatus(id));
    }

    /** Whether this presence is the local user's own. */
    public boolean isLocalPresence(String id)
    {
        // Needs a local user; either its ID or its public ID matches.
        return localUser.getID().equals(id) || localUser.getPublicID().equals(id);
    }

    public boolean isLocalUserOnline()
    {
        return peerPresence != null;
    }
}
