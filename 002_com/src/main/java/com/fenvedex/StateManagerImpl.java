package com.fenvedex;

import com.fenvedex.jdo.OID;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.jdo.PersistenceManager;
import javax.jdo.spi.Detachable;
import javax.jdo.spi.JDOImplHelper;
import javax.jdo.spi.PersistenceCapable;
import javax.jdo.spi.StateManager;

/**
 * The state manager of one persistent object (javax.jdo.spi.StateManager for the enhanced
 * classes): its object ID and life-cycle state, the loading of its fields from its record and
 * the providing of them for writing, and the field values last read or written (for rollback
 * and for finding changes made in place).
 */
public final class StateManagerImpl implements StateManager {

	static final int HOLLOW = 1;
	static final int CLEAN = 2;
	static final int DIRTY = 3;
	static final int NEW = 4;
	static final int DELETED = 5;
	static final int NEW_DELETED = 6;

	/** Persistent field keys ("DeclaringClass.field") and types by absolute field number, by class. */
	private static final Map classFields = new HashMap();

	private final PersistenceContext guard;
	private final PersistenceCapable pc;
	private final long oid;
	private final String[] keys;
	private final Class[] types;
	private int state;
	private boolean loaded;
	/** The record's bytes last read or written; null for a new object. */
	private byte[] snapshot;
	private Object[] provided;
	private Object[] replacing;

	/** Makes a transient object persistent new under the given ID. */
	StateManagerImpl(PersistenceContext guard, PersistenceCapable pc, long oid) {
		this.guard = guard;
		this.pc = pc;
		this.oid = oid;
		Object[] meta = fieldsOf(pc.getClass());
		keys = (String[]) meta[0];
		types = (Class[]) meta[1];
		state = NEW;
		loaded = true;
		pc.jdoReplaceStateManager(this);
		pc.jdoReplaceFlags();
	}

	/** Creates a hollow instance of a stored object: its fields are read on first access. */
	StateManagerImpl(PersistenceContext guard, Class cls, long oid) {
		this.guard = guard;
		this.oid = oid;
		Object[] meta = fieldsOf(cls);
		keys = (String[]) meta[0];
		types = (Class[]) meta[1];
		state = HOLLOW;
		PersistenceCapable created = JDOImplHelper.getInstance().newInstance(cls, this);
		if (created == null)
			throw Logger.newUserException("Class '" + cls.getName() + "' is not persistence capable (not enhanced)");
		pc = created;
		pc.jdoReplaceFlags();
	}

	private static Object[] fieldsOf(Class cls) {
		synchronized (classFields) {
			Object[] meta = (Object[]) classFields.get(cls);
			if (meta == null) {
				List names = new ArrayList();
				List types = new ArrayList();
				collect(cls, names, types);
				meta = new Object[] {names.toArray(new String[names.size()]), types.toArray(new Class[types.size()])};
				classFields.put(cls, meta);
			}
			return meta;
		}
	}

	private static void collect(Class cls, List names, List types) {
		JDOImplHelper helper = JDOImplHelper.getInstance();
		Class sup = helper.getPersistenceCapableSuperclass(cls);
		if (sup != null)
			collect(sup, names, types);
		String[] own = helper.getFieldNames(cls);
		Class[] ownTypes = helper.getFieldTypes(cls);
		for (int i = 0; i < own.length; i++) {
			names.add(cls.getName() + "." + own[i]);
			types.add(ownTypes[i]);
		}
	}

	// ---------------------------------------------------------------- state

	public long getOid() {
		return oid;
	}

	public PersistenceCapable getObject() {
		return pc;
	}

	boolean isNewState() {
		return state == NEW || state == NEW_DELETED;
	}

	boolean isDirtyState() {
		return state == DIRTY;
	}

	boolean isDeletedState() {
		return state == DELETED || state == NEW_DELETED;
	}

	boolean isLoadedState() {
		return loaded;
	}

	/** Reads the fields from the object's record, once. */
	void load() {
		if (loaded)
			return;
		guard.assertReadEnabled();
		byte[] data = guard.readRecord(oid).data;
		apply(data);
		snapshot = data;
		loaded = true;
		if (state == HOLLOW)
			state = CLEAN;
		pc.jdoReplaceFlags();
	}

	void reload() {
		loaded = false;
		state = HOLLOW;
		load();
	}

	/** Puts the field values of a record into the object. */
	private void apply(byte[] data) {
		Object[] top = guard.readValues(data);
		String[] storedKeys = (String[]) top[0];
		Object[] storedValues = (Object[]) top[1];
		Object[] values = new Object[keys.length];
		List stored = Arrays.asList(storedKeys);
		for (int i = 0; i < keys.length; i++) {
			int at = stored.indexOf(keys[i]);
			values[i] = (at >= 0) ? storedValues[at] : null;
			PersistenceContext.registerValue(values[i], this);
		}
		replacing = values;
		try {
			pc.jdoReplaceFields(allFields());
		} finally {
			replacing = null;
		}
	}

	/** The record bytes of the current field values; reached persistent objects go to the list. */
	byte[] serialize(List reached) {
		Object[] values = provideAll();
		for (int i = 0; i < values.length; i++)
			PersistenceContext.registerValue(values[i], this);
		return guard.writeValues(new Object[] {keys, values}, reached);
	}

	boolean differsFrom(byte[] data) {
		return snapshot == null || !Arrays.equals(snapshot, data);
	}

	void afterCommit(byte[] data) {
		snapshot = data;
		loaded = true;
		state = CLEAN;
	}

	/** Gives back the values last read or written (rollback). */
	void restore() {
		if (state == NEW || state == NEW_DELETED)
			return;
		if (loaded && snapshot != null)
			apply(snapshot);
		state = loaded ? CLEAN : HOLLOW;
	}

	void makeDeleted() {
		if (state == NEW) {
			state = NEW_DELETED;
		} else if (state != DELETED && state != NEW_DELETED) {
			load();
			state = DELETED;
		}
	}

	void makeHollow() {
		loaded = false;
		state = HOLLOW;
		pc.jdoReplaceFlags();
	}

	void makeTransient() {
		pc.jdoReplaceStateManager(null);
	}

	/** A field (or a second-class value of it) is about to change. */
	void makeDirty() {
		if (isDeletedState())
			throw Logger.newUserException("Deleted object cannot be modified.", pc);
		if (state == NEW || state == DIRTY)
			return;
		guard.assertWriteEnabled();
		load();
		state = DIRTY;
	}

	private Object[] provideAll() {
		provided = new Object[keys.length];
		try {
			pc.jdoProvideFields(allFields());
			return provided;
		} finally {
			provided = null;
		}
	}

	private int[] allFields() {
		int[] all = new int[keys.length];
		for (int i = 0; i < all.length; i++)
			all[i] = i;
		return all;
	}

	private Object fetch(int field) {
		load();
		provided = new Object[keys.length];
		try {
			pc.jdoProvideField(field);
			return provided[field];
		} finally {
			provided = null;
		}
	}

	private void store(int field, Object value) {
		makeDirty();
		PersistenceContext.registerValue(value, this);
		replacing = new Object[keys.length];
		replacing[field] = value;
		try {
			pc.jdoReplaceField(field);
		} finally {
			replacing = null;
		}
	}

	private Object replacement(int field) {
		Object value = replacing[field];
		if (value == null && types[field].isPrimitive()) {
			Class t = types[field];
			if (t == Boolean.TYPE)
				return Boolean.FALSE;
			if (t == Character.TYPE)
				return Character.valueOf((char) 0);
			return Byte.valueOf((byte) 0);
		}
		return value;
	}

	private Number number(int field) {
		Object value = replacement(field);
		return (value instanceof Character) ? Integer.valueOf(((Character) value).charValue()) : (Number) value;
	}

	// ---------------------------------------------------------------- StateManager

	public byte replacingFlags(PersistenceCapable pc) {
		return loaded ? PersistenceCapable.READ_OK : PersistenceCapable.LOAD_REQUIRED;
	}

	public StateManager replacingStateManager(PersistenceCapable pc, StateManager sm) {
		return sm;
	}

	public boolean isDirty(PersistenceCapable pc) {
		return state == DIRTY || isNewState() || isDeletedState();
	}

	public boolean isTransactional(PersistenceCapable pc) {
		return isDirty(pc) || (loaded && guard.isTransactionActive());
	}

	public boolean isPersistent(PersistenceCapable pc) {
		return true;
	}

	public boolean isNew(PersistenceCapable pc) {
		return isNewState();
	}

	public boolean isDeleted(PersistenceCapable pc) {
		return isDeletedState();
	}

	public PersistenceManager getPersistenceManager(PersistenceCapable pc) {
		return guard.getPersistenceManager();
	}

	public void makeDirty(PersistenceCapable pc, String fieldName) {
		makeDirty();
	}

	public Object getObjectId(PersistenceCapable pc) {
		return new OID(oid);
	}

	public Object getTransactionalObjectId(PersistenceCapable pc) {
		return new OID(oid);
	}

	public Object getVersion(PersistenceCapable pc) {
		return null;
	}

	public boolean isLoaded(PersistenceCapable pc, int field) {
		load();
		return true;
	}

	public void preSerialize(PersistenceCapable pc) {
		load();
	}

	public boolean getBooleanField(PersistenceCapable pc, int field, boolean current) {
		return ((Boolean) fetch(field)).booleanValue();
	}

	public char getCharField(PersistenceCapable pc, int field, char current) {
		return ((Character) fetch(field)).charValue();
	}

	public byte getByteField(PersistenceCapable pc, int field, byte current) {
		return ((Number) fetch(field)).byteValue();
	}

	public short getShortField(PersistenceCapable pc, int field, short current) {
		return ((Number) fetch(field)).shortValue();
	}

	public int getIntField(PersistenceCapable pc, int field, int current) {
		return ((Number) fetch(field)).intValue();
	}

	public long getLongField(PersistenceCapable pc, int field, long current) {
		return ((Number) fetch(field)).longValue();
	}

	public float getFloatField(PersistenceCapable pc, int field, float current) {
		return ((Number) fetch(field)).floatValue();
	}

	public double getDoubleField(PersistenceCapable pc, int field, double current) {
		return ((Number) fetch(field)).doubleValue();
	}

	public String getStringField(PersistenceCapable pc, int field, String current) {
		return (String) fetch(field);
	}

	public Object getObjectField(PersistenceCapable pc, int field, Object current) {
		return fetch(field);
	}

	public void setBooleanField(PersistenceCapable pc, int field, boolean current, boolean value) {
		store(field, Boolean.valueOf(value));
	}

	public void setCharField(PersistenceCapable pc, int field, char current, char value) {
		store(field, Character.valueOf(value));
	}

	public void setByteField(PersistenceCapable pc, int field, byte current, byte value) {
		store(field, Byte.valueOf(value));
	}

	public void setShortField(PersistenceCapable pc, int field, short current, short value) {
		store(field, Short.valueOf(value));
	}

	public void setIntField(PersistenceCapable pc, int field, int current, int value) {
		store(field, Integer.valueOf(value));
	}

	public void setLongField(PersistenceCapable pc, int field, long current, long value) {
		store(field, Long.valueOf(value));
	}

	public void setFloatField(PersistenceCapable pc, int field, float current, float value) {
		store(field, Float.valueOf(value));
	}

	public void setDoubleField(PersistenceCapable pc, int field, double current, double value) {
		store(field, Double.valueOf(value));
	}

	public void setStringField(PersistenceCapable pc, int field, String current, String value) {
		store(field, value);
	}

	public void setObjectField(PersistenceCapable pc, int field, Object current, Object value) {
		store(field, value);
	}

	public void providedBooleanField(PersistenceCapable pc, int field, boolean value) {
		provided[field] = Boolean.valueOf(value);
	}

	public void providedCharField(PersistenceCapable pc, int field, char value) {
		provided[field] = Character.valueOf(value);
	}

	public void providedByteField(PersistenceCapable pc, int field, byte value) {
		provided[field] = Byte.valueOf(value);
	}

	public void providedShortField(PersistenceCapable pc, int field, short value) {
		provided[field] = Short.valueOf(value);
	}

	public void providedIntField(PersistenceCapable pc, int field, int value) {
		provided[field] = Integer.valueOf(value);
	}

	public void providedLongField(PersistenceCapable pc, int field, long value) {
		provided[field] = Long.valueOf(value);
	}

	public void providedFloatField(PersistenceCapable pc, int field, float value) {
		provided[field] = Float.valueOf(value);
	}

	public void providedDoubleField(PersistenceCapable pc, int field, double value) {
		provided[field] = Double.valueOf(value);
	}

	public void providedStringField(PersistenceCapable pc, int field, String value) {
		provided[field] = value;
	}

	public void providedObjectField(PersistenceCapable pc, int field, Object value) {
		provided[field] = value;
	}

	public boolean replacingBooleanField(PersistenceCapable pc, int field) {
		return ((Boolean) replacement(field)).booleanValue();
	}

	public char replacingCharField(PersistenceCapable pc, int field) {
		Object value = replacement(field);
		return (value instanceof Character) ? ((Character) value).charValue() : (char) ((Number) value).intValue();
	}

	public byte replacingByteField(PersistenceCapable pc, int field) {
		return number(field).byteValue();
	}

	public short replacingShortField(PersistenceCapable pc, int field) {
		return number(field).shortValue();
	}

	public int replacingIntField(PersistenceCapable pc, int field) {
		return number(field).intValue();
	}

	public long replacingLongField(PersistenceCapable pc, int field) {
		return number(field).longValue();
	}

	public float replacingFloatField(PersistenceCapable pc, int field) {
		return number(field).floatValue();
	}

	public double replacingDoubleField(PersistenceCapable pc, int field) {
		return number(field).doubleValue();
	}

	public String replacingStringField(PersistenceCapable pc, int field) {
		return (String) replacing[field];
	}

	public Object replacingObjectField(PersistenceCapable pc, int field) {
		return replacing[field];
	}

	public Object[] replacingDetachedState(Detachable pc, Object[] state) {
		return state;
	}
}
