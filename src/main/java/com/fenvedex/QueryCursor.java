/*
 * Cursors that walk the candidate values of query variables. Each cursor is reset() and then
 * advance()d until it returns false, and getHolder() gives the field holder that carries the
 * current value. The base cursor pulls records and keeps only those the variable's filter accepts.
 * The other cursors read from a field-ordered candidate iterator, a Java collection, or an
 * object-id scan. The nested cursor joins several cursors as nested loops, backing up to an outer
 * cursor when an inner one runs out.
 */
package com.fenvedex;

import java.util.Collection;
import java.util.Iterator;

//==============================================================================
// Query Result Set Cursors
//==============================================================================

public abstract class QueryCursor {

    public abstract Field2 getHolder();

    /**
     * Must be called before advance(); the index, collection and scan cursors return false from
     * advance() until they have been reset.
     */
    public abstract void reset();

    public abstract boolean advance();

    /**
     * A no-op by default; the nested cursor overrides it to close every child after the first.
     */
    public void closeTail() {
    }

    public void close() {
    }

    //==========================================================================
    // Base Query Cursor
    //==========================================================================

    abstract static class BaseCursor extends QueryCursor {

        /**
         * Supplies both the filter applied to each record and the accessor that holds the current
         * value.
         */
        protected QueryVariable owner;
        /**
         * Goes up once for each record that advance() returns.
         */
        protected long count;

        public BaseCursor(QueryVariable query) {
            this.owner = query;
        }

        public Field2 getHolder() {
            return owner.accessor;
        }

        /**
         * Skips records the owner's filter rejects and returns false only once nextRecord() has no
         * more records.
         */
        public boolean advance() {
            for (; ;) {
                ObjectIdentity record = nextRecord();
                if (record == null) return false;
                if (owner.applyFilter(record)) {
                    count++;
                    return true;
                }
            }
        }

        /**
         * Subclasses either override this or replace advance() itself, as the collection cursor
         * does.
         */
        protected ObjectIdentity nextRecord() {
            throw Logger.newInternalException();
        }
    }

    //==========================================================================
    // Index Query
    //==========================================================================

    static class IndexCursor extends BaseCursor {

        private PersistenceContext store;
        private QueryResultIterator cursor;
        private String fieldName;
        private boolean ascending;

        public IndexCursor(QueryVariable query, String field, boolean asc, PersistenceContext context) {
            super(query);
            this.fieldName = field;
            this.ascending = asc;
            this.store = context;
        }

        public void reset() {
            // Each reset opens a new candidate iterator over the named field in the chosen
            // direction.
            cursor = store.findCandidates(fieldName, ascending);
        }

        protected ObjectIdentity nextRecord() {
            QueryResultIterator c;
            // A cursor that is null, either before reset() or after close(), ends the scan as if
            // it were empty.
            if ((c = cursor) != null && c.hasNext()) {
                return c.nextObject();
            } else {
                return null;
            }
        }

        public void close() {
            cursor = null;
        }
    }

    //==========================================================================
    // Collection Query (iterates over the instances in a collection)
    //==========================================================================

    static class CollectionCursor extends BaseCursor {

        private Class elementType;
        private Collection source;
        private Iterator iterator;

        public CollectionCursor(QueryVariable query, Class typeConstraint, Collection source) {
            super(query);
            this.elementType = typeConstraint;
            this.source = source;
        }

        public void reset() {
            iterator = source.iterator();
        }

        /**
         * Checks only the element type and never calls owner.applyFilter(); the value is put
         * straight into the owner's accessor.
         */
        public boolean advance() {
            Iterator it;
            if ((it = iterator) == null) {
                return false;
            }
            while (it.hasNext()) {
                Object candidate = it.next();
                if (elementType.isInstance(candidate)) {
                    owner.accessor.set(candidate);
                    count++;
                    return true;
                }
            }
            return false;
        }

        public void close() {
            // Only drops the iterator; the next reset() starts again from the beginning of the
            // source collection.
            iterator = null;
        }
    }

    //==========================================================================
    // Scan Query (iterates over object ids)
    //==========================================================================

    static class IndexScanCursor extends BaseCursor {

        private IndexSource source;
        private ResultSet index;
        private IdIterator scan;
        private long currentId;

        public IndexScanCursor(QueryVariable query, IndexSource source) {
            super(query);
            this.source = source;
        }

        public void reset() {
            // Closes any scan still open, so repeated resets do not leave the previous result set
            // open.
            close();
            index = source.getMetadata();
            scan = index.iterator();
        }

        protected ObjectIdentity nextRecord() {
            IdIterator i;
            // The id iterator returns the next id, or a negative value when it is finished; the id
            // is kept in currentId for makeRecord().
            if ((i = scan) != null && (currentId = i.getSize()) >= 0) {
                return makeRecord();
            } else {
                return null;
            }
        }

        public ObjectElement makeRecord() {
            // Scan records carry only the object id, with a type id of 0.
            return new ObjectElement(currentId, 0);
        }

        public void close() {
            // The null check makes a second close() do nothing; the index result set is closed
            // with its iterator.
            if (scan != null) {
                scan.close();
                index.close();
                scan = null;
            }
        }
    }

    //==========================================================================
    // Nested Query
    //==========================================================================

    static class NestedCursor extends QueryCursor {

        /**
         * Index 0 is the outermost loop and the last index the innermost.
         */
        private QueryCursor[] children;

        public NestedCursor(QueryCursor[] list) {
            children = list;
        }

        public Field2 getHolder() {
            // The first child's holder stands for the whole join.
            return children[0].getHolder();
        }

        public void reset() {
            // Only the outermost child is reset here; each inner child is reset inside advance()
            // whenever a cursor outside it moves.
            children[0].reset();
        }

        /**
         * With children A and B, the first call tries B, which has not been reset and returns
         * false. It then advances A and resets and advances B. Later calls advance B until it runs
         * out, then advance A and restart B.
         */
        public boolean advance() {
            QueryCursor[] list = children;
            int size = list.length;
            int headPos = size - 1; // child currently being advanced
            for (; ;) {
                if (!list[headPos].advance()) { // failure = decrement head
                    if (--headPos < 0) {
                        return false;
                    } else {
                        continue;
                    }
                } else if (headPos + 1 >= size) {
                    return true; // success
                } else { // move tail (if possible)
                    int tailPos = headPos;
                    while (++tailPos < size) {
                        list[tailPos].reset();
                        if (!list[tailPos].advance()) { // failure = decrement head
                            // An inner cursor that comes up empty sends the search back to the
                            // cursor just outside it, which then tries its next value.
                            headPos = tailPos - 1;
                            break;
                        }
                    }
                    if (tailPos >= size) {
                        return true; // success
                    } else if (headPos < 0) {
                        return false;
                    } else {
                        continue;
                    }
                }
            }
        }

        public void closeTail() {
            QueryCursor[] list = children;
            int pos = list.length;
            // Stops before index 0, so the outer cursor stays open.
            while (--pos > 0) {
                list[pos].close();
            }
        }

        public void close() {
            QueryCursor[] list = children;
            int pos = list.length;
            // Closes every child, from the innermost out to the outermost.
            while (pos-- > 0) {
                list[pos].close();
            }
        }
    }
}
