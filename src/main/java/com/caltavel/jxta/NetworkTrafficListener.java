package com.caltavel.jxta;

import com.caltavel.message.Message;

/**
 * 
 * The NetworkTrafficListener watches for network events.
 *
 */
public interface NetworkTrafficListener {
	/**
	 * Incoming data arrives as raw bytes, not a decoded Message.
	 */
	public void receiveMsg(String sessionID, byte[] msg);
	public void sendMsg(Message msg);
	public void closed(String sessionID);
}
