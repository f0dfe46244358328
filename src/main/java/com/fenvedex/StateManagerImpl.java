package com.fenvedex;

import javax.jdo.PersistenceManager;
import javax.jdo.spi.Detachable;
import javax.jdo.spi.PersistenceCapable;
import javax.jdo.spi.StateManager;

/**
 * The state manager of one persistent object (javax.jdo.spi.StateManager for the enhanced
 * classes). Its class metadata reads the record into the object and writes it back through the
 * replacing and provided callbacks: values are read from the context's current buffer and written
 * to its write buffer. The record bytes of the fields not read yet are kept (setRawFieldStates)
 * and each is read when the object first asks for it. Fields 0 to 63 have a loaded bit and a dirty
 * bit; higher fields are always read with the record and always written.
 */
public final class StateManagerImpl extends ObjectState implements StateManager {

	private ClassMeta meta;
	/** The stored bytes of the fields from the class's pcCount on; null when all are in the object. */
	private byte[] storedData;
	/** False while hollow: the record is read on the next access. */
	private boolean ready;
	/**
	 * Bit n is set when field n, below 64, holds its value in the object. A clear bit with
	 * storedData present means the field is still in the raw states.
	 */
	private long loadedMask;
	/**
	 * Bit n is set when field n, below 64, changed since the last load or write. -1L marks every
	 * field dirty.
	 */
	private long dirtyMask;
	/** A value set through a set method, handed to the object by the replacing callback. */
	private Object newValue;
	/**
	 * -1 matches no field number, so the replacing callbacks read from the buffer unless replace
	 * is running.
	 */
	private int newValueField = -1;

	public StateManagerImpl() {
	}

	// ---------------------------------------------------------------- ObjectState

	public void loadFields(ClassMetaBase meta) {
		// The argument must be a ClassMeta, or the cast throws ClassCastException.
		this.meta = (ClassMeta) meta;
	}

	public ClassMetaBase getClassMetadata() {
		return meta;
	}

	/** A new or transactional transient object: all its fields are in memory. */
	public void setupState(Object o, long objId, int state, PersistenceContext sm, ClassMetaBase jo) {
		super.setupState(o, objId, state, sm, jo);
		// All fields are marked loaded and clean before this state manager is installed, so
		// isLoaded finds nothing to read from raw states for a new object.
		afterWrite();
		PersistenceCapable pc = (PersistenceCapable) o;
		pc.jdoReplaceStateManager(this);
		pc.jdoReplaceFlags();
	}

	/** The object becomes hollow: its fields are read again on the next access. */
	void replaceObject(Object o) {
		// With ready false, isLoaded reads nothing from raw states. Dropping storedData and both
		// masks keeps bytes of the old record from reaching the object.
		ready = false;
		storedData = null;
		loadedMask = 0;
		dirtyMask = 0;
		((PersistenceCapable) o).jdoReplaceFlags();
	}

	/** The entry leaves the cache: its object becomes transient, and so do its second class values. */
	public void clear() {
		Object o = getObject();
		if (o instanceof PersistenceCapable) {
			((PersistenceCapable) o).jdoReplaceStateManager(null);
			FieldInfo[] fields = meta.getFields();
			for (int i = fields.length; i-- > 0;) {
				try {
					Object value = fields[i].getTypeCode() == 0 ? fields[i].getReflectField().get(o) : null;
					// The owner is cleared only when it is this entry, so a value owned by another
					// object keeps its owner.
					if (value instanceof IManaged && ((IManaged) value).getOwner() == this)
						((IManaged) value).setOwner(null);
				} catch (Exception e) {
					// a field that cannot be read keeps its value as it is
				}
			}
		}
		// With no context, isLoaded answers true and replacingFlags gives READ_OK, so the object
		// reads its fields directly as a transient one.
		storeManager = null;
	}

	public void makeDirty(int fieldNo) {
		if (storeManager == null)
			return;
		storeManager.makeDirty(this);
		Object o = getObject();
		// A field without a mask bit, or -1 for no name, marks every field dirty. All raw fields
		// are read first, so the whole record can be written from the object.
		if (fieldNo < 0 || fieldNo >= 64) {
			if (o != null)
				preSerialize((PersistenceCapable) o);
			dirtyMask = -1L;
		} else {
			// The field is read before its bit is set, so a later load of its raw bytes cannot
			// overwrite the object's value.
			if (o != null)
				isLoaded((PersistenceCapable) o, fieldNo);
			dirtyMask |= 1L << fieldNo;
		}
	}

	// ---------------------------------------------------------------- the class metadata's calls

	/** Reads a field from the context's current buffer into the object. */
	public void loadField(PersistenceCapable pc, int fieldNo) {
		// jdoReplaceField calls back the replacing method for this field, which reads from in().
		// The current buffer must be positioned at this field's bytes.
		pc.jdoReplaceField(fieldNo);
		if (fieldNo < 64)
			loadedMask |= 1L << fieldNo;
	}

	public void setRawFieldStates(byte[] data) {
		// The array is kept as given; getStoredData hands back the same reference.
		storedData = data;
	}

	/**
	 * The record was read: the first pcCount fields (transactional ones, in the field mask, and
	 * those from 64 on) are in the object, the rest in the raw states.
	 */
	public void markLoaded() {
		ready = true;
		// Fields set in the field mask came with the record. The others stay in storedData until
		// isLoaded reads them.
		loadedMask = meta.getFieldMask();
		dirtyMask = 0;
		Object o = getObject();
		if (o != null)
			((PersistenceCapable) o).jdoReplaceFlags();
	}

	public byte[] getStoredData() {
		return storedData;
	}

	public boolean isDirty(int fieldNo) {
		// Fields from 64 on have no bit, so they always count as dirty and are always written.
		return fieldNo >= 64 || (dirtyMask & (1L << fieldNo)) != 0;
	}

	/** Reads all the fields that are still in the raw states. */
	public void preSerialize(PersistenceCapable pc) {
		int[] nos = meta.getPcFieldNos();
		for (int i = 0; i < nos.length; i++)
			isLoaded(pc, nos[i]);
	}

	public void preClearFields(PersistenceCapable pc) {
		// Every raw field is read into the object before its fields are cleared.
		preSerialize(pc);
	}

	/** Written at commit with retained values: all the fields are in the object now. */
	void afterWrite() {
		ready = true;
		storedData = null;
		// -1L sets all 64 loaded bits.
		loadedMask = -1L;
		dirtyMask = 0;
	}

	// ---------------------------------------------------------------- StateManager

	public boolean isLoaded(PersistenceCapable pc, int field) {
		if (storeManager == null)
			return true;
		makeReady(field);
		// Nothing is read while hollow, for a field with no bit, for one already in the object, or
		// when no raw bytes are kept.
		if (!ready || field >= 64 || (loadedMask & (1L << field)) != 0 || storedData == null)
			return true;
		PersistenceContext context = storeManager;
		// the context's current buffer is shared: held under the lock its own loads hold
		synchronized (context.storage) {
			// The outer buffer is restored in finally, so a load running around this read keeps
			// its position even if the read throws.
			DataBuffer saved = context.currentBuffer;
			context.pushOwner(pc);
			try {
				// Each call starts a new reader at the beginning of the raw states and skips to
				// the field.
				context.currentBuffer = meta.skipFieldsBefore(context.newReader(storedData), field);
				loadField(pc, field);
			} finally {
				context.popOwner();
				context.currentBuffer = saved;
			}
		}
		return true;
	}

	public byte replacingFlags(PersistenceCapable pc) {
		// LOAD_REQUIRED makes the enhanced getters call isLoaded on every access while the object
		// is managed.
		return storeManager == null ? PersistenceCapable.READ_OK : PersistenceCapable.LOAD_REQUIRED;
	}

	public StateManager replacingStateManager(PersistenceCapable pc, StateManager sm) {
		// Any replacement is accepted, including null.
		return sm;
	}

	public PersistenceManager getPersistenceManager(PersistenceCapable pc) {
		return storeManager == null ? null : storeManager.getPersistenceManager();
	}

	public void makeDirty(PersistenceCapable pc, String fieldName) {
		// A null name is passed on as -1, which marks every field dirty.
		makeDirty(fieldName == null ? -1 : meta.getFieldIndex(fieldName));
	}

	public Object getVersion(PersistenceCapable pc) {
		return null;
	}

	public Object[] replacingDetachedState(Detachable pc, Object[] state) {
		return state;
	}

	// ---------------------------------------------------------------- reading fields

	private DataBuffer in() {
		return storeManager.currentBuffer;
	}

	private boolean isNewValue(int field) {
		return newValueField == field;
	}

	// isLoaded reads a field before it answers, so the get methods hand back the current value.

	public boolean getBooleanField(PersistenceCapable pc, int field, boolean current) {
		return current;
	}

	public char getCharField(PersistenceCapable pc, int field, char current) {
		return current;
	}

	public byte getByteField(PersistenceCapable pc, int field, byte current) {
		return current;
	}

	public short getShortField(PersistenceCapable pc, int field, short current) {
		return current;
	}

	public int getIntField(PersistenceCapable pc, int field, int current) {
		return current;
	}

	public long getLongField(PersistenceCapable pc, int field, long current) {
		return current;
	}

	public float getFloatField(PersistenceCapable pc, int field, float current) {
		return current;
	}

	public double getDoubleField(PersistenceCapable pc, int field, double current) {
		return current;
	}

	public String getStringField(PersistenceCapable pc, int field, String current) {
		return current;
	}

	public Object getObjectField(PersistenceCapable pc, int field, Object current) {
		return current;
	}

	public boolean replacingBooleanField(PersistenceCapable pc, int field) {
		return isNewValue(field) ? ((Boolean) newValue).booleanValue() : in().readBoolean();
	}

	public char replacingCharField(PersistenceCapable pc, int field) {
		return isNewValue(field) ? ((Character) newValue).charValue() : in().readChar();
	}

	public byte replacingByteField(PersistenceCapable pc, int field) {
		return isNewValue(field) ? ((Byte) newValue).byteValue() : in().readByte();
	}

	public short replacingShortField(PersistenceCapable pc, int field) {
		return isNewValue(field) ? ((Short) newValue).shortValue() : (short) in().readShort();
	}

	public int replacingIntField(PersistenceCapable pc, int field) {
		return isNewValue(field) ? ((Integer) newValue).intValue() : in().readPackedInt();
	}

	public long replacingLongField(PersistenceCapable pc, int field) {
		return isNewValue(field) ? ((Long) newValue).longValue() : in().readPackedLong();
	}

	public float replacingFloatField(PersistenceCapable pc, int field) {
		return isNewValue(field) ? ((Float) newValue).floatValue() : in().readFloat();
	}

	public double replacingDoubleField(PersistenceCapable pc, int field) {
		return isNewValue(field) ? ((Double) newValue).doubleValue() : in().readDouble();
	}

	public String replacingStringField(PersistenceCapable pc, int field) {
		return isNewValue(field) ? (String) newValue : in().readString();
	}

	public Object replacingObjectField(PersistenceCapable pc, int field) {
		// Object fields are decoded by the context, which gets this state manager and the field
		// number.
		return isNewValue(field) ? newValue : storeManager.readRootValue(in(), this, field);
	}

	// ---------------------------------------------------------------- setting fields

	private void set(PersistenceCapable pc, int field, Object value) {
		// makeDirty runs first, so the field's raw bytes are read before the new value is stored
		// and cannot overwrite it later.
		makeDirty(field);
		replace(pc, field, value);
	}

	/** Hands a value to the object's field through the replacing callback. */
	private void replace(PersistenceCapable pc, int field, Object value) {
		newValue = value;
		newValueField = field;
		try {
			pc.jdoReplaceField(field);
		} finally {
			// Cleared in finally, so later replacing calls read from the buffer even when
			// jdoReplaceField throws.
			newValue = null;
			newValueField = -1;
		}
	}

	/**
	 * The current value is ignored; only the new one is stored.
	 */
	public void setBooleanField(PersistenceCapable pc, int field, boolean current, boolean value) {
		set(pc, field, Boolean.valueOf(value));
	}

	public void setCharField(PersistenceCapable pc, int field, char current, char value) {
		set(pc, field, Character.valueOf(value));
	}

	public void setByteField(PersistenceCapable pc, int field, byte current, byte value) {
		set(pc, field, Byte.valueOf(value));
	}

	public void setShortField(PersistenceCapable pc, int field, short current, short value) {
		set(pc, field, Short.valueOf(value));
	}

	public void setIntField(PersistenceCapable pc, int field, int current, int value) {
		set(pc, field, Integer.valueOf(value));
	}

	public void setLongField(PersistenceCapable pc, int field, long current, long value) {
		set(pc, field, Long.valueOf(value));
	}

	public void setFloatField(PersistenceCapable pc, int field, float current, float value) {
		set(pc, field, Float.valueOf(value));
	}

	public void setDoubleField(PersistenceCapable pc, int field, double current, double value) {
		set(pc, field, Double.valueOf(value));
	}

	public void setStringField(PersistenceCapable pc, int field, String current, String value) {
		set(pc, field, value);
	}

	public void setObjectField(PersistenceCapable pc, int field, Object current, Object value) {
		set(pc, field, value);
	}

	// ---------------------------------------------------------------- writing fields

	private WriteBuffer out() {
		return storeManager.getStateController();
	}

	public void providedBooleanField(PersistenceCapable pc, int field, boolean value) {
		out().writeBoolean(value);
	}

	public void providedCharField(PersistenceCapable pc, int field, char value) {
		out().writeChar(value);
	}

	public void providedByteField(PersistenceCapable pc, int field, byte value) {
		out().writeByte(value);
	}

	public void providedShortField(PersistenceCapable pc, int field, short value) {
		out().writeShort(value);
	}

	public void providedIntField(PersistenceCapable pc, int field, int value) {
		out().writePackedInt(value);
	}

	public void providedLongField(PersistenceCapable pc, int field, long value) {
		out().writePackedLong(value);
	}

	public void providedFloatField(PersistenceCapable pc, int field, float value) {
		out().writeFloat(value);
	}

	public void providedDoubleField(PersistenceCapable pc, int field, double value) {
		out().writeDouble(value);
	}

	public void providedStringField(PersistenceCapable pc, int field, String value) {
		out().writeString(value);
	}

	public void providedObjectField(PersistenceCapable pc, int field, Object value) {
		// A non-null result replaces the field's value through replace, which does not mark the
		// field dirty. The last argument is true only for the context's persistent root.
		Object managed = out().writeRootValue(value, this, meta.getFields()[field], this == storeManager.getPersistentRoot());
		if (managed != null)
			replace(pc, field, managed);
	}
}
