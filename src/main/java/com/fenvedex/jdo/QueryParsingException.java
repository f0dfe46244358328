package com.fenvedex.jdo;

import javax.jdo.JDOUserException;

/**
 * A query clause that does not parse. Carries the clause ("filter", "parameters", ...) and the
 * offset in its text, -1 for the end of the text.
 */
public class QueryParsingException extends JDOUserException {

	private final String shortMessage;
	private final int position;
	private final String section;

	public QueryParsingException(String message, int position, String section) {
		// For example, message "Unexpected token", section "filter" and position 7 give
		// "Unexpected token (filter, position 7)". With -1 the position part is left out.
		super(message + " (" + section + (position >= 0 ? ", position " + position : "") + ")");
		this.shortMessage = message;
		this.position = position;
		this.section = section;
	}

	public String getShortMessage() {
		return shortMessage;
	}

	public int getPosition() {
		return position;
	}

	public String getSection() {
		return section;
	}
}
