package com.fenvedex;

import javax.jdo.spi.PersistenceCapable;

/**
 * The buffer into which the object manager writes the states of the objects it stores; the
 * types' writeValue methods write their values into it. What is known only when the packet is
 * flushed (the IDs of objects and classes new in this commit, the lengths before field values)
 * goes to the packet's instructions (PacketDecoder) instead of the bytes.
 */
public class WriteBuffer extends DataBuffer {

    private final PersistenceContext guard;

    /** Class metadata stored in this commit. */
    private ChangeSet classChanges;

    /** The instructions of the packet that these bytes belong to. */
    private PacketDecoder flusher;

    private boolean retainValues;

    /** The field whose value is being written. */
    private FieldInfo currentField;

    public WriteBuffer(PersistenceContext guard) {
        super(256);
        this.guard = guard;
    }

    public PersistenceContext getGuard() {
        return guard;
    }

    public void bindFlushers(ChangeSet classChanges, PacketDecoder flusher) {
        this.classChanges = classChanges;
        this.flusher = flusher;
    }

    /** With retained values, a written object keeps all its fields loaded after the commit. */
    public void setRetainValues(boolean retainValues) {
        this.retainValues = retainValues;
    }

    public void finishPrepare() {
        currentField = null;
    }

    public FieldInfo getCurrentField() {
        return currentField;
    }

    /** Writes an object's record after its ID: its type tag, then its value. */
    public void writeEntry(ObjectState state) {
        Object obj = state.getObject();
        ClassMetaBase meta = state.getClassMetadata();
        boolean managed = state instanceof StateManagerImpl;
        // preSerialize and afterWrite use the same two checks, so each preSerialize gets its
        // afterWrite unless writeValue throws in between.
        if (managed && retainValues)
            ((StateManagerImpl) state).preSerialize((PersistenceCapable) obj);
        writeTag(meta, false);
        meta.writeValue(obj, state, this);
        if (managed && retainValues)
            ((StateManagerImpl) state).afterWrite();
    }

    /**
     * Writes the value of a persistent field: preceded by its length (PersistenceContext
     * readRootValue), except in an object stored inside its owner. Returns a managed copy of a
     * mutable value for the field, so that its later changes reach the owner, or null.
     */
    public Object writeRootValue(Object value, ObjectState owner, FieldInfo field, boolean inline) {
        currentField = field;
        // Null and inline values get no length instructions and never a managed copy.
        if (value == null || inline) {
            updateValue(value, field.getIndexed());
            return null;
        }
        // These two instructions bracket the value's bytes, so its length can be placed before
        // them at the flush.
        flusher.emit(PacketDecoder.STATE_ADDED);
        ClassMetaBase meta = writeElement(value);
        flusher.emit(PacketDecoder.STATE_DELETED, 1);
        // A value already managed for this same owner is kept. Any other column-typed value is
        // replaced by a managed copy bound to the owner and the field index.
        if (meta instanceof ColumnType && (!(value instanceof IManaged) || ((IManaged) value).getOwner() != owner)) {
            IManaged managed = ((ColumnType) meta).toManaged(value);
            managed.setOwner(owner);
            managed.setFieldIx(field.getIndex());
            return managed;
        }
        if (meta instanceof ArrayType2)
            PersistenceContext.putReference(value, owner.getObject());
        return null;
    }

    /**
     * Writes a value as PersistenceContext.readElement reads it. Returns a replacement value, or
     * null.
     */
    public Object updateValue(Object value, Boolean indexed) {
        writeElement(value);
        return null;
    }

    /**
     * Writes 0 for null, a persistent object as its class's tag and its ID (made persistent here
     * if it was not), any other value as its type's tag (negative) and its content. Returns the
     * value's type.
     */
    private ClassMetaBase writeElement(Object value) {
        if (value == null) {
            writeByte(0);
            return null;
        }
        ClassMetaBase meta = guard.getTypeRegistry().getClassInfoFor(value);
        if (meta == null)
            throw Logger.newUserException("Type " + value.getClass().getName() + " cannot be stored", value);
        if (meta instanceof ClassMeta) {
            ObjectState state = guard.makePersistent(value);
            writeTag(meta, false);
            // A negative ID means the object has none yet. Instead of inline bytes, an instruction
            // carrying its type id stands for the ID.
            if (state.getObjectId() < 0)
                flusher.emit(PacketDecoder.STATE_UPDATED, state.getTypeId());
            else
                writeCompactLong(state.getObjectId());
            return meta;
        }
        writeTag(meta, true);
        // A nested writeValue may set currentField through writeRootValue; restoring it keeps the
        // caller's field current.
        FieldInfo field = currentField;
        meta.writeValue(value, null, this);
        currentField = field;
        return meta;
    }

    /** Writes a type tag; the tag of a class stored in this commit is written at the flush. */
    private void writeTag(ClassMetaBase meta, boolean negative) {
        ClassMetaBase base = meta;
        // Arrays are unwrapped to their innermost component, so an array of a class new in this
        // commit is deferred too.
        while (base instanceof ArrayType2)
            base = ((ArrayType2) base).getComponentType();
        int tag = meta.getTypeTag();
        if (base instanceof ClassMeta && base.getTypeId2() == 0) {
            ClassMeta classMeta = (ClassMeta) base;
            if (classMeta.isReady())
                classChanges.recordObject(classMeta);
            flusher.emit(PacketDecoder.STATE_FLUSHED, classMeta.getTypeId(), tag & 0xF, negative ? 1 : 0);
        } else {
            // The tag splits into its high part and its low 4 bits; tag 0x25 gives 2 and 5.
            writeTypeTag(tag >> 4, tag & 0xF, negative);
        }
    }
}
