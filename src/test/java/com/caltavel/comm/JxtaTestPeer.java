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
import com.garretor.jxta.presence.PresenceData;
import com.garretor.jxta.presence.PresenceListener;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.util.HashMap;

/**
 * One JXTA peer in a JVM of its own, driven by the tests through standard input and output.
 * Argument: the user's e-mail. System properties give its home (com.caltavel.home) and the JXTA
 * settings, and the transmitter (property transmitter, and timeout in ms). Input lines: "send RECIPIENT SUBJECT [FILE]" and "quit". Output lines: "EVENT type",
 * "TRANSMIT type message-id", "RECEIVED sender subject attachment-length" and "PEER e-mail".
 */
public class JxtaTestPeer {

	public static void main(String[] args) throws Exception {
		final String email = args[0];
		Env.initialize(null, null);
		Env.initializeUser(email);
		// what the sign-up dialog writes on the first start
		PresenceData presence = new PresenceData();
		presence.setEmail(email);
		presence.setName(email.substring(0, email.indexOf('@')));
		FileOutputStream out = new FileOutputStream(Env.get(Env.JXTA_PRESENCE_DATA));
		out.write(("presence=" + presence).getBytes("UTF-8"));
		out.close();

		final JxtaComm comm = (JxtaComm) CommFactory.createComm(Comm.JXTA);
		MessageQueueImpl queue = new MessageQueueImpl();
		MessageManager manager = new MessageManager();
		manager.addMessageQueue(queue);
		comm.addMessageQueue(queue);
		comm.addCommEventListener(manager);
		manager.registerMessageListener(null, new MessageAdapter() {
			public void messageReceived(MessageEvent e) {
				long length = e.hasAttachment() ? new File(e.getAttachmentPath()).length() : -1;
				say("RECEIVED " + e.getSender() + " " + e.getSubject() + " " + length);
			}
		});
		comm.addCommEventListener(new CommEventListener() {
			public void commEventCallback(CommEvent e) {
				say("EVENT " + e.getType());
				if (e.getType().equals(CommEvent.STARTED)) {
					comm.getPeerPresence().addPresenceListener(new PresenceListener() {
						public void peerAdded(PresenceData pd) {
							say("PEER " + pd.getEmail());
						}

						public void peerRemoved(PresenceData pd) {
						}

						public void bulkPeerAdd(HashMap peers) {
						}

						public void peerPresenceChanged(PresenceData pd) {
							say("PEER " + pd.getEmail());
						}
					});
				}
			}
		});
		Transmitter transmitter = TransmitterFactory.createTransmitter(System.getProperty("transmitter", Transmitter.SIMPLE), comm);
		if (transmitter instanceof SimpleTimeOutTransmitter) {
			((SimpleTimeOutTransmitter) transmitter).setTimeout(Long.getLong("timeout", 300000L).longValue());
		}
		transmitter.subscribeToTransmitEvents(new TransmitEventListener() {
			public void transmitCallback(TransmitEvent e) {
				say("TRANSMIT " + e.getType() + " " + e.getMessageID());
			}
		});
		comm.start();

		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		for (String line = in.readLine(); line != null && !line.equals("quit"); line = in.readLine()) {
			String[] words = line.split(" ");
			if (words[0].equals("send")) {
				Message msg = MessageFactory.createMsg("TEXT", email, new String[] { words[1] }, words[2], "text of " + words[2],
						words.length > 3 ? words[3] : null);
				transmitter.transmitMsg(SecurityFactory.applyBasicSecurity(msg));
				say("SENT " + msg.getHeader().getMessageID());
			}
		}
		System.exit(0);
	}

	static synchronized void say(String line) {
		System.out.println(line);
		System.out.flush();
	}
}
