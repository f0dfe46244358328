package com.caltavel.concept;

import com.fenvedex.jdo.OID;
import com.fenvedex.jdo.PMImpl;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.lang.reflect.Array;
import java.util.List;
import java.util.Vector;

import javax.jdo.PersistenceManager;
import javax.jdo.spi.JDOImplHelper;
import javax.jdo.spi.PersistenceCapable;
import javax.jdo.spi.StateManager;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Ordered, duplicate-free list of concepts, persisted through JDO. All field access goes through
 * jdoGetconcepts and jdoSetconcepts, so a state manager sees every read and write. Index 0 holds
 * the most recently accessed concept.
 */
public class ConceptTemplate implements Cloneable, Externalizable, PersistenceCapable {
	private static transient Logger LOG = Logger.getLogger(ConceptTemplate.conceptTemplateClass == null ? (ConceptTemplate.conceptTemplateClass = loadClass("com.caltavel.concept.ConceptTemplate")) : ConceptTemplate.conceptTemplateClass);
	/** Serial version. */
	public static final long serialVersionUID = 1;
	/** Local serial version. */
	public static final long localSerialVersionUID = 1;
	/** List of connected concepts. */
	protected List concepts;
	/** Creates a new instance. */
	public ConceptTemplate(){
		// This sets the shared static logger's level on every construction, including the
		// instances JDO creates.
		LOG.setLevel(Level.INFO);
		jdoSetconcepts(this, new Vector(0));
	}
	/** Creates a new copy of an existing instance. */
	public ConceptTemplate(ConceptTemplate template){
		// The copy holds a new Vector with the same concept references, so later adds or removes
		// on either template do not affect the other.
		jdoSetconcepts(this, new Vector(jdoGetconcepts(template)));
	}
	/** Gets the connected concepts as a list. */
	public List getConcepts() { return jdoGetconcepts(this); }
	/** Sets the connected concepts. */
	public void setConcepts(List concepts) { jdoSetconcepts(this, concepts); }
	/** Gets the concept at the specified location. */
	public Concept get(int index){ if(rangeCheck(index)) { Concept concept = (Concept)jdoGetconcepts(this).get(index); return concept; }else return null; }
	/** Gets the stored concept equal to the specified one. */
	public Concept get(Concept n){
		int index = indexOf(n);
		// indexOf returns -1 when the concept is absent, and rangeCheck rejects -1 without
		// logging, so absent concepts return null quietly.
		if (rangeCheck(index)) return get(index);
		else return null;
	}
	/** Gets the concept with the specified ID. */
	public Concept get(String id){
		int index = indexOf(id);
		if (rangeCheck(index)) return get(index);
		else return null;
	}
	/** Adds the specified concept. */
	public void add(Concept concept){ if(!contains(concept)) jdoGetconcepts(this).add(concept); }
	/** Removes the specified concept. */
	public void remove(Concept concept){ remove(indexOf(concept)); }
	/** Removes the concept at the specified index. */
	public void remove(int index){ if (rangeCheck(index)) jdoGetconcepts(this).remove(index); }
	/** Removes the concept with the specified ID. */
	public void remove(String id){
		int index = indexOf(id);
		if (rangeCheck(index)) jdoGetconcepts(this).remove(index);
	}
	/** Clears all the concepts. */
	public void clear() { jdoGetconcepts(this).clear(); }
	/** Returns true if this template already contains the specified concept. */
	public boolean contains(Concept concept){ return jdoGetconcepts(this).contains(concept); }
	/** Returns the index of the specified concept. */
	public int indexOf(Concept concept){ return jdoGetconcepts(this).indexOf(concept); }
	/** Returns the index of the concept with the specified ID. */
	public int indexOf(String id) {
		int size = jdoGetconcepts(this).size();
		// This assumes no element and no element ID is null; either throws NullPointerException.
		// For example, with IDs [a, b], indexOf("b") is 1 and indexOf("c") is -1.
		for(int i = 0; i < size; i++) { if(((Concept)jdoGetconcepts(this).get(i)).getID().equals(id)) return i; }
		return -1;
	}
	/** Gets the number of connected concepts. */
	public int size() { return jdoGetconcepts(this).size(); }
	
	/** Gets the most recently accessed concept in the collection of concepts. */
	public Concept getLastAccessed() {
		if (!jdoGetconcepts(this).isEmpty()) {
			return (Concept)jdoGetconcepts(this).get(0);
		} else return null;
	}
	/** Gets the most recently accessed concept in the collection of concepts based on the specified index. */
	public Concept getLastAccessed(int index) {
		// Returns null for an empty list or for any index outside 0 to size-1, without logging.
		if (!jdoGetconcepts(this).isEmpty()&&(index > -1)&&(index < jdoGetconcepts(this).size())) {
			return (Concept)jdoGetconcepts(this).get(index);
		} else return null;
	}
	/** This method moves this concept to the top of the list making it the first item in the list. */
	public void setLastAccessed(Concept lastAccessed) {
		Concept _lastAccessed = getLastAccessed(0);
		// Returns early when the concept is already first, which avoids a remove and insert.
		if ((_lastAccessed != null)&&(getLastAccessed(0).equals(lastAccessed))) return;
		// A concept not already in the list is not added, because the insert at 0 happens only
		// when remove succeeded. For example, with [a, b, c] and b, the list becomes [b, a, c].
		if (jdoGetconcepts(this).remove(lastAccessed)) jdoGetconcepts(this).add(0, lastAccessed);
	}
	/** Gets the connected concepts as an array. */
	public Concept[] toArray() {
		Concept n[] = new Concept[jdoGetconcepts(this).size()];
		// The array is marked dirty for the ObjectDB enhancer on each write into it.
		for(int i = 0; i < n.length; i++) { objectdbjdoMakeDirty(n); n[i] = get(i); }
		return n;
	}
	/** Gets the connected concepts as an array. */
	public Concept[] toArray(Concept a[]) {
		// A too-small array is replaced by a new one of the same component type and of length
		// size.
		if(a.length < size()) a = (Concept[])Array.newInstance(a.getClass().getComponentType(), size());
		System.arraycopy(toArray(), 0, a, 0, size());
		// When the array is longer than size, the slot just after the last concept is set to null,
		// following the Collection.toArray(T[]) contract. For example, size 2 with length 5 nulls
		// a[2].
		if(a.length > size()) { objectdbjdoMakeDirty(a); a[size()] = null; }
		return a;
	}
	/** Returns true if the specified index is within range, false otherwise. */
	private boolean rangeCheck(int index) {
		// Negative indexes are rejected silently; only indexes at or above size are logged as
		// errors.
		if (index >= jdoGetconcepts(this).size()||(index < 0)) {
			if (index >= jdoGetconcepts(this).size()) LOG.error("IndexOutOfBoundsException [Index=" + index + ", Size=" + jdoGetconcepts(this).size() + "]");
			return false;
		}
		return true;
	}
	/**
	 * Returns a shallow copy of this template that is detached from its state manager,
	 * or this instance if cloning is not supported.
	 */
	public Object clone(){
		Object o = null;
		try {
			o = super.clone();
		} catch(CloneNotSupportedException e) {
			LOG.error(e.fillInStackTrace());
			return this;
		}
		// Clearing the state manager and flags keeps the clone from being treated as the same
		// persistent instance. The concepts list itself is shared with the original.
		if(o instanceof ConceptTemplate) {
			((ConceptTemplate)o).jdoStateManager = null;
			((ConceptTemplate)o).jdoFlags = 0;
		}
		return (o);
	}
	/** Writes the version and the concepts. */
	public void writeExternal(ObjectOutput out) throws IOException {
		// The version is written first so readExternal can consume it before the list. The two
		// methods must stay in the same order.
		out.writeLong(localSerialVersionUID);
		out.writeObject(jdoGetconcepts(this));
	}
	/** Reads the version and the concepts. */
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		in.readLong(); // version, currently unused
		// The deserialised list replaces the current one through the JDO setter.
		jdoSetconcepts(this, (List)in.readObject());
	}
	/* (non-Javadoc)
	 * @see java.lang.Class#forName(java.lang.String)
	 */
	static Class loadClass(String className) {
		try {
			return Class.forName(className);
		} catch(ClassNotFoundException e) {
			throw new java.lang.NoClassDefFoundError(e.getMessage());
		}
	}
// JDO enhanced methods
	static Class conceptTemplateClass;
   private static boolean  objectdbjdoSkipSafeCall;
   private static void objectdbjdoMakeDirty(Object target) {
      try {
         // After the first NoClassDefFoundError, the flag disables later calls, so this works
         // without the ObjectDB class present.
         if(!objectdbjdoSkipSafeCall) PMImpl.makeDirty(target);
      } catch(NoClassDefFoundError e) {
         objectdbjdoSkipSafeCall = true;
      }
   }
	protected static int jdoGetManagedFieldCount() { return 1; }
	public PersistenceCapable jdoNewInstance(StateManager jdoStateManager) {
		ConceptTemplate _instance = new ConceptTemplate();
		_instance.jdoFlags = 1;
		_instance.jdoStateManager = jdoStateManager;
		return _instance;
	}
	public PersistenceCapable jdoNewInstance(StateManager jdoStateManager, Object obj) {
		ConceptTemplate conceptTemplate = new ConceptTemplate();
		conceptTemplate.jdoFlags = 1;
		conceptTemplate.jdoStateManager = jdoStateManager;
		return conceptTemplate;
	}
	/**
	 * Fields can be copied only between instances managed by the same non-null state manager.
	 * Otherwise IllegalArgumentException is thrown.
	 */
	public void jdoCopyFields(Object obj, int[] fieldNumbers) {
		if(jdoStateManager == null) throw new IllegalArgumentException();
		ConceptTemplate conceptTemplate = (ConceptTemplate)obj;
		if(this.jdoStateManager != conceptTemplate.jdoStateManager) throw new IllegalArgumentException();
		for(int i = 0; i < fieldNumbers.length; i++) jdoCopyField(conceptTemplate, fieldNumbers[i]);
	}
	protected final void jdoCopyField(ConceptTemplate conceptTemplate, int fieldNumber){
		// Field numbers are absolute, so the inherited count, which is 0 here, is subtracted; only
		// local field 0 (concepts) is valid.
		switch(fieldNumber - jdoInheritedFieldCount){
			case 0: this.concepts = conceptTemplate.concepts; break;
			default: throw new IllegalArgumentException();
		}
	}
	private void writeObject(ObjectOutputStream out) throws IOException {
		jdoPreSerialize();
		out.defaultWriteObject();
	}
	protected static final List jdoGetconcepts(ConceptTemplate conceptTemplate) {
		StateManager stateManager;
		// With no state manager the raw field is returned. With one, a field not yet loaded is
		// fetched through the manager.
		if((stateManager = conceptTemplate.jdoStateManager) == null) return conceptTemplate.concepts;
		if(stateManager.isLoaded(conceptTemplate, jdoInheritedFieldCount + 0)) return conceptTemplate.concepts;
		return (List)stateManager.getObjectField(conceptTemplate, jdoInheritedFieldCount + 0, conceptTemplate.concepts);
	}
	protected static final void jdoSetconcepts(ConceptTemplate conceptTemplate, List concepts){
		StateManager stateManager;
		// When managed, the old value is passed along so the manager can record the change.
		if((stateManager = conceptTemplate.jdoStateManager) == null) conceptTemplate.concepts = concepts;
		else stateManager.setObjectField(conceptTemplate, jdoInheritedFieldCount + 0, jdoGetconcepts(conceptTemplate), concepts);
	}
	public void jdoProvideField(int fieldNumber) {
		switch(fieldNumber - jdoInheritedFieldCount){
			case 0: jdoStateManager.providedObjectField(this, fieldNumber, concepts); break;
			default: throw new IllegalArgumentException();
		}
	}
	public void jdoReplaceField(int fieldNumber) {
		switch(fieldNumber - jdoInheritedFieldCount){
			case 0: this.concepts = (List)jdoStateManager.replacingObjectField(this, fieldNumber); break;
			default: throw new IllegalArgumentException();
		}
	}
	private static final int jdoInheritedFieldCount;
	protected final void jdoPreSerialize(){ if(jdoStateManager != null) jdoStateManager.preSerialize(this); }
	protected transient StateManager jdoStateManager;
	protected transient byte jdoFlags;
	private static final Class jdoPersistenceCapableSuperclass;
	private static final String[] jdoFieldNames;
	private static final byte[] jdoFieldFlags;
	private static final Class[] jdoFieldTypes;
	public final boolean jdoIsPersistent() {
		StateManager stateManager;
		return (stateManager = jdoStateManager) == null ? false : stateManager.isPersistent(this);
	}
	public final boolean jdoIsTransactional() {
		StateManager stateManager;
		return (stateManager = jdoStateManager) == null ? false : stateManager.isTransactional(this);
	}
	public final boolean jdoIsNew() {
		StateManager stateManager;
		return (stateManager = jdoStateManager) == null ? false : stateManager.isNew(this);
	}
	public final boolean jdoIsDirty() {
		StateManager stateManager;
		return (stateManager = jdoStateManager) == null ? false : stateManager.isDirty(this);
	}
	public final boolean jdoIsDeleted() {
		StateManager stateManager;
		return (stateManager = jdoStateManager) == null ? false : stateManager.isDeleted(this);
	}
	public final PersistenceManager jdoGetPersistenceManager() {
		StateManager stateManager;
		return (stateManager = jdoStateManager) == null ? null : stateManager.getPersistenceManager(this);
	}
	public final Object jdoGetObjectId() {
		StateManager stateManager;
		return (stateManager = jdoStateManager) != null ? stateManager.getObjectId(this) : null;
	}
	public final Object jdoGetTransactionalObjectId() {
		StateManager stateManager;
		return (stateManager = jdoStateManager) != null ? stateManager.getTransactionalObjectId(this) : null;
	}
	public synchronized final void jdoReplaceStateManager(StateManager stateManager) {
		// An existing manager decides whether the replacement is allowed and returns the manager
		// to use.
		if(jdoStateManager != null) jdoStateManager = jdoStateManager.replacingStateManager(this, stateManager);
		else jdoStateManager = stateManager;
	}
	public final void jdoReplaceFlags() {
		StateManager stateManager;
		if((stateManager = jdoStateManager) != null) jdoFlags = stateManager.replacingFlags(this);
	}
	public final void jdoProvideFields(int[] fieldsToProvide) { for(int i = 0; i < fieldsToProvide.length; i++) jdoProvideField(fieldsToProvide[i]); }
	public final void jdoReplaceFields(int[] fieldsToReplace){ for(int i = 0; i < fieldsToReplace.length; i++) jdoReplaceField(fieldsToReplace[i]); }
	public void jdoCopyKeyFieldsToObjectId(Object oid) {}
	public void jdoCopyKeyFieldsToObjectId(PersistenceCapable.ObjectIdFieldSupplier objectIdFieldSupplier, Object objectId) {}
	public void jdoCopyKeyFieldsFromObjectId(PersistenceCapable.ObjectIdFieldConsumer objectIdFieldConsumer, Object objectId) {}
	public final void jdoMakeDirty(String name) {
		StateManager stateManager;
		if((stateManager = jdoStateManager) != null) stateManager.makeDirty(this, name);
	}
	public Object jdoNewObjectIdInstance() { return null; }
	// JDO 2 and later ask for these two as well: the version comes from the state manager,
	// and an instance is never detached.
	public Object jdoGetVersion() { return jdoStateManager == null ? null : jdoStateManager.getVersion(this); }
	public boolean jdoIsDetached() { return false; }
	public Object jdoNewObjectIdInstance(Object s) { return OID.valueOf((String) s); }
	static {
		try {
			// This class has no persistent superclass, so it inherits no fields and the local
			// field numbers start at 0.
			jdoInheritedFieldCount = 0 + 0;
			jdoPersistenceCapableSuperclass = null;
			jdoFieldNames = new String[] { "concepts" };
			jdoFieldTypes = new Class[] { Class.forName("java.util.List") };
			jdoFieldFlags = new byte[] { 10 };
			// Registers the field metadata and a prototype instance with JDO. This runs the
			// constructor, which also uses LOG, during class initialisation.
			JDOImplHelper.registerClass(Class.forName("com.caltavel.concept.ConceptTemplate"), jdoFieldNames, jdoFieldTypes, jdoFieldFlags, jdoPersistenceCapableSuperclass, new ConceptTemplate());
		} catch(ClassNotFoundException ex) {
			throw new java.lang.NoClassDefFoundError(ex.getMessage());
		}
	}
}
