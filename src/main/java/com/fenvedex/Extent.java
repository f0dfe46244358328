/*
 * Holds a class name and a flag for whether subclasses are included. getMetadata asks the store
 * for that extent and copies each object's id and type id into a new result set.
 */
package com.fenvedex;

/**
 * All objects of a class, optionally with its subclasses, as a result set of ids.
 */
public final class Extent implements IndexSource {

    private StoreManager store;
    private String className;
    private boolean subclasses;

    public Extent(StoreManager store, String className, boolean subclasses) {
        this.store = store;
        this.className = className;
        this.subclasses = subclasses;
    }

    public String getClassName() {
        return className;
    }

    public ResultSet getMetadata() {
        ResultSet result = new ResultSet(true, true);
        QueryResultIterator objects = store.getExtent(null, className, subclasses);
        try {
            while (objects.hasNext()) {
                ObjectIdentity oid = objects.nextObject();
                result.add(oid.getObjectId(), oid.getTypeId());
            }
        } finally {
            // The iterator is closed even when reading an object throws.
            objects.close();
        }
        return result;
    }
}
