package com.garretor.jxta.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import net.jxta.id.IDFactory;
import net.jxta.peergroup.PeerGroupID;
import net.jxta.pipe.PipeID;

/**
 * Builds JXTA IDs from the MD5 digest of a name and a seed, so that every peer that uses the same
 * name and seed gets the same ID.
 */
public class MD5ID {

	private MD5ID() {}

	/**
	 * The ID of an infrastructure (net) peer group, made from its base name and seed.
	 */
	public static PeerGroupID createInftrastructurePeerGroupID(String base, String seed) {
		return IDFactory.newPeerGroupID(digest(base, seed));
	}

	/**
	 * The ID of a peer group under the parent group, made from its name and seed.
	 */
	public static PeerGroupID createPeerGroupID(PeerGroupID parent, String name, String seed) {
		return IDFactory.newPeerGroupID(parent, digest(name, seed));
	}

	/**
	 * The ID of a pipe in the peer group, made from its name and seed.
	 */
	public static PipeID createPipeID(PeerGroupID peerGroupID, String name, String seed) {
		return IDFactory.newPipeID(peerGroupID, digest(name, seed));
	}

	private static byte[] digest(String name, String seed) {
		try {
			// Only "-" separates name and seed, so ("a-b", "c") and ("a", "b-c") give the same ID;
			// name "chat" with seed "x" digests "chat-x". A null name or seed becomes "null"
			// through concatenation.
			return MessageDigest.getInstance("MD5").digest((name + "-" + seed).getBytes("UTF-8"));
		} catch (NoSuchAlgorithmException e) {
			// Every Java platform must provide MD5 and UTF-8, so these two should not occur.
			throw new IllegalStateException(e);
		} catch (java.io.UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}
}
