/*
 * Implements the JDO StateManager contract on behalf of one field of an owning object state. Each
 * set*Field call marks that owner field dirty and then writes the new value into the instance
 * through reflection, finding the field by number in the class metadata. The state queries answer
 * as for a loaded, non-persistent, non-transactional object with no identity or version. The
 * per-type get, replacing and provided field callbacks throw an internal exception, so this
 * manager only handles writes. dispose detaches it from the owner; after that, dirty marking stops
 * but writes still reach the instance.
 */
package com.fenvedex;

import java.lang.reflect.Field;

import javax.jdo.PersistenceManager;
import javax.jdo.spi.Detachable;
import javax.jdo.spi.PersistenceCapable;
import javax.jdo.spi.StateManager;

public final class FieldStateManager implements StateManager
{
    // ---------------------------------------------------------------------------------------------

    private ObjectState owner;
    /**
     * The owner's field index that every dirty mark goes to; it is separate from the fieldNumber
     * the instance passes in.
     */
    private int fieldIndex;
    /**
     * Metadata of the instance's class; its fields array is indexed by the JDO field number.
     */
    private ClassMeta metadata;

    // ---------------------------------------------------------------------------------------------

    public FieldStateManager(ObjectState state, int fieldIndex, ClassMeta metadata)
    {
        this.owner = state;
        this.fieldIndex = fieldIndex;
        this.metadata = metadata;
    }

    // ---------------------------------------------------------------------------------------------

    void dispose()
    {
        // Once the owner is null, later dirty marks do nothing, but the setters still write the
        // field.
        owner = null;
    }

    // ---------------------------------------------------------------------------------------------

    public void makeDirty(PersistenceCapable instance, String fieldName)
    {
        // The field name is ignored; every dirty mark goes to the single owner field index.
        makeDirty();
    }

    public void makeDirty(int fieldNumber)
    {
        // fieldNumber is ignored here too, so writes to any field of the instance mark the same
        // owner field.
        makeDirty();
    }

    private void makeDirty()
    {
        // The null check lets a disposed manager keep receiving callbacks without failing.
        if (owner != null)
            owner.makeDirty(fieldIndex);
    }

    // ---------------------------------------------------------------------------------------------

    public StateManager replacingStateManager(PersistenceCapable instance, StateManager sm)
    {
        // Accepts any replacement by returning the manager that was offered.
        return sm;
    }

    public PersistenceManager getPersistenceManager(PersistenceCapable instance)
    {
        return null;
    }

    public boolean isLoaded(PersistenceCapable instance, int fieldNumber)
    {
        // Every field is reported as loaded, so the instance never asks this manager to load field
        // data.
        return true;
    }

    public void preSerialize(PersistenceCapable instance)
    {
    }

    public byte replacingFlags(PersistenceCapable instance)
    {
        // -1 is JDO's READ_OK flag: enhanced code reads fields directly but sends writes through
        // the set*Field methods here.
        return -1;
    }    

    /**
     * No identity or version is tracked, so the id and version queries answer null.
     */
    public Object getObjectId(PersistenceCapable instance)
    {
        return null;
    }

    public Object getTransactionalObjectId(PersistenceCapable instance)
    {
        return null;
    }

    public Object getVersion(PersistenceCapable instance)
    {
        return null;
    }

    /**
     * The lifecycle queries all answer false, describing a transient instance.
     */
    public boolean isPersistent(PersistenceCapable instance)
    {
        return false;
    }

    public boolean isTransactional(PersistenceCapable instance)
    {
        return false;
    }

    public boolean isDirty(PersistenceCapable instance)
    {
        return false;
    }

    public boolean isNew(PersistenceCapable instance)
    {
        return false;
    }

    public boolean isDeleted(PersistenceCapable instance)
    {
        return false;
    }

    // ---------------------------------------------------------------------------------------------

    public boolean getBooleanField(PersistenceCapable instance, int fieldNumber, boolean original)
    {
        // Each getter throws an internal exception; with READ_OK flags and every field loaded,
        // enhanced reads have no reason to call back here.
        throw Logger.newInternalException();
    }

    public byte getByteField(PersistenceCapable instance, int fieldNumber, byte original)
    {
        throw Logger.newInternalException();
    }

    public char getCharField(PersistenceCapable instance, int fieldNumber, char original)
    {
        throw Logger.newInternalException();
    }

    public short getShortField(PersistenceCapable instance, int fieldNumber, short original)
    {
        throw Logger.newInternalException();
    }

    public int getIntField(PersistenceCapable instance, int fieldNumber, int original)
    {
        throw Logger.newInternalException();
    }

    public long getLongField(PersistenceCapable instance, int fieldNumber, long original)
    {
        throw Logger.newInternalException();
    }

    public float getFloatField(PersistenceCapable instance, int fieldNumber, float original)
    {
        throw Logger.newInternalException();
    }

    public double getDoubleField(PersistenceCapable instance, int fieldNumber, double original)
    {
        throw Logger.newInternalException();
    }

    public String getStringField(PersistenceCapable instance, int fieldNumber, String original)
    {
        throw Logger.newInternalException();
    }

    public Object getObjectField(PersistenceCapable instance, int fieldNumber, Object original)
    {
        throw Logger.newInternalException();
    }

    // ---------------------------------------------------------------------------------------------

    public void setBooleanField(PersistenceCapable instance, int fieldNumber, boolean original, boolean boolValue)
    {
        // The dirty mark comes before the write, so it stands even if the reflective write fails.
        // An IllegalAccessException is swallowed, leaving the field unchanged with no report, and
        // the original value is not used.
        makeDirty(fieldNumber);
        try { getReflectField(fieldNumber).setBoolean(instance, boolValue); }
        catch (IllegalAccessException iae) {}
    }

    public void setByteField(PersistenceCapable instance, int fieldNumber, byte original, byte byteValue)
    {
        makeDirty(fieldNumber);
        // Follows the same pattern as the boolean setter: a dirty mark, then a typed reflective
        // write through Field.setByte.
        try { getReflectField(fieldNumber).setByte(instance, byteValue); }
        catch (IllegalAccessException iae) {}
    }

    public void setCharField(PersistenceCapable instance, int fieldNumber, char original, char charValue)
    {
        makeDirty(fieldNumber);
        try { getReflectField(fieldNumber).setChar(instance, charValue); }
        catch (IllegalAccessException iae) {}
    }

    public void setShortField(PersistenceCapable instance, int fieldNumber, short original, short shortValue)
    {
        makeDirty(fieldNumber);
        try { getReflectField(fieldNumber).setShort(instance, shortValue); }
        catch (IllegalAccessException iae) {}
    }

    public void setIntField(PersistenceCapable instance, int fieldNumber, int original, int intValue)
    {
        makeDirty(fieldNumber);
        // Field.setInt also accepts fields of a wider primitive type such as long, because
        // reflection applies widening conversion.
        try { getReflectField(fieldNumber).setInt(instance, intValue); }
        catch (IllegalAccessException iae) {}
    }

    public void setLongField(PersistenceCapable instance, int fieldNumber, long original, long longValue)
    {
        makeDirty(fieldNumber);
        try { getReflectField(fieldNumber).setLong(instance, longValue); }
        catch (IllegalAccessException iae) {}
    }

    public void setFloatField(PersistenceCapable instance, int fieldNumber, float original, float floatValue)
    {
        makeDirty(fieldNumber);
        try { getReflectField(fieldNumber).setFloat(instance, floatValue); }
        catch (IllegalAccessException iae) {}
    }

    public void setDoubleField(PersistenceCapable instance, int fieldNumber, double original, double doubleValue)
    {
        makeDirty(fieldNumber);
        try { getReflectField(fieldNumber).setDouble(instance, doubleValue); }
        catch (IllegalAccessException iae) {}
    }

    public void setStringField(PersistenceCapable instance, int fieldNumber, String original, String stringValue)
    {
        makeDirty(fieldNumber);
        // Strings go through the generic Field.set, because reflection has no String-specific
        // setter.
        try { getReflectField(fieldNumber).set(instance, stringValue); }
        catch (IllegalAccessException iae) {}
    }

    public void setObjectField(PersistenceCapable instance, int fieldNumber, Object original, Object objValue)
    {
        makeDirty(fieldNumber);
        // Field.set unboxes wrapper values for primitive fields. A value of the wrong type throws
        // IllegalArgumentException, which is not caught here, after the dirty mark has already
        // been made.
        try { getReflectField(fieldNumber).set(instance, objValue); }
        catch (IllegalAccessException iae) {}
    }
    
    // ---------------------------------------------------------------------------------------------
    
    private Field getReflectField(int fieldNumber)
    {
        // Looks up the field by JDO field number in the metadata's field array. A number outside
        // the array throws ArrayIndexOutOfBoundsException before anything is written, though the
        // dirty mark has already been made.
        return metadata.getFields()[fieldNumber].getReflectField();
    }
    
    // ---------------------------------------------------------------------------------------------

    public boolean replacingBooleanField(PersistenceCapable instance, int fieldNumber)
    {
        // The replacing callbacks serve an instance that refills its fields from the manager; none
        // is supported, so each one throws.
        throw Logger.newInternalException();
    }

    public byte replacingByteField(PersistenceCapable instance, int fieldNumber)
    {
        throw Logger.newInternalException();
    }

    public char replacingCharField(PersistenceCapable instance, int fieldNumber)
    {
        throw Logger.newInternalException();
    }

    public short replacingShortField(PersistenceCapable instance, int fieldNumber)
    {
        throw Logger.newInternalException();
    }

    public int replacingIntField(PersistenceCapable instance, int fieldNumber)
    {
        throw Logger.newInternalException();
    }

    public long replacingLongField(PersistenceCapable instance, int fieldNumber)
    {
        throw Logger.newInternalException();
    }

    public float replacingFloatField(PersistenceCapable instance, int fieldNumber)
    {
        throw Logger.newInternalException();
    }

    public double replacingDoubleField(PersistenceCapable instance, int fieldNumber)
    {
        throw Logger.newInternalException();
    }

    public String replacingStringField(PersistenceCapable instance, int fieldNumber)
    {
        throw Logger.newInternalException();
    }

    public Object replacingObjectField(PersistenceCapable instance, int fieldNumber)
    {
        throw Logger.newInternalException();
    }

    // ---------------------------------------------------------------------------------------------

    public void providedBooleanField(PersistenceCapable instance, int fieldNumber, boolean booleanValue)
    {
        // The provided callbacks answer a request for field values, which nothing in this manager
        // makes, so each one throws.
        throw Logger.newInternalException();
    }

    public void providedByteField(PersistenceCapable instance, int fieldNumber, byte byteValue)
    {
        throw Logger.newInternalException();
    }

    public void providedCharField(PersistenceCapable instance, int fieldNumber, char charValue)
    {
        throw Logger.newInternalException();
    }

    public void providedShortField(PersistenceCapable instance, int fieldNumber, short shortValue)
    {
        throw Logger.newInternalException();
    }

    public void providedIntField(PersistenceCapable instance, int fieldNumber, int intValue)
    {
        throw Logger.newInternalException();
    }

    public void providedLongField(PersistenceCapable instance, int fieldNumber, long longValue)
    {
        throw Logger.newInternalException();
    }

    public void providedFloatField(PersistenceCapable instance, int fieldNumber, float floatValue)
    {
        throw Logger.newInternalException();
    }

    public void providedDoubleField(PersistenceCapable instance, int fieldNumber, double doubleValue)
    {
        throw Logger.newInternalException();
    }

    public void providedStringField(PersistenceCapable instance, int fieldNumber, String stringValue)
    {
        throw Logger.newInternalException();
    }

    public void providedObjectField(PersistenceCapable instance, int fieldNumber, Object objValue)
    {
        throw Logger.newInternalException();
    }

    public Object[] replacingDetachedState(Detachable instance, Object[] state)
    {
        // Hands back the offered detached state unchanged.
        return state;
    }

    // ---------------------------------------------------------------------------------------------

}
