package com.garretor.jxta.messenger.auto;

/**
 * The Session will call this interface when a new message is received from the other (remote) peer.
 */
public abstract interface SessionListener
{
	public abstract void message(String sessionID, String message);

	public abstract void message(String sessionID, byte[] data);

	public abstract void closed(String sessionID);

	/**
	 * The message joins the fatal flag, the reason and the session id into one string.
	 */
	public abstract void error(String error);
}
