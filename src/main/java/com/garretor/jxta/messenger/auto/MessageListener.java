package com.garretor.jxta.messenger.auto;

import net.jxta.pipe.PipeMsgEvent;

public abstract interface MessageListener
{

	public void textMessage(String text);

	public void pipeMsgEvent(PipeMsgEvent event);

	public void message(byte[] data);

	/**
	 * Returning true asks the Session to retry connecting, and false gives up.
	 */
	public boolean error(boolean fatal, String error);

	/**
	 * @param normal is true if the close was requested from the peer on the other end
	 */
	public void closed(boolean normal);

}
