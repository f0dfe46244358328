package com.fenvedex;

/**
 * A hash map from int keys to objects, open-addressed with linear probing. It grows by doubling
 * when its count passes capacity * loadFactor.
 */
public final class IntMap {

    private int[] keys;
    private Object[] values;
    private int count;
    private final float loadFactor;
    private int threshold;

    public IntMap(int initialCapacity, float loadFactor) {
        this.loadFactor = loadFactor;
        // Capacity is at least 4.
        allocate(Math.max(initialCapacity, 4));
    }

    private void allocate(int capacity) {
        keys = new int[capacity];
        values = new Object[capacity];
        // The cap keeps at least one slot empty, so the probe loop in indexOf ends for a missing
        // key. Example: capacity 4 and load factor 1.0 give threshold 3, not 4.
        threshold = Math.min((int) (capacity * loadFactor), capacity - 1);
    }

    private int indexOf(int key) {
        // Masking the sign bit keeps the index non-negative for negative keys.
        int i = (key & 0x7FFFFFFF) % keys.length;
        // A null value marks a free slot, so null values are never stored.
        while (values[i] != null && keys[i] != key)
            i = (i + 1) % keys.length;
        return i;
    }

    public Object get(int key) {
        return values[indexOf(key)];
    }

    /**
     * Maps the key to the value and returns the former value; a null value is not stored
     */
    public Object put(int key, Object value) {
        if (value == null)
            return get(key);
        int i = indexOf(key);
        Object old = values[i];
        // Only a new key raises count. The table doubles as soon as count passes threshold, before
        // the key is stored.
        if (old == null && ++count > threshold) {
            int[] oldKeys = keys;
            Object[] oldValues = values;
            allocate(oldKeys.length << 1);
            for (int j = 0; j < oldKeys.length; j++) {
                if (oldValues[j] != null) {
                    int k = indexOf(oldKeys[j]);
                    keys[k] = oldKeys[j];
                    values[k] = oldValues[j];
                }
            }
            // The old slot is stale after rehashing into the larger table.
            i = indexOf(key);
        }
        keys[i] = key;
        values[i] = value;
        return old;
    }

    public int size() {
        return count;
    }

    public void clear() {
        // Keys are left in place; the null values alone mark every slot free.
        java.util.Arrays.fill(values, null);
        count = 0;
    }
}
