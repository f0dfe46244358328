/*
 * Collects object ids together with their type ids, or with an int value in their place, and hands
 * them out through SetIterator in sorted order. Entries stay in insertion order until an iterator
 * is asked for. sort then orders them once, and the sorted flag, which every add clears, makes the
 * next iterator sort again. Each SetIterator reads the shared entry list by index.
 */
package com.fenvedex;

import java.util.ArrayList;

/**
 * The result of an ordered query: entries keep a copy of their ordering values when added and are
 * iterated sorted by them, each key ascending unless its descending flag is set.
 */
public class ObjectSet extends ResultSet
{
    private Field2[] orderTypes;
    private boolean[] descending;
    private ArrayList entries = new ArrayList();
    private boolean sorted;

    public ObjectSet(Field2[] orderTypes, boolean[] descending, boolean keepValues)
    {
        super(true, keepValues);
        // With no ordering types, each entry gets an empty key array and sorts by object id alone.
        this.orderTypes = (orderTypes == null) ? new Field2[0] : orderTypes;
        // May be null, in which case every key sorts ascending.
        this.descending = descending;
    }

    /**
     * Adds the entry with the current values of the ordering fields.
     */
    public void add(ObjectElement entry)
    {
        Field2[] keys = new Field2[orderTypes.length];
        for (int i = keys.length; i-- > 0;)
            keys[i] = orderTypes[i].newInstance();
        entries.add(new Entry(entry.getObjectId(), entry.getTypeId(), keys));
        sorted = false;
    }

    public void add(long objectId, long value)
    {
        // The value is narrowed to int and kept as the type id; with null keys, the entry sorts by
        // object id alone.
        entries.add(new Entry(objectId, (int) value, null));
        sorted = false;
    }

    public long getSize()
    {
        return entries.size();
    }

    public IdIterator iterator()
    {
        sort();
        return new SetIterator(this);
    }

    public void close()
    {
        entries.clear();
    }

    private void sort()
    {
        if (sorted)
            return;
        // Set before sorting; only an add clears it again.
        sorted = true;
        new QuickSorter()
        {
            protected int getSize()
            {
                return entries.size();
            }

            protected boolean isLess(int i, int j)
            {
                return compare((Entry) entries.get(i), (Entry) entries.get(j)) < 0;
            }

            protected void swap(int i, int j)
            {
                Object e = entries.get(i);
                entries.set(i, entries.get(j));
                entries.set(j, e);
            }

            protected void shiftElement(int from, int to)
            {
                entries.add(to, entries.remove(from));
            }
        }.sort();
    }

    private int compare(Entry a, Entry b)
    {
        // Keys are compared only when both entries have them. The first key that differs decides,
        // negated when its descending flag is set: keys 5 and 3 with descending[0] true give c >
        // 0, which is returned negated, so 5 comes first. Ties on every key fall to ascending
        // object id, whatever the flags.
        if (a.keys != null && b.keys != null)
            for (int i = 0; i < a.keys.length; i++)
            {
                int c = a.keys[i].compareTo(b.keys[i]);
                if (c != 0)
                    return (descending != null && descending[i]) ? -c : c;
            }
        return a.objectId < b.objectId ? -1 : (a.objectId == b.objectId ? 0 : 1);
    }

    private static final class Entry
    {
        final long objectId;
        final int typeId;
        final Field2[] keys;

        Entry(long objectId, int typeId, Field2[] keys)
        {
            this.objectId = objectId;
            this.typeId = typeId;
            this.keys = keys;
        }
    }

    /**
     * Iterates in sorted order; like ResultSet's iterator it is its own current entry.
     */
    public static final class SetIterator extends ObjectElement implements IdIterator
    {
        private ObjectSet set;
        /**
         * Starts at -1 because getSize moves the index forward before reading.
         */
        private int index = -1;

        SetIterator(ObjectSet set)
        {
            this.set = set;
        }

        public boolean hasNext()
        {
            return set != null && index + 1 < set.entries.size();
        }

        public long getSize()
        {
            // At the end, and after close, the object id is also set to -1, so the iterator, as
            // its own current entry, shows -1 too.
            if (!hasNext())
            {
                setObjectId(-1);
                return -1;
            }
            Entry e = (Entry) set.entries.get(++index);
            setObjectId(e.objectId);
            setTypeId(e.typeId);
            return e.objectId;
        }

        /**
         * The keys of the current entry; the first is its type id.
         */
        public int[] getKeys()
        {
            return new int[] { getTypeId() };
        }

        public void close()
        {
            // Dropping the set makes hasNext false from here on, without touching the shared
            // entries.
            set = null;
        }

        public int compareTo(Object other)
        {
            long a = getObjectId(), b = ((ObjectIdentity) other).getObjectId();
            // Orders by object id only, as ObjectIdentity does.
            return a < b ? -1 : (a == b ? 0 : 1);
        }
    }
}
