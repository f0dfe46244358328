package com.fenvedex.jdo;

/**
 * A query name that cannot be resolved: the identifier, and the type it was looked up in (the store's
 * type meta-data or the Java class; null for a name at the top level).
 */
public class QueryUnresolvedException extends QueryParsingException {

	private final String identifier;
	private final transient Object enclosingType;

	public QueryUnresolvedException(String message, int position, String section, String identifier,
			Object enclosingType) {
		super(message, position, section);
		this.identifier = identifier;
		this.enclosingType = enclosingType;
	}

	public String getIdentifier() {
		return identifier;
	}

	public Object getEnclosingType() {
		return enclosingType;
	}
}
