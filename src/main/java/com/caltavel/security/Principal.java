/*
 * Identity contract for access-control subjects: an ID, a display name and a type string.
 */
package com.caltavel.security;

public interface Principal {
	/**
	 * Acl passes plain ID strings here, so implementations may treat a matching String as equal.
	 */
	public boolean equals(Object another);
	public String toString();
	public int hashCode();
	public String getID();
	public String getName();
	/**
	 * Acl checks for "GROUP" and "PERSON" to treat a principal as a group or a person.
	 */
	public String getType();
}
