package com.caltavel.comm;

import com.caltavel.comm.JxtaCommTest.Peer;

import java.io.File;
import java.io.FileWriter;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Two users of the program, each in a JVM of its own with its profile and JXTA peer on 127.0.0.1
 * (alice the rendezvous): alice opens an IM session with bob, bob's side takes the invitation and
 * joins (once each sees the other online), and messages go both ways; bob, once joined, is a member of alice's session; bob closing
 * it closes alice's copy; alice's network stops with bob connected, and bob sees her go offline.
 */
public class ChatOverJxtaTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void aSessionInvitesJoinsAndCarriesMessagesBothWays() throws Exception {
		// Alice's port is chosen first so that bob's seed file can name it.
		int rdvPort = JxtaCommTest.freePort();
		Peer alice = new Peer(tmp.newFolder("alice"), new String[] { "-DJXTA_CAN_BECOME_RDV=true", "-DJXTA_RETIRES=1",
				"-DJXTA_TCP_PORT=" + rdvPort, ChatTestPeer.class.getName(), "alice@example.org" });
		Peer bob = null;
		try {
			alice.waitFor("NETWORK " + com.caltavel.event.NetworkEvent.STARTED, 120);
			File bobDir = tmp.newFolder("bob");
			// Bob finds the rendezvous through this rdvs file in his working folder.
			FileWriter seeds = new FileWriter(new File(bobDir, "rdvs"));
			seeds.write("tcp://127.0.0.1:" + rdvPort + "\n");
			seeds.close();
			bob = new Peer(bobDir, new String[] { "-DJXTA_RETIRES=60", "-DJXTA_TCP_PORT=" + JxtaCommTest.freePort(),
					ChatTestPeer.class.getName(), "bob@example.org" });
			bob.waitFor("NETWORK " + com.caltavel.event.NetworkEvent.STARTED, 120);
			// bob's side accepts alice's pipe only once alice's presence reached it (the rendezvous
			// hands it on in its bulk announcement as soon as bob announces himself)
			alice.waitFor("ONLINE bob@example.org", 90);
			bob.waitFor("ONLINE alice@example.org", 90);

			alice.send("start bob@example.org");
			// Bob's side creates a session named Conversation when the invitation arrives, and
			// alice prints JOINED once bob is added.
			bob.waitFor("SESSION Conversation", 90);
			alice.waitFor("JOINED", 90);
			alice.send("member bob@example.org");
			// Checks the member list on alice's side, not only the event.
			alice.waitFor("MEMBER true", 10);

			alice.send("send hi bob");
			bob.waitFor("RECEIVED hi bob", 90);
			bob.send("send hello alice");
			alice.waitFor("RECEIVED hello alice", 90);

			bob.send("close");
			// Bob's count is 0 after closing, and closing his copy must also close alice's.
			bob.waitFor("CLOSED 0", 10);
			alice.waitFor("CLOSED 0", 90);

			// the rendezvous goes offline with bob connected
			alice.send("network stop");
			alice.waitFor("NETWORK " + com.caltavel.event.NetworkEvent.STOPPED, 60);
			bob.waitFor("OFFLINE alice@example.org", 60);
		} finally {
			if (bob != null) bob.stop();
			alice.stop();
		}
	}
}
