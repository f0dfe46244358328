/*
 * Holds a long identity, built directly or parsed from a decimal string, printed back the same
 * way, and compared and hashed only by that number.
 */
package com.fenvedex.jdo;

import java.io.Serializable;

// JDO object identity (for String-based object identity):

public class OID implements Serializable {
	
	public long id;
	
	public OID() { }
	
	public OID(long id) {
		this.id = id;
	}
	
	public OID(String str) {
		this(Long.parseLong(str));
	}
	
	public static Object valueOf(String str) {
		return new OID(str);
	}
	
	public boolean equals(Object obj) {
		return (obj instanceof OID && id == ((OID)obj).id);
	}
	
	public int hashCode() {
		return (int)id;
	}

	public String toString() {
		return String.valueOf(id);
	}
	
	
}
