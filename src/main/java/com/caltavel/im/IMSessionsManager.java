package com.caltavel.im;

import com.caltavel.Application;
import com.caltavel.message.Message;
import com.caltavel.message.MessageFactory;
import com.caltavel.message.event.MessageAdapter;
import com.caltavel.message.event.MessageEvent;
import com.caltavel.message.security.SecurityFactory;
import com.caltavel.util.PropertyList;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Usually IMSession are used in some type of a session manager. This abstract
 * class is designed to make that simpler to do. You need to complete
 * createNewSession (incoming sessions) and closeSession (outgoing sessions).
 * 
 * 
 */
public abstract class IMSessionsManager {

	private static transient Logger LOG = Logger
			.getLogger(IMSessionsManager.class.getName());

	// All sessions this manager controls
	protected List sessions;

	// The application
	protected Application application;

	// The availability of the session manager
	protected String availability = IMSession.AVAILABLE;

	/**
	 * Constructor.
	 * 
	 * @param application
	 */
	public IMSessionsManager(Application application) {
		// Registers the invite and close controllers. Messages only reach them after construction
		// finishes, by which time sessions is set.
		setApplication(application);
		this.sessions = new ArrayList();
	}

	public String getLocalSenderID() {
		return application.getUserServices().getLocalUser().getPublicID();
	}

	/**
	 * Cleanup objects
	 */
	public void dispose() {
		// Closes each session directly, without calling the subclass closeSession.
		for (int i = 0; i < sessions.size(); i++) {
			IMSession session = (IMSession) sessions.get(i);
			session.close();
		}
		sessions.clear();
	}

	/**
	 * Get the number of active sessions.
	 * 
	 * @return
	 */
	public int numberOfSessions() {
		return sessions.size();
	}

	/**
	 * Sign Out
	 * 
	 */
	public void closeAllSessions() {
		// ConcurrentModificationException
		List _sessions = new ArrayList(sessions);
		// The size comes from the copy because closeSession may remove entries from sessions.
		int size = _sessions.size();
		for (int i = 0; i < size; i++) {
			IMSession session = (IMSession) _sessions.get(i);
			closeSession(session);
		}
	}

	/**
	 * Set the availability of this session manager.
	 * 
	 * @param availability
	 */
	public void setAvailability(String availability) {
		// Only stores the value. The availability of existing sessions is not changed.
		this.availability = availability;
	}

	/**
	 * Get the availability of this session manager
	 * 
	 * @return
	 */
	public String getAvailability() {
		return availability;
	}

	/**
	 * Add a new session
	 * 
	 * @param session
	 * @return
	 */
	public boolean addSession(IMSession session) {
		return sessions.add(session);
	}

	/**
	 * Remove a session.
	 * 
	 * @param session
	 * @return
	 */
	public boolean removeSession(IMSession session) {
		return sessions.remove(session);
	}

	/**
	 * Get the application.
	 * 
	 * @return
	 */
	public Application getApplication() {
		return application;
	}

	/**
	 * Set the application and start listening for new session invites.
	 * 
	 * @param application
	 */
	public void setApplication(Application application) {
		this.application = application;
		if (application != null) {
			// Each call registers two new controllers, each with its own msgProps. Earlier
			// registrations are not removed.
			application.getMessaging().addMessageListener("kimclose",
					new IMSessionsManagerController());
			application.getMessaging().addMessageListener("kiminvite",
					new IMSessionsManagerController());
		}
	}

	/**
	 * Client wants to close this session.
	 * 
	 * @param sessionid
	 */
	protected void closeASession(String sessionid) {
		int index = indexOf(sessionid);
		if (index > -1) {
			// The session leaves the list before closeSession runs.
			IMSession session = (IMSession) sessions.remove(index);
			closeSession(session);
		}
	}

	/**
	 * The index of the session with this id, or -1: a session equals its id, the id not the session.
	 */
	private int indexOf(String sessionid) {
		for (int i = 0; i < sessions.size(); i++)
			if (sessions.get(i).equals(sessionid))
				return i;
		return -1;
	}

	/**
	 * Whether the given sender belongs to the session.
	 * 
	 * @param session
	 * @param sender
	 * @return
	 */
	private boolean isSessionMember(IMSession session, String sender) {
		if (session == null || sender == null)
			return false;
		List members = session.getMembers();
		for (int i = 0; i < members.size(); i++) {
			Object member = members.get(i);
			// The match depends on what the member's toString returns.
			if (member != null && sender.equals(member.toString()))
				return true;
		}
		return false;
	}

	/**
	 * An invite was received from a client, you nee to make this IMSession with
	 * the incoming message.
	 * 
	 * @param msg
	 * @return
	 */
	public abstract IMSession createNewSession(Message msg);

	/**
	 * Close this session.
	 * 
	 * @param session
	 */
	public abstract void closeSession(IMSession session);

	/**
	 * Handle all message/session events for all the sessions controlled by this
	 * manager.
	 * 
	 */
	protected class IMSessionsManagerController extends MessageAdapter {

		protected PropertyList msgProps;

		/**
		 * Constructor.
		 */
		protected IMSessionsManagerController() {
			msgProps = new PropertyList(false);
		}

		/**
		 * Handle all messages.
		 */
		public void messageReceived(MessageEvent e) {
			loadMsgProperties(e.getMessage());
			String type = e.getType();
			String sessionid = msgProps.get("sessionid", "");
			// For a known session only kimclose is handled, so an invite for an existing ID is
			// ignored.
			if (indexOf(sessionid) > -1) {
				if (type.equals("kimclose")) {
					// Client closing
					int index = indexOf(sessionid);
					// A close is acted on only when the sender is a member of that session.
					if (index > -1
							&& isSessionMember((IMSession) sessions.get(index),
									e.getSender()))
						closeASession(sessionid);
				}
			} else if (type.equals("kiminvite")) {
				// Invite from new client
				IMSession session = createNewSession(e.getMessage());
				// Added directly rather than through addSession. The kimjoin then goes to every
				// member except the local user, without a network check.
				sessions.add(session);
				acceptInvite(session);
			}
		}

		/**
		 * Create a Message to acknowledge to the other clients that you have
		 * join the session.
		 * 
		 * @param session
		 */
		protected void acceptInvite(IMSession session) {
			Message msg = MessageFactory.createMsg("kimjoin",
					getLocalSenderID(), session.getRecipients(), "",
					session.createAcceptInviteMsg(), "");
			msg = SecurityFactory.applyBasicSecurity(msg);
			application.getNetwork().getComm().sendMsg(msg);
		}

		/**
		 * Load the message properties for the message.
		 * 
		 * @param msg
		 */
		protected void loadMsgProperties(Message msg) {
			msgProps.loadPropertyList(new ByteArrayInputStream(msg.getBody()
					.getContent().getBytes()));
			msgProps.put("createddate", msg.getHeader().getReceivedDate());
		}
	}
}
