/*
 * Stores and loads Java collections as a column type selected by typeId: 26 vector, 27 array list,
 * 28 linked list, 29 hash set, 30 tree set. The read side expects an int element count, then a
 * serialized comparator only for type 30, then the elements. Every reader consumes or skips the
 * comparator blob so that it reaches the elements. readValue, clearValue and rollback clear a
 * managed collection's owner while they change it and set it back afterwards. readValue also keeps
 * the collection on the context's owner stack while its elements load. The instance itself serves
 * as a fallback tree-set comparator when the loader is locked.
 */
package com.fenvedex;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.SortedSet;
import java.util.TreeSet;

public final class CollectionType extends ColumnType implements Comparator
{
    public CollectionType(ClassInfoRegistry database, String className,
                             int collectionClass)
    {
        super(database, className, collectionClass);
    }

    /**
     * The order of a TreeSet whose own comparator cannot be loaded (the class loader is locked):
     * the natural order of the elements, or the order of their string forms.
     */
    public int compare(Object a, Object b)
    {
        // Same-class Comparables use their own order; anything else compares string forms, so
        // compare(5, "10") is positive because "5" sorts after "10".
        if (a instanceof Comparable && a.getClass() == b.getClass()) {
            return ((Comparable)a).compareTo(b);
        }
        return String.valueOf(a).compareTo(String.valueOf(b));
    }

    public boolean isContainer()
    {
        return true;
    }

    public void writeValue(Object obj, ObjectState state, WriteBuffer buffer)
    {
        Collection collection = (Collection)obj;

        // Write size
        buffer.writeInt(collection.size());

        // Write comperator if needed
        switch (typeId) {
            // The list and hash-set types write no header beyond the count.
            case 26:
            case 27:
            case 28:
            case 29:
                break;
            case 30:
                Comparator comperator =
                    ((TreeSet<?>)collection).comparator();

                // When this type itself is the set's comparator (the fallback from
                // createCollection), null is stored instead; reading null back with the loader
                // locked selects the fallback again.
                if (database.isLoaderLocked() &&
                    (comperator instanceof CollectionType))
                {
                    comperator = null;
                }

                buffer.writeBytes(Util.serialize(comperator));
                break;
            default:
                throw Logger.newInternalException();
        }

        FieldInfo field = buffer.getCurrentField();
        // Null when the buffer has no current field; it is passed through to updateValue
        // unchanged.
        Boolean indexed = (field != null)?field.getIndexed():null;

        // Replace elements
        if (collection instanceof List) {
            // Lists swap elements in place through the iterator, which keeps each element at its
            // position.
            ListIterator iterator = ((List)collection).listIterator();
            while (iterator.hasNext()) {
                Object oldValue = iterator.next();
                Object newValue = buffer.updateValue(oldValue, indexed);
                if (newValue != null) { // element has a replacement value
                    iterator.set(newValue);
                }
            }
        } else {
            Iterator iterator = collection.iterator();
            // Other collections remove during the iteration but add only after it, because adding
            // to the collection while iterating it would break the iterator; replacements go in at
            // the end, or in comparator order for a tree set.
            List replacements = new ArrayList();
            while (iterator.hasNext()) {
                Object oldValue = iterator.next();
                Object newValue = buffer.updateValue(oldValue, indexed);
                if (newValue != null) { // element has a replacement value
                    iterator.remove();
                    replacements.add(newValue);
                }
            }
            collection.addAll(replacements);
        }
    }

    public Object readValue(ObjectState state, DataBuffer buffer,
        PersistenceContext guard, FetchGroup fetchGroup, int intent)
    {
        // Read size
        int size = buffer.readInt();

        // Either create a new collection or use the existing one.
        Collection collection;
        // An existing object in the state is reused and refilled instead of being replaced.
        if (state != null) {
            collection = (Collection)state.getObject();
        } else {
            collection = null;
        }

        ObjectState range = null;

        if (collection == null) {
            collection = createCollection(buffer, size, guard);
        } else {
            if (collection instanceof IManaged) {
                IManaged managed = (IManaged)collection;

                // Temporarily set owner to null
                range = managed.getOwner();
                managed.setOwner(null);
            }

            collection.clear();

            // A reused set keeps its own comparator, but the stored blob must still be skipped to
            // reach the elements; createCollection consumes it in the other branch.
            if (typeId == 30) {
                buffer.skipBytes();
            }
        }

        // Return empty collection
        if (size <= 0) {
            // A zero or negative count gives an empty collection, and the detached owner is
            // restored on this early-return path too.
            if (range != null) {
                ((IManaged)collection).setOwner(range);
            }
            return collection;
        }

        // Read elements
        try {
            // The collection is on the owner stack while its elements are read
            guard.pushOwner(collection);

            for (int i = 0; i < size; i++) {
                Object element =
                    guard.readElement(buffer, state, -1, fetchGroup, intent);
                collection.add(element);
            }
        } finally {
            // In finally, so the owner stack is popped and the owner restored even when reading an
            // element throws.
            guard.popOwner();

            // Restore original owner
            if (range != null) {
                ((IManaged)collection).setOwner(range);
            }
        }

        return collection;
    }

    /**
     * Consumes a stored collection without building it; the loop counts down from the size, so a
     * zero or negative count reads no elements.
     */
    public void readFrom(DataBuffer buffer)
    {
        int size = buffer.readInt();

        // Skip the stored TreeSet comparator
        if (typeId == 30) {
            buffer.skipBytes();
        }

        for (int i = size; i > 0; i--) {
            database.readValue(buffer);
        }
    }

    private Collection createCollection(DataBuffer buffer, int size, PersistenceContext guard)
    {
        Collection collection;

        switch (typeId) {
            case 26:
                // Capacities are taken from the stored count: a size of 10 gives _Vector(11) here,
                // or _HashSet(20, 0.5f) in the hash-set branch.
                collection = new _Vector(size+1);
                break;
            case 27:
                collection = new _ArrayList(size+1);
                break;
            case 28:
                collection = new _LinkedList();
                break;
            case 29:
                collection = new _HashSet(size*2, 0.5f);
                break;
            case 30:
                Comparator comperator;
                try {
                    // Reads the comparator blob, which leaves the buffer at the elements; any
                    // failure to deserialize leaves the comparator null.
                    comperator = (Comparator)Util.deserialize(buffer.readBytes());
                } catch (Exception ex) {
                    comperator = null;
                }

                // Only with a locked loader does a null comparator become this type's compare;
                // otherwise null is passed to the set.
                if (database.isLoaderLocked() && (comperator == null)) {
                    comperator = this;
                }

                collection = new _TreeSet(comperator);
                break;
            default:
                throw Logger.newInternalException();
        }

        return collection;
    }

    public void clearValue(Object obj)
    {
        Collection collection = (Collection)obj;
        // Same pattern as readValue: the owner is cleared around clear() and then set back, but
        // not in a finally block.
        if (collection instanceof IManaged) {
            IManaged managed = (IManaged)collection;

            // Temporarily set owner to null
            ObjectState owner = managed.getOwner();
            managed.setOwner(null);

            collection.clear();
            managed.setOwner(owner);
        } else {
            collection.clear();
        }
    }

    public IManaged toManaged(Object value)
    {
        Collection collection = (Collection)value;
        IManaged managed;
        switch (typeId) {
            case 26:
                managed = new _Vector(collection);
                break;
            case 27:
                managed = new _ArrayList(collection);
                break;
            case 28:
                managed = new _LinkedList(collection);
                break;
            case 29:
                managed = new _HashSet(collection);
                break;
            case 30:
                // Type 30 requires the value to be a SortedSet; any other collection fails the
                // cast.
                managed = new _TreeSet((SortedSet)collection);
                break;
            default:
                throw Logger.newInternalException();
        }
        return managed;
    }

    public Object extractArray(Object obj)
    {
        // The Object[] snapshot made here has the form that restoreElements later casts sourceRef
        // to during rollback.
        return ((Collection)obj).toArray();
    }

    public void rollback(Object targetRef, Object sourceRef)
    {
        if (targetRef instanceof IManaged) {
            IManaged managed = (IManaged)targetRef;

            // Temporarily set owner to null
            ObjectState owner = managed.getOwner();
            managed.setOwner(null);

            restoreElements((Collection)targetRef, sourceRef);
            managed.setOwner(owner);
        } else {
            restoreElements((Collection)targetRef, sourceRef);
        }
    }

    private void restoreElements(Collection collection, Object array)
    {
        collection.clear();
        // Replaces all contents with the snapshot; a tree set or hash set re-sorts or re-hashes
        // the snapshot elements as they are added.
        collection.addAll(Arrays.asList((Object[])array));
    }

    public void readValues(long tr, DataBuffer buffer, boolean index,
                             ReferenceSet referenceSet)
        throws IOException
    {
        int size = buffer.readInt();

        // Skip the stored TreeSet comparator
        if (typeId == 30) {
            buffer.skipBytes();
        }

        // After the header is skipped, the element count and the buffer go to readRepeated, which
        // reads the elements.
        database.readRepeated(tr, buffer, size, referenceSet);
    }

    public void visitContent(DataBuffer buffer, FieldVisitor visitor)
    {
        int size = buffer.readInt();

        // Skip the stored TreeSet comparator
        if (typeId == 30) {
            buffer.skipBytes();
        }

        // Elements are reported as an array with int indexes 0 to size-1, in stored order.
        visitor.visitArray();

        for (int i = 0; i < size; i++) {
            visitor.visitIntIndex(i);
            database.readTyped(buffer, visitor, null);
        }

        visitor.visitArrayEnd();
    }
}
