package com.fenvedex;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

/**
 * The object locks of one store, held by transactions (named by their ids). The low four bits of
 * a lock mode select the lock: 1 a read lock, shared by any number of transactions, 3 the stamp of
 * an optimistic read (the time the transaction read the object), any other a write lock, held by
 * one transaction and by no reader besides it; 0 asks for no lock. The release of a write lock and
 * an optimistic update stamp the object as modified, which the optimistic check compares against.
 */
public final class LockManager {

    /** The store whose objects are locked. */
    private final long storeId;

    /** Lock of each locked object id. */
    private final HashMap locks = new HashMap();

    /** Time of the last released write lock of each object id. */
    private final HashMap modified = new HashMap();

    /**
     * writer counts only while written is true. readers and stamps are keyed by transaction id.
     */
    private static final class Lock {
        long writer;
        boolean written;
        final HashSet readers = new HashSet();
        final HashMap stamps = new HashMap();
    }

    public LockManager(long storeId) {
        this.storeId = storeId;
    }

    /**
     * Never waits: a conflict returns false at once.
     */
    public synchronized boolean tryLock(long oid, int lockMode, long txId) {
        int kind = lockMode & 0xf;
        // Mode 0 neither checks nor creates a lock entry.
        if (kind == 0) {
            return true;
        }
        Long key = Long.valueOf(oid);
        Lock lock = (Lock)locks.get(key);
        if (lock == null) {
            locks.put(key, lock = new Lock());
        }
        Long tx = Long.valueOf(txId);
        // Another transaction's write lock refuses every kind of request, optimistic stamps
        // included.
        if (lock.written && lock.writer != txId) {
            return false;
        }
        if (kind == 1) {
            lock.readers.add(tx);
            return true;
        }
        if (kind == 3) {
            // A repeated optimistic read replaces the earlier stamp.
            lock.stamps.put(tx, Long.valueOf(System.currentTimeMillis()));
            return true;
        }
        // Refused while any other transaction reads; the caller's own read lock does not block the
        // upgrade, and optimistic stamps never do.
        if (lock.readers.size() > (lock.readers.contains(tx) ? 1 : 0)) {
            return false;
        }
        // The holder may take the write lock again; nothing changes.
        lock.written = true;
        lock.writer = txId;
        return true;
    }

    public synchronized void unlock(long oid, int lockMode, long txId) {
        Long key = Long.valueOf(oid);
        Lock lock = (Lock)locks.get(key);
        if (lock == null) {
            return;
        }
        int kind = lockMode & 0xf;
        if (kind == 1) {
            lock.readers.remove(Long.valueOf(txId));
        }
        else if (kind == 3) {
            lock.stamps.remove(Long.valueOf(txId));
        }
        else if (kind != 0 && lock.written && lock.writer == txId) {
            lock.written = false;
            modified.put(key, Long.valueOf(System.currentTimeMillis()));
        }
        // The entry goes once nothing is held; the modified time stays in its own map.
        if (!lock.written && lock.readers.isEmpty() && lock.stamps.isEmpty()) {
            locks.remove(key);
        }
    }

    /**
     * Releases all the locks of a transaction.
     */
    public synchronized void releaseAll(long txId) {
        Long tx = Long.valueOf(txId);
        // One time stamps every write lock this call releases.
        Long now = Long.valueOf(System.currentTimeMillis());
        // Removing through the iterator lets entries be dropped during the loop.
        for (Iterator i = locks.entrySet().iterator(); i.hasNext();) {
            java.util.Map.Entry entry = (java.util.Map.Entry)i.next();
            Lock lock = (Lock)entry.getValue();
            lock.readers.remove(tx);
            lock.stamps.remove(tx);
            if (lock.written && lock.writer == txId) {
                lock.written = false;
                modified.put(entry.getKey(), now);
            }
            if (!lock.written && lock.readers.isEmpty() && lock.stamps.isEmpty()) {
                i.remove();
            }
        }
    }

    /**
     * True when no other transaction holds the object's write lock and the object was not modified
     * after the transaction's optimistic read; the update that follows then stamps it as modified.
     */
    public synchronized boolean validate(long objectId, long txId) {
        Long key = Long.valueOf(objectId);
        Lock lock = (Lock)locks.get(key);
        if (lock != null && lock.written && lock.writer != txId) {
            return false;
        }
        Long time = (Long)modified.get(key);
        Long read = (lock != null) ? (Long)lock.stamps.get(Long.valueOf(txId)) : null;
        // Fails when the object was modified and this transaction holds no stamp. A modification
        // in the same millisecond as the read passes.
        if (time != null && (read == null || time.longValue() > read.longValue())) {
            return false;
        }
        // Stamped even when the transaction holds no lock on the object.
        modified.put(key, Long.valueOf(System.currentTimeMillis()));
        return true;
    }
}
