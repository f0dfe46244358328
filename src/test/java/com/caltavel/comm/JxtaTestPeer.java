package com.caltavel.comm;

import com.caltavel.comm.event.CommEvent;
import com.caltavel.comm.event.CommEventListener;
import com.caltavel.message.Message;
import com.caltavel.message.MessageFactory;
import com.caltavel.message.MessageManager;
import com.caltavel.message.MessageQueueImpl;
import com.caltavel.message.event.MessageAdapter;
import com.caltavel.message.event.MessageEvent;
import com.caltavel.message.security.SecurityFactory;
import com.caltavel.transmitter.SimpleTimeOutTransmitter;
import com.caltavel.transmitter.TransmitEvent;
import com.caltavel.transmitter.TransmitEventListener;
import com.caltavel.transmitter.Transmitter;
import com.caltavel.transmitter.TransmitterFactory;
import com.caltavel.util.Env;
import com.caltavel.jxta.JxtaNetwork;
import com.garretor.jxta.messenger.auto.Session;
import com.garretor.jxta.messenger.auto.SessionConnectionListener;
import com.garretor.jxta.messenger.auto.SessionListener;
import com.garretor.jxta.messenger.auto.Sessions;
import com.garretor.jxta.presence.BuddyListJPanel;
import com.garretor.jxta.presence.PresenceData;
import com.garretor.jxta.presence.PresenceListener;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.util.HashMap;

import javax.swing.DefaultListModel;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.SwingUtilities;

import net.jxta.protocol.PeerAdvertisement;

/**
 * One JXTA peer in a JVM of its own, driven by the tests through standard input and output.
 * Argument: the user's e-mail. System properties give its home (com.caltavel.home) and the JXTA
 * settings, and the transmitter (property transmitter, and timeout in ms). Input lines: "send RECIPIENT SUBJECT [FILE]" and "quit". Output lines: "EVENT type",
 * "TRANSMIT type message-id", "RECEIVED sender subject attachment-length" and "PEER e-mail".
 * Presence also fills a BuddyListJPanel, and each member its list shows prints "BUDDY cell-text".
 * The auto-messenger: "auto NAME" starts a Sessions server under NAME ("AUTO READY"), "autosend
 * TARGET TEXT" connects to TARGET's server if needed and sends TEXT, "autoclose TARGET" closes that
 * session; it prints "AUTO CONNECTED", "AUTO TEXT text", "AUTO CLOSED" and "AUTO ERROR reason", and
 * answers each text not starting with "re-" with "re-" and the text.
 */
public class JxtaTestPeer {

	public static void main(String[] args) throws Exception {
		final String email = args[0];
		Env.initialize(null, null);
		Env.initializeUser(email);
		// what the sign-up dialog writes on the first start
		PresenceData presence = new PresenceData();
		presence.setEmail(email);
		// The name is the part of the e-mail before '@', which must be present.
		presence.setName(email.substring(0, email.indexOf('@')));
		// "presence=" followed by the PresenceData's string form. It must be written before
		// comm.start.
		FileOutputStream out = new FileOutputStream(Env.get(Env.JXTA_PRESENCE_DATA));
		out.write(("presence=" + presence).getBytes("UTF-8"));
		out.close();

		final JxtaComm comm = (JxtaComm) CommFactory.createComm(Comm.JXTA);
		final BuddyListJPanel buddies = new BuddyListJPanel();
		MessageQueueImpl queue = new MessageQueueImpl();
		MessageManager manager = new MessageManager();
		// The same queue is handed to the manager and to comm, and the manager also listens to
		// comm's events.
		manager.addMessageQueue(queue);
		comm.addMessageQueue(queue);
		comm.addCommEventListener(manager);
		manager.registerMessageListener(null, new MessageAdapter() {
			public void messageReceived(MessageEvent e) {
				// The attachment length in bytes, or -1 when there is none.
				long length = e.hasAttachment() ? new File(e.getAttachmentPath()).length() : -1;
				say("RECEIVED " + e.getSender() + " " + e.getSubject() + " " + length);
			}
		});
		comm.addCommEventListener(new CommEventListener() {
			public void commEventCallback(CommEvent e) {
				say("EVENT " + e.getType());
				if (e.getType().equals(CommEvent.STARTED)) {
					// The listener is added when STARTED arrives; a second STARTED would add a
					// second one.
					comm.getPeerPresence().addPresenceListener(new PresenceListener() {
						public void peerAdded(PresenceData pd) {
							say("PEER " + pd.getEmail());
							showBuddy(buddies, pd);
						}

						public void peerRemoved(PresenceData pd) {
						}

						// Bulk adds print nothing; only single adds and presence changes do.
						public void bulkPeerAdd(HashMap peers) {
						}

						public void peerPresenceChanged(PresenceData pd) {
							say("PEER " + pd.getEmail());
							showBuddy(buddies, pd);
						}
					});
				}
			}
		});
		// Defaults to the simple transmitter. A time-out transmitter without the property waits
		// 300000 ms, i.e. 5 minutes.
		Transmitter transmitter = TransmitterFactory.createTransmitter(System.getProperty("transmitter", Transmitter.SIMPLE), comm);
		if (transmitter instanceof SimpleTimeOutTransmitter) {
			((SimpleTimeOutTransmitter) transmitter).setTimeout(Long.getLong("timeout", 300000L).longValue());
		}
		transmitter.subscribeToTransmitEvents(new TransmitEventListener() {
			public void transmitCallback(TransmitEvent e) {
				say("TRANSMIT " + e.getType() + " " + e.getMessageID());
			}
		});
		// Started only after every listener is in place, so STARTED is always printed.
		comm.start();

		Sessions sessions = null;
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		for (String line = in.readLine(); line != null && !line.equals("quit"); line = in.readLine()) {
			// Splits at every space, so a send subject and an autosend text are one word each.
			String[] words = line.split(" ");
			if (words[0].equals("auto")) {
				sessions = startSessions(comm, words[1]);
				say("AUTO READY");
			} else if (words[0].equals("autosend")) {
				// "auto" must come before "autosend" or "autoclose", since sessions stays null
				// until then.
				if (!sessions.hasSession(words[1])) {
					sessions.connect(words[1]);
				}
				sessions.sendMessage(words[1], words[2]);
			} else if (words[0].equals("autoclose")) {
				sessions.disconnect(words[1]);
			}
			// A fourth word, if present, is the path of a file to attach.
			if (words[0].equals("send")) {
				Message msg = MessageFactory.createMsg("TEXT", email, new String[] { words[1] }, words[2], "text of " + words[2],
						words.length > 3 ? words[3] : null);
				// Basic security is applied before transmitting. SENT is printed once transmitMsg
				// returns.
				transmitter.transmitMsg(SecurityFactory.applyBasicSecurity(msg));
				say("SENT " + msg.getHeader().getMessageID());
			}
		}
		System.exit(0);
	}

	/** Adds the member to the panel's list as a user of the panel does, and prints what the list shows. */
	static void showBuddy(final BuddyListJPanel buddies, final PresenceData pd) {
		// The panel's model is touched only on the event thread.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				DefaultListModel model = buddies.getMemberListModel();
				// A member already in the model is not added again.
				if (!model.contains(pd)) {
					model.addElement(pd);
				}
				JList list = buddies.getMemberList();
				int index = model.indexOf(pd);
				// Renders the cell as the list would, unselected and without focus; the renderer
				// must return a JLabel.
				JLabel cell = (JLabel) list.getCellRenderer().getListCellRendererComponent(list, model.getElementAt(index), index, false, false);
				say("BUDDY " + cell.getText());
			}
		});
	}

	/** A Sessions server of its own under name, on the net peer group the comm started. */
	static Sessions startSessions(JxtaComm comm, String name) throws Exception {
		// Reads JxtaComm's private network field to reach the net peer group the comm started.
		java.lang.reflect.Field field = JxtaComm.class.getDeclaredField("network");
		field.setAccessible(true);
		// The array lets the listener reach the server after the constructor has returned.
		final Sessions[] sessions = new Sessions[1];
		sessions[0] = new Sessions(((JxtaNetwork) field.get(comm)).getController().getNetPeerGroup(), name, new SessionConnectionListener() {
			public void newConnection(String chatID, Session session, PeerAdvertisement remotePeerAdv) {
				say("AUTO CONNECTED");
			}
		}, new SessionListener() {
			public void message(final String sessionID, final String message) {
				say("AUTO TEXT " + message);
				// Texts starting with "re-" get no answer, so two test peers do not reply to each
				// other forever.
				if (!message.startsWith("re-")) {
					// Replies from a thread of their own, so the message callback returns before
					// the send.
					new Thread() {
						public void run() {
							try {
								sessions[0].sendMessage(sessionID, "re-" + message);
							} catch (Exception e) {
								say("AUTO ERROR " + e);
							}
						}
					}.start();
				}
			}

			public void message(String sessionID, byte[] data) {
				say("AUTO DATA " + data.length);
			}

			public void closed(String sessionID) {
				say("AUTO CLOSED");
			}

			public void error(String error) {
				say("AUTO ERROR " + error);
			}
		});
		return sessions[0];
	}

	static synchronized void say(String line) {
		System.out.println(line);
		System.out.flush();
	}
}
