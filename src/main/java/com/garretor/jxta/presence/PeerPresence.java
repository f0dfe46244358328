/*
 * Tracks which peers of a JXTA peer group are online and broadcasts changes over two propagate
 * pipes whose IDs are computed from the group ID. One pipe carries single "on", "off" and "status"
 * messages; the other carries a newline-separated list of every known peer. start must run before
 * any announce or send method, because it sets the group, opens the pipes and registers a
 * rendezvous listener; stop undoes this and reports each known peer as removed. Rendezvous events
 * schedule bulk sends on rendezvous peers or re-announce the local peer on others. Each incoming
 * pipe message is handled on its own thread, serialized on the instance lock that bulkAnnounce
 * also holds, and updates peerGroupPeers before notifying the PresenceListeners.
 */
package com.garretor.jxta.presence;

import com.garretor.jxta.util.MD5ID;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import net.jxta.endpoint.Message;
import net.jxta.endpoint.MessageElement;
import net.jxta.endpoint.StringMessageElement;
import net.jxta.id.ID;
import net.jxta.peergroup.PeerGroup;
import net.jxta.pipe.InputPipe;
import net.jxta.pipe.OutputPipe;
import net.jxta.pipe.PipeMsgEvent;
import net.jxta.pipe.PipeMsgListener;
import net.jxta.protocol.PeerAdvertisement;
import net.jxta.protocol.PipeAdvertisement;
import net.jxta.rendezvous.RendezvousEvent;
import net.jxta.rendezvous.RendezvousListener;
import net.jxta.util.AdvertisementUtilities;

import org.apache.log4j.Logger;

/**
 *  This class handles all announcements for updates to its peers.
 */

public class PeerPresence {
    private static final Logger LOG = Logger.getLogger(PeerPresence.class.getName());

    private final static String peerTag = "P";
    private final static String nameTag = "N";

    /**
     * Cached text of the bulk list. bulkAnnounce rebuilds it when null, and every incoming message
     * sets it back to null, so the next bulk send reflects what the messages changed.
     */
    protected StringBuffer buff = null;
    /**
     * Every peer currently believed online, the local one included, keyed by its peer ID string.
     */
    protected HashMap peerGroupPeers = new HashMap();
    /**
     * Peers announced from this node through addPeer; removePeer sends "off" only for peers found
     * here.
     */
    protected HashMap localPeers = new HashMap();

    protected InputPipe announceIn = null;
    protected OutputPipe announceOut = null;
    protected InputPipe bulkIn = null;
    protected OutputPipe bulkOut = null;

    protected PeerGroup peerGroup;
    protected String thisPeerID;

    protected PipeAdvertisement bulkPipeAdvertisement;

    protected ArrayList presenceListeners = new ArrayList();

    protected PresenceData localPresenceData;
    protected RDVListener rdvListener;
    /**
     * True only when the java.awt.headless property is exactly "true"; an absent property counts
     * as "false".
     */
    boolean headless;

    /**
     * Maps each pending Delay to the Timer that will fire it. Entries are added only when the map
     * is empty, so scheduleBulkAnnounce keeps at most one pending bulk send.
     */
    Map bulkTaskTimerQueue = new HashMap();

    /**
     * Listener for the bulk input pipe; the announce pipe gets its own InputListener instance, but
     * both hand events to the same handling code.
     */
    InputListener inputListener = new InputListener();

    /**
     *  Default constructor
     */

    public PeerPresence() {
        headless = "true".equals(System.getProperty("java.awt.headless",
                "false"));
    }

    /**
     * Any previous peer lists are discarded first, so a restart begins with only the local peer.
     */
    public void start(PeerGroup peerGroup, PresenceData localPresenceData) {
        peerGroupPeers.clear();
        localPeers.clear();
        this.peerGroup = peerGroup;
        this.localPresenceData = localPresenceData;

        // The local ID is stored in the maps before any pipe opens, so take() can already
        // recognise this peer's own "on" message by comparing with thisPeerID.
        thisPeerID = peerGroup.getPeerID().toString();
        localPresenceData.setPeerID(thisPeerID);
        peerGroupPeers.put(localPresenceData.getPeerID(), localPresenceData);
        localPeers.put(localPresenceData.getPeerID(), localPresenceData);

        if (rdvListener != null) {

            // listener kept from an earlier start

        } else {
            // The same listener object is kept across restarts, so stop always removes the
            // instance that start added.
            rdvListener = new RDVListener();
        }
        peerGroup.getRendezVousService().addListener(rdvListener);

        // The bulk pipe ID is computed from the group ID and two fixed strings rather than
        // discovered, and a propagate pipe sends each message to every listening member of the
        // group.
        ID bulkPipeID = MD5ID.createPipeID(peerGroup.getPeerGroupID(),
                "RDV bulk", "status pipe");
        String type = "JxtaPropagate";
        bulkPipeAdvertisement = AdvertisementUtilities.createPipeAdvertisement(
                bulkPipeID, type);
        // bulkPipeAdvertisement must be set before these calls, because both bulk pipe methods
        // read it.
        startBulkPipeIn();
        startBulkPipeOut();
        startAnnouncePipe();

        // only rendezvous peers can be asked and return bulk announcements.

        if (peerGroup.isRendezvous()) {
            // Only rendezvous peers schedule a first bulk send, five seconds after start.
            scheduleBulkAnnounce(5000);
        }
        // The local peer is announced only if its email passes the check in addPeer; otherwise it
        // stays in both maps without an "on" message.
        addPeer(localPresenceData);
    }

    public void stop() {
        if (peerGroup == null) {
            return;
        }

        // Remove the RDV listener
        //
        peerGroup.getRendezVousService().removeListener(rdvListener);

        // Stop all pipes
        //
        stopBulkPipeIn();
        stopBulkPipeOut();
        stopAnnouncePipe();

        // Clean out the peer list.
        //
        Collection c = peerGroupPeers.values();
        // Values are copied to an array first, so removing entries from the map inside the loop
        // leaves the iteration intact. Every listener gets peerRemoved for every peer, the local
        // one included.
        PresenceData[] pd = new PresenceData[c.size()];
        c.toArray(pd);

        for (int i = 0; i < pd.length; i++) {
            PresenceData presenceData = pd[i];
            peerGroupPeers.remove(presenceData.getPeerID());
            for (int j = 0; j < presenceListeners.size(); j++) {
                PresenceListener presenceListener = (PresenceListener) presenceListeners
                        .get(j);
                presenceListener.peerRemoved(presenceData);
            }
        }
    }

    /**
     * Returns null when the ID is not in the peer list.
     */
    public PresenceData get(String peerID) {
        return (PresenceData) peerGroupPeers.get(peerID);
    }

    /**
     * Returns the live map itself, not a copy; changes made by callers affect this object's state.
     */
    public HashMap peerGroupPeers() {
        return peerGroupPeers;
    }

    public HashMap getPeerGroupPeers() {
        return peerGroupPeers;
    }

    public HashMap getLocalPeers() {
        return localPeers;
    }

    public void addPresenceListener(PresenceListener listener) {
        presenceListeners.add(listener);
    }

    public void removePresenceListener(PresenceListener listener) {
        presenceListeners.remove(listener);
    }

    protected void addPeer(PresenceData presenceData) {
        // An '@' must appear after at least one character: "a@b" passes, while "@b" and "ab" are
        // skipped entirely, with no map update and no message.
        if (presenceData.getEmail().indexOf('@') > 0) {
            localPeers.put(presenceData.getPeerID(), presenceData);
            peerGroupPeers.put(presenceData.getPeerID(), presenceData);
            sendMessage(announceOut, "on", presenceData);
        }
    }

    /**
     * peerGroupPeers is always cleared of the peer, but the "off" message goes out only for a peer
     * that this node itself added.
     */
    protected void removePeer(PresenceData presenceData) {
        if (localPeers.containsKey(presenceData.getPeerID())) {
            localPeers.remove(presenceData.getPeerID());
            sendMessage(announceOut, "off", presenceData);
        }
        peerGroupPeers.remove(presenceData.getPeerID());
    }

    protected void scheduleBulkAnnounce() {
        // Default delay of 40 seconds, used for rendezvous connect and reconnect events.
        scheduleBulkAnnounce(40000);
    }

    /**
     * Timer task for one scheduled bulk send. It removes its own queue entry afterwards, so the
     * next scheduleBulkAnnounce call finds the queue empty and can schedule again.
     */
    protected class BulkTask extends TimerTask {
        Delay delay;

        public BulkTask(Delay delay) {
            this.delay = delay;
        }

        public void run() {
            bulkAnnounce();
            bulkTaskTimerQueue.remove(delay);
        }
    }

    /**
     * Pending timers whose remaining time exceeds the new delay are cancelled; a new timer is
     * scheduled only if none is left. Example: a 40000 ms timer created 10 s ago has 30000 ms
     * left, so a 5000 ms request cancels it and schedules itself, while a later 40000 ms request
     * leaves it alone and adds nothing.
     */
    protected void scheduleBulkAnnounce(long delayAmount) {
        LOG.info(new StringBuffer().append("Fire a Schedule Bulk Announce in ")
                .append(delayAmount / 1000).append(" secs.").toString());

        Set keySet = bulkTaskTimerQueue.keySet();
        Iterator keys = keySet.iterator();
        while (keys.hasNext()) {
            Delay delay = (Delay) keys.next();
            long timeToFire = delay.timeToProceed();
            if (timeToFire > delayAmount) {
                LOG
                        .info(new StringBuffer()
                                .append(
                                        "Removing old timer because a new timer with a shorter delay is requesting to be added. [oldDelayAmount=")
                                .append(delay.getAmount()).append(
                                        ", newDelayAmount=").append(
                                        delayAmount).append("]").toString());
                Timer timer = (Timer) bulkTaskTimerQueue.remove(delay);
                timer.cancel();
                timer = null;
            }
        }

        if (bulkTaskTimerQueue.isEmpty()) {
            // Each send gets its own daemon Timer, so a pending send does not keep the JVM
            // running, and cancelling the Timer discards just that send.
            Timer timer = new Timer(true);
            Delay delay = new Delay(delayAmount);
            timer.schedule(new BulkTask(delay), delayAmount);
            bulkTaskTimerQueue.put(delay, timer);
        }
    }

    /**
     * Pairs a requested delay in milliseconds with the time it was created, so the remaining time
     * can be worked out later.
     */
    class Delay {
        long delay;
        long time;

        public Delay(long delay) {
            this.delay = delay;
            time = new Date().getTime();
        }

        /**
         * @return milliseconds to proceed
         */
        public long timeToProceed() {
            // Example: a 40000 ms delay created 12000 ms ago returns 28000; the value goes
            // negative once the time has passed.
            long dif = new Date().getTime() - time;
            return delay - dif;
        }

        public long getAmount() {
            return delay;
        }
    }

    /**
     * Holds the same instance lock as EventIsolation, so the list is never read while an incoming
     * message is changing it.
     */
    protected synchronized void bulkAnnounce() {
        LOG.info("sending bulk message");
        if (peerGroupPeers.size() > 0) {

            // Cache the buffer
            //
            if (buff == null) {
                Iterator iter = peerGroupPeers.values().iterator();
                buff = new StringBuffer();
                while (iter.hasNext()) {
                    // Each entry ends with a newline, including the last one, because the receiver
                    // in take() keeps only text that a '\n' terminates.
                    buff.append(iter.next().toString());
                    buff.append("\n");
                }
            }
            sendMessage(bulkOut, "bulk", buff.toString());
        } else {
            LOG.warn("there was nothing in the presence peer group list.");
        }
    }

    protected void startAnnouncePipe() {

        // create a specific propagate pipe for the rendezvous peerview status
        // alerts

        try {
            String type = "JxtaPropagate";
            // Computed the same way as the bulk pipe ID but with "RDV diff", so the announce pipe
            // differs from the bulk pipe. On any failure the stack trace is printed and the pipes
            // stay null.
            ID pipeID = MD5ID.createPipeID(peerGroup.getPeerGroupID(),
                    "RDV diff", "status pipe");
            PipeAdvertisement pipeAdvertisement = AdvertisementUtilities
                    .createPipeAdvertisement(pipeID, type);

            // Your advertisement is ready to run, time to open the actual
            // communications pipe

            announceIn = peerGroup.getPipeService().createInputPipe(
                    pipeAdvertisement, new InputListener());
            announceOut = peerGroup.getPipeService().createOutputPipe(
                    pipeAdvertisement, 0);

        } catch (Exception ioe) {
            ioe.printStackTrace();
        }
    }

    protected void startBulkPipeIn() {
        try {
            bulkIn = peerGroup.getPipeService().createInputPipe(
                    bulkPipeAdvertisement, inputListener);
        } catch (Exception ioe) {
            ioe.printStackTrace();
        }
    }

    protected void startBulkPipeOut() {
        try {
            bulkOut = peerGroup.getPipeService().createOutputPipe(
                    bulkPipeAdvertisement, 0);
        } catch (Exception ioe) {
            ioe.printStackTrace();
        }
    }

    protected void stopAnnouncePipe() {
        if (announceIn != null) {
            announceIn.close();
        }
        if (announceOut != null) {
            announceOut.close();
        }
        announceIn = null;
        announceOut = null;
    }

    protected void stopBulkPipeIn() {
        if (bulkIn != null) {
            bulkIn.close();
        }
        bulkIn = null;
    }

    protected void stopBulkPipeOut() {
        if (bulkOut != null) {
            bulkOut.close();
        }
        bulkOut = null;
    }

    /**
     * Looks in the local discovery cache for peer advertisements (type 0) whose PID matches, and
     * returns the first one's name. An empty string means no match or a failed lookup.
     */
    protected String idToName(String id) {
        Enumeration res;
        try {
            res = peerGroup.getDiscoveryService().getLocalAdvertisements(0,
                    "PID", id);
            if (null == res || !res.hasMoreElements())
                return "";
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }

        if (res.hasMoreElements()) {
            PeerAdvertisement peer = (PeerAdvertisement) res.nextElement();
            return peer.getName();
        } else
            return "";
    }

    /**
     * Wraps the payload in one string element whose name is the tag; take() dispatches on that
     * element name. Errors are logged, not thrown.
     */
    protected void sendMessage(OutputPipe pipe, String tag,
            PresenceData presenceData) {

        try {
            Message message = new Message();
            message.addMessageElement(new StringMessageElement(tag,
                    presenceData.toString(), null, null));
            sendMessage(pipe, message);

        } catch (Exception e) {
            LOG.error("Error sending message", e);
        }
    }

    protected void sendMessage(OutputPipe pipe, String tag, String messageValue) {
        try {
            Message message = new Message();
            StringMessageElement stringElement = new StringMessageElement(tag,
                    messageValue, null, null);
            message.addMessageElement(stringElement);
            sendMessage(pipe, message);
        } catch (Exception e) {
            LOG.error("Error sending message", e);
        }
    }

    /**
     * Repeats send until the pipe accepts the message, so the caller waits as long as the pipe
     * keeps refusing it; only an exception ends the retries, and it is logged.
     */
    protected void sendMessage(OutputPipe pipe, Message message) {
        try {
            while (!pipe.send(message))
                ;
        } catch (Exception e) {
            LOG.error("Error sending message", e);
        }
    }

    /**
     * Unlike addPeer and removePeer, these three only send; the local maps change only where
     * take() handles the received message.
     */
    public void announceNew(PresenceData presenceData) {
        sendMessage(announceOut, "on", presenceData);
    }

    public void announceLeave(PresenceData presenceData) {
        sendMessage(announceOut, "off", presenceData);
    }

    public void announcePresence(PresenceData presenceData) {
        LOG.info("-----> -----> -----> Announce Local Status");
        sendMessage(announceOut, "status", presenceData);
    }

    /**
     * Builds presence data for the event's peer from its ID and cached name. It is used only by
     * the disconnect and failure cases, where a rendezvous announces "off" for that peer.
     */
    protected class RDVListener implements RendezvousListener {
        public void rendezvousEvent(RendezvousEvent event) {

            PresenceData presenceData = new PresenceData(event.getPeer(),
                    idToName(event.getPeer()));

            switch (event.getType()) {
            case RendezvousEvent.RDVCONNECT:
                LOG.info(new StringBuffer().append("      RDVCONNECT:  ")
                        .append(event.getPeer()).toString());
                // A rendezvous answers a connect with a bulk send. A plain peer re-announces
                // itself on a separate thread, so the retrying send does not hold up rendezvous
                // event delivery.
                if (peerGroup.getRendezVousService().isRendezVous()) {
                    scheduleBulkAnnounce();
                } else {
                    // a rendezvous that started again knows this peer only from its announcement
                    new AddPeerNow(localPresenceData).start();
                }
                break;
            case RendezvousEvent.RDVRECONNECT:
                LOG.info(new StringBuffer().append("    RDVRECONNECT:  ")
                        .append(event.getPeer()).toString());
                if (peerGroup.getRendezVousService().isRendezVous()) {
                    scheduleBulkAnnounce();
                }
                break;
            case RendezvousEvent.CLIENTCONNECT:
                LOG.info(new StringBuffer().append("   CLIENTCONNECT:  ")
                        .append(event.getPeer()).toString());
                if (peerGroup.getRendezVousService().isRendezVous()) {
                    scheduleBulkAnnounce();
                }
                break;
            case RendezvousEvent.CLIENTRECONNECT:
                LOG.info(new StringBuffer().append(" CLIENTRECONNECT:  ")
                        .append(event.getPeer()).toString());
                if (peerGroup.getRendezVousService().isRendezVous()) {
                    scheduleBulkAnnounce();
                }
                break;

            case RendezvousEvent.RDVDISCONNECT:
                LOG.info(new StringBuffer().append("   RDVDISCONNECT:  ")
                        .append(event.getPeer()).toString());
                if (peerGroup.getRendezVousService().isRendezVous()) {
                    announceLeave(presenceData);
                }
                break;

            case RendezvousEvent.RDVFAILED:
                LOG.info(new StringBuffer().append("       RDVFAILED:  ")
                        .append(event.getPeer()).toString());
                if (peerGroup.getRendezVousService().isRendezVous()) {
                    announceLeave(presenceData);
                }
                break;

            case RendezvousEvent.CLIENTDISCONNECT:
                LOG.info(new StringBuffer().append("CLIENTDISCONNECT:  ")
                        .append(event.getPeer()).toString());
                if (peerGroup.getRendezVousService().isRendezVous()) {
                    announceLeave(presenceData);
                }
                break;

            case RendezvousEvent.CLIENTFAILED:
                LOG.info(new StringBuffer().append("    CLIENTFAILED:  ")
                        .append(event.getPeer()).toString());
                if (peerGroup.getRendezVousService().isRendezVous()) {
                    announceLeave(presenceData);
                }
                break;

            default:
                break;
            }
        }
    }

    /**
     * Hands each pipe event to a new thread at once, returning control to the pipe's delivery
     * thread.
     */
    protected class InputListener implements PipeMsgListener {
        public void pipeMsgEvent(PipeMsgEvent pipeMsgEvent) {
            /* do not do all this on the jxta reader thread */
            new EventIsolation(pipeMsgEvent).start();
        }
    }

    class EventIsolation extends Thread {
        PipeMsgEvent pipeMsgEvent;

        public EventIsolation(PipeMsgEvent pipeMsgEvent) {
            this.pipeMsgEvent = pipeMsgEvent;
        }

        /**
         * Messages are processed one at a time, but each thread gets the lock in whatever order
         * the monitor grants, not always arrival order.
         */
        public void run() {
            // one message at a time: the bulk announcement reads the peers
            // that the messages change
            synchronized (PeerPresence.this) {
                take();
            }
        }

        /**
         * Only the first element found, in the order on, off, bulk, status, is handled; any other
         * element in the same message is ignored.
         */
        void take() {
            // Display events in a thread so that they don't deadlock one
            // another and the JXTA waiting/listening threads.

            LOG.info("session got a message");
            Message message = pipeMsgEvent.getMessage();
            MessageElement element;
            PresenceData presenceData;
            String rawData = null;

            element = message.getMessageElement(null, "on");

            if (element != null) {
                buff = null;
                String data = element.toString();
                presenceData = new PresenceData(data);
                peerGroupPeers.put(presenceData.getPeerID(), presenceData);
                // The peer's own "on" coming back reopens its bulk input pipe if that pipe was
                // closed.
                if (thisPeerID.equals(presenceData.getPeerID())
                        && bulkIn == null) {
                    startBulkPipeIn();
                }
                // the peer's bulk pipe listens now: the rendezvous tells it
                // who is online before anyone here turns to it
                if (!thisPeerID.equals(presenceData.getPeerID())
                        && peerGroup.getRendezVousService().isRendezVous()) {
                    bulkAnnounce();
                }

                for (int i = 0; i < presenceListeners.size(); i++) {
                    PresenceListener presenceListener = (PresenceListener) presenceListeners
                            .get(i);
                    presenceListener.peerAdded(presenceData);
                }
                return;
            }

            // Any message other than "on" also invalidates the cached bulk text.
            buff = null;

            element = message.getMessageElement(null, "off");
            if (element != null) {
                String data = element.toString();
                presenceData = new PresenceData(data);
                peerGroupPeers.remove(presenceData.getPeerID());
                for (int i = 0; i < presenceListeners.size(); i++) {
                    PresenceListener presenceListener = (PresenceListener) presenceListeners
                            .get(i);
                    presenceListener.peerRemoved(presenceData);
                }
                return;
            }

            buff = null;

            element = message.getMessageElement(null, "bulk");
            if (element != null) {
                String data = element.toString();
                // Splits on '\n': "A\nB\n" yields entries A and B, while text after the last
                // newline is dropped. With no newline at all, nothing is applied and an error is
                // logged.
                int start = 0;
                int index = data.indexOf('\n', start);
                if (index == -1) {
                    LOG.error("empty bulk message sent");
                    return;
                } else {
                    do {
                        String peerData = data.substring(start, index);
                        presenceData = new PresenceData(peerData);
                        // Bulk entries are merged: peers absent from the list are not removed, and
                        // each listener receives the whole map, not just the new entries.
                        peerGroupPeers.put(presenceData.getPeerID(),
                                presenceData);
                        start = index + 1;
                        index = data.indexOf('\n', start);
                    } while (index != -1);
                }

                for (int i = 0; i < presenceListeners.size(); i++) {
                    PresenceListener presenceListener = (PresenceListener) presenceListeners
                            .get(i);
                    // Tell the presence listener about the bulk add of
                    // peers
                    //

                    presenceListener.bulkPeerAdd(peerGroupPeers);
                }
                return;
            }

            buff = null;

            element = message.getMessageElement(null, "status");
            if (element != null) {
                String data = element.toString();
                presenceData = new PresenceData(data);
                // A status message replaces any stored entry for that peer, then
                // peerPresenceChanged is reported.
                peerGroupPeers.remove(presenceData.getPeerID());
                peerGroupPeers.put(presenceData.getPeerID(), presenceData);

                for (int i = 0; i < presenceListeners.size(); i++) {
                    PresenceListener presenceListener = (PresenceListener) presenceListeners
                            .get(i);
                    presenceListener.peerPresenceChanged(presenceData);
                }
                return;
            }
        }
    }

    /**
     * Runs addPeer with the given data on its own thread, so its blocking send stays off the
     * caller's thread.
     */
    class AddPeerNow extends Thread {
        PresenceData localPresenceData;

        AddPeerNow(PresenceData localPresenceData) {
            this.localPresenceData = localPresenceData;
        }

        public void run() {
            addPeer(localPresenceData);
        }
    }

}
