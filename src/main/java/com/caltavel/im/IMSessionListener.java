package com.caltavel.im;

/**
 * An outside listener of an IMSession must comply with this. Defines all the
 * possible events than can be listened for.
 * 
 * 
 */
public interface IMSessionListener {

	/**
	 * Invoked when a message is received for this session.
	 * 
	 * @param event
	 */
	public void receivedMsg(IMSessionEvent event);

	/**
	 * Invoked when a message is sent for this session.
	 * 
	 * @param event
	 */
	public void sentMsg(IMSessionEvent event);

	/**
	 * Invoked when a member is added to the session.
	 * 
	 * @param event
	 */
	public void addedMember(IMSessionEvent event);

	/**
	 * Invoked when a member is removed from the session.
	 * 
	 * @param event
	 */
	public void removedMember(IMSessionEvent event);

	/**
	 * Invoked when a member is invited to the session.
	 * 
	 * @param event
	 */
	public void invitedMember(IMSessionEvent event);

	/**
	 * Invoked when a session is closed.
	 * 
	 * @param event
	 */
	public void closed(IMSessionEvent event);

	/**
	 * Invoked when the availability of a member changes.
	 * 
	 * @param event
	 */
	public void memberAvailabilityChanged(IMSessionEvent event);
}
