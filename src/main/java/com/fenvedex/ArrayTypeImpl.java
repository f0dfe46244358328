/*
 * Stores and loads arrays of one element type. writeValue writes the length and then passes each
 * element through the write buffer. readValue builds a new array of the element class and fills it
 * from the persistence context. readFrom and visitContent walk the same layout, to skip the
 * elements or to report them to a visitor.
 */
package com.fenvedex;

import java.lang.reflect.Array;

/**
 * An array of objects of an element type. The value is stored as its length followed by its
 * elements, each written as a typed value.
 */
public final class ArrayTypeImpl extends ArrayType2 {

    public ArrayTypeImpl(ClassInfoRegistry db, String className, ClassMetaBase componentType) {
        super(db, className, componentType);
    }

    public Class getJavaClass() {
        // The class is cached once it has been built; it stays null while the element class is
        // unknown, so later calls try again.
        if (javaClass == null) {
            Class component = componentType.getJavaClass();
            if (component != null)
                javaClass = Array.newInstance(component, 0).getClass();
        }
        return javaClass;
    }

    public void writeValue(Object value, ObjectState owner, WriteBuffer buf) {
        int length = Array.getLength(value);
        buf.writeInt(length);
        FieldInfo field = buf.getCurrentField();
        // Every element is written with the index flag of the field being written, or with null
        // when no field is current.
        Boolean indexed = (field != null) ? field.getIndexed() : null;
        for (int i = 0; i < length; i++) {
            // A non-null result replaces the element in the caller's own array.
            Object newValue = buf.updateValue(Array.get(value, i), indexed);
            if (newValue != null) // element has a replacement value
                Array.set(value, i, newValue);
        }
    }

    public Object readValue(ObjectState owner, DataBuffer buf, PersistenceContext db,
            FetchGroup fetchGroup, int fetchDepth) {
        int length = buf.readInt();
        Object array = Array.newInstance(componentType.getJavaClass(), length);
        for (int i = 0; i < length; i++)
            Array.set(array, i, db.readElement(buf, owner, -1, fetchGroup, fetchDepth));
        return array;
    }

    public void readFrom(DataBuffer buf) {
        // Counts down from the stored length, reading each element and discarding it.
        for (int i = buf.readInt(); i > 0; i--)
            database.readValue(buf);
    }

    public void visitContent(DataBuffer buf, FieldVisitor visitor) {
        int length = buf.readInt();
        visitor.visitArray();
        for (int i = 0; i < length; i++)
            database.readTyped(buf, visitor, this);
        visitor.visitArrayEnd();
    }
}
