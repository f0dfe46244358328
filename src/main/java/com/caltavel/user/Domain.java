/*
 * Holds a domain's identifier, name and six lists: policies, users, subdomains, execs, admins and
 * managers. It makes them storable both through JDO and through Java externalization. Every public
 * accessor goes through a static jdoGet/jdoSet helper for its field. With no state manager
 * attached, the helper reads or writes the field directly. Once a StateManager is attached, the
 * helper asks whether the field is loaded and otherwise lets the manager supply or record the
 * value. Field numbers 0 to 7 follow the order of jdoFieldNames, and the copy, replace and provide
 * switches and every helper must agree on them.
 */
package com.caltavel.user;

import com.caltavel.IdentifiableItem;
import com.caltavel.util.HashCodeUtility;
import com.caltavel.util.SerializableUtility;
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
 * Domains are persisted entities
 */

public class Domain implements IdentifiableItem, Externalizable, PersistenceCapable {
    
    // Debug logger instance
    private static Logger logger = Logger.getLogger(Domain.class);
    
    // Globally unique identifier
    private String id;
    
    // Human readable name
    private String name;
    
    // Policies associated with the domain
    private List policies;

    // List of users associated with the domain
    private List users;
    
    // List of subdomains associated with the domain
    private List subdomains;

    // List of "domain exec" group associated with the domain
    private List domainExecs;
    
    // List of "domain admin" group associated with the domain
    private List domainAdmins;
    
    // List of "domain manager" group associated with the domain
    private List domainManagers;
    
    /**
     * Not consulted by writeExternal or readExternal, which rely on localSerialVersionUID instead.
     */
    private static final long serialVersionUID = 1;
    /**
     * Written as the first long of every externalized domain; readExternal reads this slot but
     * never compares it.
     */
    private static final long localSerialVersionUID = 1;
    
    /**
     * Leaves every field null, including the six lists. The static registration block and both
     * jdoNewInstance methods build instances this way, and Externalizable reading needs a public
     * no-argument constructor. Lists stay null until readExternal or a state manager fills them.
     */
    public Domain() {
    }
    
    /**
     * A freshly built instance has no state manager, so init and both setters fall through to
     * plain field writes. The lists are set first, then id and name.
     */
    public Domain(String id, String name) {
        init();
        jdoSetid(this, id);
        jdoSetname(this, name);
    }
    
    /**
     * Gives each of the six lists its own empty ArrayList, so getters on a domain built by the
     * two-argument constructor return empty, non-null lists. No list is shared with any other
     * domain.
     */
    protected void init() {
        jdoSetpolicies(this, new ArrayList());
        jdoSetusers(this, new ArrayList());
        jdoSetsubdomains(this, new ArrayList());
        jdoSetdomainExecs(this, new ArrayList());
        jdoSetdomainAdmins(this, new ArrayList());
        jdoSetdomainManagers(this, new ArrayList());
    }
    
    /**
     * Returns the globally unique identifier for this domain
     */
    public String getID() {
        // Goes through jdoGetid. It reads the field directly when jdoFlags is 0 or below or when
        // no state manager is attached.
        return jdoGetid(this);
    }
    
    public void setID(String id) {
        jdoSetid(this, id);
    }
    
    public String getName() {
        return jdoGetname(this);
    }
    
    public void setName(String name) {
        jdoSetname(this, name);
    }
    
    /**
     * Returns the policy objects associated with this domain
     */
    public List getPolicies() {
        // Returns the list object itself rather than a copy, so callers that add or remove entries
        // change this domain's state.
        return jdoGetpolicies(this);
    }

    /**
     * Returns the users associated with this domain
     */
    public List getUsers() {
        return jdoGetusers(this);
    }
    
    /**
     * Do we contain the specified user?
     */
    public boolean hasUser(User u) {
        // Matching follows the equals method of the stored elements, because List.contains
        // compares each entry with equals.
        return jdoGetusers(this).contains(u);
    }
    
    /**
     * Returns the domain execs associated with this domain
     */
    public List getDomainExecs() {
        return jdoGetdomainExecs(this);
    }
    
    /**
     * Returns the domain admins associated with this domain
     */
    public List getDomainAdmins() {
        return jdoGetdomainAdmins(this);
    }
    
    /**
     * Returns the domain managers associated with this domain
     */
    public List getDomainManagers() {
        return jdoGetdomainManagers(this);
    }
    
    /**
     * Returns the sub domains associated with this domain
     */
    public List getSubDomains() {
        return jdoGetsubdomains(this);
    }

    /**
     * Derived only from getID(), matching equals, which compares nothing but the id. Two domains
     * with the same id and different names or lists therefore hash alike and compare equal.
     */
    public int hashCode() {
        int hc = 0;
        hc = HashCodeUtility.hashCode(hc,getID());
        return hc;
    }

    /**
     * Domains are equal if their identifiers are equal
     */
    public boolean equals(Object o) {
        if (o instanceof Domain) {
            Domain that = (Domain) o;
            
            // Name and lists play no part in the comparison. Any subclass instance with the same
            // id also passes the instanceof test.
            return this.getID().equals(that.getID());
        } else
            return false;
    }
    
    /**
     * The write order is a contract with readExternal: version, id, name, then policies, users,
     * subdomains, execs, admins and managers. writeUTF cannot write a null string, so id and name
     * must be set before a domain is written.
     */
    public void writeExternal(ObjectOutput out) throws IOException {
        out.writeLong(localSerialVersionUID);
        out.writeUTF(jdoGetid(this));
        out.writeUTF(jdoGetname(this));
        SerializableUtility.writeCollection(out,jdoGetpolicies(this));
        SerializableUtility.writeCollection(out,jdoGetusers(this));
        SerializableUtility.writeCollection(out,jdoGetsubdomains(this));
        SerializableUtility.writeCollection(out,jdoGetdomainExecs(this));
        SerializableUtility.writeCollection(out,jdoGetdomainAdmins(this));
        SerializableUtility.writeCollection(out,jdoGetdomainManagers(this));
    }
    
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        // Consumes the version long so the stream lines up with the id that follows; the value
        // read is discarded.
        in.readLong();
        // A failure after the version is logged and then thrown to the caller, so a partly read
        // domain is never handed back as complete.
        try {
            jdoSetid(this, in.readUTF());
            jdoSetname(this, in.readUTF());
            // Each cast assumes readCollection returned a List. Any other type raises
            // ClassCastException, which the catch below wraps in an IOException.
            jdoSetpolicies(this, (List) SerializableUtility.readCollection(in));
            jdoSetusers(this, (List) SerializableUtility.readCollection(in));
            jdoSetsubdomains(this, (List) SerializableUtility.readCollection(in));
            jdoSetdomainExecs(this, (List) SerializableUtility.readCollection(in));
            jdoSetdomainAdmins(this, (List) SerializableUtility.readCollection(in));
            jdoSetdomainManagers(this, (List) SerializableUtility.readCollection(in));
        }
        catch (Exception e) {
            logger.error("ReadExternal Error",e);
            // IOException and ClassNotFoundException are rethrown unchanged, so callers see the
            // same types readExternal declares.
            if (e instanceof IOException) {
                throw (IOException) e;
            }
            if (e instanceof ClassNotFoundException) {
                throw (ClassNotFoundException) e;
            }
            // Any other failure, for example the ClassCastException from a cast above, becomes an
            // IOException. initCause keeps the original exception as its cause.
            IOException ioe = new IOException("ReadExternal Error");
            ioe.initCause(e);
            throw ioe;
        }
    }
    

    /** Generated JDO persistence capable code begins here. **/

    private static final int jdoInheritedFieldCount = 0;
    /**
     * The position of each name is that field's number: domainAdmins is 0 and users is 7. The
     * switches and accessor helpers below use the same numbering.
     */
    private static final String[] jdoFieldNames = { "domainAdmins",
            "domainExecs",
            "domainManagers",
            "id",
            "name",
            "policies",
            "subdomains",
            "users"
    };

    /**
     * Parallel to jdoFieldNames: entry i is the declared type of field i, giving three Lists, two
     * Strings and three more Lists.
     */
    private static final Class[] jdoFieldTypes = { loadClass("java.util.List"),
            loadClass("java.util.List"),
            loadClass("java.util.List"),
            loadClass("java.lang.String"),
            loadClass("java.lang.String"),
            loadClass("java.util.List"),
            loadClass("java.util.List"),
            loadClass("java.util.List")
    };

    /**
     * The list fields are marked MEDIATE_READ and MEDIATE_WRITE, while id and name are marked
     * CHECK_READ and CHECK_WRITE. That split matches the helpers below: only the id and name
     * helpers test jdoFlags before turning to the state manager.
     */
    private static final byte[] jdoFieldFlags = { PersistenceCapable.MEDIATE_READ | PersistenceCapable.MEDIATE_WRITE,
            PersistenceCapable.MEDIATE_READ | PersistenceCapable.MEDIATE_WRITE,
            PersistenceCapable.MEDIATE_READ | PersistenceCapable.MEDIATE_WRITE,
            PersistenceCapable.CHECK_READ | PersistenceCapable.CHECK_WRITE,
            PersistenceCapable.CHECK_READ | PersistenceCapable.CHECK_WRITE,
            PersistenceCapable.MEDIATE_READ | PersistenceCapable.MEDIATE_WRITE,
            PersistenceCapable.MEDIATE_READ | PersistenceCapable.MEDIATE_WRITE,
            PersistenceCapable.MEDIATE_READ | PersistenceCapable.MEDIATE_WRITE
    };

    /**
     * Null because Domain has no persistence-capable superclass, which is also why
     * jdoInheritedFieldCount is 0.
     */
    private static final Class jdoPersistenceCapableSuperclass = null;

    /**
     * Transient, so default serialization never writes the manager. Null means the accessors treat
     * this as a plain object.
     */
    protected transient StateManager jdoStateManager;
    /**
     * Starts at 0. It is set to 1 by jdoNewInstance, reset to 0 by clone, and replaced by whatever
     * the manager returns in jdoReplaceFlags. jdoGetid and jdoGetname skip the manager whenever it
     * is 0 or below.
     */
    protected transient byte jdoFlags;

    static {
        // Runs once at class load. It hands the field tables and a prototype built by the
        // no-argument constructor to JDOImplHelper, which can then create instances through
        // jdoNewInstance.
        JDOImplHelper.registerClass(loadClass("com.caltavel.user.Domain"), jdoFieldNames,
                jdoFieldTypes, jdoFieldFlags,
                jdoPersistenceCapableSuperclass, new Domain());
    }

    /**
     * Turns the checked ClassNotFoundException into NoClassDefFoundError. The static initializers
     * that call this cannot throw checked exceptions.
     */
    static Class loadClass(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    /**
     * Sets flags to 1 so jdoGetid and jdoGetname consult the new manager instead of returning
     * their raw fields.
     */
    public PersistenceCapable jdoNewInstance(StateManager stateManager) {
        Domain domain = new Domain();
        domain.jdoStateManager = stateManager;
        domain.jdoFlags = 1;
        return domain;
    }

    public PersistenceCapable jdoNewInstance(StateManager stateManager, Object oid) {
        Domain domain = new Domain();
        domain.jdoStateManager = stateManager;
        domain.jdoFlags = 1;
        return domain;
    }

    /**
     * Requires this instance to have a manager and the other instance to share that same manager;
     * otherwise it throws IllegalArgumentException. A non-Domain argument fails the cast with
     * ClassCastException.
     */
    public void jdoCopyFields(Object other, int[] fieldNumbers) {
        if (this.jdoStateManager == null) {
            throw new IllegalArgumentException();
        }
        Domain otherDomain = (Domain) other;
        if (this.jdoStateManager != otherDomain.jdoStateManager) {
            throw new IllegalArgumentException();
        }
        for (int i = 0; i < fieldNumbers.length; i++) {
            jdoCopyField(otherDomain, fieldNumbers[i]);
        }
    }

    /**
     * Subtracting jdoInheritedFieldCount (0) leaves the local field number. Only references are
     * copied, so both domains end up holding the same List objects. A number outside 0 to 7 throws
     * IllegalArgumentException.
     */
    protected final void jdoCopyField(Domain other, int fieldNumber) {
        switch (fieldNumber - jdoInheritedFieldCount) {
            case 0:
                this.domainAdmins = other.domainAdmins;
                break;
            case 1:
                this.domainExecs = other.domainExecs;
                break;
            case 2:
                this.domainManagers = other.domainManagers;
                break;
            case 3:
                this.id = other.id;
                break;
            case 4:
                this.name = other.name;
                break;
            case 5:
                this.policies = other.policies;
                break;
            case 6:
                this.subdomains = other.subdomains;
                break;
            case 7:
                this.users = other.users;
                break;
            default:
                throw new IllegalArgumentException();
        }
    }

    /**
     * Lets an attached manager act through preSerialize before defaultWriteObject writes the
     * non-transient fields.
     */
    private void writeObject(ObjectOutputStream stream) throws IOException {
        jdoPreSerialize();
        stream.defaultWriteObject();
    }

    protected static int jdoGetManagedFieldCount() {
        // Equals the number of entries in jdoFieldNames, jdoFieldTypes and jdoFieldFlags.
        return 8;
    }

    /**
     * Reads the raw field when no manager is attached or when the manager reports field 0 as
     * loaded. Otherwise the manager's getObjectField supplies the value, and the current field
     * contents are passed along.
     */
    private static final List jdoGetdomainAdmins(Domain domain) {
        StateManager stateManager;
        if ((stateManager = domain.jdoStateManager) == null) {
            return domain.domainAdmins;
        }
        int i;
        if (stateManager.isLoaded(domain, (i = jdoInheritedFieldCount + 0))) {
            return domain.domainAdmins;
        }
        return (List) stateManager.getObjectField(domain, i, domain.domainAdmins);
    }

    /**
     * With a manager attached, the field is not assigned here. The manager receives the old value,
     * read through the getter so it may be loaded first, together with the new list. Without a
     * manager the field is assigned directly.
     */
    private static final void jdoSetdomainAdmins(Domain domain, List list) {
        if (domain.jdoStateManager != null) {
            domain.jdoStateManager.setObjectField(domain, jdoInheritedFieldCount + 0, jdoGetdomainAdmins(domain), list);
            return;
        }
        domain.domainAdmins = list;
    }

    /**
     * Same pattern as jdoGetdomainAdmins, for field number 1.
     */
    private static final List jdoGetdomainExecs(Domain domain) {
        StateManager stateManager;
        if ((stateManager = domain.jdoStateManager) == null) {
            return domain.domainExecs;
        }
        int i;
        if (stateManager.isLoaded(domain, (i = jdoInheritedFieldCount + 1))) {
            return domain.domainExecs;
        }
        return (List) stateManager.getObjectField(domain, i, domain.domainExecs);
    }

    /**
     * Same pattern as jdoSetdomainAdmins, for field number 1.
     */
    private static final void jdoSetdomainExecs(Domain domain, List list) {
        if (domain.jdoStateManager != null) {
            domain.jdoStateManager.setObjectField(domain, jdoInheritedFieldCount + 1, jdoGetdomainExecs(domain), list);
            return;
        }
        domain.domainExecs = list;
    }

    /**
     * Same pattern as jdoGetdomainAdmins, for field number 2.
     */
    private static final List jdoGetdomainManagers(Domain domain) {
        StateManager stateManager;
        if ((stateManager = domain.jdoStateManager) == null) {
            return domain.domainManagers;
        }
        int i;
        if (stateManager.isLoaded(domain, (i = jdoInheritedFieldCount + 2))) {
            return domain.domainManagers;
        }
        return (List) stateManager.getObjectField(domain, i, domain.domainManagers);
    }

    /**
     * Same pattern as jdoSetdomainAdmins, for field number 2.
     */
    private static final void jdoSetdomainManagers(Domain domain, List list) {
        if (domain.jdoStateManager != null) {
            domain.jdoStateManager.setObjectField(domain, jdoInheritedFieldCount + 2, jdoGetdomainManagers(domain), list);
            return;
        }
        domain.domainManagers = list;
    }

    /**
     * Unlike the list getters, this checks jdoFlags first. Any value of 0 or below returns the
     * field without asking the manager, while flags of 1 go on to the loaded check for field 3.
     */
    private static final String jdoGetid(Domain domain) {
        if (domain.jdoFlags <= 0) {
            return domain.id;
        }
        StateManager stateManager;
        if ((stateManager = domain.jdoStateManager) == null) {
            return domain.id;
        }
        int i;
        if (stateManager.isLoaded(domain, (i = jdoInheritedFieldCount + 3))) {
            return domain.id;
        }
        return stateManager.getStringField(domain, i, domain.id);
    }

    /**
     * Writes the field directly only when flags are exactly 0 or no manager is attached. Otherwise
     * setStringField receives the old id, read through jdoGetid, and the new one.
     */
    private static final void jdoSetid(Domain domain, String value) {
        if ((domain.jdoFlags == 0) || (domain.jdoStateManager == null)) {
            domain.id = value;
            return;
        }
        domain.jdoStateManager.setStringField(domain, jdoInheritedFieldCount + 3, jdoGetid(domain), value);
    }

    /**
     * Same flag-first pattern as jdoGetid, for field number 4.
     */
    private static final String jdoGetname(Domain domain) {
        if (domain.jdoFlags <= 0) {
            return domain.name;
        }
        StateManager stateManager;
        if ((stateManager = domain.jdoStateManager) == null) {
            return domain.name;
        }
        int i;
        if (stateManager.isLoaded(domain, (i = jdoInheritedFieldCount + 4))) {
            return domain.name;
        }
        return stateManager.getStringField(domain, i, domain.name);
    }

    /**
     * Same pattern as jdoSetid, for field number 4.
     */
    private static final void jdoSetname(Domain domain, String value) {
        if ((domain.jdoFlags == 0) || (domain.jdoStateManager == null)) {
            domain.name = value;
            return;
        }
        domain.jdoStateManager.setStringField(domain, jdoInheritedFieldCount + 4, jdoGetname(domain), value);
    }

    /**
     * Same pattern as jdoGetdomainAdmins, for field number 5.
     */
    private static final List jdoGetpolicies(Domain domain) {
        StateManager stateManager;
        if ((stateManager = domain.jdoStateManager) == null) {
            return domain.policies;
        }
        int i;
        if (stateManager.isLoaded(domain, (i = jdoInheritedFieldCount + 5))) {
            return domain.policies;
        }
        return (List) stateManager.getObjectField(domain, i, domain.policies);
    }

    /**
     * Same pattern as jdoSetdomainAdmins, for field number 5.
     */
    private static final void jdoSetpolicies(Domain domain, List list) {
        if (domain.jdoStateManager != null) {
            domain.jdoStateManager.setObjectField(domain, jdoInheritedFieldCount + 5, jdoGetpolicies(domain), list);
            return;
        }
        domain.policies = list;
    }

    /**
     * Same pattern as jdoGetdomainAdmins, for field number 6.
     */
    private static final List jdoGetsubdomains(Domain domain) {
        StateManager stateManager;
        if ((stateManager = domain.jdoStateManager) == null) {
            return domain.subdomains;
        }
        int i;
        if (stateManager.isLoaded(domain, (i = jdoInheritedFieldCount + 6))) {
            return domain.subdomains;
        }
        return (List) stateManager.getObjectField(domain, i, domain.subdomains);
    }

    /**
     * Same pattern as jdoSetdomainAdmins, for field number 6.
     */
    private static final void jdoSetsubdomains(Domain domain, List list) {
        if (domain.jdoStateManager != null) {
            domain.jdoStateManager.setObjectField(domain, jdoInheritedFieldCount + 6, jdoGetsubdomains(domain), list);
            return;
        }
        domain.subdomains = list;
    }

    /**
     * Same pattern as jdoGetdomainAdmins, for field number 7; hasUser and getUsers both read
     * through here.
     */
    private static final List jdoGetusers(Domain domain) {
        StateManager stateManager;
        if ((stateManager = domain.jdoStateManager) == null) {
            return domain.users;
        }
        int i;
        if (stateManager.isLoaded(domain, (i = jdoInheritedFieldCount + 7))) {
            return domain.users;
        }
        return (List) stateManager.getObjectField(domain, i, domain.users);
    }

    /**
     * Same pattern as jdoSetdomainAdmins, for field number 7.
     */
    private static final void jdoSetusers(Domain domain, List list) {
        if (domain.jdoStateManager != null) {
            domain.jdoStateManager.setObjectField(domain, jdoInheritedFieldCount + 7, jdoGetusers(domain), list);
            return;
        }
        domain.users = list;
    }

    /**
     * The manager pushes a value into one raw field, bypassing the jdoSet helpers. It dereferences
     * jdoStateManager, so a manager must be attached. A number outside 0 to 7 throws
     * IllegalArgumentException.
     */
    public void jdoReplaceField(int fieldNumber) {
        switch (fieldNumber - jdoInheritedFieldCount) {
            case 0:
                this.domainAdmins = ((List) this.jdoStateManager.replacingObjectField(this, fieldNumber));
                break;
            case 1:
                this.domainExecs = ((List) this.jdoStateManager.replacingObjectField(this, fieldNumber));
                break;
            case 2:
                this.domainManagers = ((List) this.jdoStateManager.replacingObjectField(this, fieldNumber));
                break;
            case 3:
                this.id = this.jdoStateManager.replacingStringField(this, fieldNumber);
                break;
            case 4:
                this.name = this.jdoStateManager.replacingStringField(this, fieldNumber);
                break;
            case 5:
                this.policies = ((List) this.jdoStateManager.replacingObjectField(this, fieldNumber));
                break;
            case 6:
                this.subdomains = ((List) this.jdoStateManager.replacingObjectField(this, fieldNumber));
                break;
            case 7:
                this.users = ((List) this.jdoStateManager.replacingObjectField(this, fieldNumber));
                break;
            default:
                throw new IllegalArgumentException();
        }
    }

    /**
     * The reverse of jdoReplaceField: hands the raw value of one field to the manager without
     * going through any getter.
     */
    public void jdoProvideField(int fieldNumber) {
        switch (fieldNumber - jdoInheritedFieldCount) {
            case 0:
                this.jdoStateManager.providedObjectField(this, fieldNumber, this.domainAdmins);
                break;
            case 1:
                this.jdoStateManager.providedObjectField(this, fieldNumber, this.domainExecs);
                break;
            case 2:
                this.jdoStateManager.providedObjectField(this, fieldNumber, this.domainManagers);
                break;
            case 3:
                this.jdoStateManager.providedStringField(this, fieldNumber, this.id);
                break;
            case 4:
                this.jdoStateManager.providedStringField(this, fieldNumber, this.name);
                break;
            case 5:
                this.jdoStateManager.providedObjectField(this, fieldNumber, this.policies);
                break;
            case 6:
                this.jdoStateManager.providedObjectField(this, fieldNumber, this.subdomains);
                break;
            case 7:
                this.jdoStateManager.providedObjectField(this, fieldNumber, this.users);
                break;
            default:
                throw new IllegalArgumentException();
        }
    }

    /**
     * Object.clone copies shallowly, so the copy shares the original's lists. Its manager is
     * cleared and its flags are set to 0, so every accessor on the copy reads and writes fields
     * directly.
     */
    protected Object clone() throws CloneNotSupportedException {
        Object copy = super.clone();
        if ((copy instanceof Domain)) {
            ((Domain) copy).jdoStateManager = null;
            ((Domain) copy).jdoFlags = 0;
        }
        return copy;
    }

    /**
     * Does nothing when no manager is attached.
     */
    protected final void jdoPreSerialize() {
        StateManager stateManager = this.jdoStateManager;
        if (stateManager != null) {
            stateManager.preSerialize(this);
        }
    }

    /**
     * Every jdoIs query returns false when no manager is attached and otherwise defers to the
     * manager.
     */
    public final boolean jdoIsPersistent() {
        StateManager stateManager = this.jdoStateManager;
        if (stateManager == null) {
            return false;
        }
        return stateManager.isPersistent(this);
    }

    public final boolean jdoIsTransactional() {
        StateManager stateManager = this.jdoStateManager;
        if (stateManager == null) {
            return false;
        }
        return stateManager.isTransactional(this);
    }

    public final boolean jdoIsNew() {
        StateManager stateManager = this.jdoStateManager;
        if (stateManager == null) {
            return false;
        }
        return stateManager.isNew(this);
    }

    public final boolean jdoIsDirty() {
        StateManager stateManager = this.jdoStateManager;
        if (stateManager == null) {
            return false;
        }
        return stateManager.isDirty(this);
    }

    public final boolean jdoIsDeleted() {
        StateManager stateManager = this.jdoStateManager;
        if (stateManager == null) {
            return false;
        }
        return stateManager.isDeleted(this);
    }

    /**
     * Null when no manager is attached.
     */
    public final Object jdoGetObjectId() {
        StateManager stateManager = this.jdoStateManager;
        if (stateManager != null) {
            return stateManager.getObjectId(this);
        }
        return null;
    }

    public final Object jdoGetTransactionalObjectId() {
        StateManager stateManager = this.jdoStateManager;
        if (stateManager != null) {
            return stateManager.getTransactionalObjectId(this);
        }
        return null;
    }

    /**
     * Null when no manager is attached.
     */
    public final PersistenceManager jdoGetPersistenceManager() {
        StateManager stateManager = this.jdoStateManager;
        if (stateManager == null) {
            return null;
        }
        return stateManager.getPersistenceManager(this);
    }

    /**
     * Synchronized so concurrent replacements are serialized. An attached manager decides the
     * replacement, and its return value becomes the new manager. With none attached, the argument
     * is taken as is.
     */
    public synchronized final void jdoReplaceStateManager(StateManager stateManager) {
        if (this.jdoStateManager != null) {
            this.jdoStateManager = this.jdoStateManager.replacingStateManager(this, stateManager);
            return;
        }
        this.jdoStateManager = stateManager;
    }

    /**
     * Leaves jdoFlags unchanged when no manager is attached.
     */
    public final void jdoReplaceFlags() {
        StateManager stateManager = this.jdoStateManager;
        if (stateManager != null) {
            this.jdoFlags = stateManager.replacingFlags(this);
        }
    }

    /**
     * Does nothing when no manager is attached.
     */
    public final void jdoMakeDirty(String fieldName) {
        StateManager stateManager = this.jdoStateManager;
        if (stateManager != null) {
            stateManager.makeDirty(this, fieldName);
        }
    }

    /**
     * Provides fields in array order. An invalid number throws after the earlier fields have
     * already been handed over.
     */
    public final void jdoProvideFields(int[] fieldNumbers) {
        for (int i = 0; i < fieldNumbers.length; i++) {
            jdoProvideField(fieldNumbers[i]);
        }
    }

    /**
     * Replaces fields in array order. An invalid number throws after the earlier fields have
     * already been replaced.
     */
    public final void jdoReplaceFields(int[] fieldNumbers) {
        for (int i = 0; i < fieldNumbers.length; i++) {
            jdoReplaceField(fieldNumbers[i]);
        }
    }

    public Object jdoNewObjectIdInstance() {
        return null;
    }

    /**
     * Builds the object id from its string form.
     */
    // JDO 2 and later ask for these two as well: the version comes from the state manager,
    // and an instance is never detached.
    public Object jdoGetVersion() { return jdoStateManager == null ? null : jdoStateManager.getVersion(this); }

    public boolean jdoIsDetached() { return false; }

    /**
     * Parses the string form through OID.valueOf; an argument that is not a String fails the cast
     * with ClassCastException.
     */
    public Object jdoNewObjectIdInstance(Object oid) {
        return OID.valueOf((String) oid);
    }

    public void jdoCopyKeyFieldsToObjectId(Object oid) {
    }

    public void jdoCopyKeyFieldsToObjectId(PersistenceCapable.ObjectIdFieldSupplier supplier, Object oid) {
    }

    public void jdoCopyKeyFieldsFromObjectId(PersistenceCapable.ObjectIdFieldConsumer consumer, Object oid) {
    }

    /** Generated JDO persistence capable code ends here. **/
}
