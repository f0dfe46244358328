package com.garretor.jxta.messenger.auto;

import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;

import net.jxta.endpoint.ByteArrayMessageElement;
import net.jxta.endpoint.Message;
import net.jxta.endpoint.StringMessageElement;
import net.jxta.peer.PeerID;
import net.jxta.peergroup.PeerGroup;
import net.jxta.pipe.PipeMsgEvent;
import net.jxta.pipe.PipeMsgListener;
import net.jxta.protocol.PeerAdvertisement;
import net.jxta.protocol.PipeAdvertisement;
import net.jxta.util.JxtaBiDiPipe;

import org.apache.log4j.Logger;

/**
 * This class represents a one-to-one Session over a bidirectional pipe; this Session can be initiated at either side.
 * Incoming messages are delivered through a listener.
 */
public class Session {
	private static final Logger LOG = Logger.getLogger(Session.class.getName());

	public static final String dataTag = "data";
	public static final String messageTag = "message";
	public static final String closeTag = "close";
	/**
	 * An ack carries, under this tag, the dateTag stamp of the message it confirms.
	 */
	public static final String replyTag = "r*ack";
	/**
	 * Every sent message gets this element, and its value is the key into messages.
	 */
	static final String dateTag = "d!t";
	public static final String idTag = "id";

	protected PipeAdvertisement pipeAdvertisement;

	protected PeerGroup applicationPeerGroup = null;

	protected MessageListener messageListener;

	protected PeerID peerID;

	protected static final boolean sendCloseMessage = true;

	protected JxtaBiDiPipe jxtaBiDiPipe;

	protected boolean server = false;

	protected boolean closed = false;

	protected int timeoutForServerAccept = -694967296;

	// Connection attempts:
	protected int timeoutForConnect = 5 * 1000;
	/**
	 * This is the number of connect attempts in the client constructor, each waiting
	 * timeoutForConnect. For example, 30 × 5 s gives at most 150 s.
	 */
	protected int connectRetryLimit = 30;
	protected int connectRetryDelay = 1000;

	// Binding/Connection attempts:
	protected int bindDelay = 60 * 1000;
	/**
	 * This is the number of attempts per round in rebind(), each waiting up to 5 minutes.
	 */
	protected int bindRetryLimit = 3;

	// Bigger to wait longer when sending:
	protected int sendRetryLimit = 10;

	/**
	 * Keys are dateTag stamps. An entry is removed after a successful send, an ack, or a resend
	 * that did not throw.
	 */
	HashMap messages = new HashMap(); // map of sent messages that are not yet complete

	/**
	 * Server Session Constructor
	 */
	public Session(PeerGroup peerGroup, JxtaBiDiPipe _jxtaBiDiPipe, MessageListener _messageListener) {
		LOG.info("server Session started");
		server = true;
		applicationPeerGroup = peerGroup;
		this.pipeAdvertisement = pipeAdvertisement;
		messageListener = _messageListener;
		// The pipe must already hold the remote peer advertisement, or this line throws.
		peerID = _jxtaBiDiPipe.getRemotePeerAdvertisement().getPeerID();

		try {
			jxtaBiDiPipe = _jxtaBiDiPipe;

			// Set message listener for input and start:
			jxtaBiDiPipe.setListener(new InputListener());

		} catch (Exception e) {
			LOG.error("Error initailizing chat session", e);
		}
	}

	/**
	 * Client Session Constructor
	 */
	public Session(PeerGroup peerGroup, PipeAdvertisement _pipeAdvertisement, MessageListener _messageListener) {
		this(peerGroup, null, _pipeAdvertisement, _messageListener);
	}

	/**
	 * Client Session Constructor
	 */
	public Session(PeerGroup peerGroup, PeerID _peerID, PipeAdvertisement _pipeAdvertisement,
			MessageListener _messageListener) {
		LOG.info("client session starting");
		server = false;
		applicationPeerGroup = peerGroup;
		messageListener = _messageListener;
		pipeAdvertisement = _pipeAdvertisement;
		peerID = _peerID;

		boolean connected = false;
		// The retries count is reset at the start of each round, including one the listener asks for.
		int retries = connectRetryLimit;
		int tries = bindRetryLimit;
		boolean retry = false;

		do {
			retries = connectRetryLimit;

			// Start the socket to the server:
			try {

				// Create pipe listener that connects client side to method here in Session (InputListener).
				PipeMsgListener inputListener = new InputListener();

				do {
					try {

						// With a peer id, the pipe connects to that peer only. Without one, the
						// JxtaBiDiPipe constructor connects through the advertisement alone.
						if (_peerID != null) {
							LOG.info("Creating a BiDi pipe with a peer ID");

							jxtaBiDiPipe = new JxtaBiDiPipe();
							jxtaBiDiPipe.connect(peerGroup, _peerID, _pipeAdvertisement, timeoutForConnect, inputListener);
						} else {
							LOG.info("Creating a BiDi pipe without a peer ID");
							jxtaBiDiPipe = new JxtaBiDiPipe(peerGroup, _pipeAdvertisement, timeoutForConnect, inputListener,
									true);
						}
						connected = true;
					} catch (IOException ioe) {
						LOG.error("timeout from bidi pipe");
					}
				} while (!connected && --retries != 0);

			} catch (Exception e) {
				LOG.error("Error initailizing session", e);
			}

			// Only when every attempt failed does the listener decide whether to try again or
			// close.
			if (retries == 0) {
				if (!messageListener.error(false, "error connecting to peer")) {
					messageListener.closed(false);
					retry = false;
				} else
					retry = true;
			} else
				LOG.info("Created the socket");

		} while (retry);
	}

	public PeerID getPeerID() {
		return peerID;
	}

	/**
	 * Closes the session, telling the remote peer first.
	 */
	public void closeSession(boolean normal) {

		// The closed flag makes the shutdown run only once. Later calls, including one caused by
		// the peer echoing our close, return here.
		if (closed)
			return;

		else
			closed = true;

		LOG.warn("closing down session");

		if (sendCloseMessage) {
			try {
				// The "close" tag equals closeTag, so the peer's InputListener closes its side.
				sendMessage("close", "The session has been closed.");

				// This gives the close message time to leave before the pipe closes. waiter waits
				// one second whatever the argument.
				waiter(250);
			} catch (Exception e) {
				LOG.error("Error sending close message to other client", e);
				e.printStackTrace();
			}
		}

		try {
			jxtaBiDiPipe.close();
		} catch (Exception e) {
			LOG.error("Error closing session (may not be fully open", e);
			e.printStackTrace();
		}

		if (messageListener != null) {
			messageListener.closed(normal);
			messageListener = null;
		}
		// Setting the pipe to null marks the session as closed for sendCheck().
		jxtaBiDiPipe = null;
	}

	/**
	 * Sends a single string element under the given tag.
	 */
	public void sendMessage(String messageID, String messageValue) throws IOException {

		Message message = new Message();

		message.addMessageElement(new StringMessageElement(messageID, messageValue, null, null));
		sendMessage(message);
		LOG.info("message sent with tag=" + messageID);
	}

	/**
	 * Sends a message, retrying while the pipe is still bound.
	 */
	public boolean sendMessage(Message message) throws IOException {

		// add a time stamp for confirming the message was deliverd
		String msgID = (new Date().getTime()) + "";
		// The stamp is in milliseconds, so two messages sent in the same millisecond share one key
		// and the later one replaces the earlier.
		message.addMessageElement(new StringMessageElement(dateTag, msgID, null, null));
		// The message is recorded before sending, so a failed send stays pending for sendCheck().
		messages.put(msgID, message);

		int trys = 15;
		boolean sent;

		// This makes up to 15 attempts one second apart, about 14 s in all, and it also stops once
		// the pipe is no longer bound.
		while (!(sent = jxtaBiDiPipe.sendMessage(message)) && jxtaBiDiPipe.isBound() && --trys != 0) {
			waiter(1000);
		}

		// False is returned when no attempt succeeded, and then the stamp stays in
		// messages.
		if (!sent) {
			LOG.error("The pipe system does not seem to be able to send messages.");
			return false;
		}
		LOG.info("message sent");
		messages.remove(msgID);
		return true;

	}

	/**
	 * Sends an already stamped message again.
	 */
	protected boolean resendMessage(Message message) throws IOException {
		// This uses the same retry loop as sendMessage but adds no stamp and no map entry, so the
		// caller maintains messages.
		int trys = 15;

		while (!jxtaBiDiPipe.sendMessage(message) && jxtaBiDiPipe.isBound() && --trys != 0) {
			waiter(1000);
		}

		if (trys == 0) {
			LOG.error("The pipe system does not seem to be able to send messages.");
			return false;
		}
		LOG.info("message sent");

		return true;

	}

	/**
	 * Only client sessions reconnect here, and server sessions just log. After bindRetryLimit
	 * failures the listener decides: true starts another round, false stops.
	 */
	protected void rebind() {

		try {
			LOG
					.error("Pipe is no longer bound - trying to recover connection");

			if (!server) {
				jxtaBiDiPipe.close();

				boolean connected = false;
				int tries = bindRetryLimit;
				try {
					// Create pipe listener that connects client side to method here in Session (InputListener).
					PipeMsgListener inputListener = new InputListener();

					do {
						try {
							if (peerID != null) {
								LOG.info("Creating a BiDi pipe with a peer ID");

								jxtaBiDiPipe = new JxtaBiDiPipe();
								jxtaBiDiPipe.connect(applicationPeerGroup, peerID, pipeAdvertisement, 5 * 60 * 1000, inputListener); // 5 min
							} else {
								LOG.info("Creating a BiDi pipe without a peer ID");

								jxtaBiDiPipe = new JxtaBiDiPipe(applicationPeerGroup, pipeAdvertisement, 5 * 60 * 1000,
										inputListener, true); // 5 min
							}
							connected = true;
						} catch (IOException ioe) {
							LOG.error("timeout from bidi pipe");
						}

						if (--tries == 0 && !connected)
							if (messageListener.error(false,
									"Error connecting to peer.")) {
								tries = bindRetryLimit;
							}

					} while (!connected && tries > 0);

					if (tries == 0) {
						LOG.info("Created the socket failed - aborting.");
					} else
						LOG.info("Created the socket");
				} catch (Exception e) {
					LOG.error("Error initailizing chat session", e);
				}
			}
		} catch (Exception e) {
			LOG.error("Error initailizing session", e);
			messageListener.error(true, "Error connecting to peer.");
		}
	}

	protected void scheduleSendCheck() {
		// The timer is a daemon, so it never keeps the JVM alive. It runs one check 5 s later on
		// its own new thread.
		Timer timer = new Timer(true);
		timer.schedule(new SendCheckTask(this), 5000);
	}

	public PeerAdvertisement getRemotePeerAdvertisement() {
		return jxtaBiDiPipe.getRemotePeerAdvertisement();
	}

	/**
	 * Pending messages are resent only while the pipe is bound. A resend that throws triggers
	 * rebind().
	 */
	protected synchronized void sendCheck() {
		if (jxtaBiDiPipe == null)
			return; // session closed

		if (messages.size() != 0) // message(s) were sent, but no ack received
		{
			LOG.warn("Possible message dropped.");

			if (jxtaBiDiPipe.isBound()) // we are bound
			{
				LOG.error("A message was lost, but we are bound.");
				if (messages.size() != 0) {
					// resending each bad message
					Iterator iter = messages.values().iterator();
					while (iter.hasNext()) {
						try {
							resendMessage((Message) iter.next());
							// The entry is dropped after any resend that did not throw, whatever
							// resendMessage returned.
							iter.remove();

						} catch (Exception e) {
							LOG.error("error sending message recived acknknowlledgement");
							rebind();
						}
					}
				}
			}
		}
	}

	/**
	 * Waits on this session for one second.
	 */
	public void waiter(long delay) {
		try {
			synchronized (this) {
				wait(1000);
			}
		} catch (Exception e) {
			LOG.error("error waiting", e);
		}
	}

	/**
	 * Receives the messages arriving on the session's pipe.
	 */
	class InputListener implements PipeMsgListener {

		/**
		 * This method will be called when there is a new message available
		 * on the pipe.
		 */
		public void pipeMsgEvent(PipeMsgEvent pipeMsgEvent) {
			// Elements are checked in the order ack, message, close, chunk. The first one found is
			// handled and the rest are ignored, and anything else goes to pipeMsgEvent.
			LOG.info("session got a message");
			Message message = pipeMsgEvent.getMessage();
			ByteArrayMessageElement elm;
			String data = null;

			// Look for ack message (remove, if found)
			elm = (ByteArrayMessageElement) message.getMessageElement(null, replyTag);
			if (elm != null) {
				// The ack payload is decoded with the default charset and must equal the stored
				// dateTag stamp.
				String ackID = new String(elm.getBytes());
				if (messages.remove(ackID) != null) {
					LOG.info("ack for prior message has been confirmed");
				} else {
					LOG.info("ack for unknown message recived");
				}

				return;
			}

			// Look for message (log it, if found):
			elm = (ByteArrayMessageElement) message.getMessageElement(null, messageTag);
			if (elm != null) {
				LOG.info("incomming message element=" + elm);
				messageListener.textMessage(new String(elm.getBytes()));

				return;
			}

			// look for a message that requests the connection to close
			elm = (ByteArrayMessageElement) message.getMessageElement(null, closeTag);
			if (elm != null) {
				// This closes our side and notifies the listener with normal=true. Our own close
				// message back is sent unless the session is already closed.
				closeSession(true);
				return;
			}

			// Look for chunk message (notify, if found):
			elm = (ByteArrayMessageElement) message.getMessageElement(null, "chunk");
			if (elm != null) {
				LOG.info("incomming chunk message element");
				messageListener.message(elm.getBytes());
				return;
			}

			LOG.info("Sending a default pipeMsgEvent message");
			messageListener.pipeMsgEvent(pipeMsgEvent);
		}

	}// end InputListener

	/**
	 * Runs sendCheck() on the timer thread, which is synchronized on the session.
	 */
	protected static class SendCheckTask extends TimerTask {
		private final Session session;

		protected SendCheckTask(Session messageSession) {
			session = messageSession;
		}

		public void run() {
			session.sendCheck();
		}
	}
}
