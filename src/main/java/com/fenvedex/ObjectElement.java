package com.fenvedex;

/**
 * An object identity as the query results, indexes and type registry hand it on (the same
 * identity as ObjectIdentity).
 */
public class ObjectElement extends ObjectIdentity {

    /**
     * Starts with both ids at zero; the setters fill them in.
     */
    public ObjectElement() {
    }

    public ObjectElement(long objectId, int typeId) {
        super(objectId, typeId);
    }
}
