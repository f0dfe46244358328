package com.garretor.jxta.presence;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;

/**
 * What a peer tells the others about itself: its user's id and its peer id, the user's name,
 * e-mail and address, and its status. toString gives the one-line form that is sent in presence messages and stored in the
 * presence file; the String constructor reads it back.
 */
public class PresenceData {

	private String id;
	private String peerID;
	private String email;
	private String name;
	private String city;
	private String state;
	private String country;
	private String zip;
	private String other;
	private String status;

	public PresenceData() {
	}

	/**
	 * Presence of a peer known only by its id and name, as a rendezvous event reports it.
	 */
	public PresenceData(String peerID, String name) {
		this.peerID = peerID;
		this.name = name;
	}

	/**
	 * Reads the form written by toString; a null or empty text gives empty presence data.
	 */
	public PresenceData(String text) {
		if (text == null) {
			return;
		}
		// Text with no '=' (including empty text) yields no fields. Unknown keys are ignored, and
		// a repeated key keeps its last value.
		String[] pairs = text.trim().split("&");
		for (int i = 0; i < pairs.length; i++) {
			int eq = pairs[i].indexOf('=');
			if (eq < 0) {
				continue;
			}
			String key = pairs[i].substring(0, eq);
			// Only the value is decoded. Keys are written raw by append and are plain words, so
			// they need no decoding.
			String value = decode(pairs[i].substring(eq + 1));
			if (key.equals("id")) id = value;
			else if (key.equals("peerID")) peerID = value;
			else if (key.equals("email")) email = value;
			else if (key.equals("name")) name = value;
			else if (key.equals("city")) city = value;
			else if (key.equals("state")) state = value;
			else if (key.equals("country")) country = value;
			else if (key.equals("zip")) zip = value;
			else if (key.equals("other")) other = value;
			else if (key.equals("status")) status = value;
		}
	}

	/**
	 * One line of key=value pairs joined by '&', each value URL-encoded; unset values are left out.
	 */
	public String toString() {
		// For example, name "Ann Lee" and status "away" with nothing else set give
		// "name=Ann+Lee&status=away". An empty string is written as "key=" and reads back as "",
		// which stays distinct from an unset field.
		StringBuffer b = new StringBuffer();
		append(b, "id", id);
		append(b, "peerID", peerID);
		append(b, "email", email);
		append(b, "name", name);
		append(b, "city", city);
		append(b, "state", state);
		append(b, "country", country);
		append(b, "zip", zip);
		append(b, "other", other);
		append(b, "status", status);
		return b.toString();
	}

	private static void append(StringBuffer b, String key, String value) {
		if (value == null) {
			return;
		}
		if (b.length() > 0) {
			b.append('&');
		}
		try {
			// URL encoding turns '&' and '=' inside a value into %26 and %3D, so a value can never
			// split a pair or the line.
			b.append(key).append('=').append(URLEncoder.encode(value, "UTF-8"));
		} catch (UnsupportedEncodingException e) {
			// Java guarantees UTF-8 support, so this branch is not reached in practice.
			throw new IllegalStateException(e);
		}
	}

	private static String decode(String value) {
		try {
			return URLDecoder.decode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * The id under which the presence is known: the user's id, else (a rendezvous peer, a peer
	 * whose program has no user) the peer id.
	 */
	public String getID() {
		// Callers that key presences by this value see the user's id when one is set, and the peer
		// id otherwise.
		return id != null ? id : peerID;
	}

	public void setID(String id) {
		this.id = id;
	}

	public String getPeerID() {
		return peerID;
	}

	public void setPeerID(String peerID) {
		this.peerID = peerID;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public String getState() {
		return state;
	}

	public void setState(String state) {
		this.state = state;
	}

	public String getCountry() {
		return country;
	}

	public void setCountry(String country) {
		this.country = country;
	}

	public String getZip() {
		return zip;
	}

	public void setZip(String zip) {
		this.zip = zip;
	}

	public String getOther() {
		return other;
	}

	public void setOther(String other) {
		this.other = other;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}
}
