/*
 * A test persistent class whose JDO enhancement is written by hand. Its public getters and setters
 * reach the fields through static jdoGet/jdoSet accessors, which either use the field directly or
 * hand the access to the StateManager. The state manager fills or reads fields by number through
 * jdoReplaceField and jdoProvideField. Field numbers are positions in the name-sorted
 * jdoFieldNames and are repeated in the accessors, the switches and jdoCopyFields, so adding a
 * field means renumbering all of them together. count and name are checked against jdoFlags, while
 * the other four skip that test.
 */
package com.fenvedex;

import com.fenvedex.jdo.PMImpl;

import java.util.Date;
import java.util.List;

import javax.jdo.PersistenceManager;
import javax.jdo.spi.JDOImplHelper;
import javax.jdo.spi.PersistenceCapable;
import javax.jdo.spi.StateManager;

/**
 * A small persistent class of the tests, with its JDO enhancement written out in the form of the
 * program's persistent classes (Acl, Person): a name and a count (checked accessors), a date, a
 * list, an array read and changed through an index (PMImpl.makeReady/makeDirty) and a reference.
 */
public class StoreItem implements PersistenceCapable {

	private String name;
	private int count;
	private Date created;
	private List tags;
	private int[] scores;
	private StoreItem parent;

	public StoreItem() {
	}

	/**
	 * A new instance has no state manager yet, so the accessors store these values straight into
	 * its fields. scores always starts as 1, 2, 3.
	 */
	public StoreItem(String name, int count, Date created, List tags, StoreItem parent) {
		jdoSetname(this, name);
		jdoSetcount(this, count);
		jdoSetcreated(this, created);
		jdoSettags(this, tags);
		jdoSetscores(this, new int[] {1, 2, 3});
		jdoSetparent(this, parent);
	}

	public String getName() { return jdoGetname(this); }
	public void setName(String name) { jdoSetname(this, name); }
	public int getCount() { return jdoGetcount(this); }
	public Date getCreated() { return jdoGetcreated(this); }
	public List getTags() { return jdoGettags(this); }
	public StoreItem getParent() { return jdoGetparent(this); }

	/**
	 * jdoGetscores mediates only the array reference, so an element read is preceded by
	 * PMImpl.makeReady on the array itself.
	 */
	public int getScore(int i) {
		int[] s = jdoGetscores(this);
		PMImpl.makeReady(s);
		return s[i];
	}

	public void setScore(int i, int value) {
		int[] s = jdoGetscores(this);
		// Writing an element bypasses jdoSetscores, so the change is reported after the write
		// through PMImpl.makeDirty.
		s[i] = value;
		PMImpl.makeDirty(s);
	}

	// ---- enhancement ----

	protected transient StateManager jdoStateManager;
	/**
	 * Zero while unmanaged, LOAD_REQUIRED after jdoNewInstance, and afterwards whatever
	 * replacingFlags returns.
	 */
	protected transient byte jdoFlags;

	private static final int jdoInheritedFieldCount = 0;
	/**
	 * The index in this array is the field number: count 0, created 1, name 2, parent 3, scores 4,
	 * tags 5.
	 */
	private static final String[] jdoFieldNames = {"count", "created", "name", "parent", "scores", "tags"};
	private static final Class[] jdoFieldTypes = {int.class, Date.class, String.class, StoreItem.class, int[].class, List.class};
	/**
	 * 5 marks the two checked fields, count and name, and 10 the four mediated ones. In JDO's flag
	 * bits these are CHECK_READ plus CHECK_WRITE, and MEDIATE_READ plus MEDIATE_WRITE.
	 */
	private static final byte[] jdoFieldFlags = {5, 10, 5, 10, 10, 10};

	static {
		// Registers the field metadata and a prototype instance with JDOImplHelper when the class
		// loads. The null means no persistent superclass, matching jdoInheritedFieldCount 0.
		JDOImplHelper.registerClass(StoreItem.class, jdoFieldNames, jdoFieldTypes, jdoFieldFlags, null, new StoreItem());
	}

	/**
	 * Six, the length of jdoFieldNames, as no fields are inherited.
	 */
	protected static int jdoGetManagedFieldCount() { return 6; }

	private static int jdoGetcount(StoreItem o) {
		// The field is used as it stands when jdoFlags is zero or negative, when there is no state
		// manager, or when the field is already loaded. Otherwise the state manager supplies the
		// value and is given the current one.
		if (o.jdoFlags <= 0 || o.jdoStateManager == null || o.jdoStateManager.isLoaded(o, 0)) return o.count;
		return o.jdoStateManager.getIntField(o, 0, o.count);
	}
	private static void jdoSetcount(StoreItem o, int v) {
		// With nonzero flags and a state manager, the write goes to setIntField with the old
		// value. That old value is read through jdoGetcount, which may itself ask the state
		// manager to load it.
		if (o.jdoFlags != 0 && o.jdoStateManager != null) { o.jdoStateManager.setIntField(o, 0, jdoGetcount(o), v); return; }
		o.count = v;
	}
	private static Date jdoGetcreated(StoreItem o) {
		// Mediated field: there is no jdoFlags test, so only the state manager and its loaded
		// check decide.
		if (o.jdoStateManager == null || o.jdoStateManager.isLoaded(o, 1)) return o.created;
		return (Date) o.jdoStateManager.getObjectField(o, 1, o.created);
	}
	private static void jdoSetcreated(StoreItem o, Date v) {
		if (o.jdoStateManager != null) { o.jdoStateManager.setObjectField(o, 1, jdoGetcreated(o), v); return; }
		o.created = v;
	}
	private static String jdoGetname(StoreItem o) {
		if (o.jdoFlags <= 0 || o.jdoStateManager == null || o.jdoStateManager.isLoaded(o, 2)) return o.name;
		return o.jdoStateManager.getStringField(o, 2, o.name);
	}
	private static void jdoSetname(StoreItem o, String v) {
		if (o.jdoFlags != 0 && o.jdoStateManager != null) { o.jdoStateManager.setStringField(o, 2, jdoGetname(o), v); return; }
		o.name = v;
	}
	private static StoreItem jdoGetparent(StoreItem o) {
		if (o.jdoStateManager == null || o.jdoStateManager.isLoaded(o, 3)) return o.parent;
		return (StoreItem) o.jdoStateManager.getObjectField(o, 3, o.parent);
	}
	private static void jdoSetparent(StoreItem o, StoreItem v) {
		if (o.jdoStateManager != null) { o.jdoStateManager.setObjectField(o, 3, jdoGetparent(o), v); return; }
		o.parent = v;
	}
	private static int[] jdoGetscores(StoreItem o) {
		if (o.jdoStateManager == null || o.jdoStateManager.isLoaded(o, 4)) return o.scores;
		return (int[]) o.jdoStateManager.getObjectField(o, 4, o.scores);
	}
	private static void jdoSetscores(StoreItem o, int[] v) {
		if (o.jdoStateManager != null) { o.jdoStateManager.setObjectField(o, 4, jdoGetscores(o), v); return; }
		o.scores = v;
	}
	private static List jdoGettags(StoreItem o) {
		if (o.jdoStateManager == null || o.jdoStateManager.isLoaded(o, 5)) return o.tags;
		return (List) o.jdoStateManager.getObjectField(o, 5, o.tags);
	}
	private static void jdoSettags(StoreItem o, List v) {
		if (o.jdoStateManager != null) { o.jdoStateManager.setObjectField(o, 5, jdoGettags(o), v); return; }
		o.tags = v;
	}

	/**
	 * The state manager calls this to put a value it supplies into the numbered field. A number
	 * outside 0..5 throws IllegalArgumentException.
	 */
	public void jdoReplaceField(int no) {
		switch (no) {
		case 0: count = jdoStateManager.replacingIntField(this, no); return;
		case 1: created = (Date) jdoStateManager.replacingObjectField(this, no); return;
		case 2: name = jdoStateManager.replacingStringField(this, no); return;
		case 3: parent = (StoreItem) jdoStateManager.replacingObjectField(this, no); return;
		case 4: scores = (int[]) jdoStateManager.replacingObjectField(this, no); return;
		case 5: tags = (List) jdoStateManager.replacingObjectField(this, no); return;
		}
		throw new IllegalArgumentException();
	}

	public void jdoProvideField(int no) {
		switch (no) {
		case 0: jdoStateManager.providedIntField(this, no, count); return;
		case 1: jdoStateManager.providedObjectField(this, no, created); return;
		case 2: jdoStateManager.providedStringField(this, no, name); return;
		case 3: jdoStateManager.providedObjectField(this, no, parent); return;
		case 4: jdoStateManager.providedObjectField(this, no, scores); return;
		case 5: jdoStateManager.providedObjectField(this, no, tags); return;
		}
		throw new IllegalArgumentException();
	}

	public void jdoReplaceFields(int[] fields) { for (int i = 0; i < fields.length; i++) jdoReplaceField(fields[i]); }
	public void jdoProvideFields(int[] fields) { for (int i = 0; i < fields.length; i++) jdoProvideField(fields[i]); }

	/**
	 * Copies from another StoreItem without going through the accessors. Numbers outside 0..5 are
	 * skipped rather than rejected, and an argument that is not a StoreItem fails the cast.
	 */
	public void jdoCopyFields(Object obj, int[] fields) {
		StoreItem from = (StoreItem) obj;
		for (int i = 0; i < fields.length; i++) {
			switch (fields[i]) {
			case 0: count = from.count; break;
			case 1: created = from.created; break;
			case 2: name = from.name; break;
			case 3: parent = from.parent; break;
			case 4: scores = from.scores; break;
			case 5: tags = from.tags; break;
			}
		}
	}

	public PersistenceCapable jdoNewInstance(StateManager sm) {
		StoreItem result = new StoreItem();
		result.jdoStateManager = sm;
		// LOAD_REQUIRED makes the checked accessors ask the state manager until it replaces the
		// flags.
		result.jdoFlags = LOAD_REQUIRED;
		return result;
	}

	public PersistenceCapable jdoNewInstance(StateManager sm, Object oid) { return jdoNewInstance(sm); }

	public final synchronized void jdoReplaceStateManager(StateManager sm) {
		// An attached state manager decides the replacement itself through replacingStateManager.
		if (jdoStateManager != null) jdoStateManager = jdoStateManager.replacingStateManager(this, sm);
		else jdoStateManager = sm;
	}

	public final void jdoReplaceFlags() { if (jdoStateManager != null) jdoFlags = jdoStateManager.replacingFlags(this); }
	public final void jdoMakeDirty(String f) { if (jdoStateManager != null) jdoStateManager.makeDirty(this, f); }
	public final boolean jdoIsPersistent() { return jdoStateManager != null && jdoStateManager.isPersistent(this); }
	public final boolean jdoIsTransactional() { return jdoStateManager != null && jdoStateManager.isTransactional(this); }
	public final boolean jdoIsNew() { return jdoStateManager != null && jdoStateManager.isNew(this); }
	public final boolean jdoIsDirty() { return jdoStateManager != null && jdoStateManager.isDirty(this); }
	public final boolean jdoIsDeleted() { return jdoStateManager != null && jdoStateManager.isDeleted(this); }
	public boolean jdoIsDetached() { return false; }
	public final Object jdoGetObjectId() { return jdoStateManager == null ? null : jdoStateManager.getObjectId(this); }
	public final Object jdoGetTransactionalObjectId() { return jdoStateManager == null ? null : jdoStateManager.getTransactionalObjectId(this); }
	public Object jdoGetVersion() { return jdoStateManager == null ? null : jdoStateManager.getVersion(this); }
	public final PersistenceManager jdoGetPersistenceManager() { return jdoStateManager == null ? null : jdoStateManager.getPersistenceManager(this); }
	/**
	 * There is no object id class: both methods return null, and the key-field methods below do
	 * nothing.
	 */
	public Object jdoNewObjectIdInstance() { return null; }
	public Object jdoNewObjectIdInstance(Object o) { return null; }
	public void jdoCopyKeyFieldsToObjectId(Object oid) {}
	public void jdoCopyKeyFieldsToObjectId(PersistenceCapable.ObjectIdFieldSupplier fs, Object oid) {}
	public void jdoCopyKeyFieldsFromObjectId(PersistenceCapable.ObjectIdFieldConsumer fc, Object oid) {}
}
