package com.fenvedex;

/**
 * A type whose existing values can be refreshed in place from an updated buffer.
 */
public interface Refreshable {

    /**
     * Refresh an existing object value by updating its content from an updated buffer.
     */
    Object refresh(ObjectState target, DataBuffer buf);
}
