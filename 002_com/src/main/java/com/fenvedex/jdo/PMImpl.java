package com.fenvedex.jdo;

// PM implementation (implements javax.jdo.PersistenceManager):

public class PMImpl {

	// Called by enhanced code before an array or second-class field value is read through an
	// index, which bypasses the field accessors:
	public static void makeReady(Object obj) {
	}

	// Called by enhanced code after an array or second-class field value has been changed
	// through an index:
	public static void makeDirty(Object obj) {
	}
}
