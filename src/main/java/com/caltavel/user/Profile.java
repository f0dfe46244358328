/*
 * Models a user profile identified by a string id that owns three lists: nodes, contacts and
 * invitations. Static jdoGet/jdoSet helpers read and write each field directly when no JDO
 * StateManager is attached; otherwise the state manager loads or tracks the value. The
 * PersistenceCapable callbacks expose and replace the same four fields by number. Contacts are
 * looked up and replaced by id. Equality, hashing and the externalized form depend on the id
 * alone.
 */
package com.caltavel.user;

import com.caltavel.IdentifiableItem;
import com.caltavel.util.HashCodeUtility;
import com.fenvedex.jdo.OID;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

import javax.jdo.PersistenceManager;
import javax.jdo.spi.JDOImplHelper;
import javax.jdo.spi.PersistenceCapable;
import javax.jdo.spi.StateManager;

import org.apache.log4j.Logger;

/**
 * User profile class
 */
@SuppressWarnings({"rawtypes","unchecked"})
public class Profile implements IdentifiableItem, Externalizable, PersistenceCapable
{

    private static Logger           logger           = Logger.getLogger(Profile.class);
    private static final long   serialVersionUID  = 1L;
    private static final long   localSerialVersionUID = 1L;

    private String id;
    private List                    nodes;
    private List                    contacts;
    private List                    invitations;

    /**
     * Constructor
     */
    public Profile()
    {
        // Gives an empty id. Externalizable needs this public no-arg constructor, and
        // jdoNewInstance and the static registration use it as well.
        this("");
    }

    /**
     * Constructor
     * 
     * @param id
     *                the profile id
     */
    public Profile(String id)
    {
        super();
        // init runs before the id is set. A new instance has no state manager yet, so both steps
        // assign the fields directly.
        init();
        jdoSetid(this, id);
    }

    // Initializes the class.
    protected void init()
    {
        // Each list starts empty rather than null, so the add, remove and lookup methods need no
        // null checks on a new profile.
        jdoSetnodes(this, new ArrayList(0));
        jdoSetcontacts(this, new ArrayList(0));
        jdoSetinvitations(this, new ArrayList(0));
    }

    /**
     * Set the id
     * 
     * @param id
     *                the id
     */
    public void setID(String id)
    {
        jdoSetid(this, id);
    }

    /**
     * Override the parent class. Return the user id.
     * 
     * @return the user id
     */
    public String getID()
    {
        return jdoGetid(this);
    }

    /**
     * Get the nodes for this profile
     * 
     * @return a List of Nodes
     */
    public List getNodes()
    {
        return jdoGetnodes(this);
    }

    /**
     * Set the nodes for this profile
     * 
     * @param nodes
     *                the nodes
     */
    public void setNodes(List nodes)
    {
        jdoSetnodes(this, nodes);
    }

    
    /**
     * Set the invitations for this profile
     * 
     * @param invitations
     *                the invitations
     */
    public void setInvitations(List invitations)
    {
        jdoSetinvitations(this, invitations);
    }
    
    /**
     * Get the invitations for this profile
     * 
     * @return a List of invitations
     */
    public List getInvitations()
    {
        return jdoGetinvitations(this);
    }
    
    /**
     * Add a Invitation
     * @param n the Invitation to be added
     * @return true, if the Invitation was added
     */
    public boolean addInvitation(Object n)
    {
        // An entry already present by equals is refused with false; otherwise the result of
        // List.add is returned.
        if (!jdoGetinvitations(this).contains(n))
        {
            return jdoGetinvitations(this).add(n);
        }
        return false;
    }
    
    /**
     * Remove a Invitation from this Profile
     * 
     * @return true, if the Invitation was removed
     */
    public boolean removeInvitation(Object n)
    {
        // Removes the first equal entry and reports whether one was found.
        return jdoGetinvitations(this).remove(n);
    }

    
    /**
     * Get a contact
     * 
     * @param index
     *                the index
     * @return the contact at that position
     */
    public Contact getContact(int index)
    {
        try
        {
            // Any failure, such as an index below 0 or not below the size, or an entry that is not
            // a Contact, returns null rather than throwing.
            return (Contact) jdoGetcontacts(this).get(index);
        }
        catch (Exception e)
        {
            return null;
        }
    }

    /**
     * Get a contact
     * 
     * @param id
     *                the contact id
     * @return the contact
     */
    public Contact getContact(String id)
    {
        try
        {
            // Scans in list order and returns the first Contact whose ID equals id, skipping
            // entries of other types. A null id makes equals throw, which is caught, so it also
            // yields null.
            for (Object o : jdoGetcontacts(this))
            {
                if (o instanceof Contact && id.equals(((Contact) o).getID()))
                {
                    return (Contact) o;
                }
            }
            return null;
        }
        catch (Exception e)
        {
            return null;
        }
    }

    /**
     * Get the contacts
     * 
     * @return a List of contacts
     */
    public List getContacts()
    {
        return jdoGetcontacts(this);
    }

    /**
     * Add a contact
     * 
     * @param c
     *                the contact to add
     * @return true, if the contact was added
     */
    public boolean addContact(Contact c)
    {
        // contains calls the argument's equals, so a contact equal to a listed one is refused with
        // false.
        if (!jdoGetcontacts(this).contains(c))
        {
            return jdoGetcontacts(this).add(c);
        }
        else
        {
            return false;
        }
    }

    /**
     * Replace a contact (or place it in the list, if a contact by that name does not already
     * exist).
     * 
     * @param c
     *                the contact to replace (or add)
     * @return the replaced contact, or null
     */
    public Contact putContact(Contact c)
    {
        // The old entry is found by ID, removed, and c is appended, so a replaced contact moves to
        // the end. With [a, b], putting a new a gives [b, a] and returns the old a. With no match,
        // cc is null and c is only appended.
        Contact cc = getContact(c.getID());
        jdoGetcontacts(this).remove(cc);
        jdoGetcontacts(this).add(c);
        return cc;
    }

    /**
     * Create a hash code.
     * 
     * @return an int value
     */
    public int hashCode()
    {
        // Starts from 0 and folds in only the id through HashCodeUtility, consistent with equals
        // comparing ids.
        int result = 0;
        result = HashCodeUtility.hashCode(result, getID());
        return result;
    }

    /**
     * Compare this profile for equality with another object;
     * 
     * @return true if this object and 'obj' are equal
     */
    public boolean equals(Object obj)
    {
        if (obj instanceof Profile)
        {
            Profile p = (Profile) obj;
            return getID().equals(p.getID());
        }
        else if (obj instanceof String)
        {
            // This is usful becaue it allows a Profile to be looked up
            // by a String in a Map or HashTable --- very convenient!
            if (getID().equals(obj.toString())) return true;
        }
        return false;
    }

    /**
     * Write this object externalized
     * 
     * @param out
     * @throws IOException
     */
    public void writeExternal(ObjectOutput out) throws IOException
    {
        // Writes only a version long and the id, not the lists; readExternal must read in the same
        // order.
        out.writeLong(localSerialVersionUID);
        out.writeUTF(jdoGetid(this));
    }

    /**
     * Read this object from external storage
     * 
     * @param in
     * @throws IOException
     * @throws ClassNotFoundException
     */
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException
    {
        // The version long is read and discarded. Serialization calls the public no-arg
        // constructor before this method, so a read-back profile has the empty lists from init.
        in.readLong();
        jdoSetid(this,in.readUTF());
    }

    public PersistenceCapable jdoNewInstance(StateManager sm)
    {
        // Comes from the public constructor with empty lists and an empty id until the state
        // manager replaces them. Flags of 1 make jdoGetid consult the state manager.
        Profile result = new Profile();
        result.jdoStateManager = sm;
        result.jdoFlags = 1;
        return result;
    }

    public PersistenceCapable jdoNewInstance(StateManager sm, Object obj)
    {
        Profile result = new Profile();
        result.jdoStateManager = sm;
        result.jdoFlags = 1;
        return result;
    }

    public void jdoCopyFields(Object obj, int[] fieldNumbers)
    {
        // Both instances must share one non-null state manager, or IllegalArgumentException is
        // thrown.
        if (jdoStateManager == null) throw new IllegalArgumentException();
        Profile o = (Profile)obj;
        if (jdoStateManager != o.jdoStateManager) throw new IllegalArgumentException();
        int j = 0;
        while (j < fieldNumbers.length) jdoCopyField(o, fieldNumbers[j++]);
    }

    protected final void jdoCopyField(Profile obj, int fieldNumber)
    {
        // No fields are inherited, so numbers 0 to 3 are contacts, id, invitations and nodes,
        // following the alphabetical registered names; any other number throws.
        switch (fieldNumber - jdoInheritedFieldCount)
        {
            case 0: contacts = obj.contacts; return;
            case 1: id = obj.id; return;
            case 2: invitations = obj.invitations; return;
            case 3: nodes = obj.nodes; return;
        }
        throw new IllegalArgumentException();
    }

    private void writeObject(ObjectOutputStream s)
        throws IOException
    {
        // Gives the state manager its preSerialize callback before default serialization writes
        // the fields.
        jdoPreSerialize();
        s.defaultWriteObject();
    }

    // Four fields and nothing inherited, so a persistent subclass would number its fields from 4.
    protected static int jdoGetManagedFieldCount() { return 4 + 0; }

    private static final List jdoGetcontacts(Profile x)
    {
        StateManager sm = x.jdoStateManager;
        // Reads the field directly when unmanaged or already loaded; otherwise the state manager
        // supplies the value, with the current field as the default.
        if (sm == null) return x.contacts;
        final int field = jdoInheritedFieldCount + 0;
        if (sm.isLoaded(x, field)) return x.contacts;
        return (List)sm.getObjectField(x, field, x.contacts);
    }

    private static final void jdoSetcontacts(Profile x, List arg)
    {
        StateManager sm = x.jdoStateManager;
        if (sm == null)
        {
            x.contacts = arg;
            return;
        }
        // Passes the current list as the old value, which may load it first, so the state manager
        // can record the change.
        sm.setObjectField(x, jdoInheritedFieldCount + 0, jdoGetcontacts(x), arg);
    }

    private static final String jdoGetid(Profile x)
    {
        // Checks jdoFlags first: 0 or below reads the field directly, while 1 from jdoNewInstance
        // falls through to the state manager unless the field is loaded.
        if (x.jdoFlags <= 0) return x.id;
        StateManager sm = x.jdoStateManager;
        if (sm == null) return x.id;
        final int field = jdoInheritedFieldCount + 1;
        if (sm.isLoaded(x, field)) return x.id;
        return sm.getStringField(x, field, x.id);
    }

    private static final void jdoSetid(Profile x, String arg)
    {
        // Writes directly when flags are 0 or the profile is unmanaged; otherwise setStringField
        // receives the old and new id.
        if (x.jdoFlags == 0 || x.jdoStateManager == null)
        {
            x.id = arg;
            return;
        }
        x.jdoStateManager.setStringField(x, jdoInheritedFieldCount + 1, jdoGetid(x), arg);
    }

    private static final List jdoGetinvitations(Profile x)
    {
        StateManager sm = x.jdoStateManager;
        if (sm == null) return x.invitations;
        final int field = jdoInheritedFieldCount + 2;
        if (sm.isLoaded(x, field)) return x.invitations;
        return (List)sm.getObjectField(x, field, x.invitations);
    }

    private static final void jdoSetinvitations(Profile x, List arg)
    {
        StateManager sm = x.jdoStateManager;
        if (sm == null)
        {
            x.invitations = arg;
            return;
        }
        sm.setObjectField(x, jdoInheritedFieldCount + 2, jdoGetinvitations(x), arg);
    }

    private static final List jdoGetnodes(Profile x)
    {
        StateManager sm = x.jdoStateManager;
        if (sm == null) return x.nodes;
        final int field = jdoInheritedFieldCount + 3;
        if (sm.isLoaded(x, field)) return x.nodes;
        return (List)sm.getObjectField(x, field, x.nodes);
    }

    private static final void jdoSetnodes(Profile x, List arg)
    {
        StateManager sm = x.jdoStateManager;
        if (sm == null)
        {
            x.nodes = arg;
            return;
        }
        sm.setObjectField(x, jdoInheritedFieldCount + 3, jdoGetnodes(x), arg);
    }

    public void jdoReplaceField(int fieldNumber)
    {
        // A state manager must be attached. Each known number pulls a fresh value from it, and an
        // unknown number throws IllegalArgumentException.
        switch (fieldNumber - jdoInheritedFieldCount)
        {
            case 0: contacts = (List)jdoStateManager.replacingObjectField(this, fieldNumber); return;
            case 1: id = jdoStateManager.replacingStringField(this, fieldNumber); return;
            case 2: invitations = (List)jdoStateManager.replacingObjectField(this, fieldNumber); return;
            case 3: nodes = (List)jdoStateManager.replacingObjectField(this, fieldNumber); return;
        }
        throw new IllegalArgumentException();
    }

    public void jdoProvideField(int fieldNumber)
    {
        // The mirror of jdoReplaceField: pushes the current value of the numbered field to the
        // state manager.
        switch (fieldNumber - jdoInheritedFieldCount)
        {
            case 0: jdoStateManager.providedObjectField(this, fieldNumber, contacts); return;
            case 1: jdoStateManager.providedStringField(this, fieldNumber, id); return;
            case 2: jdoStateManager.providedObjectField(this, fieldNumber, invitations); return;
            case 3: jdoStateManager.providedObjectField(this, fieldNumber, nodes); return;
        }
        throw new IllegalArgumentException();
    }

    private static final int jdoInheritedFieldCount;
    private static final String[] jdoFieldNames;
    private static final Class[] jdoFieldTypes;
    private static final byte[] jdoFieldFlags;
    private static final Class jdoPersistenceCapableSuperclass;

    static
    {
        try
        {
            // The names, types and flags arrays must stay index-aligned with the switch cases
            // above.
            jdoInheritedFieldCount = 0;
            jdoPersistenceCapableSuperclass = null;
		    jdoFieldNames = new String[]{
		    	"contacts",
		    	"id",
		    	"invitations",
		    	"nodes"
		    	};
		    jdoFieldTypes = new Class[]{
		    	Class.forName("java.util.List"),
		    	Class.forName("java.lang.String"),
		    	Class.forName("java.util.List"),
		    	Class.forName("java.util.List")
		    };
		    jdoFieldFlags = new byte[]{
		    	10,
		    	5,
		    	10,
		    	10
		    };
            // Registers the metadata with a prototype whose jdoNewInstance creates managed
            // instances. A missing class becomes NoClassDefFoundError, so class initialisation
            // fails.
            JDOImplHelper.registerClass(Class.forName("com.caltavel.user.Profile"),
                                        jdoFieldNames,
                                        jdoFieldTypes,
                                        jdoFieldFlags,
                                        jdoPersistenceCapableSuperclass,
                                        new Profile());        }
        catch (ClassNotFoundException e)
        {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    // Transient, so default serialization writes neither the state manager link nor the flags.
    protected transient StateManager jdoStateManager;

    protected transient byte jdoFlags;

    protected Object clone() throws CloneNotSupportedException
    {
        // Object.clone copies shallowly, so the clone shares the same lists. Clearing the state
        // manager and flags makes the copy unmanaged, so it reads and writes its own fields
        // directly.
        Object o = super.clone();
        if (o instanceof Profile)
        {
            ((Profile)o).jdoStateManager = null;
            ((Profile)o).jdoFlags = 0;
        }
        return o;
    }

    protected final void jdoPreSerialize()
    {
        StateManager sm = jdoStateManager;
        if (sm != null)
            sm.preSerialize(this);
    }

    // This status query and the ones after it answer false when no state manager is attached and
    // otherwise forward to it.
    public final boolean jdoIsPersistent()
    {
        StateManager sm = jdoStateManager;
        if (sm == null)
            return false;
        return sm.isPersistent(this);
    }

    public final boolean jdoIsTransactional()
    {
        StateManager sm = jdoStateManager;
        if (sm == null)
            return false;
        return sm.isTransactional(this);
    }

    public final boolean jdoIsNew()
    {
        StateManager sm = jdoStateManager;
        if (sm == null)
            return false;
        return sm.isNew(this);
    }

    public final boolean jdoIsDirty()
    {
        StateManager sm = jdoStateManager;
        if (sm == null)
            return false;
        return sm.isDirty(this);
    }

    public final boolean jdoIsDeleted()
    {
        StateManager sm = jdoStateManager;
        if (sm == null)
            return false;
        return sm.isDeleted(this);
    }

    // An unmanaged profile has no object id, so this and jdoGetTransactionalObjectId return null.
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

    // When the profile is already managed, the current state manager decides the replacement and
    // its return value is stored; otherwise sm is taken as given. The method is synchronized so
    // replacements on one instance run one at a time.
    public final synchronized void jdoReplaceStateManager(StateManager sm)
    {
        if (jdoStateManager != null)
        {
            jdoStateManager = jdoStateManager.replacingStateManager(this, sm);
        }
        else
        {
            jdoStateManager = sm;
        }
    }

    public final void jdoReplaceFlags()
    {
        StateManager sm = jdoStateManager;
        if (sm != null)
        {
            // Flags are refreshed from the state manager only when one is attached; otherwise they
            // keep their value.
            jdoFlags = jdoStateManager.replacingFlags(this);
        }
    }

    public final void jdoMakeDirty(String fieldName)
    {
        StateManager sm = jdoStateManager;
        if (sm != null)
        {
            sm.makeDirty(this, fieldName);
        }
    }

    // Provides fields in the given order. An unknown number stops the loop with
    // IllegalArgumentException, leaving later numbers unprocessed.
    public final void jdoProvideFields(int[] fieldNumbers)
    {
        for (int i=0; i<fieldNumbers.length; i++)
        {
            jdoProvideField(fieldNumbers[i]);
        }
    }

    public final void jdoReplaceFields(int[] fieldNumbers)
    {
        for (int i=0; i<fieldNumbers.length; i++)
        {
            jdoReplaceField(fieldNumbers[i]);
        }
    }

    public Object jdoNewObjectIdInstance() {
        return null;
    }

    // JDO 2 and later ask for these two as well: the version comes from the state manager,
    // and an instance is never detached.
    public Object jdoGetVersion() { return jdoStateManager == null ? null : jdoStateManager.getVersion(this); }

    public boolean jdoIsDetached() { return false; }

    public Object jdoNewObjectIdInstance(Object key) {
        // Builds an object id from a String key through OID.valueOf; a key of any other type fails
        // the cast.
        return OID.valueOf((String) key);
    }

    public void jdoCopyKeyFieldsToObjectId(Object oid) {
    }

    public void jdoCopyKeyFieldsToObjectId(PersistenceCapable.ObjectIdFieldSupplier fieldSupplier, Object oid) {
    }

    public void jdoCopyKeyFieldsFromObjectId(PersistenceCapable.ObjectIdFieldConsumer fieldConsumer, Object oid) {
    }

}
