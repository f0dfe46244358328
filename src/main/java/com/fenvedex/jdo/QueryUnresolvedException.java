package com.fenvedex.jdo;

import com.fenvedex.ClassMetaBase;

/**
 * A query name that cannot be resolved: the identifier, and the type it was looked up in (null for a
 * name at the top level).
 */
public class QueryUnresolvedException extends QueryParsingException {

	private final String identifier;
	/**
	 * The field is transient, so after deserialization it reads null, the same as for a top-level
	 * name.
	 */
	private final transient ClassMetaBase enclosingType;

	public QueryUnresolvedException(String message, int position, String section, String identifier,
			ClassMetaBase enclosingType) {
		super(message, position, section);
		this.identifier = identifier;
		this.enclosingType = enclosingType;
	}

	public String getIdentifier() {
		return identifier;
	}

	public ClassMetaBase getEnclosingType() {
		return enclosingType;
	}
}
