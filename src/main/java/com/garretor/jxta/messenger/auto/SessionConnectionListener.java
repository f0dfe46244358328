/*
 * Sessions calls this after registering a Session for each accepted pipe, using the remote peer ID
 * string as chatID.
 */
package com.garretor.jxta.messenger.auto;

import net.jxta.protocol.PeerAdvertisement;

public abstract interface SessionConnectionListener
{
	public abstract void newConnection(String chatID, Session session, PeerAdvertisement remotePeerAdv);
}
