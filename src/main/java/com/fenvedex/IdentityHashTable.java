/*
 * Implements a chained hash table of ObjectState entries keyed by the identity of the object each
 * one holds. Each chain runs through the entries' own prevLink field, so an entry is linked in
 * place rather than wrapped. Buckets come from the entry's getIdentityHash modulo the table
 * length. The table grows when count passes threshold, and rehash also drops entries whose object
 * is null. Removals below shrinkThreshold rebuild it smaller.
 */
package com.fenvedex;

public final class IdentityHashTable {

    private ObjectState[] buckets;

    private int count;

    private int initialCapacity;

    private int threshold;

    private int shrinkThreshold = -1;

    private float loadFactor;

    IdentityHashTable(int initialCapacity, float loadFactor) {
        this.initialCapacity = initialCapacity;
        this.loadFactor = loadFactor;
        // With capacity 16 and load factor 0.75, the threshold is 12.
        this.threshold = (int)(initialCapacity * loadFactor);
        this.buckets = new ObjectState[initialCapacity];
    }

    public synchronized void add(ObjectState bean) {
        // count is raised before the check, so the 13th add at threshold 12 rebuilds into 33
        // buckets.
        if (++count > threshold) {
            rehash((buckets.length << 1) + 1);
        }
        ObjectState[] _buckets = this.buckets;
        // get computes the index from the masked System.identityHashCode of the key, so an entry
        // is found only if getIdentityHash yields that same value.
        int index = bean.getIdentityHash() % _buckets.length;
        bean.prevLink = _buckets[index];
        _buckets[index] = bean;
    }

    private void rehash(int capacity) {
        ObjectState[] values = this.buckets;
        int oldCapacity = values.length;
        ObjectState[] _buckets = this.buckets = new ObjectState[capacity];
        this.threshold = (int)(capacity * loadFactor);
        // Shrinking is enabled only when threshold/16 reaches initialCapacity. Growing from 16 to
        // 33 buckets gives threshold 24 and 24/16 = 1 < 16, so it stays off, while 1023 buckets
        // give 767/16 = 47, which turns it on.
        this.shrinkThreshold = threshold / 16;
        if (shrinkThreshold < initialCapacity) {
            shrinkThreshold = -1;
        }
        while (oldCapacity-- > 0) {
            for (ObjectState oldBean = values[oldCapacity]; oldBean != null; ) {
                ObjectState bean = oldBean;
                oldBean = oldBean.prevLink;
                // Entries whose object is gone are dropped here, and count is lowered to match.
                if (bean.getObject() != null) {
                    int index = bean.getIdentityHash() % capacity;
                    bean.prevLink = _buckets[index];
                    _buckets[index] = bean;
                } else {
                    count--;
                }
            }
        }
    }

    public void remove(ObjectState bean) {
        ObjectState[] values = this.buckets;
        int index = bean.getIdentityHash() % values.length;
        ObjectState current = values[index];
        ObjectState last = null;
        while (current != null) {
            if (current == bean) {
                count--;
                if (last != null) {
                    last.prevLink = current.prevLink;
                } else {
                    values[index] = current.prevLink;
                }

                if (count < shrinkThreshold) {
                    // New capacity is twice the count over the load factor: count 46 at 0.75 gives
                    // 92/0.75 = 122 buckets.
                    rehash((int)(2 * (count) / loadFactor));
                }

                return;
            } else {
                last = current;
                current = current.prevLink;
            }
        }
    }

    int size() {
        return count;
    }

    public synchronized ObjectState get(Object key) {
        ObjectState[] tab = buckets;
        int index = (System.identityHashCode(key) & 0x7FFFFFFF) % tab.length;
        for (ObjectState e = tab[index]; e != null; e = e.prevLink) {
            if ((e.getObject() == key)) {
                return e;
            }
        }
        return null;
    }

}
