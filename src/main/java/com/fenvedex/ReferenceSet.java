package com.fenvedex;

import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

/**
 * The references found in stored objects: for each referring object id, the block of ids it
 * refers to. The iterator walks the referring ids in ascending order, as DeletionIterator needs,
 * and its current block is the ids the current object refers to.
 */
public final class ReferenceSet {

    /**
     * Keys are Long, so the map orders referring ids numerically.
     */
    private final TreeMap blocks = new TreeMap();
    private long size;

    public void addReference(long fromId, long toId) {
        Long key = Long.valueOf(fromId);
        IdBlock block = (IdBlock)blocks.get(key);
        if (block == null) {
            blocks.put(key, block = new IdBlock());
        }
        block.add(toId);
        // size counts every call, so adding the same pair twice gives 2.
        size++;
    }

    /** The number of references added. */
    public long getSize() {
        return size;
    }

    public IdIterator iterator() {
        // The cursor walks the live entry set; adding a new referring id while it is open makes
        // its next step throw ConcurrentModificationException.
        return new Cursor(blocks.entrySet().iterator());
    }

    public void close() {
        blocks.clear();
        size = 0;
    }

    static final class Cursor extends ObjectElement implements IdIterator {

        private Iterator entries;
        private IdBlock current;

        Cursor(Iterator entries) {
            this.entries = entries;
        }

        public boolean hasNext() {
            return entries != null && entries.hasNext();
        }

        /** Moves to the next referring id and returns it, or -1 at the end. */
        public long getSize() {
            if (!hasNext()) {
                // At the end current is cleared, so getCurrent returns null afterwards.
                current = null;
                setObjectId(-1);
                return -1;
            }
            Map.Entry entry = (Map.Entry)entries.next();
            current = (IdBlock)entry.getValue();
            setObjectId(((Long)entry.getKey()).longValue());
            return getObjectId();
        }

        IdBlock getCurrent() {
            return current;
        }

        public void close() {
            // After close, hasNext is false and getSize returns -1.
            entries = null;
        }

        public int compareTo(Object other) {
            long a = getObjectId(), b = ((ObjectIdentity)other).getObjectId();
            // Compares without subtracting, so ids far apart cannot overflow the int result.
            return a < b ? -1 : (a == b ? 0 : 1);
        }
    }
}
