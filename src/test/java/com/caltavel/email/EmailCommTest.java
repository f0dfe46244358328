/*
 * Sends messages through an e-mail Comm to a local SMTP sink and checks both the reported outcome
 * and what reached the server. Before the class runs, the application home is set to a temporary
 * folder and the environment and user are initialized. Before each test, an account naming the
 * sink's port is saved, and only then is the Comm created, given its listener and started. The
 * listener queues one line of event type and message ID for each success or send failure, and each
 * test polls that queue with a timeout.
 */
package com.caltavel.email;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.caltavel.comm.Comm;
import com.caltavel.comm.CommFactory;
import com.caltavel.comm.event.CommEvent;
import com.caltavel.comm.event.CommEventListener;
import com.caltavel.message.MessageFactory;
import com.caltavel.util.Env;

import java.io.File;
import java.io.FileWriter;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * E-mail: EmailComm sends through the SMTP server named by the saved account, here a sink on
 * 127.0.0.1.
 */
public class EmailCommTest {

	@ClassRule
	public static TemporaryFolder home = new TemporaryFolder();

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private SmtpSink sink;
	private Comm comm;
	/**
	 * Filled from the Comm's event callback; a blocking queue lets a test wait on it with a
	 * timeout.
	 */
	private final BlockingQueue results = new LinkedBlockingQueue();

	@BeforeClass
	public static void setUpUser() throws Exception {
		// Set before Env.initialize so the environment is set up under the temporary home.
		System.setProperty(Env.CALTAVEL_HOME, home.getRoot().getPath());
		Env.initialize(null, null);
		Env.initializeUser("sender@example.org");
	}

	@Before
	public void setUp() throws Exception {
		sink = new SmtpSink();
		// Saved before the Comm is created and started; the port is the sink's, and authentication
		// is off with an empty password.
		SaveEmailAccount.saveAccount(new EmailAccount("Sender", "sender@example.org", "127.0.0.1", String.valueOf(sink.port()), "sender", "", false));
		comm = CommFactory.createComm(Comm.EMAIL);
		comm.addCommEventListener(new CommEventListener() {
			public void commEventCallback(CommEvent e) {
				if (e.getType().equals(CommEvent.SUCCESS) || e.getType().equals(CommEvent.FAILED_TO_SEND)) {
					// Stored as the type, a space and the message ID, for example SUCCESS and then
					// the ID, matching the strings the tests expect.
					results.add(e.getType() + " " + e.getMessageID());
				}
			}
		});
		comm.start();
	}

	@After
	public void tearDown() throws Exception {
		// Stopped before the sink is closed.
		comm.stop();
		sink.close();
	}

	@Test
	public void mailWithAttachmentReachesTheServer() throws Exception {
		File plan = tmp.newFile("plan.txt");
		FileWriter writer = new FileWriter(plan);
		writer.write("the plan");
		writer.close();
		com.caltavel.message.Message msg = MessageFactory.createMsg("EMAIL", "sender@example.org", new String[] { "friend@example.org" },
				"Plans", "see the attachment", plan.getPath());
		comm.sendMsg(msg);

		// poll gives null after 20 seconds with no result, which fails the comparison.
		assertEquals("SUCCESS " + msg.getHeader().getMessageID(), results.poll(20, TimeUnit.SECONDS));
		// The text the sink received for one mail, waiting up to 5 seconds for it.
		String mail = sink.nextMail(5);
		assertNotNull(mail);
		// Each check passes the whole transcript as its failure message.
		assertTrue(mail, mail.contains("RCPT TO:<friend@example.org>"));
		assertTrue(mail, mail.contains("Subject: Plans"));
		assertTrue(mail, mail.contains("see the attachment"));
		assertTrue(mail, mail.contains("filename=plan.txt"));
		assertTrue(mail, mail.contains("the plan"));
	}

	@Test
	public void aChangedAccountIsUsedAfterARestart() throws Exception {
		// the user turns authentication on, later off again, each time before the sender starts
		for (boolean authenticate : new boolean[] { true, false }) {
			// Each round stops the Comm, saves the changed account and starts again, so the new
			// settings are in place when it starts.
			comm.stop();
			SaveEmailAccount.saveAccount(new EmailAccount("Sender", "sender@example.org", "127.0.0.1", String.valueOf(sink.port()), "sender", "secret", authenticate));
			comm.start();
			com.caltavel.message.Message mail = MessageFactory.createMsg("EMAIL", "sender@example.org", new String[] { "friend@example.org" },
					"Plans", "text", null);
			comm.sendMsg(mail);
			assertEquals("SUCCESS " + mail.getHeader().getMessageID(), results.poll(20, TimeUnit.SECONDS));
		}
	}

	@Test
	public void failuresAreReported() throws Exception {
		// only EMAIL messages go out by mail
		com.caltavel.message.Message chat = MessageFactory.createMsg("TEXT", "sender@example.org", new String[] { "friend@example.org" },
				"Hi", "hello", null);
		// A TEXT message is refused by the e-mail Comm and reported as FAILED_TO_SEND with its own
		// ID.
		comm.sendMsg(chat);
		assertEquals("FAILED_TO_SEND " + chat.getHeader().getMessageID(), results.poll(20, TimeUnit.SECONDS));

		// no server at the account's port
		comm.stop();
		// With the sink closed, nothing listens on the saved port.
		sink.close();
		Thread.sleep(200);
		comm.start();
		com.caltavel.message.Message mail = MessageFactory.createMsg("EMAIL", "sender@example.org", new String[] { "friend@example.org" },
				"Plans", "text", null);
		comm.sendMsg(mail);
		// The failure has up to 30 seconds to be reported.
		assertEquals("FAILED_TO_SEND " + mail.getHeader().getMessageID(), results.poll(30, TimeUnit.SECONDS));
	}
}
