package com.fenvedex;

/**
 * The identity of a stored object: its object id and the id of its type. Ordered by object id.
 */
public class ObjectIdentity implements Comparable {

    protected long objectId;
    protected int typeId;

    public ObjectIdentity() {
    }

    public ObjectIdentity(long objectId, int typeId) {
        this.objectId = objectId;
        this.typeId = typeId;
    }

    public long getObjectId() {
        return objectId;
    }

    public void setObjectId(long objectId) {
        this.objectId = objectId;
    }

    public int getTypeId() {
        return typeId;
    }

    public void setTypeId(int typeId) {
        this.typeId = typeId;
    }

    /**
     * For a query result, the second number is the index of the store the object came from.
     */
    public int getStoreIndex() {
        return typeId;
    }

    /**
     * Only objectId is compared, so identities with equal object ids and different type ids
     * compare as 0. The comparison avoids subtraction, so large ids cannot overflow.
     */
    public int compareTo(Object other) {
        long id = ((ObjectIdentity) other).objectId;
        return objectId < id ? -1 : (objectId == id ? 0 : 1);
    }
}
