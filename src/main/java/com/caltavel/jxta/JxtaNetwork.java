/*
 * Wraps a JxtaController to bring up peer presence and session messaging, and sends text or byte
 * chunks to peers by ID. start creates or reuses the controller and logs in asynchronously. The
 * inner StartUpObserver then takes the net peer group, announces this peer's presence, starts the
 * traffic controller, opens Sessions, and only then notifies the caller's observer. Incoming
 * chunks go to the NetworkTrafficListener; a departing peer or a closed session drops its session,
 * and incoming connections from peers with no known presence are closed.
 */
package com.caltavel.jxta;

import com.garretor.jxta.config.AppConfig;
import com.garretor.jxta.messenger.auto.MessageSendListener;
import com.garretor.jxta.messenger.auto.Session;
import com.garretor.jxta.messenger.auto.SessionConnectionListener;
import com.garretor.jxta.messenger.auto.SessionListener;
import com.garretor.jxta.messenger.auto.Sessions;
import com.garretor.jxta.presence.PeerPresence;
import com.garretor.jxta.presence.PresenceData;
import com.garretor.jxta.presence.PresenceListener;
import com.caltavel.comm.JxtaComm;
import com.caltavel.comm.event.CommEvent;
import com.caltavel.util.Env;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.util.HashMap;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JTextField;

import net.jxta.endpoint.ByteArrayMessageElement;
import net.jxta.endpoint.Message;
import net.jxta.peergroup.PeerGroup;
import net.jxta.protocol.PeerAdvertisement;

import org.apache.log4j.Logger;

public class JxtaNetwork implements MessageSendListener {

	private static transient Logger LOG = Logger.getLogger(JxtaNetwork.class);

	private PeerPresence peerPresence;

	private JxtaController jxtaController;

	private PresenceData localPresenceData;

	private PeerGroup peerGroup;

	private Sessions sessions;

	private JxtaStartUpObserver startUpObserver;

	private NetworkTrafficListener networkTrafficListener;

	private int retries;

	private boolean canBecomeRDV;

	private JxtaComm comm;

	ConnectWindow cw;

	public JxtaNetwork(NetworkTrafficListener networkTrafficListener, int retries, boolean canBecomeRDV,
			JxtaComm comm) {
		this.networkTrafficListener = networkTrafficListener;
		this.retries = retries;
		this.canBecomeRDV = canBecomeRDV;
		this.comm = comm;
		// Created once and kept across stop and start, so each startPeerPresence restarts the same
		// object.
		peerPresence = new PeerPresence();
	}

	/**
	 * Integer.getInteger and Boolean.getBoolean read JVM system properties, so these must be set
	 * before construction; an unparsable retries value also falls back to 60.
	 */
	public JxtaNetwork(NetworkTrafficListener networkTrafficListener, JxtaComm comm) {
		// The settings JXTA_RETIRES (default 60) and JXTA_CAN_BECOME_RDV (default false) give the
		// retries and the rendezvous role.
		this(networkTrafficListener, Integer.getInteger(Env.JXTA_RETIRES, 60).intValue(),
				Boolean.getBoolean(Env.JXTA_CAN_BECOME_RDV), comm);
	}

	/**
	 * This and isRendezVous need start to have created jxtaController first.
	 */
	public void becomeRendezvous() {
		jxtaController.becomeRendezvous();
	}

	public boolean isRendezVous() {
		return jxtaController.isRendezVous();
	}

	/**
	 * Returns before start-up finishes; the given observer, which may be null, hears the result
	 * later on the controller's starter thread, after startJxtaServices has run.
	 */
	public void start(JxtaStartUpObserver startUpObserver) {
		this.startUpObserver = startUpObserver;
		if (jxtaController == null) {
			jxtaController = new JxtaController(new StartUpObserver());
		}
		jxtaController.login(retries, canBecomeRDV);
	}

	public JxtaController getController() {
		return jxtaController;
	}

	/**
	 * Keeps the controller and its net peer group, so start can be called again.
	 */
	public void stop() {
		stopJxtaServices();
	}

	public void dispose() {
		stopJxtaServices();
		jxtaController.dispose();
	}

	/**
	 * Runs on the starter thread after peerGroup is set; presence starts before Sessions, and
	 * Sessions gets the local email from getPeerID as its peer ID.
	 */
	public void startJxtaServices() {
		LOG.info("STARTING JXTA PLEASE WAIT");

		localPresenceData = new AppConfig().getPresenceData();
		// the others know the presence by the id of the program's user, where there is one
		localPresenceData.setID(Env.get(Env.USER_ID));

		startPeerPresence();

		String peerId = getPeerID(localPresenceData);

		((NetworkTrafficController) networkTrafficListener).start();
		sessions = new Sessions(peerGroup, peerId, new ConnectionsListener(), new SessionSessionListener());

		LOG.info("JXTA STARTED");

	}

	private String getPeerID(PresenceData pd) {
		return pd.getEmail();
	}

	/**
	 * The leave is announced while the group is still up, before logout clears it; sessions is
	 * nulled so that a later start builds a new Sessions.
	 */
	private void stopJxtaServices() {
		LOG.info("STOPPING JXTA PLEASE WAIT");

		// Stop Services
		stopPeerPresence();
		stopSessions();
		jxtaController.logout();
		sessions = null;

		LOG.info("JXTA STOPPED");
	}

	// ////////////////////////////////////////////////////////
	// ///////////////////PLUMBING//////////////////////////////
	// ////////////////////////////////////////////////////////

	// ///////////////////////////////////////////PEER PRESENCE///////////////////////////////////////////

	public void startPeerPresence() {
		// Set before start and announce, so the first announcement already says Online.
		localPresenceData.setStatus("Online");
		peerPresence.start(peerGroup, localPresenceData);
		peerPresence.addPresenceListener(new PeerPresenceListener());
		peerPresence.announcePresence(localPresenceData);
	}

	public void stopPeerPresence() {
		// the others take this peer off their lists (a rendezvous leaving has no rendezvous to tell them)
		peerPresence.announceLeave(localPresenceData);
		peerPresence.stop();
	}

	// ///////////////////////////////////////////SESSIONS///////////////////////////////////////////

	public void stopSessions() {
		if (sessions != null) {
			sessions.stop();
		}
	}

	// ///////////////////////////////////////////////////////////////
	// ////////////////////
	// ////////////////////PUBLIC API///////////////
	// ////////////////////////////////////////////////////////

	public PeerPresence getPeerPresence() {
		return peerPresence;
	}

	/**
	 * peerID is used directly as the session ID; a missing session is connected first, and if
	 * connect returns null, FAILED_TO_CONNECT_TO_PEER is fired and a NullPointerException is
	 * thrown.
	 */
	public void send(String peerID, String tag, byte[] msg) throws IOException {
		String sessionid = peerID;
		boolean hasSession = sessions.hasSession(sessionid);
		LOG.debug("Check for session [id=" + sessionid + ", hasSession=" + hasSession + "]");

		if (!hasSession) {
			sessionid = peerID;
			comm.fireCommEvent(new CommEvent(comm, "CONNECTING_TO_PEER", sessionid));
			LOG.info("No connection for \"" + sessionid + "\". Creating one.");
			Session session = sessions.connect(sessionid);
			if (session == null) {
				comm.fireCommEvent(new CommEvent(comm, "FAILED_TO_CONNECT_TO_PEER", sessionid));
				LOG.error("Failed to create a connection for \"" + sessionid + "\".");
				throw new NullPointerException("Session is null. [ \"" + sessionid + "\" failed to connect. ]");
			}
		}

		try {
			// Only the tags "message" and "chunk" send anything; any other tag returns without
			// sending. Text is rebuilt from the bytes with the platform default charset.
			if (tag.equals("message")) {
				sessions.sendMessage(sessionid, new String(msg));
			} else if (tag.equals("chunk")) {
				Message jxtaMsg = new Message();
				// The element is named after the tag, so the payload travels under the name
				// "chunk".
				ByteArrayMessageElement chunk = new ByteArrayMessageElement(tag, null, msg, null);
				jxtaMsg.addMessageElement(chunk);
				sessions.sendMessage(sessionid, jxtaMsg);
			}
		} catch (IOException ioe) {
			// The message is not resent; the session is rebound for later sends and the error is
			// rethrown.
			LOG.error("", ioe);
			sessions.rebindSession(sessionid);
			throw ioe;
		}

	}

	// //////////////////////////////////////////////////////////////
	// /////////////////////////
	// ///////////INNER CLASSES////////////////////
	// //////////////////////////////////////////////////////////////
	class PeerPresenceListener implements PresenceListener {
		public void peerAdded(PresenceData presenceData) {
		}

		public void peerRemoved(PresenceData presenceData) {
			// The email is the session ID that send uses, so this drops any session with the
			// departed peer.
			String peerID = presenceData.getEmail();
			sessions.disconnect(peerID);
		}

		public void bulkPeerAdd(HashMap peers) {
		}

		public void peerPresenceChanged(PresenceData presenceData) {
		}
	}

	class StartUpObserver implements JxtaStartUpObserver {
		public void jxtaStarted() {
			// Must precede startJxtaServices, which hands peerGroup to presence and Sessions.
			peerGroup = jxtaController.getNetPeerGroup();
			startJxtaServices();
			if (startUpObserver != null)
				startUpObserver.jxtaStarted();
		}

		public void jxtaFailed() {
			if (startUpObserver != null)
				startUpObserver.jxtaFailed();
		}
	}

	class SessionSessionListener implements SessionListener {
		/**
		 * Text messages are only logged; only byte data reaches the traffic listener.
		 */
		public void message(String sessionID, String message) {
			LOG.debug(sessionID + ", " + message);
		}

		public void message(String sessionid, byte[] data) {
			LOG.info("Chunck message received. [size=" + data.length + "]");
			networkTrafficListener.receiveMsg(sessionid, data);
		}

		/**
		 * The session is dropped from Sessions before the traffic listener hears of the close.
		 */
		public void closed(String sessionID) {
			LOG.info("Session closed [" + sessionID + "]");
			sessions.disconnect(sessionID);
			networkTrafficListener.closed(sessionID);

		}

		public void error(String errMsg) {
			LOG.error(errMsg);
		}
	}

	class ConnectionsListener implements SessionConnectionListener {
		public void newConnection(String chatID, Session session, PeerAdvertisement peerAdvertisement) {
			// The remote peer ID string is looked up in the presence table; with no entry, the
			// session is closed and nothing else happens.
			String peerID = peerAdvertisement.getPeerID().toString();
			PresenceData presenceData = peerPresence.get(peerID);
			if (presenceData == null) {
				LOG.error("New Connection Refused; Missing PresenceData [id=" + peerID + ", name="+ peerAdvertisement.getName() + "]");
				session.closeSession(false);
				return;
			}
			String email = presenceData.getEmail();
			LOG.info("New Connection [id=" + peerID + ", name=" + peerAdvertisement.getName() + ", email="+email+"]");
		}
	}

	/**
	 * Manual test frame: the text "stop" or "start" controls the network, and anything else is
	 * taken as a peer ID and sent a fixed greeting as a text message.
	 */
	static class ConnectWindow extends JFrame {

		JTextField textField;
		JButton button;
		final JxtaNetwork network;

		public ConnectWindow(final JxtaNetwork network) {

			this.network = network;
			textField = new JTextField(20);
			button = new JButton("Connect");

			button.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent event) {
					try {
						if (textField.getText().equals("stop")) {
							network.stop();
						} else if (textField.getText().equals("start")) {
							network.start(null);
						} else {
							network.send(textField.getText(), "message", "HELLO FROM THE MACHINE TO THE LEFT OF YOU"
									.getBytes());
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});

			getContentPane().setLayout(new BorderLayout());
			getContentPane().add(button, BorderLayout.EAST);
			getContentPane().add(textField, BorderLayout.CENTER);

			setDefaultCloseOperation(javax.swing.WindowConstants.EXIT_ON_CLOSE);
			pack();
			setLocationRelativeTo(null);
			show();
		}
	}
}
