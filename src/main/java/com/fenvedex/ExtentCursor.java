/*
 * Walks the object ids of a ResultSet for a query result, with total taken from the set's size.
 * advance exposes the id iterator itself as the current identity while it reports a positive size,
 * and null otherwise. reset replaces the iterator with a fresh one over the same set, and close
 * releases both the iterator and the set.
 */
package com.fenvedex;

public final class ExtentCursor extends QueryResultIterator {

    private ResultSet source;
    private IdIterator cursor;

    public ExtentCursor(ResultSet source) {
        this.source = source;
        // The size is narrowed to int for total.
        this.total = (int) source.getSize();
        this.cursor = source.iterator();
    }

    // Implementation

    public QueryResultIterator newInstance() {
        // The new cursor starts its own iterator over the same set.
        return new ExtentCursor(source);
    }

    protected void advance() {
        if (cursor.getSize() > 0) {
            current = (ObjectIdentity) cursor;
        } else {
            current = null;
        }
    }

    public void reset() {
        cursor.close();
        cursor = source.iterator();
    }

    public void close() {
        cursor.close();
        source.close();
    }
}
