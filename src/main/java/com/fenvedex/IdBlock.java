package com.fenvedex;

/**
 * The ids that one object refers to, in ids[0..count).
 */
public final class IdBlock {

    public int count;
    public long[] ids = new long[4];

    void add(long id) {
        // When full the array doubles: 4, then 8, then 16. Slots from count onward hold no ids.
        if (count == ids.length) {
            long[] newIds = new long[count * 2];
            System.arraycopy(ids, 0, newIds, 0, count);
            ids = newIds;
        }
        ids[count++] = id;
    }
}
