package com.fenvedex;

/**
 * A second class value (a date or a collection) that tells its owning persistent object when
 * it changes. The owner and the owner's field number are set by the store when the value is
 * read or made persistent; a null owner stops the notifications (used while the store itself
 * fills the value).
 */
public interface IManaged {

    /**
     * The state of the persistent object that holds this value, or null
     */
    ObjectState getOwner();

    void setOwner(ObjectState owner);

    /**
     * The number of the owner's field that holds this value; -1 for a value that is a
     * persistent object of its own
     */
    void setFieldIx(int fieldIx);
}
