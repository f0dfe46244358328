/*
 * Carries a communication status notice from a source object to listeners. It holds a type string
 * naming the state or outcome, optional user, message and note strings, and the time the event
 * object was created. Senders such as the email thread fill only the source and type, so the other
 * strings default to empty.
 */
package com.caltavel.comm.event;

import java.util.Date;
import java.util.EventObject;

public class CommEvent extends EventObject
{
	/**
	 * Values for type; the constructors do not check type against these, so any string is
	 * accepted.
	 */
	public static final String ADDED = "ADDED";
	public static final String FAILED = "FAILED";
	public static final String SUCCESS = "SUCCESS";
	public static final String STARTED = "STARTED";
	public static final String STOPPED = "STOPPED";
	public static final String FAILED_TO_SEND = "FAILED_TO_SEND";
	public static final String FAILED_TO_START = "FAILED_TO_START";
	public static final String IDLE = "IDLE";
	public static final String SENDING = "SENDING";
	public static final String RECEIVING = "RECEIVING";
	public static final String STARTING = "STARTING";
	public static final String STOPPING = "STOPPING";
	public static final String FINISHED_SENDING = "FINISHED_SENDING";
	public static final String SESSION_CLOSED = "SESSION_CLOSED";
	public static final String CONNECTING_TO_PEER = "CONNECTING_TO_PEER";
	public static final String FAILED_TO_CONNECT_TO_PEER = "FAILED_TO_CONNECT_TO_PEER";
	public static final String UNABLE_TO_SEND_MESSAGES = "UNABLE_TO_SEND_MESSAGES";
	public static final String UNABLE_TO_RECEIVE_MESSAGES = "UNABLE_TO_RECEIVE_MESSAGES";

	/**
	 * Stamped when the object is built, not when it is delivered.
	 */
	protected Date time = new Date();
	protected String type;
	protected String userID;
	protected String msgID;
	protected String notes;
	
	public CommEvent(Object source, String type)
	{
		// Fields not given here become empty strings rather than null.
		this(source, type, "", "", "");
	} // CommEvent
	public CommEvent(Object source, String type, String userID)
	{
		this(source, type, userID, "", "");
	} // CommEvent
	public CommEvent(Object source, String type, String userID, String msgID, String notes)
	{
		super(source);
		this.type = type;
		this.userID = userID;
		this.msgID = msgID;
		this.notes = notes;
	} // CommEvent

// ----- Get Methods -----
	public Date getTime() { return (time); }

	public String getType() { return (type); }
	public String getUserID() { return (userID); }
	public String getMessageID() { return (msgID); }
	public String getNotes() { return (notes); }

// ---Other Methods ----

	// toString
	public String toString()
	{
		// An event built with only a type prints as
		// com.caltavel.comm.event.CommEvent[type=SENDING, userID=, msgID=, notes=, time=...].
		StringBuffer buffer = new StringBuffer();

		buffer.append(getClass().getName() + "[");
		buffer.append("type=" + type);
		buffer.append(", userID=" + userID);
		buffer.append(", msgID=" + msgID);
		buffer.append(", notes=" + notes);
		buffer.append(", time=" + time);
		buffer.append("]");

		return (buffer.toString());
	} // toString
} // CommEvent
