package com.fenvedex;

/**
 * A set of object ids, each with an int value (a type id or a version), iterated in ascending id
 * order without duplicates, as DeletionIterator requires. When unordered is false the ids must be
 * added in ascending order already; otherwise they are sorted before the first iteration.
 */
public class ResultSet
{
    /**
     * Both arrays start at 16 and double together when full, so index i in ids and values always
     * refers to the same entry.
     */
    private long[] ids = new long[16];
    private int[] values = new int[16];
    private int count;
    private boolean unordered;
    private boolean keepValues;

    public ResultSet(boolean unordered, boolean keepValues)
    {
        this.unordered = unordered;
        this.keepValues = keepValues;
    }

    public void add(long objectId)
    {
        add(objectId, 0L);
    }

    public void add(long objectId, long value)
    {
        if (count == ids.length)
        {
            long[] newIds = new long[count * 2];
            System.arraycopy(ids, 0, newIds, 0, count);
            ids = newIds;
            int[] newValues = new int[count * 2];
            System.arraycopy(values, 0, newValues, 0, count);
            values = newValues;
        }
        // An id that is not above the last one makes the set unordered again.
        if (count > 0 && ids[count - 1] >= objectId)
            unordered = true;
        ids[count] = objectId;
        // The value is narrowed to int. With keepValues false, every value is 0.
        values[count] = keepValues ? (int) value : 0;
        count++;
    }

    /**
     * Adds the current entry of an iterator over ids.
     */
    public void add(IdIterator current)
    {
        // No value is taken from the iterator; the entry gets 0.
        add(current.getObjectId());
    }

    public long getSize()
    {
        normalize();
        return count;
    }

    public boolean contains(long objectId)
    {
        normalize();
        // The binary search relies on normalize having sorted and deduplicated the ids.
        int lo = 0, hi = count - 1;
        while (lo <= hi)
        {
            int mid = (lo + hi) >>> 1;
            long id = ids[mid];
            if (id < objectId)
                lo = mid + 1;
            else if (id > objectId)
                hi = mid - 1;
            else
                return true;
        }
        return false;
    }

    public IdIterator iterator()
    {
        normalize();
        return new Cursor(this);
    }

    public void close()
    {
        // Only the count is reset; the arrays keep their size for reuse.
        count = 0;
    }

    /**
     * Sorts by id and keeps the first entry of each id.
     */
    private void normalize()
    {
        if (!unordered)
            return;
        unordered = false;
        new QuickSorter()
        {
            protected int getSize()
            {
                return count;
            }

            protected boolean isLess(int i, int j)
            {
                return ids[i] < ids[j];
            }

            protected void swap(int i, int j)
            {
                long id = ids[i];
                ids[i] = ids[j];
                ids[j] = id;
                int v = values[i];
                values[i] = values[j];
                values[j] = v;
            }

            // Moves the element at from down to to and shifts the ones between up by one; requires
            // to <= from.
            protected void shiftElement(int from, int to)
            {
                long id = ids[from];
                int v = values[from];
                System.arraycopy(ids, to, ids, to + 1, from - to);
                System.arraycopy(values, to, values, to + 1, from - to);
                ids[to] = id;
                values[to] = v;
            }
        }.sort();
        // Compacts in place: n never exceeds i, so no unread entry is overwritten. For ids 3,1,3,2
        // the sort gives 1,2,3,3 and count becomes 3.
        int n = 0;
        for (int i = 0; i < count; i++)
        {
            if (n > 0 && ids[n - 1] == ids[i])
                continue;
            ids[n] = ids[i];
            values[n] = values[i];
            n++;
        }
        count = n;
    }

    long idAt(int index)
    {
        return ids[index];
    }

    int valueAt(int index)
    {
        return values[index];
    }

    int count()
    {
        return count;
    }

    /**
     * The iterator is its own current entry: getSize moves to the next id and returns it, or -1 at
     * the end; getObjectId and getTypeId then describe that entry (-1 at the end).
     */
    static class Cursor extends ObjectElement implements IdIterator
    {
        private ResultSet set;
        private int index = -1;

        Cursor(ResultSet set)
        {
            this.set = set;
        }

        public boolean hasNext()
        {
            // After close, set is null, so hasNext is false and getSize returns -1.
            return set != null && index + 1 < set.count();
        }

        public long getSize()
        {
            if (!hasNext())
            {
                // the current id is -1 once the set is exhausted
                setObjectId(-1);
                return -1;
            }
            index++;
            setObjectId(set.idAt(index));
            setTypeId(set.valueAt(index));
            return getObjectId();
        }

        public void close()
        {
            set = null;
        }

        public int compareTo(Object other)
        {
            // Compares instead of subtracting, so ids far apart cannot overflow the int result.
            long a = getObjectId(), b = ((ObjectIdentity) other).getObjectId();
            return a < b ? -1 : (a == b ? 0 : 1);
        }
    }
}
