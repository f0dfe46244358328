/*
 * Holds a peer's ID and host name as two package-private strings.
 */
package com.caltavel.user;

public class Peers {

	String peerID;
	
	String hostname;
	
}
