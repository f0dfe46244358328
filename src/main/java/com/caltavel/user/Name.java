/*
 * Represents a name as a type plus a map from part keys, such as GIVEN or FAMILY, to text values.
 * Static factories fill the parts each type needs, and getFormattedName picks the part to show by
 * type. All reads and writes of the two fields go through jdoGetparts, jdoSetparts, jdoGettype and
 * jdoSettype. These use the raw field when no StateManager is attached and otherwise ask the
 * StateManager, so a persistence layer can load fields and track changes. Serialization writes a
 * version long, the type and the parts map, and readExternal reads them back in that order.
 */
package com.caltavel.user;

import com.caltavel.util.HashCodeUtility;
import com.fenvedex.jdo.OID;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.Map;

import javax.jdo.PersistenceManager;
import javax.jdo.spi.JDOImplHelper;
import javax.jdo.spi.PersistenceCapable;
import javax.jdo.spi.StateManager;

import org.apache.log4j.Logger;

public class Name implements Externalizable, PersistenceCapable {
	
	private static final transient Logger LOG = Logger.getLogger(Name.class);
	private static final long serialVersionUID = 1L;
	/**
	 * Written first by writeExternal, ahead of the fields.
	 */
	private static final long localSerialVersionUID = 1L;
	
	/* Constants for identifying possible parts of a name. */
	public static final transient String FORMAL_NAME = "FORMAL NAME";
	public static final transient String FAMILY = "FAMILY";				// Aka:  Last name
	public static final transient String GIVEN = "GIVEN";				// Aka:  "First name"
	public static final transient String MIDDLE = "MIDDLE";				// Aka:  "Middle name"
	public static final transient String PREFIX = "PREFIX";				// Prefix, e.g. Mr., Ms., Dr., Dame, Mrs.
	public static final transient String SUFFIX = "SUFFIX";				// Suffix, e.g. M.D., PhD, the 3rd
	public static final transient String GROUP = "GROUP";				// A name for group
	public static final transient String PERSON = "PERSON";             // Person name type
	public static final transient String ALIAS = "ALIAS";               // Alias for person name
	/**
	 * Managed field number 1; getFormattedName only returns a part when this is PERSON, GROUP, ORG
	 * or ALIAS.
	 */
	protected String type; 							// Type of name
	/**
	 * Managed field number 0; keys are the part constants and values are Strings, since getPart
	 * casts them.
	 */
	protected Map parts;
	public static final transient String NAME = "N";           
	public static final transient String FORMATTED_NAME = "FN";
	public static final transient String ORG = "ORG";
	
	/**
	 * Starts with an empty HashMap so setPart can put into it at once; Externalizable reading and
	 * the JDOImplHelper registration below both rely on this public no-argument constructor.
	 */
	public Name(){
		jdoSetparts(this, new HashMap());
	}
	
	public static Name createGroupName(String name) {
		Name n = new Name();
		n.setType(Name.GROUP);
        n.setPart(Name.GROUP, name);
        return n;
	}

    /**
     * For example, first "Ada" and last "Lovelace" store GIVEN "Ada", FAMILY "Lovelace" and
     * FORMAL_NAME "Ada Lovelace", which getFormattedName then returns.
     */
    public static Name createPersonName(String first,
                                        String last) {
        Name n = new Name();
        n.setType(Name.PERSON);
        n.setPart(Name.GIVEN, first);
        n.setPart(Name.FAMILY, last);
        n.setPart(Name.FORMAL_NAME, first + " " + last);
        return n;
    }

    /**
     * Only FORMAL_NAME is set, so getPart(GIVEN) and getPart(FAMILY) return null for this name.
     */
    public static Name createPersonName(String name) {
        Name n = new Name();
        n.setType(Name.PERSON);
        n.setPart(Name.FORMAL_NAME, name);
        return n;
    }

	public static Name createBusinessName(String name) {
		Name n = new Name();
		n.setType(Name.ORG);
        n.setPart(Name.ORG, name);
        return n;
	}

	public static Name createAlias(String alias) {
        Name n = new Name();
        n.setType(Name.ALIAS);
        n.setPart(Name.ALIAS, alias);
        return n;
	}

	public String getType() {
        return jdoGettype(this);
    }

	public void setType(String type) {
        jdoSettype(this, type);
    }

	/* Sets a given part of the Person's name.
	 * name.setpart(Name.FAMILY, "Doe"); for instance, would set the Family name of this Person.*/
	public void setPart(String part, String value){
		// Replaces any earlier value stored under the same part key.
		jdoGetparts(this).put(part, value);
	}
	
	/* Gets one part of the Person's name.  See the setPart method for more details. */
	public String getPart(String part){
		return (String) jdoGetparts(this).get(part);
	}
	
	/* Returns the name as defined by all its parts.*/
	public Map getParts(){
		// Returns the stored map itself, so changes made through it alter this name without
		// passing through jdoSetparts.
		return jdoGetparts(this);
	}
	
	/* Sets an entirely new map of the parts of a name. */
	public void setParts(Map parts){
		// Copies the given map, so later changes by the caller do not reach this name; a null map
		// throws NullPointerException from the HashMap constructor.
		jdoSetparts(this, new HashMap(parts));
	}

    /**
     * Always the NAME constant, whatever the type of this name.
     */
    public String getContactType() {
        return NAME;
    }


    /**
	 * Returns the formatted name, which is:
	 * 
	 *  PERSON:  the content of the FORMAL_NAME field if it exists,
	 *     or the concatenation of the GIVEN and FAMILY fields (separated by a space);
	 *  GROUP, ORG or ALIAS:  the part of the same name; and
	 *  any other type:  the empty string.
	 * 
	 */
	public String getFormattedName() {
        // Each branch compares the type with one constant, so a type set to anything else falls
        // through to the empty string.
        if (jdoGettype(this).equals(PERSON)) {
            String name = getPart(Name.FORMAL_NAME);
            if (name == null) {
                // Used only when no FORMAL_NAME is stored; GIVEN "Ada" and FAMILY "Lovelace" give
                // "Ada Lovelace".
                name = getPart(Name.GIVEN) + " " + getPart(Name.FAMILY);
            }
            return name;
		} else if (jdoGettype(this).equals(Name.GROUP)) {
			return getPart(Name.GROUP);
		} else if (jdoGettype(this).equals(Name.ORG)) {
			return getPart(Name.ORG);
		} else if (jdoGettype(this).equals(Name.ALIAS)) {
			return getPart(Name.ALIAS);
		} 
		else	
			return "";		
    }
	
	public int hashCode() {
		int result = 0;
		// Combines the parts map and then the type, the same two fields equals compares, so equal
		// names hash alike.
		result = HashCodeUtility.hashCode(result, jdoGetparts(this));
		result = HashCodeUtility.hashCode(result, jdoGettype(this));
		return result;
	}
	
	public boolean equals(Object obj) {
		
		if (!(obj instanceof Name)) {
			return false;
		}
		
		Name n = (Name) obj;

        // Map equality compares entries, so two names with the same parts and type are equal even
        // when their maps are different objects.
        if (!jdoGetparts(this).equals(n.getParts())) {
            return false;
        }
		
		if (!jdoGettype(this).equals(n.getType())) {
			return false;
		}

		return true;
			
	}
	
	/**
	 * Field order here must match readExternal: version long, type as UTF, then the parts map as
	 * an object.
	 */
	public void writeExternal(ObjectOutput out) throws IOException{
		out.writeLong(localSerialVersionUID);
        out.writeUTF(jdoGettype(this));
        out.writeObject(jdoGetparts(this));
	}
	
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException{
		// Version marker written by writeExternal; currently not checked.
		in.readLong();

        // Fields are set through the accessors so an attached StateManager sees the change.
        jdoSettype(this, in.readUTF());
        jdoSetparts(this, (Map)in.readObject());
	}
	
	/**
	 * Managed fields are numbered from this offset; it is set to 0 below, so parts is field 0 and
	 * type is field 1.
	 */
	private static final int jdoInheritedFieldCount;
	private static final String[] jdoFieldNames;
	private static final Class[] jdoFieldTypes;
	private static final byte[] jdoFieldFlags;
	private static final Class jdoPersistenceCapableSuperclass;
	/**
	 * Null while the instance is unmanaged; the jdo accessors and state queries then fall back to
	 * the plain fields or to false and null.
	 */
	protected transient StateManager jdoStateManager;
	/**
	 * Set to 1 by jdoNewInstance and to 0 by clone; jdoGettype reads the raw field when it is not
	 * positive, and jdoSettype writes it directly when it is zero.
	 */
	protected transient byte jdoFlags;

	public PersistenceCapable jdoNewInstance(StateManager stateManager)
	  {
	    // Builds a fresh instance bound to the given StateManager with flags 1, so its type reads
	    // and writes go through that manager.
	    Name result = new Name();
	    result.jdoStateManager = stateManager;
	    result.jdoFlags = ((byte)1);
	    return result;
	  }

	public PersistenceCapable jdoNewInstance(StateManager stateManager, Object oid)
	  {
	    Name result = new Name();
	    result.jdoStateManager = stateManager;
	    result.jdoFlags = ((byte)1);
	    return result;
	  }

	public void jdoCopyFields(Object obj, int[] fieldNos)
	  {
	    // Both instances must share this instance's non-null StateManager, or
	    // IllegalArgumentException is thrown before any field is copied.
	    if (this.jdoStateManager == null)
	      throw new IllegalArgumentException();
	    Name other = (Name)obj;
	    if (this.jdoStateManager != other.jdoStateManager)
	      throw new IllegalArgumentException();
	    for (int i = 0; i < fieldNos.length; ++i)
	      jdoCopyField(other, fieldNos[i]);
	  }

	protected final void jdoCopyField(Name other, int field)
	  {
	    // A relative number of 0 copies parts by reference and 1 copies type; any other number is
	    // rejected.
	    switch (field - jdoInheritedFieldCount)
	    {
	     case 0: this.parts = other.parts; return;
	     case 1: this.type = other.type; return;
	    }
	    throw new IllegalArgumentException();
	  }

	private void writeObject(ObjectOutputStream s) throws IOException {
	    // Lets the StateManager prepare the instance before default serialization writes the
	    // fields.
	    jdoPreSerialize();
	    s.defaultWriteObject();
	  }

	protected static int jdoGetManagedFieldCount() {
	    // Matches the two entries in jdoFieldNames.
	    return 2;
	  }

	protected static final Map jdoGetparts(Name that) {
	    StateManager sm = that.jdoStateManager;
	    // Returns the field directly when unmanaged or already loaded; otherwise the StateManager
	    // supplies the value, given the current one as the default.
	    if (sm == null) return that.parts;
	    int field = jdoInheritedFieldCount;
	    if (sm.isLoaded(that, field)) return that.parts;
	    return (Map)sm.getObjectField(that, field, that.parts);
	  }

	protected static final void jdoSetparts(Name that, Map parts) {
	    StateManager sm = that.jdoStateManager;
	    // With a StateManager the write is reported with the old and new maps so the manager can
	    // record it, instead of setting the field here.
	    if (sm == null) that.parts = parts;
	    else sm.setObjectField(that, jdoInheritedFieldCount, jdoGetparts(that), parts);
	  }

	protected static final String jdoGettype(Name that) {
	    byte flags = that.jdoFlags;
	    // A non-positive flag byte means reads need no StateManager, so the field is returned as
	    // is.
	    if (flags <= 0) return that.type;
	    StateManager sm = that.jdoStateManager;
	    if (sm == null) return that.type;
	    int field = jdoInheritedFieldCount + 1;
	    if (sm.isLoaded(that, field)) return that.type;
	    return sm.getStringField(that, field, that.type);
	  }

	protected static final void jdoSettype(Name that, String type) {
	    // With zero flags the field is written directly; otherwise the old and new type go to the
	    // StateManager when one is attached.
	    if (that.jdoFlags == 0) {
	      that.type = type; return;
	    }
	    StateManager sm = that.jdoStateManager;
	    if (sm == null) that.type = type;
	    else sm.setStringField(that, jdoInheritedFieldCount + 1, jdoGettype(that), type);
	  }

	static
	  {
	    try {
	        jdoInheritedFieldCount = 0;
	        jdoPersistenceCapableSuperclass = null;
	        // The order of names and types fixes the field numbers used by every switch in this
	        // class.
	        jdoFieldNames = new String[] { "parts", "type" };
	        jdoFieldTypes = new Class[] { Class.forName("java.util.Map"), 
	                Class.forName("java.lang.String") };
	        jdoFieldFlags = new byte[] { 10, 5 };
	    
            // Registers the field metadata and a prototype instance, whose jdoNewInstance methods
            // build managed copies.
            JDOImplHelper.registerClass(Class.forName("com.caltavel.user.Name"), jdoFieldNames, 
                    jdoFieldTypes, jdoFieldFlags, 
                    jdoPersistenceCapableSuperclass,
                    new Name() );
        } catch (ClassNotFoundException e) {
            // Turns a failed class lookup into an error, so the class fails to initialize.
            throw new NoClassDefFoundError(e.getMessage());
        }

	  }

	public void jdoReplaceField(int field)
	  {
	    // Fields 0 and 1 take fresh values from the StateManager; unknown numbers throw
	    // IllegalArgumentException.
	    switch (field - jdoInheritedFieldCount)
	    {
	     case 0: this.parts = ((Map)this.jdoStateManager.replacingObjectField(this, field)); return;
	     case 1: this.type = this.jdoStateManager.replacingStringField(this, field); return;
	    }
	    throw new IllegalArgumentException();
	  }

	public void jdoProvideField(int field)
	  {
	    // Hands the raw value of field 0 or 1 to the StateManager without going through the
	    // loading accessors.
	    switch (field - jdoInheritedFieldCount)
	    {
	     case 0: this.jdoStateManager.providedObjectField(this, field, this.parts); return;
	     case 1: this.jdoStateManager.providedStringField(this, field, this.type); return;
	    }
	    throw new IllegalArgumentException();
	  }

	protected Object clone()
	  throws CloneNotSupportedException
	  {
	    Object o = super.clone();
	    // A Name copy has its StateManager and flags cleared, so its accessors read the copied
	    // fields directly.
	    if ((o instanceof Name)) {
	      ((Name)o).jdoStateManager = null;
	      ((Name)o).jdoFlags = 0;
	    }
	    return o;
	  }

	protected final void jdoPreSerialize() {
	    StateManager sm = this.jdoStateManager;
	    if (sm != null) sm.preSerialize(this);
	  }

	public final boolean jdoIsPersistent()
	  {
	    StateManager sm = this.jdoStateManager;
	    // Each state query returns false when no StateManager is attached and otherwise defers to
	    // it.
	    if (sm == null) return false;
	    return sm.isPersistent(this);
	  }

	public final boolean jdoIsTransactional() {
	    StateManager sm = this.jdoStateManager;
	    if (sm == null) return false;
	    return sm.isTransactional(this);
	  }

	public final boolean jdoIsNew() {
	    StateManager sm = this.jdoStateManager;
	    if (sm == null) return false;
	    return sm.isNew(this);
	  }

	public final boolean jdoIsDirty() {
	    StateManager sm = this.jdoStateManager;
	    if (sm == null) return false;
	    return sm.isDirty(this);
	  }

	public final boolean jdoIsDeleted() {
	    StateManager sm = this.jdoStateManager;
	    if (sm == null) return false;
	    return sm.isDeleted(this);
	  }

	public final Object jdoGetObjectId() {
	    StateManager sm = this.jdoStateManager;
	    // Unmanaged instances have no object id, so null is returned.
	    if (sm != null) return sm.getObjectId(this);
	    return null;
	  }

	public final Object jdoGetTransactionalObjectId() {
	    StateManager sm = this.jdoStateManager;
	    if (sm != null) return sm.getTransactionalObjectId(this);
	    return null;
	  }

	public final PersistenceManager jdoGetPersistenceManager() {
	    StateManager sm = this.jdoStateManager;
	    if (sm == null) return null;
	    return sm.getPersistenceManager(this);
	  }

	public final synchronized void jdoReplaceStateManager(StateManager sm)
	  {
	    // An existing StateManager decides what the replacement becomes; synchronization keeps two
	    // threads from swapping managers at once.
	    if (this.jdoStateManager != null) {
	      this.jdoStateManager = this.jdoStateManager.replacingStateManager(this, sm);
	      return;
	    }
	    this.jdoStateManager = sm;
	  }

	public final void jdoReplaceFlags() {
	    StateManager sm = this.jdoStateManager;
	    // Flags change only when a StateManager supplies them.
	    if (sm != null) this.jdoFlags = sm.replacingFlags(this); 
	  }

	public final void jdoMakeDirty(String fieldName) {
	    StateManager sm = this.jdoStateManager;
	    // Without a StateManager, marking a field dirty has no effect.
	    if (sm != null) sm.makeDirty(this, fieldName);
	  }

	public final void jdoProvideFields(int[] indices) {
	    // Fields are handled in order; an unknown number throws and stops the loop, leaving the
	    // earlier fields already provided.
	    for (int i = 0; i < indices.length; ++i)
	      jdoProvideField(indices[i]); 
	  }

	public final void jdoReplaceFields(int[] indices) {
	    // Same order and failure rule as jdoProvideFields, but each field takes a new value from
	    // the StateManager.
	    for (int i = 0; i < indices.length; ++i)
	      jdoReplaceField(indices[i]); 
	  }

	public Object jdoNewObjectIdInstance() {
	    // No identity object is built from this class's own fields, so null is returned.
	    return null; 
	  }

	// JDO 2 and later ask for these two as well: the version comes from the state manager,
	// and an instance is never detached.
	public Object jdoGetVersion() { return jdoStateManager == null ? null : jdoStateManager.getVersion(this); }

	public boolean jdoIsDetached() { return false; }

	public Object jdoNewObjectIdInstance(Object key) {
	    // The key must be a String, or the cast throws ClassCastException; OID.valueOf turns it
	    // into the identity object.
	    return OID.valueOf((String) key); 
	  }

	/**
	 * This class has no key fields, so there is nothing to copy into or out of an identity object.
	 */
	public void jdoCopyKeyFieldsToObjectId(Object oid) {
	  }

	public void jdoCopyKeyFieldsToObjectId(ObjectIdFieldSupplier fm, Object oid) {
	  }

	public void jdoCopyKeyFieldsFromObjectId(ObjectIdFieldConsumer fm, Object oid) {
	  }
	
}
