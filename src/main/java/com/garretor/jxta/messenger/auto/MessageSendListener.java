/*
 * Callback that takes byte data with two string identifiers; the send may fail with IOException.
 */
package com.garretor.jxta.messenger.auto;

import java.io.IOException;

public abstract interface MessageSendListener {
	public abstract void send(String id, String messageID, byte[] data) throws IOException;
}
