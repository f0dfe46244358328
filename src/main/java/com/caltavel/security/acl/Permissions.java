/*
 * Holds one access-control entry as an int bitmask built from thirteen single-bit permission
 * flags, with factory presets, a letter form ('l', 'r', 'c', ...) that the String constructor
 * parses and toString produces, and name lookups. The accessor code reads and writes the mask
 * through jdoGetpermissions and jdoSetpermissions, which use the field directly when no state
 * manager is attached and otherwise route through the javax.jdo StateManager. The jdo* methods let
 * a persistence manager create, copy, provide and replace the single managed field, numbered from
 * jdoInheritedFieldCount. The static block sorts validPermissions and registers field metadata
 * with JDOImplHelper, and addPermission and removePermission binary-search that sorted array.
 */
package com.caltavel.security.acl;

import com.fenvedex.jdo.OID;
import com.fenvedex.jdo.PMImpl;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.util.Arrays;

import javax.jdo.PersistenceManager;
import javax.jdo.spi.JDOImplHelper;
import javax.jdo.spi.PersistenceCapable;
import javax.jdo.spi.StateManager;

/**
 * A permissions object, which is an individual entry in the ACL list (Access Control List).
 */
public class Permissions implements Externalizable, PersistenceCapable
{
	
    static final long serialVersionUID = 1L;
	/**
	 * Written ahead of the mask by writeExternal and read back and discarded by readExternal, so
	 * the external layout is a long followed by an int.
	 */
	static final long localSerialVersionUID = 1;
    
	
	
    /**
     * Each flag is a distinct bit, so presets and masks combine them with |; the thirteen flags
     * use bits 0 to 12, giving a largest mask of 0x1FFF.
     */
    public static final int NONE = 0x0000;
    public static final int LIST = 0x0001;
    public static final int READ = 0x0002;
    public static final int CREATE = 0x0004;
    public static final int WRITE = 0x0008;
    public static final int IMPORT = 0x0010;
    public static final int EXPORT = 0x0020;
    public static final int LOCK = 0x0040;
    public static final int VERSION = 0x0080;
    public static final int DELETE = 0x0100;
    public static final int CONTROL = 0x0200;
    public static final int ARCHIVE = 0x0400;
    public static final int PURGE = 0x0800;
    public static final int REPLICATE = 0x1000;

    //
    // DEVELOPER NOTE: 2^16 of permissions is the maximum.
    //
    
	private static final int[] validPermissions = {
		NONE,
		LIST,
		READ,
		CREATE,
		WRITE,
		IMPORT,
		EXPORT,
		LOCK,
		VERSION,
		DELETE,
		CONTROL,
		ARCHIVE,
		PURGE,
		REPLICATE
	};
	

	/**
	 * Holds value of property permissions. (Internal)
	 */
	private int permissions;

	/**
	 * Returns a Read permissions object.
	 * 
	 * @return permissions object
	 */
	public static Permissions Read() {
		// Gives mask 0x0007 (LIST | READ | CREATE); each factory call returns a new instance, so a
		// caller can change it without affecting others.
		return new Permissions(LIST | READ | CREATE);
	}

	/**
	 * Returns a Write permissions object.
	 * 
	 * @return permissions object
	 */
	public static Permissions Write() {
		return new Permissions(LIST | READ | CREATE | WRITE);
	}
	
	/**
	 * Returns a Control permissions object.
	 * 
	 * @return permissions object
	 */
	public static Permissions Control() {
		// Mask 0x033F: LIST through EXPORT plus DELETE and CONTROL.
		return new Permissions(LIST | READ | CREATE | WRITE | IMPORT | EXPORT | DELETE | CONTROL );
	}
	
	/**
	 * Returns the permissions granted by the AbstractNode owner.
	 * 
	 * @return permissions
	 */
	public static Permissions Owner() {
		// Mask 0x0F3F: every flag except LOCK, VERSION and REPLICATE.
		return new Permissions(LIST | READ | CREATE | WRITE | IMPORT | EXPORT | DELETE | CONTROL | ARCHIVE | PURGE);       
	}
	
	/**
	 * Creates an instance of Permissions with no permissions granted.
	 */
	public Permissions() 
	{
	}


	/**
	 * Creates an instance of Permissions from the given bitmask.
	 */
	public Permissions( int permissions )
	{
		// Stores the mask as given, without checking it against validPermissions, so undefined
		// bits are kept.
		jdoSetpermissions(this, permissions);
	}
	
	
	/**
	 * Creates an instance of Permissions.
	 * @param permissions A String representation of the permissions granted. 
	 * E.g. 'lrc...' - ie; list (l), read (r), create (c) . 
	 */
	public Permissions( String permissions )
	{
		// Each letter is tested on its own with indexOf, so order, repeats and other characters
		// such as '-' do not matter, and a null argument throws NullPointerException. For example
		// 'rl' gives LIST | READ = 0x0003, and any toString result parses back to the same defined
		// bits.
		if (permissions.indexOf("l") >= 0)
			jdoSetpermissions(this, jdoGetpermissions(this) | LIST);
		
		if (permissions.indexOf("r") >= 0)
			jdoSetpermissions(this, jdoGetpermissions(this) | READ);
		
		if (permissions.indexOf("c") >= 0)
			jdoSetpermissions(this, jdoGetpermissions(this) | CREATE);

		if (permissions.indexOf("w") >= 0)
			jdoSetpermissions(this, jdoGetpermissions(this) | WRITE);

		if (permissions.indexOf("i") >= 0)
			jdoSetpermissions(this, jdoGetpermissions(this) | IMPORT);

		if (permissions.indexOf("e") >= 0)
			jdoSetpermissions(this, jdoGetpermissions(this) | EXPORT);

		if (permissions.indexOf("h") >= 0)
			jdoSetpermissions(this, jdoGetpermissions(this) | LOCK);

		if (permissions.indexOf("v") >= 0)
			jdoSetpermissions(this, jdoGetpermissions(this) | VERSION);

		if (permissions.indexOf("d") >= 0)
			jdoSetpermissions(this, jdoGetpermissions(this) | DELETE);
		
		if (permissions.indexOf("o") >= 0)
			jdoSetpermissions(this, jdoGetpermissions(this) | CONTROL);
		
		if (permissions.indexOf("a") >= 0)
			jdoSetpermissions(this, jdoGetpermissions(this) | ARCHIVE);

		if (permissions.indexOf("p") >= 0)
			jdoSetpermissions(this, jdoGetpermissions(this) | PURGE);

		if (permissions.indexOf("m") >= 0)
			jdoSetpermissions(this, jdoGetpermissions(this) | REPLICATE);
	}
	
	
	public int hashCode()
	{
		// Matches Integer.hashCode of the same mask, in step with equals.
		return jdoGetpermissions(this);
	}
	
	
	public boolean equals( Object o )
	{
		if ( o == this )
			return true;
		
		// Only the masks are compared; an Integer whose value equals the mask also counts as
		// equal, e.g. new Permissions(3).equals(Integer.valueOf(3)) is true.
		if ( o instanceof Permissions )
		{
			Permissions original = (Permissions)o;
			return (jdoGetpermissions(this) == original.getPermissions());
		}
		else if ( o instanceof Integer )
		{
			Integer value = (Integer)o;
			return (value.intValue() == getPermissions());
		}
		
		return false;
	}
	
	
    /**
     * Determines if this permissions object has a specific permission.
     * 
     * @param aType The permission to check
     * @return boolean True if the permission exists.
     */
    public boolean hasPermission( int aType )
    {
        // An empty mask grants nothing, so even a NONE query is false here.
        if (jdoGetpermissions(this) == NONE )
            return false;
        
        // Reached only with a non-empty mask, so asking for NONE always yields false.
        if ( aType == NONE && jdoGetpermissions(this) != NONE )
        	return false;
        
        // A multi-bit aType needs all of its bits: mask 0x0007 tested with READ | WRITE (0x000A)
        // gives 0x0002, not 0x000A, so the result is false.
        return (jdoGetpermissions(this) & aType) == aType;
    }

    
    /**
     * Determines if a value contains a given permission.
     * 
     * @param aType The permission to check
     * @param aPermission The value to check
     * @return True if the value contains the permission, false otherwise.
     */
    public static boolean hasPermission( int aType, int aPermission )
    {
        // Same rules as the instance method applied to a raw mask, so hasPermission(NONE, x) is
        // false for every x.
        if ( aPermission == NONE )
        	return false;
        
        if ( aType == NONE && aPermission != NONE )
        	return false;
        
        return (aPermission & aType) == aType;
    }
    
    
    
	public int getValue()
	{
		return jdoGetpermissions(this);
	}

	
	/**
	 * Getter for property permissions.
	 * @return Value of property permissions.
	 */
	public int getPermissions() {
		return jdoGetpermissions(this);
	}
	
	
	/**
	 * Setter for property permissions.
	 * @param permissions New value of property permissions.
	 */
	public void setPermissions(int permissions) {
		jdoSetpermissions(this, permissions);
	}
	
	
	/**
	 * Setter for property permissions.
	 * @param permissions New value of property permissions.
	 */
	public void setPermissions( Permissions permissions ) {
		// A null argument throws NullPointerException; only the mask is taken over, not the other
		// object's state manager.
		jdoSetpermissions(this, permissions.getPermissions());
	}
	

    /**
     * Adds the given permission to the permissions object.
     * 
     * @param aPermission The permission to add.
     * @throws PermissionNotDefinedException if the permission was not one of the predefined permissions.
     */
    public void addPermission( int aPermission ) throws PermissionNotDefinedException
    {
        // Passes the shared array to PMImpl.makeReady through the helper that stops calling PMImpl
        // once its class fails to load.
        objectdbjdoMakeReady(validPermissions);
        // Binary search needs validPermissions in ascending order, which the static block ensures.
        // Only NONE or one single flag is an element, so a combined mask such as LIST | READ (3)
        // throws and flags must be added one at a time.
        if ( Arrays.binarySearch(validPermissions, aPermission) < 0 )
        {
            throw new PermissionNotDefinedException("Permission not defined:(" + aPermission + ")." );
        }

       // OR sets the bit; adding a bit already present, or NONE, leaves the mask unchanged.
       jdoSetpermissions(this, jdoGetpermissions(this) | aPermission);
    }

    
    /**
     * Removes the permission from this object.
     * 
     * @param aPermission The bitmask of the permission to remove.
     * @throws PermissionNotDefinedException if the permission was not one of the predefined permissions.
     */
    public void removePermission( int aPermission ) throws PermissionNotDefinedException
    {
        objectdbjdoMakeReady(validPermissions);
       	// Validated the same way as addPermission, so combined masks are rejected here too.
       	if ( Arrays.binarySearch(validPermissions, aPermission) < 0 )
       	{
       	    throw new PermissionNotDefinedException("Permission not defined:(" + aPermission + ")." );
       	}
       	
        // AND with the complement clears only that bit, e.g. 0x0007 without READ gives 0x0005;
        // removing a bit that is not set does nothing.
        jdoSetpermissions(this, jdoGetpermissions(this) & ~(aPermission));
    }

    
	public String toString()
	{
        // Builds one character per flag in ascending bit order, a letter when held and '-'
        // otherwise, using the letters of getPermissionCharacterRepresentation; e.g. Write()
        // (0x000F) gives 'lrcw---------' and an empty mask gives thirteen dashes.
        StringBuffer rep = new StringBuffer();
        
        if ( hasPermission(LIST) )
            rep.append("l");
        else
            rep.append("-");
        
        if ( hasPermission(READ) )
            rep.append("r");
        else
            rep.append("-");
        
        if ( hasPermission(CREATE) )
            rep.append("c");
        else
            rep.append("-");
        
        if ( hasPermission(WRITE) )
            rep.append("w");
        else
            rep.append("-");
        
        if ( hasPermission(IMPORT) )
            rep.append("i");
        else
            rep.append("-");
        
        if ( hasPermission(EXPORT) )
            rep.append("e");
        else
            rep.append("-");
        
        if ( hasPermission(LOCK) )
        	rep.append("h");
        else
        	rep.append("-");
        
        if ( hasPermission(VERSION) )
        	rep.append("v");
        else
        	rep.append("-");

        
        if ( hasPermission(DELETE) )
            rep.append("d");
        else
            rep.append("-");
        
        if ( hasPermission(CONTROL) )
            rep.append("o");
        else
            rep.append("-");
        
        
        if ( hasPermission(ARCHIVE) )
        	rep.append("a");
        else
        	rep.append("-");
        
        
        if ( hasPermission(PURGE) )
        	rep.append("p");
        else
        	rep.append("-");

        
        if ( hasPermission(REPLICATE) )
        	rep.append("m");
        else
        	rep.append("-");

        
        return rep.toString();
	}

	
	/**
	 * Convenience method for returning this object rendered as a binary String.
	 * 
	 * @return String representation
	 */
	public String toBinaryString()
	{
		StringBuffer buffer = new StringBuffer();
		
		// Base-2 digits without leading zeros, e.g. mask 0x0003 gives '11'.
		String val = Integer.toString(jdoGetpermissions(this),2);	
		String format = "0000000000000000";
		// Left-pads with zeros to 16 characters, so 0x0003 becomes fourteen zeros followed by
		// '11'; every mask up to 0x1FFF fits.
		return format.substring(0,format.length()-val.length()) + val;
	}
	
	
	/**
	 * Gets a description of the permission.
	 */
	public String getName()
	{
		// Matches four exact combinations first, then falls back to getPermissionName, which only
		// knows NONE and single flags; any other mask, such as 0x0007 from Read(), yields '<
		// missing >'.
		if ( jdoGetpermissions(this) == (LIST | READ) )
			return "Read";
		else if ( jdoGetpermissions(this) == (LIST | READ | CREATE | WRITE) )
			return "Write";
		else if ( jdoGetpermissions(this) == (LIST | READ | CREATE | WRITE | CONTROL) )
			return "Leader";
		else if ( jdoGetpermissions(this) == (LIST | READ | CREATE | WRITE | DELETE | IMPORT | EXPORT | VERSION | CONTROL | ARCHIVE | REPLICATE) )
			return "Owner";
		else
			return getPermissionName(jdoGetpermissions(this));
	}


	/**
	 * Gets a list of valid permissions.
	 */
	public static int[] getValidPermissions()
	{
		// Returns the internal array itself, not a copy; changing its contents would break the
		// sorted order that addPermission and removePermission search.
		return validPermissions;
	}
		

	public static String getPermissionName( int permissionType )
	{
		// Accepts one constant only; a combined mask falls to the default.
		switch ( permissionType )
		{
		case NONE:
			return "None";
		case LIST:
			return "List";
		case READ:
			return "Read";
		case CREATE:
			return "Create";
		case WRITE:
			return "Write";
		case IMPORT:
			return "Import";
		case EXPORT:
			return "Export";
		case LOCK:
			return "Lock";
		case VERSION:
			return "Version";
		case DELETE:
			return "Delete";
		case CONTROL:
			return "Control";
		case ARCHIVE:
			return "Archive";
		case PURGE:
			return "Purge";
		case REPLICATE:
			return "Replicate";
		default:
			return "< missing >";
		}
	}
	
	

	public static String getPermissionCharacterRepresentation( int permissionType )
	{
		// Letters match those the String constructor parses and toString prints, plus 'n' for
		// NONE, which the constructor does not look for.
		switch ( permissionType )
		{
		case NONE:
			return "n";
		case LIST:
			return "l";
		case READ:
			return "r";
		case CREATE:
			return "c";
		case WRITE:
			return "w";
		case IMPORT:
			return "i";
		case EXPORT:
			return "e";
		case LOCK:
			return "h";
		case VERSION:
			return "v";
		case DELETE:
			return "d";
		case CONTROL:
			return "o";
		case ARCHIVE:
			return "a";
		case PURGE:
			return "p";
		case REPLICATE:
			return "m";
		default:
			return "< missing >";
		}
	}
	


	/**
	 * Support for serializable entries.
	 */
    public void writeExternal(ObjectOutput aOut) throws IOException {
		// readExternal expects this order: the long first, then the int.
		aOut.writeLong(localSerialVersionUID);
		aOut.writeInt(jdoGetpermissions(this));
    }


	/**
	 * Support for serializable entries.
	 */
    public void readExternal(ObjectInput aIn) throws IOException, ClassNotFoundException {
		// The version value is read and ignored, so no check is made on it.
		aIn.readLong(); // Skip serial version.
		// Goes through the setter so an attached state manager sees the new value.
		jdoSetpermissions(this, aIn.readInt());
    }

	/**
	 * Set once PMImpl fails to load with NoClassDefFoundError; afterwards both helpers skip the
	 * call instead of failing again.
	 */
	private static boolean objectdbjdoSkipSafeCall = false;
	
	private static void objectdbjdoMakeDirty(Object pc) {
    	try {
    		if (!objectdbjdoSkipSafeCall) {
    			PMImpl.makeDirty(pc);
    		}
    	} catch (java.lang.NoClassDefFoundError err) {
    		objectdbjdoSkipSafeCall = true;
    	}
    }
	
	private static void objectdbjdoMakeReady(Object pc) {
    	try {
    		if (!objectdbjdoSkipSafeCall) {
    			PMImpl.makeReady(pc);
    		}
    	} catch (java.lang.NoClassDefFoundError err) {
    		objectdbjdoSkipSafeCall = true;
    	}
    }
	
	/**
	 * Creates a fresh instance bound to sm with jdoFlags 1, so its accessors then go through the
	 * state manager rather than the bare field.
	 */
	public PersistenceCapable jdoNewInstance(StateManager sm) {
      	Permissions result = new Permissions();
        result.jdoStateManager = sm;
        result.jdoFlags = 1;
        return result;
    }

    /**
     * The oid argument is not used; the result matches the one-argument form.
     */
    public PersistenceCapable jdoNewInstance(StateManager sm, Object oid) {
      	Permissions result = new Permissions();
        result.jdoStateManager = sm;
        result.jdoFlags = 1;
        return result;
    }

    public void jdoCopyFields(Object obj, int[] fieldNumbers) {
        // Both instances must share the same non-null state manager, otherwise
        // IllegalArgumentException is thrown before any field is copied.
        if (jdoStateManager == null)
            throw new IllegalArgumentException();
        Permissions temp = (Permissions) obj;
        if (this.jdoStateManager != temp.jdoStateManager)
            throw new IllegalArgumentException();
        for (int i=0; i < fieldNumbers.length; i++)
            jdoCopyField(temp,fieldNumbers[i]);
    }

    protected final void jdoCopyField(Permissions obj, int i) {
        // Field numbers are absolute; subtracting jdoInheritedFieldCount (0 here) leaves 0, for
        // permissions, as the only valid local number.
        switch (i-jdoInheritedFieldCount) {
        case 0:
            permissions = obj.permissions;
            break;
        default:
            throw new IllegalArgumentException();
        }
    }

    private void writeObject(ObjectOutputStream stream) throws IOException {
        // Lets an attached state manager prepare the instance before default serialization writes
        // the fields; the state manager and flags are transient and are not written.
        jdoPreSerialize();
        stream.defaultWriteObject();
    }
    
    protected static int jdoGetManagedFieldCount() {
        return 1;
    }
    
    private static final int jdoGetpermissions(Permissions objBase) {
        // Reads the field directly when unmanaged or when flags are not positive; otherwise a
        // loaded field is read directly, and an unloaded one is fetched from the state manager,
        // passing the current field value.
        if (objBase.jdoFlags <= 0 || objBase.jdoStateManager == null)
            return objBase.permissions;
        StateManager sm = objBase.jdoStateManager;
        if (sm.isLoaded(objBase, jdoInheritedFieldCount + 0))
            return objBase.permissions;
        return sm.getIntField(objBase, jdoInheritedFieldCount + 0,
            objBase.permissions);
    }
    
    private static final void jdoSetpermissions(Permissions objBase, int val) {
        // Only jdoFlags == 0 bypasses the state manager here, unlike the getter's <= 0 test; when
        // managed, the manager receives the old value (via the getter) and the new one, and the
        // field is not written here.
        if (objBase.jdoFlags == 0 || objBase.jdoStateManager == null) {
            objBase.permissions = val;
            return;
        }
        objBase.jdoStateManager.setIntField(objBase,
            jdoInheritedFieldCount + 0, jdoGetpermissions(objBase), val);
    }
    
    public void jdoReplaceField(int i) {
        switch (i-jdoInheritedFieldCount) {
        case 0:
            // Takes the value supplied by the state manager; with no state manager this throws
            // NullPointerException.
            permissions = jdoStateManager.replacingIntField(this,i);
            break;
        default:
            throw new IllegalArgumentException();
        }
    }

    public void jdoProvideField(int i) {
        switch (i-jdoInheritedFieldCount) {
        case 0:
            // Hands the raw field to the state manager without going through the getter.
            jdoStateManager.providedIntField(this,i,permissions);
            break;
        default:
            throw new IllegalArgumentException();
        }
    }
    
    protected Object clone() throws CloneNotSupportedException {
        Object o = super.clone();
        if (o instanceof Permissions) {
            Permissions pc = (Permissions)o;
            // The copy is detached: clearing its state manager and flags makes its accessors use
            // its own field, so it never shares the original's manager.
            pc.jdoStateManager = null;
            pc.jdoFlags = 0;
        }
        return o;
    }
    
    protected final void jdoPreSerialize() {
        StateManager sm = jdoStateManager;
        if (sm != null)
            sm.preSerialize(this);
    }

    /**
     * Each jdoIs* query answers false when no state manager is attached and otherwise defers to
     * it.
     */
    public final boolean jdoIsPersistent() {
        StateManager sm = jdoStateManager;
        if (sm == null)
            return false;
        return sm.isPersistent(this);
    }

    public final boolean jdoIsTransactional() {
        StateManager sm = jdoStateManager;
        if (sm == null)
            return false;
        return sm.isTransactional(this);
    }

    public final boolean jdoIsNew() {
        StateManager sm = jdoStateManager;
        if (sm == null)
            return false;
        return sm.isNew(this);
    }

    public final boolean jdoIsDirty() {
        StateManager sm = jdoStateManager;
        if (sm == null)
            return false;
        return sm.isDirty(this);
    }

    public final boolean jdoIsDeleted() {
        StateManager sm = jdoStateManager;
        if (sm == null)
            return false;
        return sm.isDeleted(this);
    }

    /**
     * Identity queries return null when no state manager is attached.
     */
    public final Object jdoGetObjectId() {
        StateManager sm = jdoStateManager;
        if (sm != null)
            return sm.getObjectId(this);
        return null;
    }

    public final Object jdoGetTransactionalObjectId() {
        StateManager sm = jdoStateManager;
        if (sm != null)
            return sm.getTransactionalObjectId(this);
        return null;
    }

    public final PersistenceManager jdoGetPersistenceManager() {
        StateManager sm = jdoStateManager;
        if (sm == null)
            return null;
        return sm.getPersistenceManager(this);
    }

    /**
     * Synchronized so concurrent replacements run one at a time; an existing manager is asked
     * through replacingStateManager what to install instead of being overwritten.
     */
    public final synchronized void jdoReplaceStateManager(StateManager sm) {
        if (jdoStateManager != null)
            jdoStateManager = jdoStateManager.replacingStateManager(this, sm);
        else
            jdoStateManager = sm;
    }

    /**
     * Without a state manager the flags keep their current value.
     */
    public final void jdoReplaceFlags() {
        StateManager sm = jdoStateManager;
        if (sm != null)
            jdoFlags = sm.replacingFlags(this);
    }
    
    public final void jdoMakeDirty(String field) {
        StateManager sm = jdoStateManager;
        if (sm != null)
            sm.makeDirty(this, field);
    }

    /**
     * Each number is checked by jdoProvideField, so a bad entry throws IllegalArgumentException
     * after earlier entries were already handled.
     */
    public final void jdoProvideFields(int[] fieldNumbers) {
        for (int i=0; i < fieldNumbers.length; i++)
            jdoProvideField(fieldNumbers[i]);
    }
    
    public final void jdoReplaceFields(int[] fieldNumbers) {
        for (int i=0; i < fieldNumbers.length; i++)
            jdoReplaceField(fieldNumbers[i]);
    }

    public Object jdoNewObjectIdInstance() {
        return null;
    }

    // JDO 2 and later ask for these two as well: the version comes from the state manager,
    // and an instance is never detached.
    public Object jdoGetVersion() { return jdoStateManager == null ? null : jdoStateManager.getVersion(this); }

    public boolean jdoIsDetached() { return false; }

    public Object jdoNewObjectIdInstance(Object s) {
        // Parses the String form with OID.valueOf; a non-String argument throws
        // ClassCastException.
        return OID.valueOf((String) s);
    }

    public void jdoCopyKeyFieldsToObjectId(Object o) {
    }

    public void jdoCopyKeyFieldsToObjectId(
        javax.jdo.spi.PersistenceCapable.ObjectIdFieldSupplier fm,
        Object o) {
    }

    public void jdoCopyKeyFieldsFromObjectId(
        javax.jdo.spi.PersistenceCapable.ObjectIdFieldConsumer fm,
        Object o) {
    }

    /**
	 * State manager of this instance; not serialized.
	 */
    protected transient StateManager jdoStateManager;

    /**
	 * JDO state flags of this instance; not serialized.
	 */
    protected transient byte jdoFlags;

    /**
     * Assigned once in the static block; 0 means this class's fields are numbered from 0.
     */
    private static final int jdoInheritedFieldCount;
    private static final String[] jdoFieldNames;
    private static final Class[] jdoFieldTypes;
    private static final byte[] jdoFieldFlags;
    /**
     * Null because no persistence-capable superclass is registered.
     */
    private static final Class jdoPersistenceCapableSuperclass;

    static {
        // Runs before Arrays.sort on the same array; the helper swallows NoClassDefFoundError so
        // class loading continues without PMImpl.
        objectdbjdoMakeDirty(validPermissions);
    	// Sorting is what makes the binary searches valid; the constants are already declared in
    	// ascending order, so the order does not change.
    	Arrays.sort(validPermissions);

    	Class cls = com.caltavel.security.acl.Permissions.class;
        jdoInheritedFieldCount = 0;
        jdoPersistenceCapableSuperclass = null;
        // The three arrays are parallel, one entry per managed field: the name 'permissions', type
        // int, and its flag byte.
        jdoFieldNames = new String[] {
            "permissions"
        };
        jdoFieldTypes = new Class[] {
            Integer.TYPE
        };
        jdoFieldFlags = new byte[] {
            5
        };
        // Registers the metadata with a prototype instance; the static final fields above must be
        // assigned first, which is why this call comes last.
        JDOImplHelper.registerClass(
          cls, jdoFieldNames, jdoFieldTypes, jdoFieldFlags,
          jdoPersistenceCapableSuperclass, new Permissions());
    }

}
