/*
 * An iterator that never yields an object: its total is zero, and each advance leaves no current
 * object.
 */
package com.fenvedex;

/**
 * Iterator over a class without objects.
 */
public final class EmptyExtent extends QueryResultIterator {

    public EmptyExtent() {
        total = 0;
    }

    public QueryResultIterator newInstance() {
        return new EmptyExtent();
    }

    protected void advance() {
        current = null;
    }
}
