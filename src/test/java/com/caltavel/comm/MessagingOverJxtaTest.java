package com.caltavel.comm;

import com.caltavel.comm.JxtaCommTest.Peer;

import java.io.File;
import java.io.FileWriter;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Two users of the program, each in a JVM of its own with its profile and JXTA peer on 127.0.0.1
 * (alice the rendezvous): an invitation, its answer and a document shared with a project's member
 * go through Messaging and the outboxes over the network and are taken in on the other side;
 * presence reaches the online and buddy lists.
 */
public class MessagingOverJxtaTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void invitationAnswerAndDocumentGoOverJxtaAndPresenceReachesTheBuddyList() throws Exception {
		// Alice's port is free before she starts, and bob's seed file must name the same port.
		int rdvPort = JxtaCommTest.freePort();
		Peer alice = new Peer(tmp.newFolder("alice"), new String[] { "-DJXTA_CAN_BECOME_RDV=true", "-DJXTA_RETIRES=1",
				"-DJXTA_TCP_PORT=" + rdvPort, MessagingTestPeer.class.getName(), "alice@example.org" });
		Peer bob = null;
		try {
			// Bob is started only once alice's network is up, because his only seed is her
			// rendezvous port.
			alice.waitFor("NETWORK " + com.caltavel.event.NetworkEvent.STARTED, 120);
			File bobDir = tmp.newFolder("bob");
			// Bob finds the rendezvous through the "rdvs" file in his profile folder. Alice gets
			// none because she is the rendezvous.
			FileWriter seeds = new FileWriter(new File(bobDir, "rdvs"));
			seeds.write("tcp://127.0.0.1:" + rdvPort + "\n");
			seeds.close();
			bob = new Peer(bobDir, new String[] { "-DJXTA_RETIRES=60", "-DJXTA_TCP_PORT=" + JxtaCommTest.freePort(),
					MessagingTestPeer.class.getName(), "bob@example.org" });
			alice.waitFor("ONLINE bob@example.org", 120);

			alice.send("invite bob@example.org");
			bob.waitFor("INVITATION 101 alice@example.org bob@example.org", 90);
			// Bob accepts only after alice's outbox reports the invitation sent.
			alice.waitFor("OUTBOX Sent", 60);
			bob.send("accept");
			alice.waitFor("INVITATION 103 alice@example.org bob@example.org", 90);
			alice.waitFor("BUDDY bob@example.org Online", 30);
			bob.waitFor("BUDDY alice@example.org Online", 30);

			alice.send("share bob@example.org");
			bob.waitFor("DRAFT changed text", 90);

			bob.send("network stop");
			// Stopping bob's network must show him Offline in alice's buddy list.
			alice.waitFor("BUDDY bob@example.org Offline", 60);
		} finally {
			// Both JVMs are stopped even when a wait fails. Bob is null if alice never reached
			// STARTED.
			if (bob != null) bob.stop();
			alice.stop();
		}
	}
}
