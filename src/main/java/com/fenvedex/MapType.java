/*
 * Writes, reads, skips and visits the stored form of Hashtable (31), HashMap (32) and TreeMap (33)
 * values. Each method walks the same layout in the same order: the entry count, for 33 the
 * serialized comparator, then keys and values alternating. A change to writeValue must therefore
 * be matched in readValue, readFrom and visitContent.
 */
package com.fenvedex;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

/**
 * The meta-data of the map types java.util.Hashtable (31), HashMap (32) and TreeMap (33). A map
 * is stored as its size, the serialized comparator of a TreeMap, and then each key followed by
 * its value, like the elements of a collection (see CollectionType).
 */
public final class MapType extends ClassMetaBase
{
    public MapType(ClassInfoRegistry registry, String className, int mapClass)
    {
        super(registry, className, mapClass);
    }

    public boolean isNullable()
    {
        return true;
    }

    public void writeValue(Object obj, ObjectState state, WriteBuffer buffer)
    {
        Map map = (Map)obj;
        buffer.writeInt(map.size());
        if (typeId == 33) {
            Comparator comparator = ((TreeMap)map).comparator();
            // While the loader is locked, a comparator that is a CollectionType is written as
            // null, so the map reads back in natural key order.
            if (database.isLoaderLocked() && (comparator instanceof CollectionType)) {
                comparator = null;
            }
            buffer.writeBytes(Util.serialize(comparator));
        }

        FieldInfo field = buffer.getCurrentField();
        Boolean indexed = (field != null)?field.getIndexed():null;

        for (Iterator iterator = map.entrySet().iterator(); iterator.hasNext();) {
            Map.Entry entry = (Map.Entry)iterator.next();
            // Only the value's replacement is stored back: Map.Entry.setValue can change a value,
            // but there is no call that changes a key in place.
            buffer.updateValue(entry.getKey(), indexed);
            Object newValue = buffer.updateValue(entry.getValue(), indexed);
            if (newValue != null) { // value has a replacement value
                entry.setValue(newValue);
            }
        }
    }

    public Object readValue(ObjectState state, DataBuffer buffer,
        PersistenceContext guard, FetchGroup fetchGroup, int intent)
    {
        int size = buffer.readInt();
        Comparator comparator = null;
        if (typeId == 33) {
            try {
                comparator = (Comparator)Util.deserialize(buffer.readBytes());
            } catch (Exception ex) {
                // A comparator that fails to deserialize is dropped, which leaves a new TreeMap in
                // natural key order.
                comparator = null;
            }
        }

        Map map = (state != null) ? (Map)state.getObject() : null;
        // An existing map held by the state is cleared and refilled, keeping its own class and
        // comparator; the comparator read above is used only for a new TreeMap.
        if (map != null) {
            map.clear();
        } else if (typeId == 31) {
            // Twice the size plus one: at the default 0.75 load factor, 21 slots hold 15 entries
            // before growing, so 10 entries fit without a rehash.
            map = new Hashtable(size*2+1);
        } else if (typeId == 32) {
            map = new HashMap(size*2+1);
        } else {
            map = new TreeMap(comparator);
        }

        for (int i = 0; i < size; i++) {
            Object key = guard.readElement(buffer, state, -1, fetchGroup, intent);
            Object value = guard.readElement(buffer, state, -1, fetchGroup, intent);
            map.put(key, value);
        }
        return map;
    }

    public void readFrom(DataBuffer buffer)
    {
        int size = buffer.readInt();
        if (typeId == 33) {
            buffer.skipBytes();
        }
        // Each entry is two values, key then value, so 3 entries skip 6 values.
        for (int i = size * 2; i > 0; i--) {
            database.readValue(buffer);
        }
    }

    public void visitContent(DataBuffer buffer, FieldVisitor visitor)
    {
        int size = buffer.readInt();
        if (typeId == 33) {
            buffer.skipBytes();
        }
        visitor.visitArray();
        // Keys land at even indices and values at odd ones: entry 2's key is index 4 and its value
        // is index 5.
        for (int i = 0; i < size * 2; i++) {
            visitor.visitIntIndex(i);
            database.readTyped(buffer, visitor, this);
        }
        visitor.visitArrayEnd();
    }
}
