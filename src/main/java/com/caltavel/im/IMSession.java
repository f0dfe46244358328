package com.caltavel.im;

import com.caltavel.Application;
import com.caltavel.Confirmation;
import com.caltavel.message.Message;
import com.caltavel.message.MessageFactory;
import com.caltavel.message.event.MessageAdapter;
import com.caltavel.message.event.MessageEvent;
import com.caltavel.message.security.SecurityFactory;
import com.caltavel.user.User;
import com.caltavel.util.PropertyList;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * The IMSession is a group of conversants who are exchanging IMs within this
 * session.
 * 
 */
public class IMSession {

	private static transient Logger LOG = Logger.getLogger(IMSession.class
			.getName());

	/**
	 * Passed to fireSessionEvent to choose the listener callback. Any other value calls no
	 * callback.
	 */
	public static final int MSG_RECEIVED = 0;
	public static final int MSG_SENT = 1;
	public static final int MEMBER_JOINED = 2;
	public static final int MEMBER_LEFT = 3;
	public static final int SESSION_CLOSED = 4;
	public static final int MEMBER_INVITED = 5;
	public static final int MEMBER_STATUS_CHANGED = 6;

	/**
	 * These strings are also sent as the "availability" value in outgoing messages.
	 */
	public static final String UNKNOWN = "unknown";

	public static final String AVAILABLE = "available";
	public static final String NOT_AVAILABLE = "notavailable";

	// The ID for this session
	protected String id;

	// The name of the session.
	protected String name;

	// Date that this session was created
	protected Date created;

	// List of IMSessionListener
	protected List listeners;

	// List of members in this session
	protected List members;

	// The application
	protected Application application;

	// Handles all incoming messages
	protected IMSessionMessageListener imSessionMessageListener;

	// Convenience property list for holding incoming and outgoing message
	// characteristics
	protected PropertyList msgProps;

	// The support class for handing all of our property listeners and firing
	// property change events
	protected PropertyChangeSupport propertyChangeSupport;

	// The availability of the session itself
	protected String availability = AVAILABLE;

	/**
	 * Constructor. Each given ID is added as a member.
	 * 
	 * @param id
	 * @param members
	 * 
	 */
	public IMSession(Application application, String id, String[] members,
			String name, Date created) {
		// Each ID goes through addMember, so it becomes an IMSessionMember marked AVAILABLE. An
		// empty array gives a session with no members.
		this(application, id, new ArrayList(), name, created);
		for (int i = 0; i < members.length; i++)
			addMember(members[i]);
	}

	/**
	 * Constructor.
	 * 
	 * @param id
	 * @param members
	 * 
	 */
	public IMSession(Application application, String id, List members,
			String name, Date created) {
		this.application = application;
		this.id = id;
		// The given list is kept, not copied. getMembers, addMember and removeMember all work on
		// this same list.
		this.members = members;
		this.name = name;
		// A null date means the session was created now.
		this.created = created == null ? new Date() : created;
		listeners = new ArrayList();
		this.members = members;
		// Shared by sendMsg, getProperties and toString. Each of them clears it first, so a list
		// returned by getProperties changes on the next such call.
		msgProps = new PropertyList(false);

		propertyChangeSupport = new PropertyChangeSupport(this);
		imSessionMessageListener = new IMSessionMessageListener();
		// Every session registers for these five types. messageReceived drops messages for other
		// session IDs, and close removes the same five registrations.
		application.getMessaging().addMessageListener("kimjoin",
				imSessionMessageListener);
		application.getMessaging().addMessageListener("kimleave",
				imSessionMessageListener);
		application.getMessaging().addMessageListener("kimmsg",
				imSessionMessageListener);
		application.getMessaging().addMessageListener("kimclose",
				imSessionMessageListener);
		application.getMessaging().addMessageListener("kimsessionstatus",
				imSessionMessageListener);
	}

	public String getLocalSenderID() {
		return application.getUserServices().getLocalUser().getPublicID();
	}

	/**
	 * Add a PropertyChangeListener for a specific property.
	 * 
	 * @param propertyName
	 * @param l
	 */
	public void addPropertyChangeListener(String propertyName,
			PropertyChangeListener l) {
		propertyChangeSupport.addPropertyChangeListener(propertyName, l);
	}

	/**
	 * Adds a PropertyChangeListener to the listener list. The listener is
	 * registered for all properties.
	 * 
	 * @param l
	 *            the PropertyChangeListener to be added
	 */
	public void addPropertyChangeListener(PropertyChangeListener l) {
		propertyChangeSupport.addPropertyChangeListener(l);
	}

	/**
	 * Remove a PropertyChangeListener for a specific property.
	 * 
	 * @param propertyName
	 * @param l
	 */
	public void removePropertyChangeListener(String propertyName,
			PropertyChangeListener l) {
		propertyChangeSupport.removePropertyChangeListener(propertyName, l);
	}

	/**
	 * Removes a PropertyChangeListener from the listener list. This removes a
	 * PropertyChangeListener that was registered for all properties.
	 * 
	 * @param l
	 *            the PropertyChangeListener to be removed
	 */
	public void removePropertyChangeListener(PropertyChangeListener l) {
		propertyChangeSupport.removePropertyChangeListener(l);
	}

	/**
	 * Get the Application
	 * 
	 * @return
	 */
	public Application getApplication() {
		return application;
	}

	/**
	 * The identifier for this session.
	 * 
	 * @return the ID
	 */
	public String getID() {
		return id;
	}

	/**
	 * The members of this session.
	 * 
	 * @return
	 */
	public List getMembers() {
		return members;
	}

	public boolean hasMember(String member) {
		// The match depends on how IMSessionMember.equals compares a member built from just an ID.
		return members.contains(new IMSessionMember(member));
	}

	/**
	 * The date this session was created
	 * 
	 * @return
	 */
	public Date getCreateDate() {
		return created;
	}

	/**
	 * The name of this session.
	 * 
	 * @return the name
	 */
	public String getName() {
		return name;
	}

	/**
	 * Set the name of this session.
	 * 
	 * @param name
	 *            the name to set
	 */
	public void setName(String name) {
		String old = this.name;
		this.name = name;
		// PropertyChangeSupport fires nothing when the old and new names are equal and non-null.
		propertyChangeSupport.firePropertyChange("name", old, name);
	}

	/**
	 * Set the availability of this session
	 * 
	 * @param availability
	 */
	public void setAvailability(String availability) {
		// Only a real change sends the status message. The message goes out before property
		// listeners are told.
		if (!this.availability.equals(availability)) {
			String old = this.availability;
			this.availability = availability;
			sendAvailabilityChange();
			propertyChangeSupport.firePropertyChange("availability", old,
					availability);
		}
	}

	/**
	 * Is the session available or not.
	 * 
	 * @return the availability of the session
	 */
	public String getAvailability() {
		return availability;
	}

	/**
	 * Set availability of a member of the session.
	 * 
	 * @param id
	 * @param availability
	 */
	public void setMemberAvailability(String id, String availability) {
		// The ID must belong to a member. For an unknown ID, indexOf gives -1 and get throws
		// IndexOutOfBoundsException.
		IMSessionMember member = (IMSessionMember) members.get(members
				.indexOf(new IMSessionMember(id)));
		String old = member.getAvailability();
		member.setAvailability(availability);
		propertyChangeSupport.firePropertyChange("memberAvailability", old,
				availability);
	}

	public String getMemberAvailability(String id) {
		IMSessionMember member = (IMSessionMember) members.get(members
				.indexOf(new IMSessionMember(id)));
		return member.getAvailability();
	}

	/**
	 * Listen for events on this session.
	 * 
	 * @param l
	 */
	public void addSessionListener(IMSessionListener l) {
		listeners.add(l);
	}

	/**
	 * Remove a listener from this session.
	 * 
	 * @param l
	 */
	public void removeSessionListener(IMSessionListener l) {
		listeners.remove(l);
	}

	/**
	 * Add a new member to this session.
	 * 
	 * @param member
	 */
	protected void addMember(String member) {
		members.add(new IMSessionMember(member, AVAILABLE));
		// The old value is null and the new value is the same list, so an event fires on every
		// add.
		propertyChangeSupport.firePropertyChange("members", null, members);
	}

	/**
	 * Remove the member from this session.
	 * 
	 * @param member
	 */
	protected void removeMember(String member) {
		// Removes only the first equal entry. The event still fires when no member matched.
		members.remove(new IMSessionMember(member));
		propertyChangeSupport.firePropertyChange("members", null, members);
	}

	/**
	 * Current members of this session.
	 * 
	 * @return
	 */
	public String getMembersNames() {
		String[] members = getRecipients();
		String names = "";
		for (int i = 0; i < members.length; i++) {
			User user = application.getDataServices().getDataAccess().select()
					.user(members[i]);
			if (user != null)
				names = names + user.getFormattedName() + ", ";
		}
		// Each name is followed by ", ", and trim drops only the trailing space. For example, "A,
		// B, " becomes "A, B,". Users not found are skipped, and if none are found the text says
		// the conversation is empty.
		names = names.trim();
		if (names.length() == 0)
			names = "This conversation is empty.";
		return names;
	}

	/**
	 * Fire an event on this session
	 * 
	 * @param event
	 */
	protected void fireSessionEvent(IMSessionEvent event, int type) {
		for (int i = 0; i < listeners.size(); i++) {
			IMSessionListener listener = (IMSessionListener) listeners.get(i);
			if (type == MSG_RECEIVED)
				listener.receivedMsg(event);
			else if (type == MSG_SENT)
				listener.sentMsg(event);
			else if (type == MEMBER_LEFT)
				listener.removedMember(event);
			else if (type == MEMBER_JOINED)
				listener.addedMember(event);
			else if (type == MEMBER_INVITED)
				listener.invitedMember(event);
			else if (type == SESSION_CLOSED)
				listener.closed(event);
			else if (type == MEMBER_STATUS_CHANGED)
				listener.memberAvailabilityChanged(event);
		}
	}

	/**
	 * Get the members as a String[]
	 * 
	 * @return
	 */
	protected String[] getRecipients() {
		// Works on a copy so that removing the local user leaves members unchanged.
		List list = new ArrayList(members);
		list.remove(new IMSessionMember(application.getUserServices().getLocalUser().getPublicID()));
		String[] m = new String[list.size()];
		for (int i = 0; i < list.size(); i++) {
			IMSessionMember member = (IMSessionMember) list.get(i);
			m[i] = member.getID();
		}
		return m;
	}

	/**
	 * Send an IM to the members of this session. Note that the currently
	 * logged-in user is going to be excluded from recipient lists.
	 * 
	 * @param text
	 */
	public void sendMsg(String text) {
		// Exclude yourself from the recipeint list
		String[] recipients = getRecipients();

		msgProps.clear();
		msgProps.put("sessionid", getID());
		msgProps.put("text", text);
		Message msg = MessageFactory.createMsg("kimmsg", getLocalSenderID(),
				recipients, "", msgProps.toString(), "");

		// Local listeners see the message before the recipient and network checks, so it shows
		// locally even when nothing is sent.
		fireSessionEvent(createSessionEvent(createProperties(msg)), MSG_SENT);

		// Is there anyone to send this msg to?
		if (recipients.length > 0) {
			if (isNetworkRunning()) {
				msg = SecurityFactory.applyBasicSecurity(msg);
				application.getNetwork().getComm().sendMsg(msg);
			}
		}
	}

	/**
	 * Invite a new user into the conversation.
	 * 
	 * @param member
	 */
	public void inviteMember(String member) {
		// An existing member gets no invite and no MEMBER_INVITED event.
		if (hasMember(member))
			return;
		sendInvite(member);
	}

	private void sendInvite(String member) {
		Message msg = MessageFactory.createMsg("kiminvite", getLocalSenderID(),
				new String[] { member }, "", createInviteMsg(), "");
		msg = SecurityFactory.applyBasicSecurity(msg);
		if (isNetworkRunning())
			application.getNetwork().getComm().sendMsg(msg);
		// Fires whether or not the network is running. The invitee is not added here; that happens
		// only when its kimjoin arrives.
		fireSessionEvent(createSessionEvent(null), MEMBER_INVITED);
	}

	/**
	 * Send the current availability out to the other members.
	 */
	protected void sendAvailabilityChange() {
		// Exclude yourself from the recipeint list
		String[] recipients = getRecipients();

		Message msg = MessageFactory.createMsg("kimsessionstatus",
				getLocalSenderID(), recipients, "",
				createChangeAvailabilityMsg(), "");

		// A status change is reported to local listeners as MSG_SENT.
		fireSessionEvent(createSessionEvent(createProperties(msg)), MSG_SENT);

		// Is there anyone to send this msg to?
		if (recipients.length > 0) {
			if (isNetworkRunning()) {
				msg = SecurityFactory.applyBasicSecurity(msg);
				application.getNetwork().getComm().sendMsg(msg);
			}
		}
	}

	/**
	 * Open the session.
	 * 
	 */
	public void open() {
		// Invite each member
		String[] members = getRecipients();
		// Sends one invite per member, excluding the local user.
		for (int i = 0; i < members.length; i++)
			sendInvite(members[i]);
	}

	/**
	 * Close the session.
	 * 
	 */
	public void close() {
		// Set directly, not through setAvailability, so no status message or "availability" event
		// is produced.
		availability = NOT_AVAILABLE;

		// Listeners are removed first, so no incoming message is handled while the session closes.
		application.getMessaging().removeMessageListener("kimjoin",
				imSessionMessageListener);
		application.getMessaging().removeMessageListener("kimleave",
				imSessionMessageListener);
		application.getMessaging().removeMessageListener("kimmsg",
				imSessionMessageListener);
		application.getMessaging().removeMessageListener("kimclose",
				imSessionMessageListener);
		application.getMessaging().removeMessageListener("kimsessionstatus",
				imSessionMessageListener);

		// Send each client connected to this session a CLOSE message.
		String[] recipients = getRecipients();
		if (recipients.length > 0) {
			for (int i = 0; i < recipients.length; i++) {
				// Only send this to ONLINE users.

				String recipient = recipients[i];

				// Only recipients the presence manager reports online get a close message. There
				// is no isNetworkRunning check here.
				if (application.getMessaging().getPresenceManager()
						.isOnline(recipient)) {
					Message msg = MessageFactory.createMsg("kimclose",
							getLocalSenderID(), new String[] { recipient }, "",
							createCloseMsg(), "");
					msg = SecurityFactory.applyBasicSecurity(msg);
					application.getNetwork().getComm().sendMsg(msg);
				}
			}
		}
		// Passes the shared msgProps returned by getProperties.
		fireSessionEvent(createSessionEvent(getProperties()), SESSION_CLOSED);
	}

	/**
	 * create a new session event
	 * 
	 * @param props
	 */
	protected IMSessionEvent createSessionEvent(PropertyList props) {
		return new IMSessionEvent(this, props);
	}

	/**
	 * Is network running?
	 * 
	 * @return
	 */
	protected boolean isNetworkRunning() {
		if (application.getNetwork().isRunning()) {
			return true;
		} else {
			// Shows the confirmation on every call made while the network is down.
			Confirmation.confirmNetworkIsNotRunning();
			return false;
		}
	}

	/**
	 * Convert the members of this session to a compatable List object used for
	 * message content.
	 * 
	 * @return the members as a List of Dictionary objects for outgoing message
	 *         content.
	 */
	protected List membersToString() {
		List membersToString = new ArrayList();
		for (int i = 0; i < members.size(); i++) {
			IMSessionMember member = (IMSessionMember) members.get(i);
			// Keeps the same order as members, one property list per member.
			membersToString.add(member.getProperties());
		}
		return membersToString;
	}

	/**
	 * Get the properties for this session
	 * 
	 * @return
	 */
	public PropertyList getProperties() {
		msgProps.clear();
		msgProps.put("sessionid", getID());
		msgProps.put("members", membersToString());
		msgProps.put("name", getName());
		msgProps.put("availability", getAvailability());
		return msgProps;
	}

	/**
	 * The string represents the content of the message.
	 * 
	 * @return
	 */
	public String toString() {
		msgProps.clear();
		msgProps.put("sessionid", getID());
		msgProps.put("members", membersToString());
		msgProps.put("name", getName());
		msgProps.put("availability", getAvailability());
		return msgProps.toString();
	}

	/**
	 * The message content to inform the recipients that this client is closing
	 * this session.
	 * 
	 * @return
	 */
	public String createCloseMsg() {
		// A local list, so building this content leaves the shared msgProps untouched.
		PropertyList msgProps = new PropertyList(false);

		msgProps.clear();
		msgProps.put("sessionid", getID());
		msgProps.put("members", membersToString());
		msgProps.put("name", getName());
		msgProps.put("availability", getAvailability());
		msgProps.put("text", "Goodbye");
		return msgProps.toString();
	}

	/**
	 * The message content to inform the recipients that this client has joined
	 * this session.
	 * 
	 * @return
	 */
	public String createAcceptInviteMsg() {
		PropertyList msgProps = new PropertyList(false);

		msgProps.clear();
		msgProps.put("sessionid", getID());
		msgProps.put("members", membersToString());
		msgProps.put("name", getName());
		msgProps.put("availability", getAvailability());
		msgProps.put("text", createAvailabilityText());
		return msgProps.toString();
	}

	/**
	 * The message content to invite other clients to this session.
	 * 
	 * @return
	 */
	public String createInviteMsg() {
		PropertyList msgProps = new PropertyList(false);
		msgProps.clear();
		msgProps.put("sessionid", getID());
		msgProps.put("members", membersToString());
		msgProps.put("name", getName());
		msgProps.put("availability", getAvailability());
		msgProps.put("text", "Hello");
		return msgProps.toString();
	}

	/**
	 * Change the availability of this client to recipient(s).
	 * 
	 * @return
	 */
	public String createChangeAvailabilityMsg() {
		PropertyList msgProps = new PropertyList(false);
		msgProps.clear();
		msgProps.put("sessionid", getID());
		msgProps.put("members", membersToString());
		msgProps.put("name", getName());
		msgProps.put("availability", getAvailability());
		msgProps.put("text", createAvailabilityText());
		return msgProps.toString();
	}

	/**
	 * For example, the name "Conversation" with AVAILABLE gives "Conversation started". Any value
	 * other than AVAILABLE or NOT_AVAILABLE reads as unknown.
	 */
	protected String createAvailabilityText() {
		if (AVAILABLE.equals(availability)) {
			return getName() + " started";
		} else if (NOT_AVAILABLE.equals(availability)) {
			return getName() + " is no longer Available";
		} else {
			return getName() + " availability is unknown";
		}
	}

	/**
	 * Used to handle incoming message for this session.
	 * 
	 */
	protected class IMSessionMessageListener extends MessageAdapter {

		protected PropertyList msgProps;

		/**
		 * Constructor.
		 * 
		 */
		protected IMSessionMessageListener() {
			msgProps = new PropertyList(false);
		}

		/**
		 * Handle all incoming message to this session.
		 */
		public void messageReceived(MessageEvent e) {
			loadMsgProperties(e.getMessage());
			// Messages for other sessions are ignored.
			if (getID().equals(msgProps.get("sessionid", "")) == false) {
				return;
			}

			String type = e.getType();

			if (type.equals("kimmsg"))
				fireSessionEvent(
						createSessionEvent(createProperties(e.getMessage())),
						MSG_RECEIVED);
			else if (type.equals("kimleave")) {
				// kimleave and kimclose are handled the same way.
				removeMember(e.getSender());
				fireSessionEvent(
						createSessionEvent(createProperties(e.getMessage())),
						MEMBER_LEFT);
			} else if (type.equals("kimjoin")) {
				addMember(e.getSender());
				fireSessionEvent(
						createSessionEvent(createProperties(e.getMessage())),
						MEMBER_JOINED);
			} else if (type.equals("kimclose")) {
				removeMember(e.getSender());
				fireSessionEvent(
						createSessionEvent(createProperties(e.getMessage())),
						MEMBER_LEFT);
			} else if (type.equals("kimsessionstatus")) {
				// A missing availability becomes UNKNOWN. The sender must already be a member.
				setMemberAvailability(e.getSender(),
						msgProps.get("availability", UNKNOWN));
				fireSessionEvent(
						createSessionEvent(createProperties(e.getMessage())),
						MEMBER_STATUS_CHANGED);
			}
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

	/**
	 * Load the message properties for the message.
	 * 
	 * @param msg
	 */
	protected PropertyList createProperties(Message msg) {
		PropertyList msgProps = new PropertyList(false);
		msgProps.loadPropertyList(new ByteArrayInputStream(msg.getBody()
				.getContent().getBytes()));
		// A missing sent or received date is replaced by the current time in milliseconds.
		msgProps
				.put("senttime",
						msg.getHeader().getSentDate() == null ? new Date()
								.getTime() : msg.getHeader().getSentDate()
								.getTime());
		msgProps.put("recivedtime",
				msg.getHeader().getReceivedDate() == null ? new Date().getTime()
						: msg.getHeader().getReceivedDate().getTime());

		User user = application.getDataServices().getDataAccess().select()
				.user(msg.getHeader().getSender());
		// Uses the formatted name for a known user, otherwise the raw sender ID.
		msgProps.put("sender",
				user != null ? user.getFormattedName() : msg.getHeader()
						.getSender());

		msgProps.put("recipients", msg.getHeader().getRecipients());
		msgProps.put("msgid", msg.getHeader().getMessageID());
		return msgProps;
	}

	public int hashCode() {
		return id.hashCode();
	}

	/**
	 * A String equal to the ID also counts as equal. String.equals(session) is false, so keep the
	 * session on the left, as IMSessionsManager.indexOf does.
	 */
	public boolean equals(Object obj) {
		if (obj instanceof IMSession) {
			IMSession o = (IMSession) obj;
			return o.getID().equals(getID());
		} else if (obj instanceof String) {
			String o = (String) obj;
			return o.equals(getID());
		}
		return false;
	}
}
