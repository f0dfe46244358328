/*
 * Runs JXTA peers as separate JVMs through Peer, which starts a child process, feeds its standard
 * input and keeps its output lines for waitFor to match. alice and bob are started once for the
 * whole class; most tests drive them by sending command lines and waiting for the lines they
 * print, while others start a peer of their own, or run a NetworkTrafficController in this JVM.
 * Tests share the two peers, and the restart test replaces alice, so the fixed name order also
 * fixes what state each test sees.
 */
package com.caltavel.comm;

import static org.junit.Assert.assertTrue;

import com.caltavel.jxta.NetworkTrafficController;
import com.caltavel.message.MessageFactory;
import com.garretor.jxta.config.JxtaConfigOld;
import com.garretor.jxta.messenger.auto.MessageSendListener;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runners.MethodSorters;

/**
 * Two JXTA peers on this machine, each in a JVM of its own with its own home folder and its TCP
 * port on 127.0.0.1: alice becomes the rendezvous, bob finds her through the rdvs seed file in
 * his working folder. The tests run in name order: the time-out test comes last, because a send to
 * a peer that is not there holds bob's outbox for minutes.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class JxtaCommTest {

	/**
	 * A class rule, so alice's folder survives between tests and the restart test can reuse it.
	 */
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	static Peer alice;
	static Peer bob;
	/**
	 * Kept so a restarted alice gets the same arguments, and so the same TCP port that bob's seed
	 * file names.
	 */
	static String[] aliceArgs;

	@BeforeClass
	public static void startPeers() throws Exception {
		// The rendezvous port is chosen first because bob's seed file must name it.
		int rdvPort = freePort();
		aliceArgs = new String[] { "-DJXTA_CAN_BECOME_RDV=true", "-DJXTA_RETIRES=1", "-DJXTA_TCP_PORT=" + rdvPort,
				JxtaTestPeer.class.getName(), "alice@example.org" };
		alice = new Peer(tmp.newFolder("alice"), aliceArgs);
		// waitFor consumes the matching line, so each later wait needs a line of its own.
		alice.waitFor("EVENT STARTED", 120);
		File bobDir = tmp.newFolder("bob");
		// Peer runs bob with this folder as its working folder, where the seed file is looked for.
		FileWriter seeds = new FileWriter(new File(bobDir, "rdvs"));
		seeds.write("tcp://127.0.0.1:" + rdvPort + "\n");
		seeds.close();
		// The time-out transmitter with 15000 ms is what the last test relies on to report
		// TIMED_OUT within its 60 s wait.
		bob = new Peer(bobDir, new String[] { "-DJXTA_RETIRES=60", "-DJXTA_TCP_PORT=" + freePort(), "-Dtransmitter=SIMPLE_TIME_OUT",
				"-Dtimeout=15000", JxtaTestPeer.class.getName(), "bob@example.org" });
		bob.waitFor("EVENT STARTED", 120);
	}

	@AfterClass
	public static void stopPeers() throws Exception {
		// Null checks cover a startup that failed before a peer was made; bob is stopped before
		// his rendezvous.
		if (bob != null) bob.stop();
		if (alice != null) alice.stop();
	}

	@Test
	public void networkTestStartsTheNetwork() throws Exception {
		File dir = tmp.newFolder("networktest");
		// The presence file under the home given as com.caltavel.home, in the same presence= form
		// the test peers write, with @ encoded as %40.
		File presence = new File(dir, "Caltavel/Users/Unknown/Library/Jxta/Presence/peer.properties");
		presence.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(presence);
		out.write("presence=email=demo%40example.org&name=Demo".getBytes("UTF-8"));
		out.close();
		Peer networkTest = new Peer(dir, new String[] { "-DJXTA_CAN_BECOME_RDV=true", "-DJXTA_RETIRES=1", "-DJXTA_TCP_PORT=" + freePort(), "NetworkTest" });
		try {
			networkTest.waitFor("================== NETWORK STARTED ==================", 120);
		} finally {
			networkTest.stop();
		}
	}

	@Test
	public void peerGroupAdvertisementIsPrinted() throws Exception {
		File home = tmp.newFolder("pga-home");
		// Set only while JxtaConfigOld writes its configuration into home, then cleared so later
		// code in this JVM does not pick it up.
		System.setProperty("JXTA_TCP_PORT", String.valueOf(freePort()));
		new JxtaConfigOld("pga@example.org", "peer group advertisement", home);
		System.clearProperty("JXTA_TCP_PORT");
		// JXTA_HOME points the child at the configuration just written.
		Peer creation = new Peer(tmp.newFolder("pga"), new String[] { "-DJXTA_HOME=" + home, "PeerGroupAdvCreation" });
		try {
			// The start tag, the group name and the end tag must each arrive; every wait searches
			// all lines kept so far.
			creation.waitFor("<jxta:PGA", 120);
			creation.waitFor("Caltavel Peer Group", 10);
			creation.waitFor("</jxta:PGA>", 10);
		} finally {
			creation.stop();
		}
	}

	@Test
	public void presenceOfOnePeerReachesTheOther() throws Exception {
		// The presence listener prints PEER, and then BUDDY once the buddy list has rendered the
		// member.
		alice.waitFor("PEER bob@example.org", 90);
		alice.waitFor("BUDDY bob@example.org", 30);
	}

	@Test
	public void autoMessengerSessionsExchangeText() throws Exception {
		alice.send("auto alice-auto");
		alice.waitFor("AUTO READY", 30);
		bob.send("auto bob-auto");
		bob.waitFor("AUTO READY", 30);
		// bob connects to alice's session server; alice answers any text not starting with re- by
		// sending it back with re- in front, hence re-ping at bob.
		bob.send("autosend alice-auto ping");
		alice.waitFor("AUTO CONNECTED", 60);
		alice.waitFor("AUTO TEXT ping", 30);
		bob.waitFor("AUTO TEXT re-ping", 30);
		bob.send("autoclose alice-auto");
		alice.waitFor("AUTO CLOSED", 30);
	}

	@Test
	public void messagesGoBothWays() throws Exception {
		bob.send("send alice@example.org hello");
		// -1 is the attachment length printed when the message has no attachment.
		alice.waitFor("RECEIVED bob@example.org hello -1", 90);
		bob.waitFor("TRANSMIT SUCCESS", 60);

		alice.send("send bob@example.org welcome");
		bob.waitFor("RECEIVED alice@example.org welcome -1", 90);
		alice.waitFor("TRANSMIT SUCCESS", 60);
	}

	@Test
	public void aRecipientThatCannotBeReachedDoesNotStopTheOthers() throws Exception {
		// A Vector because send is called from the controller's own thread while this test reads
		// the list.
		final List sent = new Vector();
		NetworkTrafficController controller = new NetworkTrafficController(null, new MessageSendListener() {
			public void send(String peer, String tag, byte[] data) throws IOException {
				// Sending to carol always fails, so the assertion shows alice is still served
				// after a failed recipient.
				if (peer.equals("carol@example.org")) {
					throw new IOException("no session");
				}
				sent.add(peer);
			}
		}) {
			// Emptied so the controller reports nothing while under test.
			protected void dispatchNetworkActivityEvent(String threadName, String type, boolean isActive) {
			}

			protected void sendMsgResult(boolean success, String userCredentials, String notes) {
			}
		};
		controller.start();
		try {
			// the outbox is shared with any other controller that runs, so the message goes again
			// until this one has taken it
			for (int i = 0; i < 20 && !sent.contains("alice@example.org"); i++) {
				// At most 20 tries, 500 ms apart, about 10 s in all.
				controller.sendMsg(MessageFactory.createMsg("TEXT", "bob@example.org", new String[] { "carol@example.org", "alice@example.org" },
						"hello", "to both", null));
				Thread.sleep(500);
			}
			assertTrue(sent.contains("alice@example.org"));
		} finally {
			controller.stop();
		}
	}

	@Test
	public void aPeerThatFindsNoRendezvousFailsToStart() throws Exception {
		// No rdvs seed file in its folder and no JXTA_CAN_BECOME_RDV, so it is expected to give up
		// with FAILED_TO_START.
		Peer lonely = new Peer(tmp.newFolder("lonely"), new String[] { "-DJXTA_RETIRES=2", "-DJXTA_TCP_PORT=" + freePort(),
				JxtaTestPeer.class.getName(), "lonely@example.org" });
		try {
			lonely.waitFor("EVENT FAILED_TO_START", 120);
		} finally {
			lonely.stop();
		}
	}

	@Test
	public void largeMessageIsSplitAndJoined() throws Exception {
		File big = tmp.newFile("big.bin");
		// 100000 bytes from a seeded Random, so the content is the same on every run; alice prints
		// the received attachment's length.
		byte[] data = new byte[100000];
		new java.util.Random(7).nextBytes(data);
		FileOutputStream out = new FileOutputStream(big);
		out.write(data);
		out.close();
		bob.send("send alice@example.org bigone " + big.getPath());
		alice.waitFor("RECEIVED bob@example.org bigone 100000", 120);
	}

	@Test
	public void restartedRendezvousSeesTheEdgePeerAgain() throws Exception {
		// alice starts again in the same folder with the same arguments and port; bob may take up
		// to 300 s to reappear.
		alice.stop();
		alice = new Peer(new File(tmp.getRoot(), "alice"), aliceArgs);
		alice.waitFor("EVENT STARTED", 120);
		alice.waitFor("PEER bob@example.org", 300);
	}

	@Test
	public void timeOutIsReportedWhenThePeerIsGone() throws Exception {
		// No peer named carol runs, so only bob's 15000 ms time-out ends the send.
		bob.send("send carol@example.org anyone");
		bob.waitFor("TRANSMIT TIMED_OUT", 60);
	}

	static int freePort() throws Exception {
		// Port 0 asks the system for a free port, which is released again at once for the child to
		// bind.
		ServerSocket socket = new ServerSocket(0);
		int port = socket.getLocalPort();
		socket.close();
		return port;
	}

	/** A JVM of its own, working in dir; its output lines are kept. */
	static class Peer {
		final Process process;
		final List lines = new ArrayList();
		final Writer in;

		Peer(File dir, String[] args) throws Exception {
			List command = new ArrayList();
			// The same Java installation as the test JVM.
			command.add(new File(System.getProperty("java.home"), "bin/java").getPath());
			command.add("-Djava.awt.headless=true");
			command.add("-Dcom.caltavel.home=" + new File(dir, "Caltavel"));
			command.add("-cp");
			// The Surefire test class path when run under Maven, otherwise this JVM's own class
			// path.
			command.add(System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")));
			for (int i = 0; i < args.length; i++) {
				command.add(args[i]);
			}
			ProcessBuilder builder = new ProcessBuilder(command).directory(dir);
			// Standard error goes to a file in the peer's folder, so it cannot fill a pipe nobody
			// reads.
			builder.redirectError(new File(dir, "stderr.txt"));
			process = builder.start();
			in = new OutputStreamWriter(process.getOutputStream(), "UTF-8");
			final BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream(), "UTF-8"));
			Thread reader = new Thread() {
				public void run() {
					try {
						// Each line is added under the lock and notifyAll wakes any waitFor, which
						// then searches again.
						for (String line = out.readLine(); line != null; line = out.readLine()) {
							synchronized (lines) {
								lines.add(line);
								lines.notifyAll();
							}
						}
					} catch (Exception e) {
						// ended
					}
				}
			};
			// A daemon, so a reader blocked on a live child never keeps the test JVM from exiting.
			reader.setDaemon(true);
			reader.start();
		}

		void send(String line) throws Exception {
			// The peers read whole lines, so the newline and the flush are both needed before they
			// act.
			in.write(line + "\n");
			in.flush();
		}

		/**
		 * Matches the first kept line whose trimmed text starts with start and removes it, so two
		 * expected TRANSMIT SUCCESS lines need two waits.
		 */
		void waitFor(String start, int seconds) throws Exception {
			long end = System.currentTimeMillis() + seconds * 1000L;
			synchronized (lines) {
				while (true) {
					for (int i = 0; i < lines.size(); i++) {
						if (((String) lines.get(i)).trim().startsWith(start)) {
							lines.remove(i);
							return;
						}
					}
					long left = end - System.currentTimeMillis();
					// Fails with every line still kept, once the time is used up.
					assertTrue("no \"" + start + "\" in " + lines, left > 0);
					// left is above zero here, so wait never gets 0 and blocks forever; it returns
					// on a new line or on time-out.
					lines.wait(left);
				}
			}
		}

		void stop() throws Exception {
			try {
				// quit ends the child's input loop; if its stream is already closed, the exception
				// is ignored.
				send("quit");
			} catch (Exception e) {
				// already gone
			}
			// Destroyed in any case and waited for, so the process is gone before the next test
			// starts.
			process.destroy();
			process.waitFor();
		}
	}
}
