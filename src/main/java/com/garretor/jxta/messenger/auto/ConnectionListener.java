/*
 * ConnectionServer calls this on every registered listener for each accepted pipe, passing its own
 * peer group.
 */
package com.garretor.jxta.messenger.auto;

import net.jxta.peergroup.PeerGroup;
import net.jxta.util.JxtaBiDiPipe;

public abstract interface ConnectionListener {
	public abstract void newConnection(PeerGroup peerGroup,
			JxtaBiDiPipe jxtaBiDiPipe);
}
