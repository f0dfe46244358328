/*
 * Feeds PresenceData into a PresenceManager by hand and checks its answers. The first test adds
 * and removes one peer through peerAdded and peerRemoved. It checks lookups by id and by e-mail,
 * and that the listener gets ADDED then REMOVED. The second test puts a peer straight into the
 * comm's peer table and shows that a STARTED comm event makes the manager pick it up.
 */
package com.caltavel.presence;

import static org.junit.Assert.*;

import com.caltavel.comm.JxtaComm;
import com.caltavel.comm.event.CommEvent;
import com.caltavel.presence.event.PresenceEvent;
import com.caltavel.user.Person;
import com.caltavel.user.UserFactory;

import com.garretor.jxta.presence.PresenceData;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * The presence the network's peer presence reports reaches the listeners (the buddy list) and
 * answers who is online, by id or e-mail address.
 */
public class PresenceManagerTest {

    @Test
    public void aBuddyComingOnlineAndLeavingReachesTheListeners() {
        Person me = UserFactory.createPerson("Alex", "Sample", "alex.sample@mail.example");
        // The JxtaComm is never started here; presence changes arrive only through the calls
        // below.
        PresenceManager presence = new PresenceManager(new JxtaComm(), me);
        final List<Integer> events = new ArrayList<Integer>();
        presence.addPresenceListener(e -> events.add(e.getType()));

        PresenceData pat = new PresenceData("PAT-ID", "Pat Doe");
        pat.setEmail("pat.doe@mail.example");
        pat.setStatus("Online");
        presence.peerAdded(pat);
        assertTrue(presence.isOnline("PAT-ID"));
        // The status is found by e-mail address as well as by id.
        assertEquals("Online", presence.getStatus("pat.doe@mail.example"));
        assertSame(pat, presence.getOnlineUsersPresenceData("pat.doe@mail.example"));

        presence.peerRemoved(pat);
        // After removal, the status reads "Offline" instead of being missing.
        assertEquals("Offline", presence.getStatus("PAT-ID"));
        assertTrue(presence.getOnlineUsersData().isEmpty());
        assertEquals(java.util.Arrays.asList(PresenceEvent.ADDED, PresenceEvent.REMOVED), events);
        // The local user counts as local presence but is not online, since no presence was
        // reported for it.
        assertTrue(presence.isLocalPresence(me.getID()));
        assertFalse(presence.isLocalUserOnline());
    }

    @Test
    public void presenceThatArrivedWhileTheNetworkStartedIsOnlineOnceItHasStarted() {
        JxtaComm comm = new JxtaComm();
        PresenceManager presence = new PresenceManager(comm, UserFactory.createPerson("Alex", "Sample", "alex.sample@mail.example"));
        PresenceData pat = new PresenceData("PAT-ID", "Pat Doe");
        pat.setStatus("Online");
        // The peer is stored under a peer key, bypassing peerAdded; the manager sees it only once
        // told that the comm started.
        comm.getPeerPresence().getPeerGroupPeers().put("PAT-PEER", pat);
        presence.commEventCallback(new CommEvent(comm, CommEvent.STARTED));
        assertEquals("Online", presence.getStatus("PAT-ID"));
    }
}
