package com.garretor.jxta.messenger.auto;

import com.garretor.jxta.util.MD5ID;

import java.io.IOException;
import java.util.HashMap;

import net.jxta.endpoint.Message;
import net.jxta.impl.id.UUID.PipeID;
import net.jxta.impl.id.binaryID.DigestTool;
import net.jxta.peergroup.PeerGroup;
import net.jxta.pipe.PipeMsgEvent;
import net.jxta.protocol.PeerAdvertisement;
import net.jxta.protocol.PipeAdvertisement;
import net.jxta.util.AdvertisementUtilities;
import net.jxta.util.JxtaBiDiPipe;

import org.apache.log4j.Logger;

/**
 * This class creates one-to-one chat sessions with other peers once it knows its own PeerID. Connections can be started from
 * either peer.
 */
public class Sessions
{
	private static final Logger LOG = Logger.getLogger(Sessions.class.getName());

	protected static final String type = "JxtaUnicast";

	/**
	 * Outgoing and incoming sessions share this map, keyed by id. A later put replaces an earlier
	 * session under the same key without closing it.
	 */
	protected HashMap sessions = new HashMap();

	protected ConnectionServer connectionServer;

	protected PeerGroup peerGroup;
	
	protected DigestTool digestTool = new DigestTool();

	protected SessionConnectionListener sessionConnectionListener;

	protected int seq = 0;

	protected SessionListener sessionListener;

	/**
	 * generatePipeID reads this field, which stays "default" in this class. The constructor's id
	 * is passed only to startServer.
	 */
	protected String id = "default";

	/**
	 * Constructor
	 */
	public Sessions(PeerGroup peerGroup, String id, SessionConnectionListener sessionConnectionListener,
			SessionListener sessionListener) {
		this.sessionConnectionListener = sessionConnectionListener;
		this.sessionListener = sessionListener;
		this.peerGroup = peerGroup;
		// A failure to start is only logged, and connectionServer then stays null.
		startServer(id, new ServerListener());
	}

	/**
	 * This method must be called to close all connections and stop the server service
	 */
	public void stop() {
		disconnectAll();
		
		// connectionServer is null after a failed start or after close().
		if (connectionServer != null)
			connectionServer.close();
	}

	/**
	 * Connect to a peer - this will use the default SessionLister specfied in the constructor
	 */
	public Session connect(String id, SessionListener sessionListener) {
		MessageListener messageListener = new IncommmingMessageListener(id);

		LOG.info("Connecting to server:" + id);

		
		// Client connects to Server:
		Session session = connectToServer(id, messageListener);
		// connectToServer blocks until the Session constructor has finished its connect attempts.
		sessions.put(id, session);

		return session;
	}

	/**
	 * Connect to a peer
	 */
	public Session connect(String id) {
		MessageListener messageListener = new IncommmingMessageListener(id);
		LOG.info("Connecting to server:" + id);
		// Client connects to Server:

		Session session = connectToServer(id, messageListener);
		sessions.put(id, session);
		return session;
	}

	/***************************** Worker **********************************/

	/**
	 * Send message.
	 */
	public void sendMessage(String sessionID, String message) throws IOException {
		// An unknown sessionID makes session null, so this call throws NullPointerException.
		Session session = (Session) sessions.get(sessionID);
		session.sendMessage(Session.messageTag, message);
	}

	/**
	 * Send message.
	 */
	public void sendMessage(String sessionID, Message message) throws IOException {
		Session session = (Session) sessions.get(sessionID);
		session.sendMessage(message);
	}

	/***
	 * Has session.
	 */
	public boolean hasSession(String sessionID) {
		return sessions.containsKey(sessionID);
	}

	/**
	 * Rebind session
	 */
	public void rebindSession(String sessionID) {
		Session session = (Session) sessions.get(sessionID);

		// Reconnecting first lets sendCheck() resend pending messages on the new pipe.
		session.rebind();
		session.sendCheck();
	}

	/**
	 * Disconnect Session
	 */
	public void disconnect(String sessionID) {
		Session session = (Session) sessions.get(sessionID);
		LOG.info("Disconnect Session:" + session);

		// Unknown ids are ignored.
		if (session != null) {
			session.closeSession(true);
			sessions.remove(sessionID);
		}
	}

	/**
	 * Generate PipeID.
	 */
	public PipeID generatePipeID(String peerID) {
		// Both startServer and connectToServer derive pipes here. A client aiming at id X uses the
		// pipe built from X, as the server started with X does, in the same group and with the
		// same id field.
		return (PipeID) MD5ID.createPipeID(peerGroup.getPeerGroupID(), peerID, " " + getClass().getName() + " " + type + " "
				+ id);
	}

	/**
	 * Forwards the events of one session to the SessionListener.
	 */
	protected class IncommmingMessageListener implements MessageListener
	{
		String sessionID;

		public IncommmingMessageListener(String sessionID) {
			LOG.info("CHAT ID = " + sessionID);
			this.sessionID = sessionID;
		}

		public void textMessage(String message) {
			sessionListener.message(sessionID, message);

		}

		/**
		 * Logs a message that carried no known element.
		 */
		public void pipeMsgEvent(PipeMsgEvent pipeMsgEvent) {
			pipeMsgEvent.getMessage();
			LOG.info(sessionID + "new message:" + pipeMsgEvent.getMessage());
		}

		public void message(byte[] data) {
			LOG.info("CHAT ID = " + sessionID);
			sessionListener.message(sessionID, data);
		}

		public void closed(boolean normal) {
			LOG.info(sessionID + "close message received and was " + (normal ? " normal" : "caused by an error"));
			sessionListener.closed(sessionID);
		}

		public boolean error(boolean fatal, String reason) {
			sessionListener.error("Fatal: " + fatal + " Error: " + reason + " ID:" + sessionID);
			// Always false, so a Session never retries and the client constructor gives up after
			// its first round.
			return false;
		}
	}

	/**
	 * This is the server, coming to meet the client
	 */
	protected class ServerListener implements ConnectionListener 
	{

		/**
		 * Process this Connection by creating a session for it.
		 * 
		 * @param peerGroup peer group of the server
		 * @param jxtaBiDiPipe connection that was just made
		 */
		public void newConnection(PeerGroup peerGroup, JxtaBiDiPipe jxtaBiDiPipe) {
			PeerAdvertisement remotePeerAdv = jxtaBiDiPipe.getRemotePeerAdvertisement();

			// Incoming sessions are keyed by the remote peer id string. connect() callers must use
			// the same form to reach the same entry.
			String id = remotePeerAdv.getPeerID().toString();

			LOG.info("new connection detected [id=" + id + "]");
			IncommmingMessageListener messageListener = new IncommmingMessageListener(id);

			// The server Session gets a null group, which that constructor only stores.
			Session session = new Session(null, jxtaBiDiPipe, messageListener);
			sessions.put(id, session);

			// notify listeners:
			sessionConnectionListener.newConnection(id, session, remotePeerAdv);
		}
	}

	/***************************** Worker **********************************/

	/**
	 * Starts a dedicated client Session with the named peer. This session will be for messaging only.
	 * 
	 * @param id name of the peer to connect to
	 * @param listener listener for the session's messages
	 */
	protected Session connectToServer(String id, MessageListener listener) {
		// Client sets up to respond at the pipe the server is calling:
		PipeID pipeID = generatePipeID(id);
		LOG.info("pipe ID:" + pipeID);

		LOG.error("created pipeID");
		PipeAdvertisement pipeAdvertisement = AdvertisementUtilities.createPipeAdvertisement(pipeID, type);
		pipeAdvertisement.setName(id + " chat" + type);

		Session clientSession = new Session(peerGroup, pipeAdvertisement, listener);
		return clientSession;
	}

	/**
	 * Start the connection server.
	 */
	protected void startServer(String id, ConnectionListener listener) {
		try {
			PipeID pipeID = generatePipeID(id);
			LOG.info("pipe ID:" + pipeID);

			connectionServer = new ConnectionServer(peerGroup, pipeID, type, id + " " + getClass().getName() + " " + type);
			connectionServer.addConnectionListener(listener);
			connectionServer.start();

		} catch (Exception e) {
			LOG.error("error starrting this peer as a server.", e);
		}
	}

	/**
	 * Disconnect from all users
	 */
	public void disconnectAll() {
		LOG.info("----------------- SESSIONS REMOVE ALL ------------------");

		// The sessions are copied first because closeSession calls listeners while this loop runs.
		Object[] array = sessions.values().toArray();
		for (int i = 0; i < array.length; i++) {
			Session session = (Session) array[i];
			if (session != null) {
				session.closeSession(true);
				LOG.info("      Removing session = " + (session.getPeerID() == null ? " --- " : session.getPeerID().toString())
						+ "\n");
			}
		}
		sessions.clear();
	}

	/**
	 * Unlike stop(), this stops the server first. It throws if connectionServer is null, such as
	 * on a second call or after a failed start.
	 */
	public synchronized void close() {
		// stop listening for connections
		connectionServer.close();
		connectionServer = null;

		disconnectAll();
	}

}
