/*
 * Callbacks for peers being added, removed or changing presence, plus a bulk add given as a
 * HashMap.
 */
package com.garretor.jxta.presence;

import java.util.HashMap;

public interface PresenceListener {

	public void peerAdded(PresenceData pd);
	public void peerRemoved(PresenceData pd);
	public void bulkPeerAdd(HashMap hm);
	public void peerPresenceChanged(PresenceData pd);
	
}
