package com.caltavel.im;

/**
 * Used to listen for events on sessions.
 * 
 * 
 */
public class IMSessionAdapter implements IMSessionListener {

	/**
	 * A message was received for the session.
	 */
	public void receivedMsg(IMSessionEvent event) {

	}

	/**
	 * A message was sent for the session.
	 */
	public void sentMsg(IMSessionEvent event) {

	}

	/**
	 * A member was added to the session.
	 */
	public void addedMember(IMSessionEvent event) {

	}

	/**
	 * A member was removed from the session.
	 */
	public void removedMember(IMSessionEvent event) {

	}

	/**
	 * The session was closed.
	 */
	public void closed(IMSessionEvent event) {

	}

	/**
	 * Someone has been invited to the conversation
	 */
	public void invitedMember(IMSessionEvent event) {

	}

	/**
	 * Status of a member.
	 */
	public void memberAvailabilityChanged(IMSessionEvent event) {

	}
}
