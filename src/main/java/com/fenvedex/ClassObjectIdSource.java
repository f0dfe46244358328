/*
 * Collects the object ids of the stored instances of one class, with or without subclasses, by
 * walking the store's extent cursor into a new ResultSet on every getMetadata call.
 */
package com.fenvedex;

public class ClassObjectIdSource implements IndexSource {
	private StoreInterface store;
	private String className;
	private boolean subclasses;

	public ClassObjectIdSource(StoreInterface store, String className, boolean subclasses) {
		this.store = store;
		this.className = className;
		this.subclasses = subclasses;
	}

	public String getClassName() { return className; }

	public ResultSet getMetadata() {
		ResultSet results = new ResultSet(false, true);
		QueryResultIterator cursor = store.getExtent(null, className, subclasses);
		while (cursor.hasNext()) {
			results.add(cursor.nextObject().getObjectId());
		}
		return results;
	}
}
