package com.caltavel.security.acl;

import com.caltavel.security.Principal;
import com.caltavel.user.Person;
import com.caltavel.util.HashCodeUtility;
import com.fenvedex.jdo.OID;
import com.fenvedex.jdo.PMImpl;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;

import javax.jdo.PersistenceManager;
import javax.jdo.spi.JDOImplHelper;
import javax.jdo.spi.PersistenceCapable;
import javax.jdo.spi.StateManager;

import org.apache.log4j.Logger;

/**
 * Access control list holding an owner, an array of entries and a name. Fields are read and
 * written only through the jdoGet/jdoSet accessors, which defer to the StateManager when one is
 * attached. Touching owner, entries or name directly would skip loading and change tracking. The
 * entries array is replaced, never grown, and indexed access is bracketed by objectdbjdoMakeReady
 * or objectdbjdoMakeDirty because indexing bypasses those accessors.
 */
public class Acl implements Externalizable, PersistenceCapable {
	private static transient Logger logger = Logger.getLogger(Acl.class);
	
	/********************************************************/
	/*	I/O, Serialization and Remote Method Invocation		*/
	/********************************************************/
	public static final long serialVersionUID = 1L;
	/**
	 * Written as the first long of writeExternal; readExternal reads and discards it, so its value
	 * is not checked on input.
	 */
	public static final long localSerialVersionUID = 1L;
	
	private static final transient Permissions emptyPermissions = new Permissions();
	/**
	 * Shared sentinel returned by getEntry when nothing matches. hasEntry and setPermissions test
	 * for it by identity, so it must never be stored in the entries array. Its Permissions must
	 * never change, since every unknown ID resolves to them.
	 */
	private static final transient AclEntry emptyAclEntry = new AclEntry(new Acl.EmptyPrincipal(), emptyPermissions);

	
	/********************************************************/
	/*	Internal Data Fields									*/
	/********************************************************/
	protected Principal owner;
	protected AclEntry[] entries;	
	protected String name;
	
	
	/********************************************************/
	/*	Constructors												*/
	/********************************************************/
	/**
	 * Empty constructor needed for Externalizable interface.
	 */
	public Acl() {
		this.owner = null;
		// Null entries mean not yet initialised: addEntry refuses, and setEntries accepts exactly
		// one assignment.
		this.entries = null;
		// Empty rather than null, so writeUTF in writeExternal and equals on the name do not fail.
		this.name = "";
	}
	
	public Acl(Acl acl) {
		this.owner = acl.getOwner();
		// A new array holding the same AclEntry objects. The source must have non-null entries.
		this.entries = acl.getEntries().clone();
		this.name = acl.getName();
	}
	
	/**
	 * Creates an empty Acl with no Owner or permissions.
	 * 
	 * @param name A name identifying this Acl
	 */
	public Acl(String name) {
		this();
		this.name = name;
	}
	
	/**
	 * Creates a new Acl with an owner and associated permissions.
	 * 
	 * @param name A name identifying this Acl.
	 * @param primary The owner of this list
	 */
	public Acl(String name, Principal primary) {
		this();
		this.name = name;
		this.owner = primary;
		// The owner gets its own entry. Ownership transfer requires the new owner to have one, and
		// removeEntry never removes the owner.
		this.entries = new AclEntry[]{ new AclEntry(primary,Permissions.Owner()) };
	}

	
	/********************************************************/
	/*	Owner Topic													*/
	/********************************************************/
	/** 
	 * Sets the owner if there is no current owner.
	 */
	public void setOwner(Principal primary) {
		//Only allow setting of the primary owner when it is initially set.
		if (jdoGetowner(this) != null)
			throw new UnsupportedOperationException("To change the primary owner use the other set method.");
		else
			jdoSetowner(this, primary);		
	}
	/**
	 * Set the ownership of this Acl
	 * 
	 * @param pid ID of the new owner
	 * @return TRUE if successful, FALSE if the Principal wasn't found in the Acl
	 */
	public boolean setOwner(String oid, String pid) {
		if (!this.isOwner(oid))
			return false;
		// getPrincipal does not return null for an unknown ID, so hasEntry is what rejects it.
		// Neither entry's permissions change, and the old owner keeps its entry.
		Principal p = getPrincipal(pid);
		if (p != null && hasEntry(pid)) {
			jdoSetowner(this, p);
			return true;
		} else
			return false;
	}
	/** Returns the current owner of the Acl.*/
	public Principal getOwner(){ return jdoGetowner(this); }
	/**
	 * Check if a given Principal ID is the owner of the Acl.
	 * 
	 * @param pid The ID of the Principal to check
	 * @return TRUE if this Principal is the owner of the Acl
	 */
	public boolean isOwner(String pid) { return jdoGetowner(this).getID().equals(pid); }
	
	
	/********************************************************/
	/*	Name Topic													*/
	/********************************************************/
	/** Sets the name associated with this Acl. */
	public void setName(String oid, String name) {
		if (!this.isOwner(oid))
			return;
		jdoSetname(this, name);
	}
	/** Returns the name associated with this Acl. */
	public String getName() { return jdoGetname(this); }
	
	
	/********************************************************/
	/*	Entries Topic												*/
	/********************************************************/
	/**
	 * Adds an entry to this Acl.
	 * 
	 * @param oid ID of the current owner
	 * @param entry The entry to add to the list
	 * @return TRUE if successful
	 */
	public boolean addEntry(String oid, AclEntry entry) {
		if (!this.isOwner(oid)) return false;
		
		// Refuses while entries are unset, e.g. on an Acl built with Acl(String) before
		// setEntries.
		if(jdoGetentries(this)==null) return false;
        if(entry==null) throw new NullPointerException("ENTRY IS NULL");
        if(entry.getPrincipal()==null) throw new NullPointerException("ENTRY PRINCIPAL IS NULL");
		// An ID already present returns false rather than replacing its entry.
		if (hasEntry(entry.getPrincipal().getID())) return false;
			
		//Resize array
		AclEntry[] copy = jdoGetentries(this);
		// Install an array one longer, then copy the old entries in. With 3 entries the new length
		// is 4 and the added entry lands at index 3.
		jdoSetentries(this, new AclEntry[jdoGetentries(this).length+1]);
        System.arraycopy(copy,0,jdoGetentries(this),0,copy.length);
		AclEntry[] resized = jdoGetentries(this);
		// Element writes do not pass through jdoSetentries, so the new array is flagged dirty
		// before its last slot is filled.
		objectdbjdoMakeDirty(resized);
        resized[copy.length] = entry;
		
		return true;
	}
	
	/**
	 * Remove a given Principal from the Acl. The given Principal should either
	 * be the owner or the one removing themself from this object.
	 * 
	 * @param oid ID of the current owner
	 * @param pid ID of the Principal to remove
	 * @return TRUE if the Principal was removed successfully.
	 */
	public boolean removeEntry(String oid, String pid) {
		// The owner may remove any other principal, anyone else may remove only themself, and the
		// owner may not remove themself, which keeps the owner listed.
		if (!this.isOwner(oid) && !oid.equals(pid)) return false;
		if (oid.equals(pid) && this.isOwner(oid)) return false;
		if(jdoGetentries(this)==null) return false;
		// Unknown pid returns false, so the array is shrunk only when pid has an entry.
		if (!hasEntry(pid) || !getPrincipal(pid).equals(pid)) return false;
		
		int counter=0;
		AclEntry[] copy = jdoGetentries(this);
		int count = copy.length;
		// One shorter; entries not equal to pid keep their order, e.g. [A, B, C] minus B gives [A,
		// C].
		jdoSetentries(this, new AclEntry[jdoGetentries(this).length-1]);
		for (int i=0;i < count;i++) {
			objectdbjdoMakeReady(copy);
			if (!copy[i].getPrincipal().equals(pid)) {
				try {
					AclEntry[] shrunk = jdoGetentries(this);
					objectdbjdoMakeDirty(shrunk);
					objectdbjdoMakeReady(copy);
					shrunk[counter]=copy[i];
				} catch (ArrayIndexOutOfBoundsException e) {}
				++counter;
			}
		}
		
		return true;
	}
	
	/** 
	 * Returns a Principal from this Acl given it's ID or the empty
	 * Principal if it isn't found.
	 */
	public Principal getPrincipal(String pid) {
		// Unknown IDs yield the empty principal, not null; use hasEntry to test presence.
		return getEntry(pid).getPrincipal();
	}
	
	/** Returns TRUE if this Acl has an Entry with a given Principal ID. */
	public boolean hasEntry(String pid) { return getEntry(pid)!=emptyAclEntry; }
	
	/** Returns TRUE if the given Principal is a Person. */
	protected boolean isPerson(Principal principal) {
		return principal.getType().equals("PERSON");
	}
	
	/** Returns TRUE if the given Principal is a Group. */
	protected boolean isGroup(Principal principal) {
		// For an unknown ID the String overloads test the empty principal, whose type is "NULL",
		// so both return false.
		return principal.getType().equals("GROUP");
	}
	/** Returns TRUE if the given Principal ID is a Person. */
	public boolean isPerson(String pid){ return this.isPerson(this.getPrincipal(pid)); }
	/** Returns TRUE if the given Principal ID is a Group. */
	public boolean isGroup(String pid){ return this.isGroup(this.getPrincipal(pid)); }
	
	/**
	 * Set the rights of one of the Principals in the Acl.
	 * 
	 * @param oid ID of the current owner
	 * @param pid ID of a Principal in the Acl to modify
	 * @param permissions A Permissions instance describing the new rights of this Principal
	 * @return TRUE if successful, FALSE if the Principal wasn't found in the Acl
	 */
	public boolean setPermissions(String oid, String pid, Permissions permission) {
		if (!this.isOwner(oid)) return false;
		AclEntry entry = getEntry(pid);
		if (entry != null && entry != emptyAclEntry) {
			// Applied to the Permissions object the entry already holds; no new entry is
			// installed.
			entry.getPermissions().setPermissions(permission);
			return true;
		} else
		return false;
	}
	
	/** Returns a Permissions instance associated with the given Principal ID. */
	public Permissions getPermissions(String pid){ return getEntry(pid).getPermissions(); }
	
	/** Returns the AclEntry instance associated with the given Principal ID or the emptyAclEntry. */
	protected AclEntry getEntry(String pid){
        // Never returns null; with entries unset or no match it returns emptyAclEntry.
        if (jdoGetentries(this) == null)
			return emptyAclEntry;
		Permissions permissions = emptyPermissions;
		AclEntry entry = emptyAclEntry;
		// Linear scan; the first entry whose principal equals pid as a string wins.
		for (int i=0,count=jdoGetentries(this).length;i < count;i++) {
            AclEntry[] current = jdoGetentries(this);
            // Elements are read by index, bypassing the accessor, so the array is readied before
            // each read.
            objectdbjdoMakeReady(current);
            AclEntry _entry = current[i];
			Principal principal = _entry.getPrincipal();
			if (principal.equals(pid)) {
				entry = _entry;
				break;
			} else if (this.isGroup(principal)) {
				// Assumes every principal of type GROUP is an AclGroup.
				AclGroup group = (AclGroup)principal;
				if (group.isMember(pid)) {
					// The member gets the entry of the group that grants it the most.
					if (permissions.getPermissions() < _entry.getPermissions().getPermissions()) {
						entry = _entry;
						permissions = _entry.getPermissions();
					}
				}
			}
		}
		return entry;
	}

    /** Returns an array of AclEntry's. */
	public AclEntry[] getEntries() { return jdoGetentries(this); }
	
	public void setEntries(AclEntry[] entries) { 
		// Once entries exist they change only through addEntry and removeEntry.
		if (jdoGetentries(this) == null) {
			jdoSetentries(this, entries);
		} else {
			//Only allow setting of the entries when it is initially set.
			throw new UnsupportedOperationException("To modify this array use the add/remove entry methods.");		
		}
	}
	
	/**
	 * A group contributes its member IDs, not its own. Duplicates are kept, so an ID listed
	 * directly and through a group appears twice. Entries must be set.
	 */
	public String[] getPrincipalIDs() {
		ArrayList list = new ArrayList();
		int size = jdoGetentries(this).length;
		for (int i=0;i < size;i++) {
            AclEntry[] current = jdoGetentries(this);
            objectdbjdoMakeReady(current);
            AclEntry entry = current[i];
			if (this.isGroup(entry.getPrincipal().getID())) {
				AclGroup g = (AclGroup)entry.getPrincipal();
                String[] members = g.getMembers();
				objectdbjdoMakeReady(members);
				list.addAll(Arrays.asList(members));
			} else {
				list.add(entry.getPrincipal().getID());
			}
		}
		String[] ids = new String[list.size()];
		objectdbjdoMakeReady(ids);
		list.toArray(ids);
		return ids;
	}
	
	/**
	 * Groups are skipped here rather than expanded as in getPrincipalIDs; only AclUser principals
	 * add a public ID.
	 */
	public String[] getUserPublicIDs() {
		ArrayList list = new ArrayList();
		int size = jdoGetentries(this).length;
		for (int i=0;i < size;i++) {
			AclEntry[] current = jdoGetentries(this);
			objectdbjdoMakeReady(current);
            AclEntry entry = current[i];
			if (!this.isGroup(entry.getPrincipal().getID())) {
				if (entry.getPrincipal() instanceof AclUser) {
					Person p = (Person)((AclPerson)entry.getPrincipal()).getUser();
					list.add(p.getPublicID());
				}
			}
		}
		String[] ids = new String[list.size()];
		objectdbjdoMakeReady(ids);
		list.toArray(ids);
		return ids;
	}
	
	
	/********************************************************/
	/*	Permission Lookup Methods								*/
	/********************************************************/
	/**
	 * Check if a given Principal ID has a specific permission.
	 * 
	 * @param pid ID of the Principal to check
	 * @param permission One of the Permissions constants describing this permission
	 * @return TRUE if the Principal has the Permission requested
	 */
	public boolean checkPermission(String pid, int permission) {
		//Lookup the permission from the AclEntry for this Principal
		Permissions p = getPermissions(pid);
		// An unknown pid is checked against the shared empty Permissions instead of failing.
		return p.hasPermission(permission);
	}
	
	public boolean isEmpty() {
        return jdoGetentries(this)==null || jdoGetentries(this).length==0;
    }
	
	/********************************************************/
	/*	Java Object Methods										*/
	/********************************************************/
	public String toString(){
		StringBuffer buffer = new StringBuffer();
		buffer.append(super.toString());
		buffer.append("[name=");
		buffer.append(jdoGetname(this));
		buffer.append(",owner=");
		if(jdoGetowner(this)!=null){
			buffer.append(jdoGetowner(this).getName());
		}else{
			buffer.append("null");
		}
		
		if(jdoGetentries(this)!=null){
			int count = jdoGetentries(this).length;
			buffer.append("},entries={\n");
			for (int i=0;i < count;i++) {
				if (i > 0) buffer.append(";");
                AclEntry[] current = jdoGetentries(this);
                objectdbjdoMakeReady(current);
                AclEntry entry = current[i];
				buffer.append(entry.toString());
			}
		}else{
			buffer.append("null,entries={null");
		}
		buffer.append("}");
		buffer.append("]");
		return buffer.toString();
	}
	
	public int hashCode() {
		int result = 0;
		// Hashes the same three fields that equals compares, so equal Acls hash alike.
		result = HashCodeUtility.hashCode(result,jdoGetowner(this));
		AclEntry[] current = jdoGetentries(this);
		objectdbjdoMakeReady(current);
        result = HashCodeUtility.hashCode(result,current);
		result = HashCodeUtility.hashCode(result,jdoGetname(this));
		return result;
	}
	
	public boolean equals(Object obj) {
		if(!(obj instanceof Acl)) return false;
		Acl o = (Acl)obj;
		
		// This Acl's owner must be non-null. Entries are compared element by element with
		// AclEntry.equals.
		if(!jdoGetowner(this).equals(o.getOwner())) return false;
		AclEntry[] ownEntries = jdoGetentries(this);
		objectdbjdoMakeReady(ownEntries);
		AclEntry[] entries = o.getEntries();
        objectdbjdoMakeReady(entries);
        if(!Arrays.equals(ownEntries,entries)) return false;
		if(!jdoGetname(this).equals(o.getName())) return false;
		return true;
	}
	
	/********************************************************/
	/*	I/O, Serialization and Remote Method Invocation		*/
	/********************************************************/
	public void writeExternal(ObjectOutput out) throws IOException {
		// Stream layout is the version long, the name as UTF, the owner or the string "NULL", then
		// the entries array or "NULL". readExternal must read in this order.
		out.writeLong(Acl.localSerialVersionUID);
		out.writeUTF(jdoGetname(this));
		if (jdoGetowner(this) != null)
			out.writeObject(jdoGetowner(this)); 
		else
			out.writeObject("NULL");
		if (jdoGetentries(this) != null)
			out.writeObject(jdoGetentries(this));
		else
			out.writeObject("NULL");
	}
	
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException  {
        in.readLong();
		jdoSetname(this, in.readUTF());
		Object p = in.readObject();
		// A "NULL" marker leaves the field as the no-arg constructor set it.
		if (!p.equals("NULL"))
			jdoSetowner(this, (Principal)p);
		Object e = in.readObject();
		if (!e.equals("NULL"))
			jdoSetentries(this, (AclEntry[])e);
	}	
	
	
	/********************************************************/
	/*	Internal Classes											*/
	/********************************************************/
	private static class EmptyPrincipal implements Principal {
		public boolean equals(Object another) {
			// Equal only to the string "NULL", its own ID, and never to another Principal.
			if (another instanceof String) {
				String s = (String)another;
				return s.equals(this.getID());
			} else
				return false;
		}
		public String toString(){ return "NULL"; }
		public int hashCode(){ return 0; }
		public String getID(){ return "NULL"; }
		public String getName(){ return "NULL"; }
		public String getType(){ return "NULL"; }
		public void writeExternal(ObjectOutput out) throws IOException {}
		public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {}
	}

    /**
     * Set once PMImpl fails with NoClassDefFoundError. From then on objectdbjdoMakeReady and
     * objectdbjdoMakeDirty do nothing, so Acl still runs without the ObjectDB runtime.
     */
    private static boolean objectdbjdoSkipSafeCall;
    private final static int jdoInheritedFieldCount;

    private final static String[] jdoFieldNames;
    private final static Class[] jdoFieldTypes;
    private final static byte[] jdoFieldFlags;
    private final static Class jdoPersistenceCapableSuperclass;

    private static void objectdbjdoMakeReady(Object obj) {
        try {
            if(!objectdbjdoSkipSafeCall) PMImpl.makeReady(obj);
        } catch(NoClassDefFoundError e) {
            objectdbjdoSkipSafeCall = true;
        }
    }

    private static void objectdbjdoMakeDirty(Object obj) {
        try {
            if(!objectdbjdoSkipSafeCall) PMImpl.makeDirty(obj);
        } catch(NoClassDefFoundError e) {
            objectdbjdoSkipSafeCall = true;
        }
    }

    /**
     * Bound to sm with LOAD_REQUIRED, so the first field read goes to the StateManager.
     */
    public PersistenceCapable jdoNewInstance(StateManager sm) {
        Acl result = new Acl();

        result.jdoStateManager = sm;
        result.jdoFlags = LOAD_REQUIRED;

        return result;
    }

    /**
     * oid is not applied: Acl has no key fields, as the empty copy-key methods show.
     */
    public PersistenceCapable jdoNewInstance(StateManager sm, Object oid) {
        Acl result = new Acl();

        result.jdoStateManager = sm;
        result.jdoFlags = LOAD_REQUIRED;
        return result;
    }

    public void jdoCopyFields(Object obj, int[] fieldNumbers) {
        if(jdoStateManager == null)
            throw new java.lang.IllegalArgumentException();

        Acl other = (Acl)obj;

        if(jdoStateManager != other.jdoStateManager)
            throw new java.lang.IllegalArgumentException();

        for (int i = 0; i < fieldNumbers.length; i++) {
            jdoCopyField(other, fieldNumbers[i]);
        }
    }

    /**
     * Field numbers, offset by jdoInheritedFieldCount, are 0 entries, 1 name and 2 owner, matching
     * jdoFieldNames. A new persistent field needs a case here, in jdoReplaceField and in
     * jdoProvideField. It also needs a place in the metadata arrays and in
     * jdoGetManagedFieldCount.
     */
    protected final void jdoCopyField(final Acl obj, int index) {
        switch (index - jdoInheritedFieldCount) {
            case 0:
                this.entries = obj.entries;
                break;
            case 1:
                this.name = obj.name;
                break;
            case 2:
                this.owner = obj.owner;
                break;
            default:
                throw new java.lang.IllegalArgumentException();
        }
    }

    private void writeObject(ObjectOutputStream out) throws IOException {
        jdoPreSerialize();
        out.defaultWriteObject();
    }

    protected static int jdoGetManagedFieldCount() { return 3; }

    /**
     * Reads the field directly when detached or already loaded; otherwise the StateManager
     * supplies it. There is no jdoFlags shortcut, unlike jdoGetname.
     */
    protected final static AclEntry[] jdoGetentries(final Acl obj) {
        final StateManager sm = obj.jdoStateManager;
        if(sm == null) return obj.entries;

        final int n = jdoInheritedFieldCount + 0;

        if(sm.isLoaded(obj, n)) return obj.entries;

        return (AclEntry[])sm.getObjectField(obj, n, obj.entries);
    }

    protected final static void jdoSetentries(final Acl obj, final AclEntry[] v) {
        final StateManager sm = obj.jdoStateManager;
        if(sm != null) {
            // The current value is fetched as the old value, which may load the field first.
            sm.setObjectField(obj, jdoInheritedFieldCount + 0, jdoGetentries(obj), v);
        } else {
            obj.entries = v;
        }
    }

    protected final static String jdoGetname(final Acl obj) {
        // With READ_OK or READ_WRITE_OK flags the name is read without the StateManager.
        if(obj.jdoFlags <= READ_WRITE_OK) return obj.name;

        final StateManager sm = obj.jdoStateManager;
        if(sm == null) return obj.name;

        final int n = jdoInheritedFieldCount + 1;

        if(sm.isLoaded(obj, n)) return obj.name;

        return sm.getStringField(obj, n, obj.name);
    }

    protected final static void jdoSetname(final Acl obj, final String v) {
        final StateManager sm = obj.jdoStateManager;
        // Only READ_WRITE_OK allows a direct write; under READ_OK the change still goes to the
        // StateManager.
        if(obj.jdoFlags == READ_WRITE_OK || sm == null) {
            obj.name = v;
        } else {
            sm.setStringField(obj, jdoInheritedFieldCount + 1, jdoGetname(obj), v);
        }
    }

    protected final static Principal jdoGetowner(final Acl obj) {
        final StateManager sm = obj.jdoStateManager;
        if(sm == null) return obj.owner;

        final int n = jdoInheritedFieldCount + 2;

        if(sm.isLoaded(obj, n)) return obj.owner;

        return (Principal)sm.getObjectField(obj, n, obj.owner);
    }

    protected final static void jdoSetowner(final Acl obj, final Principal v) {
        final StateManager sm = obj.jdoStateManager;
        if(sm != null) {
            sm.setObjectField(obj, jdoInheritedFieldCount + 2, jdoGetowner(obj), v);
        } else {
            obj.owner = v;
        }
    }

    public void jdoReplaceField(int index) {
        switch (index - jdoInheritedFieldCount) {
            case 0:
                entries = (AclEntry[])jdoStateManager.replacingObjectField(this, index);
                break;
            case 1:
                name = jdoStateManager.replacingStringField(this, index);
                break;
            case 2:
                owner = (Principal)jdoStateManager.replacingObjectField(this, index);
                break;
            default:
                throw new java.lang.IllegalArgumentException();
        }
    }

    public void jdoProvideField(int index) {
        switch (index - jdoInheritedFieldCount) {
            case 0:
                jdoStateManager.providedObjectField(this, index, this.entries);
                break;
            case 1:
                jdoStateManager.providedStringField(this, index, this.name);
                break;
            case 2:
                jdoStateManager.providedObjectField(this, index, this.owner);
                break;
            default:
                throw new java.lang.IllegalArgumentException();
        }
    }

    static {
        try {
            jdoInheritedFieldCount = 0;

            jdoPersistenceCapableSuperclass = null;

            jdoFieldNames = new String[] { "entries", "name", "owner" };
            jdoFieldTypes = new Class[] { Class.forName("[Lcom.caltavel.security.acl.AclEntry;"), Class.forName("java.lang.String"), Class.forName("com.caltavel.security.Principal") };
            jdoFieldFlags = new byte[] { 10, 5, 10 };

            JDOImplHelper.registerClass(Class.forName("com.caltavel.security.acl.Acl"), jdoFieldNames, jdoFieldTypes, jdoFieldFlags, jdoPersistenceCapableSuperclass, new Acl());
        } catch(ClassNotFoundException e) {
            // A static initializer cannot throw a checked exception, so a missing class surfaces
            // as NoClassDefFoundError.
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    protected transient StateManager jdoStateManager;
    protected transient byte jdoFlags;

    /**
     * The copy is detached, with no StateManager and READ_WRITE_OK, so its accessors use plain
     * fields. Field values are shared with the original.
     */
    protected Object clone() throws CloneNotSupportedException {
        Object r = super.clone();
        if(r instanceof Acl) {
            ((Acl)r).jdoStateManager = null;
            ((Acl)r).jdoFlags = READ_WRITE_OK;
        }
        return r;
    }

    protected final void jdoPreSerialize() {
        StateManager sm = jdoStateManager;
        if(sm != null) sm.preSerialize(this);
    }

    public final boolean jdoIsPersistent() {
        StateManager sm = jdoStateManager;
        if(sm == null) return false;
        return sm.isPersistent(this);
    }

    public final boolean jdoIsTransactional() {
        StateManager sm = jdoStateManager;
        if(sm == null) return false;
        return sm.isTransactional(this);
    }

    public final boolean jdoIsNew() {
        StateManager sm = jdoStateManager;
        if(sm == null) return false;
        return sm.isNew(this);
    }

    public final boolean jdoIsDirty() {
        StateManager sm = jdoStateManager;
        if(sm == null) return false;
        return sm.isDirty(this);
    }

    public final boolean jdoIsDeleted() {
        StateManager sm = jdoStateManager;
        if(sm == null) return false;
        return sm.isDeleted(this);
    }

    public final Object jdoGetObjectId() {
        StateManager sm = jdoStateManager;
        if(sm != null) return sm.getObjectId(this);
        return null;
    }

    public final Object jdoGetTransactionalObjectId() {
        StateManager sm = jdoStateManager;
        if(sm != null) return sm.getTransactionalObjectId(this);
        return null;
    }

    public final PersistenceManager jdoGetPersistenceManager() {
        StateManager sm = jdoStateManager;
        if(sm == null) return null;
        return sm.getPersistenceManager(this);
    }

    public final synchronized void jdoReplaceStateManager(StateManager sm) {
        if(jdoStateManager != null)
            jdoStateManager = jdoStateManager.replacingStateManager(this, sm);
        else
            jdoStateManager = sm;
    }

    public final void jdoReplaceFlags() {
        StateManager sm = jdoStateManager;
        if(sm != null) jdoFlags = sm.replacingFlags(this);
    }

    public final void jdoMakeDirty(String s) {
        StateManager sm = jdoStateManager;
        if(sm != null) sm.makeDirty(this, s);
    }

    public final void jdoProvideFields(int[] fields) {
        for (int i = 0; i < fields.length; i++) jdoProvideField(fields[i]);
    }

    public final void jdoReplaceFields(int[] fields) {
        for (int i = 0; i < fields.length; i++) jdoReplaceField(fields[i]);
    }

    public Object jdoNewObjectIdInstance() {
        return null;
    }

    // JDO 2 and later ask for these two as well: the version comes from the state manager,
    // and an instance is never detached.
    public Object jdoGetVersion() { return jdoStateManager == null ? null : jdoStateManager.getVersion(this); }

    public boolean jdoIsDetached() { return false; }

    public Object jdoNewObjectIdInstance(Object s) {
        return OID.valueOf((String) s);
    }

    public void jdoCopyKeyFieldsToObjectId(Object oid) {}

    public void jdoCopyKeyFieldsToObjectId(PersistenceCapable.ObjectIdFieldSupplier fs, Object oid) {}

    public void jdoCopyKeyFieldsFromObjectId(PersistenceCapable.ObjectIdFieldConsumer fc, Object oid) {}
}
