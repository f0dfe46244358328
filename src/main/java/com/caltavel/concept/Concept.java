/*
 * Base of every persistent concept. It holds the shared fields and their accessors, finds the
 * governing ACL through the chain of locations, defines equality by ID and serializes through
 * Externalizable. It also implements the JDO PersistenceCapable contract itself. Every field read
 * and write goes through a static jdoGet/jdoSet pair: with no state manager attached the pair uses
 * the field directly, otherwise it defers to the StateManager with a fixed field number from 0 to
 * 21, so the store can load fields lazily and track changes. The static block registers the names,
 * types and flags behind those numbers, and jdoCopyField, jdoReplaceField and jdoProvideField
 * switch on the same numbers.
 */
package com.caltavel.concept;

import com.caltavel.IdentifiableItem;
import com.caltavel.concept.keyword.KeywordTemplate;
import com.caltavel.security.Principal;
import com.caltavel.security.acl.AccessControlledItem;
import com.caltavel.security.acl.Acl;
import com.caltavel.security.acl.AclEntryFactory;
import com.caltavel.security.acl.AclFactory;
import com.caltavel.security.acl.Permissions;
import com.caltavel.util.HashCodeUtility;
import com.fenvedex.jdo.OID;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.jdo.JDOFatalUserException;
import javax.jdo.PersistenceManager;
import javax.jdo.spi.JDOImplHelper;
import javax.jdo.spi.PersistenceCapable;
import javax.jdo.spi.StateManager;

/**
 * The persistent superclass of every concept (Project, Task, Document, Remark, Line, Child,
 * Relationship, Trash). It holds what all concepts share: identity, title and description, the
 * document path, dates, priority, the access control list, keywords, layout, visual properties
 * and the lists of locations (the concepts this one is found in), tasks, remarks, relationships,
 * alarms and alerts. Each subclass adds its type code, extension and size.
 */
public abstract class Concept implements AccessControlledItem, IdentifiableItem, Externalizable, PersistenceCapable {
    /**
     * Used by standard serialization; localSerialVersionUID is the version that writeExternal
     * writes first and readExternal reads without checking.
     */
    public static final long serialVersionUID = 1L;
    public static final long localSerialVersionUID = 1L;

    /** Names of the priority levels 0, 1 and 2. */
    private static final String[] PRIORITY_LEVEL_NAMES = { "Low", "Medium", "High" };

    /**
     * The identity: equals and hashCode use only this, and a concept whose ID is null equals only
     * itself.
     */
    protected String id;
    protected String title;
    protected String description;
    protected String documentPath;
    /**
     * The constructors that take no dates fill the created and modified dates from
     * System.currentTimeMillis, that is milliseconds since the epoch.
     */
    protected long createdDate;
    protected long modifiedDate;
    protected long startDate;
    protected long dueDate;
    protected long completionDate;
    protected long lastViewedDate;
    /**
     * Levels 0 to 2 have names in getPriorityLevelName; any other int is kept and shown as its
     * number.
     */
    protected int priorityLevel;
    protected boolean isRecurrence;
    /**
     * Null means this concept has no ACL of its own and is governed by a location's ACL, as getAcl
     * resolves it.
     */
    protected Acl acl;
    protected KeywordTemplate keywords;
    protected Layout layout;
    /**
     * Changed in place by putVisualProperty, which is why that method marks the field dirty.
     */
    protected Map visualProperties;
    /**
     * Walked by inTrash and by the ACL lookup; a location of type 1000 puts the concept in the
     * trash and never governs its access.
     */
    protected ConceptTemplate locations;
    protected ConceptTemplate tasks;
    protected ConceptTemplate remarks;
    protected ConceptTemplate relationships;
    /**
     * Like the other lists, alarms and alerts are not written by writeExternal.
     */
    protected List alarms;
    protected List alerts;

    /**
     * Creates an empty concept. Every list starts empty and the layout is the identity, so a
     * concept can take children, tasks and locations right away.
     */
    public Concept() {
        // When the constructor runs, jdoStateManager is still null, so each setter assigns its
        // field directly. Numeric fields stay 0 and the ACL stays null, so a new concept is
        // governed by its locations until it gets an ACL.
        jdoSettitle(this, "");
        jdoSetdescription(this, "");
        jdoSetdocumentPath(this, "");
        jdoSetkeywords(this, new KeywordTemplate());
        jdoSetlayout(this, new Layout());
        jdoSetvisualProperties(this, new HashMap());
        jdoSetlocations(this, new ConceptTemplate());
        jdoSettasks(this, new ConceptTemplate());
        jdoSetremarks(this, new ConceptTemplate());
        jdoSetrelationships(this, new ConceptTemplate());
        jdoSetalarms(this, new ArrayList());
        jdoSetalerts(this, new ArrayList());
    }

    /**
     * Copies the source's ID, text, dates, priority and recurrence, and takes copies of its ACL,
     * keywords, layout and visual properties. The copy is found nowhere yet: its locations, tasks,
     * remarks, relationships, alarms and alerts start empty.
     */
    public Concept(Concept source) {
        // this() first installs fresh empty collections, which the copy keeps, so it is found in
        // no location; the ID is shared, so equals treats the copy as the same concept as the
        // source.
        this();
        jdoSetid(this, jdoGetid(source));
        jdoSettitle(this, jdoGettitle(source));
        jdoSetdescription(this, jdoGetdescription(source));
        jdoSetdocumentPath(this, jdoGetdocumentPath(source));
        jdoSetcreatedDate(this, jdoGetcreatedDate(source));
        jdoSetmodifiedDate(this, jdoGetmodifiedDate(source));
        jdoSetstartDate(this, jdoGetstartDate(source));
        jdoSetdueDate(this, jdoGetdueDate(source));
        jdoSetcompletionDate(this, jdoGetcompletionDate(source));
        jdoSetlastViewedDate(this, jdoGetlastViewedDate(source));
        jdoSetpriorityLevel(this, jdoGetpriorityLevel(source));
        jdoSetisRecurrence(this, jdoGetisRecurrence(source));
        Acl sourceAcl = jdoGetacl(source);
        // A null source ACL stays null; with no locations yet, getAcl on such a copy returns null
        // until it is placed somewhere or given an ACL.
        jdoSetacl(this, sourceAcl == null ? null : AclFactory.createAcl(sourceAcl));
        // When the source's value is null, the copy keeps the fresh empty object from this()
        // instead.
        if (jdoGetkeywords(source) != null) jdoSetkeywords(this, new KeywordTemplate(jdoGetkeywords(source)));
        if (jdoGetlayout(source) != null) jdoSetlayout(this, new Layout(jdoGetlayout(source)));
        if (jdoGetvisualProperties(source) != null) jdoSetvisualProperties(this, new HashMap(jdoGetvisualProperties(source)));
    }

    /** Creates a concept with the given ID, created and modified now. */
    public Concept(String id) {
        this(id, "");
    }

    public Concept(String id, String title) {
        // The two dates come from two separate clock reads, so they can differ by a millisecond.
        this(id, title, "", "", System.currentTimeMillis(), System.currentTimeMillis());
    }

    /**
     * Priority, the other dates and recurrence keep their defaults of zero and false.
     */
    public Concept(String id, String title, String description, String documentPath, long createdDate, long modifiedDate) {
        this();
        jdoSetid(this, id);
        jdoSettitle(this, title);
        jdoSetdescription(this, description);
        jdoSetdocumentPath(this, documentPath);
        jdoSetcreatedDate(this, createdDate);
        jdoSetmodifiedDate(this, modifiedDate);
    }

    /** The concept type code (1000 trash, 1001 project, 1002 document, ...). */
    public abstract int getType();

    public abstract void setType(int type);

    public abstract long getSize();

    public abstract void setSize(long size);

    public abstract String getExt();

    public abstract void setExt(String ext);

    /** The type as it is shown to the user. */
    public abstract String typeToString();

    public String getID() { return jdoGetid(this); }

    public void setID(String id) { jdoSetid(this, id); }

    public String getTitle() { return jdoGettitle(this); }

    public void setTitle(String title) { jdoSettitle(this, title); }

    public String getDescription() { return jdoGetdescription(this); }

    public void setDescription(String description) { jdoSetdescription(this, description); }

    public String getDocumentPath() { return jdoGetdocumentPath(this); }

    public void setDocumentPath(String documentPath) { jdoSetdocumentPath(this, documentPath); }

    public long getCreatedDate() { return jdoGetcreatedDate(this); }

    public void setCreatedDate(long date) { jdoSetcreatedDate(this, date); }

    public long getModifiedDate() { return jdoGetmodifiedDate(this); }

    public void setModifiedDate(long date) { jdoSetmodifiedDate(this, date); }

    public long getStartDate() { return jdoGetstartDate(this); }

    public void setStartDate(long date) { jdoSetstartDate(this, date); }

    public long getDueDate() { return jdoGetdueDate(this); }

    public void setDueDate(long date) { jdoSetdueDate(this, date); }

    public long getCompletionDate() { return jdoGetcompletionDate(this); }

    public void setCompletionDate(long date) { jdoSetcompletionDate(this, date); }

    public long getLastViewedDate() { return jdoGetlastViewedDate(this); }

    public void setLastViewedDate(long date) { jdoSetlastViewedDate(this, date); }

    public int getPriorityLevel() { return jdoGetpriorityLevel(this); }

    public void setPriorityLevel(int priorityLevel) { jdoSetpriorityLevel(this, priorityLevel); }

    /** "Low", "Medium" or "High" for the levels 0, 1 and 2; any other level as its number. */
    public String getPriorityLevelName() {
        int level = jdoGetpriorityLevel(this);
        // For example level 2 gives "High", and 5 or -1 give "5" or "-1".
        return (level >= 0 && level < PRIORITY_LEVEL_NAMES.length) ? PRIORITY_LEVEL_NAMES[level] : String.valueOf(level);
    }

    public boolean isRecurrence() { return jdoGetisRecurrence(this); }

    public void setIsRecurrence(boolean isRecurrence) { jdoSetisRecurrence(this, isRecurrence); }

    public KeywordTemplate getKeywords() { return jdoGetkeywords(this); }

    public void setKeywords(KeywordTemplate keywords) { jdoSetkeywords(this, keywords); }

    public Layout getLayout() { return jdoGetlayout(this); }

    public void setLayout(Layout layout) { jdoSetlayout(this, layout); }

    public Map getVisualProperties() { return jdoGetvisualProperties(this); }

    public void setVisualProperties(Map visualProperties) { jdoSetvisualProperties(this, visualProperties); }

    public void putVisualProperty(String key, String value) {
        jdoGetvisualProperties(this).put(key, value);
        // The map is changed in place, so the field is marked dirty for the store to write it.
        jdoMakeDirty("visualProperties");
    }

    public String getVisualProperty(String key) {
        // The value is cast to String, so a map given through setVisualProperties that holds
        // another type throws ClassCastException here.
        return (String) jdoGetvisualProperties(this).get(key);
    }

    /** The concepts this concept is found in; index 0 is the one accessed last. */
    public ConceptTemplate getLocations() { return jdoGetlocations(this); }

    public void addLocation(Concept concept) { jdoGetlocations(this).add(concept); }

    public ConceptTemplate getTasks() { return jdoGettasks(this); }

    public void addTask(Task task) { jdoGettasks(this).add(task); }

    public ConceptTemplate getRemarks() { return jdoGetremarks(this); }

    public void addRemark(Remark remark) { jdoGetremarks(this).add(remark); }

    public ConceptTemplate getRelationships() { return jdoGetrelationships(this); }

    public void setRelationships(ConceptTemplate relationships) { jdoSetrelationships(this, relationships); }

    public void addRelationship(Relationship relationship) { jdoGetrelationships(this).add(relationship); }

    public List getAlarms() { return jdoGetalarms(this); }

    public List getAlerts() { return jdoGetalerts(this); }

    /**
     * A concept is in the trash when one of its locations is a trash can (type 1000): putting a
     * concept in a can adds the can to its locations, and restoring it removes the can again.
     */
    public boolean inTrash() {
        ConceptTemplate locations = jdoGetlocations(this);
        // Checks only the direct locations, not the locations of those locations.
        for (int i = 0, n = locations.size(); i < n; i++) {
            if (locations.get(i).getType() == 1000) return true;
        }
        return false;
    }

    /**
     * Copies the properties a user edits (title, description, dates, priority and recurrence) to
     * the given concept.
     */
    public void setThePropertiesTo(Concept concept) {
        // The ID, document path, created and modified dates, ACL, keywords and layout are not
        // copied.
        concept.setTitle(getTitle());
        concept.setDescription(getDescription());
        concept.setStartDate(getStartDate());
        concept.setDueDate(getDueDate());
        concept.setCompletionDate(getCompletionDate());
        concept.setPriorityLevel(getPriorityLevel());
        concept.setIsRecurrence(isRecurrence());
    }

    // Access control: a concept without an ACL of its own is governed by the ACL of the nearest
    // location that has one, last accessed location first.

    /** True if this concept has an ACL of its own. */
    public boolean hasAcl() { return jdoGetacl(this) != null; }

    /** The concept whose ACL governs this one: itself, a location that has an ACL, or itself when none does. */
    public Concept getLocationOfAcl() {
        Concept location = findLocationOfAcl(this, new ArrayList());
        return location == null ? this : location;
    }

    /**
     * Depth-first search in the order of the locations, so the last accessed location is tried
     * first; visited stops cycles in the location graph. When A has no ACL and sits in B, which
     * has none and sits in C, which has one, the result is C. It returns null when no reachable
     * location has an ACL.
     */
    private static Concept findLocationOfAcl(Concept concept, List visited) {
        if (concept.hasAcl()) return concept;
        visited.add(concept);
        ConceptTemplate locations = concept.getLocations();
        // A null locations list counts as no locations.
        for (int i = 0, n = locations == null ? 0 : locations.size(); i < n; i++) {
            Concept location = locations.get(i);
            // the trash (type 1000) holds items, it does not govern them
            if (location != null && location.getType() != 1000 && !visited.contains(location)) {
                Concept found = findLocationOfAcl(location, visited);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The ACL that governs this concept, or null when neither it nor a location has one. */
    public Acl getAcl() {
        Acl acl = jdoGetacl(this);
        if (acl != null) return acl;
        Concept location = getLocationOfAcl();
        // getLocationOfAcl returns this only when nothing has an ACL, so the result is null;
        // otherwise the location has its own ACL, and its getAcl returns it directly.
        return location == this ? null : location.getAcl();
    }

    public void setAcl(Acl acl) { jdoSetacl(this, acl); }

    /** A concept is public when its ACL grants someone besides the owner. */
    public boolean isPublic() {
        Acl acl = getAcl();
        // The owner's entry counts as one, so an ACL that lists only the owner makes the concept
        // not public.
        return acl != null && acl.getEntries() != null && acl.getEntries().length > 1;
    }

    /**
     * The methods from here on act on the governing ACL, which may belong to a location, so a
     * change also affects every concept governed by that location; each returns false when no ACL
     * governs the concept.
     */
    public boolean isOwner(String pid) {
        Acl acl = getAcl();
        return acl != null && acl.getOwner() != null && acl.isOwner(pid);
    }

    /**
     * Unlike its neighbours, this method does not require the ACL to have an owner before it adds
     * the entry.
     */
    public boolean addPrincipal(String opid, Principal p, Permissions permission) {
        Acl acl = getAcl();
        return acl != null && acl.addEntry(opid, AclEntryFactory.createAclEntry(p, permission));
    }

    public boolean setOwner(String opid, String pid) {
        Acl acl = getAcl();
        return acl != null && acl.getOwner() != null && acl.setOwner(opid, pid);
    }

    public boolean setPermissions(String opid, String pid, Permissions permission) {
        Acl acl = getAcl();
        return acl != null && acl.getOwner() != null && acl.setPermissions(opid, pid, permission);
    }

    /** False when no ACL governs the concept. */
    public boolean checkPermission(String pid, int permission) {
        Acl acl = getAcl();
        return acl != null && acl.checkPermission(pid, permission);
    }

    public boolean removeEntry(String opid, String pid) {
        Acl acl = getAcl();
        return acl != null && acl.getOwner() != null && acl.removeEntry(opid, pid);
    }

    /**
     * Concepts are the same concept when their IDs are equal; a String is compared with the ID.
     * A concept without an ID equals only itself.
     */
    public boolean equals(Object obj) {
        // Checks the same object first; the String case compares the given text with the ID, so
        // concept.equals("x") is true when the ID is "x".
        if (obj == this) return true;
        String id = getID();
        if (obj instanceof Concept) return id != null && id.equals(((Concept) obj).getID());
        if (obj instanceof String) return obj.equals(id);
        return false;
    }

    public int hashCode() {
        // Depends only on the ID, so the ID must not change while the concept is a key in a
        // hash-based collection.
        return HashCodeUtility.hashCode(0, getID());
    }

    /** Subclasses append their own fields right after this text. */
    public String toString() {
        // Ends with a space so that subclasses can append their fields.
        return getClass().getName() + "[ID=" + getID() + ",title=" + getTitle() + "] ";
    }

    /**
     * Writes the version, then the concept's own properties, ACL, keywords, layout and visual
     * properties; the lists of related concepts do not travel. Subclasses write their part after
     * this one, and readExternal reads in the same order.
     */
    public void writeExternal(ObjectOutput out) throws IOException {
        // Besides the lists of related concepts, lastViewedDate is not written either, so a
        // concept read back keeps what its constructor set for these fields.
        out.writeLong(localSerialVersionUID);
        out.writeObject(jdoGetid(this));
        out.writeObject(jdoGettitle(this));
        out.writeObject(jdoGetdescription(this));
        out.writeObject(jdoGetdocumentPath(this));
        out.writeLong(jdoGetcreatedDate(this));
        out.writeLong(jdoGetmodifiedDate(this));
        out.writeLong(jdoGetstartDate(this));
        out.writeLong(jdoGetdueDate(this));
        out.writeLong(jdoGetcompletionDate(this));
        out.writeInt(jdoGetpriorityLevel(this));
        out.writeBoolean(jdoGetisRecurrence(this));
        out.writeObject(jdoGetacl(this));
        out.writeObject(jdoGetkeywords(this));
        out.writeObject(jdoGetlayout(this));
        out.writeObject(jdoGetvisualProperties(this));
    }

    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        // Read only to move past the version, so the fields that follow line up.
        in.readLong(); // version, not checked
        jdoSetid(this, (String) in.readObject());
        jdoSettitle(this, (String) in.readObject());
        jdoSetdescription(this, (String) in.readObject());
        jdoSetdocumentPath(this, (String) in.readObject());
        jdoSetcreatedDate(this, in.readLong());
        jdoSetmodifiedDate(this, in.readLong());
        jdoSetstartDate(this, in.readLong());
        jdoSetdueDate(this, in.readLong());
        jdoSetcompletionDate(this, in.readLong());
        jdoSetpriorityLevel(this, in.readInt());
        jdoSetisRecurrence(this, in.readBoolean());
        // Null values that were written come back as null and replace the empty defaults the
        // constructor set.
        jdoSetacl(this, (Acl) in.readObject());
        jdoSetkeywords(this, (KeywordTemplate) in.readObject());
        jdoSetlayout(this, (Layout) in.readObject());
        jdoSetvisualProperties(this, (Map) in.readObject());
    }

    /*
     * Wrapper Code begin: the JDO enhancement of the persistent fields.
     */

    protected transient StateManager jdoStateManager;

    /**
     * Set through jdoReplaceFlags from the state manager. Getters of the checked fields (flag 5)
     * return the field directly when this is zero or less, and their setters assign directly only
     * when it is zero. Under the JDO standard, 0 is READ_WRITE_OK, -1 is READ_OK and 1 is
     * LOAD_REQUIRED.
     */
    protected transient byte jdoFlags;

    private static final int jdoInheritedFieldCount;
    private static final String[] jdoFieldNames;
    private static final Class[] jdoFieldTypes;
    private static final byte[] jdoFieldFlags;
    private static final Class jdoPersistenceCapableSuperclass;

    static {
        try {
            // Concept is the root of the hierarchy: its field numbers start at 0 and each subclass
            // numbers its own fields from jdoGetManagedFieldCount(). The order of these names fixes
            // the numbers used by every accessor and switch below.
            jdoInheritedFieldCount = 0;
            jdoPersistenceCapableSuperclass = null;
            // Field numbers are the positions in this list, ordered alphabetically: acl is 0 and
            // visualProperties is 21. Types and flags must follow the same order.
            jdoFieldNames = new String[] { "acl", "alarms", "alerts", "completionDate", "createdDate", "description", "documentPath", "dueDate", "id", "isRecurrence", "keywords", "lastViewedDate", "layout", "locations", "modifiedDate", "priorityLevel", "relationships", "remarks", "startDate", "tasks", "title", "visualProperties" };
            jdoFieldTypes = new Class[] {
                Class.forName("com.caltavel.security.acl.Acl"), Class.forName("java.util.List"), Class.forName("java.util.List"),
                Long.TYPE, Long.TYPE, Class.forName("java.lang.String"),
                Class.forName("java.lang.String"), Long.TYPE, Class.forName("java.lang.String"),
                Boolean.TYPE, Class.forName("com.caltavel.concept.keyword.KeywordTemplate"), Long.TYPE,
                Class.forName("com.caltavel.concept.Layout"), Class.forName("com.caltavel.concept.ConceptTemplate"), Long.TYPE,
                Integer.TYPE, Class.forName("com.caltavel.concept.ConceptTemplate"), Class.forName("com.caltavel.concept.ConceptTemplate"),
                Long.TYPE, Class.forName("com.caltavel.concept.ConceptTemplate"), Class.forName("java.lang.String"),
                Class.forName("java.util.Map")
            };
            // The object fields are mediated by the state manager (10); the others are checked (5).
            jdoFieldFlags = new byte[] { 10, 10, 10, 5, 5, 5, 5, 5, 5, 5, 10, 5, 10, 10, 5, 5, 10, 10, 5, 10, 5, 10 };
            // No prototype instance: the class is abstract, the subclasses register their own.
            JDOImplHelper.registerClass(Class.forName("com.caltavel.concept.Concept"), jdoFieldNames, jdoFieldTypes, jdoFieldFlags, jdoPersistenceCapableSuperclass, null);
        } catch (ClassNotFoundException e) {
            // Turning a missing class into NoClassDefFoundError makes the class fail to initialise
            // instead of working with half-set tables.
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    /**
     * Equals the length of jdoFieldNames. Adding a field here means updating this count, the three
     * tables above, an accessor pair and all three switches.
     */
    protected static int jdoGetManagedFieldCount() {
        return 22;
    }

    /**
     * Pattern of every object-field getter (flag 10): it ignores jdoFlags and returns the field
     * when no state manager is attached or the field is already loaded, else it asks the state
     * manager, passing the current value, which may load it from the store.
     */
    protected static final Acl jdoGetacl(Concept o) {
        StateManager sm = o.jdoStateManager;
        if (sm == null) return o.acl;
        if (sm.isLoaded(o, jdoInheritedFieldCount + 0)) return o.acl;
        return (Acl) sm.getObjectField(o, jdoInheritedFieldCount + 0, o.acl);
    }

    protected static final void jdoSetacl(Concept o, Acl v) {
        if (o.jdoStateManager == null) { o.acl = v; return; }
        // Pattern of every object-field setter: the old value is read through the getter, which
        // may load it, so the state manager gets both the old and the new value to record the
        // change.
        o.jdoStateManager.setObjectField(o, jdoInheritedFieldCount + 0, jdoGetacl(o), v);
    }

    protected static final List jdoGetalarms(Concept o) {
        StateManager sm = o.jdoStateManager;
        if (sm == null) return o.alarms;
        if (sm.isLoaded(o, jdoInheritedFieldCount + 1)) return o.alarms;
        return (List) sm.getObjectField(o, jdoInheritedFieldCount + 1, o.alarms);
    }

    protected static final void jdoSetalarms(Concept o, List v) {
        if (o.jdoStateManager == null) { o.alarms = v; return; }
        o.jdoStateManager.setObjectField(o, jdoInheritedFieldCount + 1, jdoGetalarms(o), v);
    }

    protected static final List jdoGetalerts(Concept o) {
        StateManager sm = o.jdoStateManager;
        if (sm == null) return o.alerts;
        if (sm.isLoaded(o, jdoInheritedFieldCount + 2)) return o.alerts;
        return (List) sm.getObjectField(o, jdoInheritedFieldCount + 2, o.alerts);
    }

    protected static final void jdoSetalerts(Concept o, List v) {
        if (o.jdoStateManager == null) { o.alerts = v; return; }
        o.jdoStateManager.setObjectField(o, jdoInheritedFieldCount + 2, jdoGetalerts(o), v);
    }

    protected static final long jdoGetcompletionDate(Concept o) {
        // Pattern of the checked getters (flag 5): jdoFlags decides first, so a readable instance
        // never calls the state manager for this field.
        if (o.jdoFlags <= 0) return o.completionDate;
        StateManager sm = o.jdoStateManager;
        if (sm == null) return o.completionDate;
        if (sm.isLoaded(o, jdoInheritedFieldCount + 3)) return o.completionDate;
        return sm.getLongField(o, jdoInheritedFieldCount + 3, o.completionDate);
    }

    protected static final void jdoSetcompletionDate(Concept o, long v) {
        // Pattern of the checked setters: a flag of 0 or a missing state manager writes directly;
        // any other flag routes the write through the state manager.
        if (o.jdoFlags == 0 || o.jdoStateManager == null) { o.completionDate = v; return; }
        o.jdoStateManager.setLongField(o, jdoInheritedFieldCount + 3, jdoGetcompletionDate(o), v);
    }

    protected static final long jdoGetcreatedDate(Concept o) {
        if (o.jdoFlags <= 0) return o.createdDate;
        StateManager sm = o.jdoStateManager;
        if (sm == null) return o.createdDate;
        if (sm.isLoaded(o, jdoInheritedFieldCount + 4)) return o.createdDate;
        return sm.getLongField(o, jdoInheritedFieldCount + 4, o.createdDate);
    }

    protected static final void jdoSetcreatedDate(Concept o, long v) {
        if (o.jdoFlags == 0 || o.jdoStateManager == null) { o.createdDate = v; return; }
        o.jdoStateManager.setLongField(o, jdoInheritedFieldCount + 4, jdoGetcreatedDate(o), v);
    }

    protected static final String jdoGetdescription(Concept o) {
        if (o.jdoFlags <= 0) return o.description;
        StateManager sm = o.jdoStateManager;
        if (sm == null) return o.description;
        if (sm.isLoaded(o, jdoInheritedFieldCount + 5)) return o.description;
        return sm.getStringField(o, jdoInheritedFieldCount + 5, o.description);
    }

    protected static final void jdoSetdescription(Concept o, String v) {
        if (o.jdoFlags == 0 || o.jdoStateManager == null) { o.description = v; return; }
        o.jdoStateManager.setStringField(o, jdoInheritedFieldCount + 5, jdoGetdescription(o), v);
    }

    protected static final String jdoGetdocumentPath(Concept o) {
        if (o.jdoFlags <= 0) return o.documentPath;
        StateManager sm = o.jdoStateManager;
        if (sm == null) return o.documentPath;
        if (sm.isLoaded(o, jdoInheritedFieldCount + 6)) return o.documentPath;
        return sm.getStringField(o, jdoInheritedFieldCount + 6, o.documentPath);
    }

    protected static final void jdoSetdocumentPath(Concept o, String v) {
        if (o.jdoFlags == 0 || o.jdoStateManager == null) { o.documentPath = v; return; }
        o.jdoStateManager.setStringField(o, jdoInheritedFieldCount + 6, jdoGetdocumentPath(o), v);
    }

    protected static final long jdoGetdueDate(Concept o) {
        if (o.jdoFlags <= 0) return o.dueDate;
        StateManager sm = o.jdoStateManager;
        if (sm == null) return o.dueDate;
        if (sm.isLoaded(o, jdoInheritedFieldCount + 7)) return o.dueDate;
        return sm.getLongField(o, jdoInheritedFieldCount + 7, o.dueDate);
    }

    protected static final void jdoSetdueDate(Concept o, long v) {
        if (o.jdoFlags == 0 || o.jdoStateManager == null) { o.dueDate = v; return; }
        o.jdoStateManager.setLongField(o, jdoInheritedFieldCount + 7, jdoGetdueDate(o), v);
    }

    /**
     * Field 8; equals and hashCode read the ID through here, so comparing managed concepts may
     * load it.
     */
    protected static final String jdoGetid(Concept o) {
        if (o.jdoFlags <= 0) return o.id;
        StateManager sm = o.jdoStateManager;
        if (sm == null) return o.id;
        if (sm.isLoaded(o, jdoInheritedFieldCount + 8)) return o.id;
        return sm.getStringField(o, jdoInheritedFieldCount + 8, o.id);
    }

    protected static final void jdoSetid(Concept o, String v) {
        if (o.jdoFlags == 0 || o.jdoStateManager == null) { o.id = v; return; }
        o.jdoStateManager.setStringField(o, jdoInheritedFieldCount + 8, jdoGetid(o), v);
    }

    protected static final boolean jdoGetisRecurrence(Concept o) {
        if (o.jdoFlags <= 0) return o.isRecurrence;
        StateManager sm = o.jdoStateManager;
        if (sm == null) return o.isRecurrence;
        if (sm.isLoaded(o, jdoInheritedFieldCount + 9)) return o.isRecurrence;
        return sm.getBooleanField(o, jdoInheritedFieldCount + 9, o.isRecurrence);
    }

    protected static final void jdoSetisRecurrence(Concept o, boolean v) {
        if (o.jdoFlags == 0 || o.jdoStateManager == null) { o.isRecurrence = v; return; }
        o.jdoStateManager.setBooleanField(o, jdoInheritedFieldCount + 9, jdoGetisRecurrence(o), v);
    }

    protected static final KeywordTemplate jdoGetkeywords(Concept o) {
        StateManager sm = o.jdoStateManager;
        if (sm == null) return o.keywords;
        if (sm.isLoaded(o, jdoInheritedFieldCount + 10)) return o.keywords;
        return (KeywordTemplate) sm.getObjectField(o, jdoInheritedFieldCount + 10, o.keywords);
    }

    protected static final void jdoSetkeywords(Concept o, KeywordTemplate v) {
        if (o.jdoStateManager == null) { o.keywords = v; return; }
        o.jdoStateManager.setObjectField(o, jdoInheritedFieldCount + 10, jdoGetkeywords(o), v);
    }

    protected static final long jdoGetlastViewedDate(Concept o) {
        if (o.jdoFlags <= 0) return o.lastViewedDate;
        StateManager sm = o.jdoStateManager;
        if (sm == null) return o.lastViewedDate;
        if (sm.isLoaded(o, jdoInheritedFieldCount + 11)) return o.lastViewedDate;
        return sm.getLongField(o, jdoInheritedFieldCount + 11, o.lastViewedDate);
    }

    protected static final void jdoSetlastViewedDate(Concept o, long v) {
        if (o.jdoFlags == 0 || o.jdoStateManager == null) { o.lastViewedDate = v; return; }
        o.jdoStateManager.setLongField(o, jdoInheritedFieldCount + 11, jdoGetlastViewedDate(o), v);
    }

    protected static final Layout jdoGetlayout(Concept o) {
        StateManager sm = o.jdoStateManager;
        if (sm == null) return o.layout;
        if (sm.isLoaded(o, jdoInheritedFieldCount + 12)) return o.layout;
        return (Layout) sm.getObjectField(o, jdoInheritedFieldCount + 12, o.layout);
    }

    protected static final void jdoSetlayout(Concept o, Layout v) {
        if (o.jdoStateManager == null) { o.layout = v; return; }
        o.jdoStateManager.setObjectField(o, jdoInheritedFieldCount + 12, jdoGetlayout(o), v);
    }

    /**
     * Field 13; inTrash and findLocationOfAcl call through here, so walking the chain of locations
     * may load each concept's list.
     */
    protected static final ConceptTemplate jdoGetlocations(Concept o) {
        StateManager sm = o.jdoStateManager;
        if (sm == null) return o.locations;
        if (sm.isLoaded(o, jdoInheritedFieldCount + 13)) return o.locations;
        return (ConceptTemplate) sm.getObjectField(o, jdoInheritedFieldCount + 13, o.locations);
    }

    protected static final void jdoSetlocations(Concept o, ConceptTemplate v) {
        if (o.jdoStateManager == null) { o.locations = v; return; }
        o.jdoStateManager.setObjectField(o, jdoInheritedFieldCount + 13, jdoGetlocations(o), v);
    }

    protected static final long jdoGetmodifiedDate(Concept o) {
        if (o.jdoFlags <= 0) return o.modifiedDate;
        StateManager sm = o.jdoStateManager;
        if (sm == null) return o.modifiedDate;
        if (sm.isLoaded(o, jdoInheritedFieldCount + 14)) return o.modifiedDate;
        return sm.getLongField(o, jdoInheritedFieldCount + 14, o.modifiedDate);
    }

    protected static final void jdoSetmodifiedDate(Concept o, long v) {
        if (o.jdoFlags == 0 || o.jdoStateManager == null) { o.modifiedDate = v; return; }
        o.jdoStateManager.setLongField(o, jdoInheritedFieldCount + 14, jdoGetmodifiedDate(o), v);
    }

    protected static final int jdoGetpriorityLevel(Concept o) {
        if (o.jdoFlags <= 0) return o.priorityLevel;
        StateManager sm = o.jdoStateManager;
        if (sm == null) return o.priorityLevel;
        if (sm.isLoaded(o, jdoInheritedFieldCount + 15)) return o.priorityLevel;
        return sm.getIntField(o, jdoInheritedFieldCount + 15, o.priorityLevel);
    }

    protected static final void jdoSetpriorityLevel(Concept o, int v) {
        if (o.jdoFlags == 0 || o.jdoStateManager == null) { o.priorityLevel = v; return; }
        o.jdoStateManager.setIntField(o, jdoInheritedFieldCount + 15, jdoGetpriorityLevel(o), v);
    }

    protected static final ConceptTemplate jdoGetrelationships(Concept o) {
        StateManager sm = o.jdoStateManager;
        if (sm == null) return o.relationships;
        if (sm.isLoaded(o, jdoInheritedFieldCount + 16)) return o.relationships;
        return (ConceptTemplate) sm.getObjectField(o, jdoInheritedFieldCount + 16, o.relationships);
    }

    protected static final void jdoSetrelationships(Concept o, ConceptTemplate v) {
        if (o.jdoStateManager == null) { o.relationships = v; return; }
        o.jdoStateManager.setObjectField(o, jdoInheritedFieldCount + 16, jdoGetrelationships(o), v);
    }

    protected static final ConceptTemplate jdoGetremarks(Concept o) {
        StateManager sm = o.jdoStateManager;
        if (sm == null) return o.remarks;
        if (sm.isLoaded(o, jdoInheritedFieldCount + 17)) return o.remarks;
        return (ConceptTemplate) sm.getObjectField(o, jdoInheritedFieldCount + 17, o.remarks);
    }

    protected static final void jdoSetremarks(Concept o, ConceptTemplate v) {
        if (o.jdoStateManager == null) { o.remarks = v; return; }
        o.jdoStateManager.setObjectField(o, jdoInheritedFieldCount + 17, jdoGetremarks(o), v);
    }

    protected static final long jdoGetstartDate(Concept o) {
        if (o.jdoFlags <= 0) return o.startDate;
        StateManager sm = o.jdoStateManager;
        if (sm == null) return o.startDate;
        if (sm.isLoaded(o, jdoInheritedFieldCount + 18)) return o.startDate;
        return sm.getLongField(o, jdoInheritedFieldCount + 18, o.startDate);
    }

    protected static final void jdoSetstartDate(Concept o, long v) {
        if (o.jdoFlags == 0 || o.jdoStateManager == null) { o.startDate = v; return; }
        o.jdoStateManager.setLongField(o, jdoInheritedFieldCount + 18, jdoGetstartDate(o), v);
    }

    protected static final ConceptTemplate jdoGettasks(Concept o) {
        StateManager sm = o.jdoStateManager;
        if (sm == null) return o.tasks;
        if (sm.isLoaded(o, jdoInheritedFieldCount + 19)) return o.tasks;
        return (ConceptTemplate) sm.getObjectField(o, jdoInheritedFieldCount + 19, o.tasks);
    }

    protected static final void jdoSettasks(Concept o, ConceptTemplate v) {
        if (o.jdoStateManager == null) { o.tasks = v; return; }
        o.jdoStateManager.setObjectField(o, jdoInheritedFieldCount + 19, jdoGettasks(o), v);
    }

    protected static final String jdoGettitle(Concept o) {
        if (o.jdoFlags <= 0) return o.title;
        StateManager sm = o.jdoStateManager;
        if (sm == null) return o.title;
        if (sm.isLoaded(o, jdoInheritedFieldCount + 20)) return o.title;
        return sm.getStringField(o, jdoInheritedFieldCount + 20, o.title);
    }

    protected static final void jdoSettitle(Concept o, String v) {
        if (o.jdoFlags == 0 || o.jdoStateManager == null) { o.title = v; return; }
        o.jdoStateManager.setStringField(o, jdoInheritedFieldCount + 20, jdoGettitle(o), v);
    }

    /**
     * Field 21; putVisualProperty changes the map this returns and then marks the field dirty
     * itself, because no setter is called.
     */
    protected static final Map jdoGetvisualProperties(Concept o) {
        StateManager sm = o.jdoStateManager;
        if (sm == null) return o.visualProperties;
        if (sm.isLoaded(o, jdoInheritedFieldCount + 21)) return o.visualProperties;
        return (Map) sm.getObjectField(o, jdoInheritedFieldCount + 21, o.visualProperties);
    }

    protected static final void jdoSetvisualProperties(Concept o, Map v) {
        if (o.jdoStateManager == null) { o.visualProperties = v; return; }
        o.jdoStateManager.setObjectField(o, jdoInheritedFieldCount + 21, jdoGetvisualProperties(o), v);
    }

    /**
     * The class is abstract, so it cannot build an instance of its own and throws
     * JDOFatalUserException.
     */
    public PersistenceCapable jdoNewInstance(StateManager sm) {
        // The class is abstract: the state manager builds instances of the subclasses.
        throw new JDOFatalUserException();
    }

    public PersistenceCapable jdoNewInstance(StateManager sm, Object oid) {
        throw new JDOFatalUserException();
    }

    /**
     * Requires a state manager, and the other instance must share it, else it throws
     * IllegalArgumentException; the raw fields are copied, with no accessor involved.
     */
    public void jdoCopyFields(Object obj, int[] fieldNumbers) {
        if (this.jdoStateManager == null) throw new IllegalArgumentException();
        Concept other = (Concept) obj;
        if (this.jdoStateManager != other.jdoStateManager) throw new IllegalArgumentException();
        for (int i = 0; i < fieldNumbers.length; ++i) jdoCopyField(other, fieldNumbers[i]);
    }

    protected final void jdoCopyField(Concept other, int fieldNumber) {
        // Subtracting jdoInheritedFieldCount (0) leaves the absolute number; any number outside 0
        // to 21 throws IllegalArgumentException.
        switch (fieldNumber - jdoInheritedFieldCount) {
            case 0: this.acl = other.acl; return;
            case 1: this.alarms = other.alarms; return;
            case 2: this.alerts = other.alerts; return;
            case 3: this.completionDate = other.completionDate; return;
            case 4: this.createdDate = other.createdDate; return;
            case 5: this.description = other.description; return;
            case 6: this.documentPath = other.documentPath; return;
            case 7: this.dueDate = other.dueDate; return;
            case 8: this.id = other.id; return;
            case 9: this.isRecurrence = other.isRecurrence; return;
            case 10: this.keywords = other.keywords; return;
            case 11: this.lastViewedDate = other.lastViewedDate; return;
            case 12: this.layout = other.layout; return;
            case 13: this.locations = other.locations; return;
            case 14: this.modifiedDate = other.modifiedDate; return;
            case 15: this.priorityLevel = other.priorityLevel; return;
            case 16: this.relationships = other.relationships; return;
            case 17: this.remarks = other.remarks; return;
            case 18: this.startDate = other.startDate; return;
            case 19: this.tasks = other.tasks; return;
            case 20: this.title = other.title; return;
            case 21: this.visualProperties = other.visualProperties; return;
            default: throw new IllegalArgumentException();
        }
    }

    /**
     * Pulls each value from the attached state manager, for example when fields are loaded or
     * refreshed; a state manager must be attached.
     */
    public void jdoReplaceField(int fieldNumber) {
        switch (fieldNumber - jdoInheritedFieldCount) {
            case 0: this.acl = (Acl) this.jdoStateManager.replacingObjectField(this, fieldNumber); return;
            case 1: this.alarms = (List) this.jdoStateManager.replacingObjectField(this, fieldNumber); return;
            case 2: this.alerts = (List) this.jdoStateManager.replacingObjectField(this, fieldNumber); return;
            case 3: this.completionDate = this.jdoStateManager.replacingLongField(this, fieldNumber); return;
            case 4: this.createdDate = this.jdoStateManager.replacingLongField(this, fieldNumber); return;
            case 5: this.description = this.jdoStateManager.replacingStringField(this, fieldNumber); return;
            case 6: this.documentPath = this.jdoStateManager.replacingStringField(this, fieldNumber); return;
            case 7: this.dueDate = this.jdoStateManager.replacingLongField(this, fieldNumber); return;
            case 8: this.id = this.jdoStateManager.replacingStringField(this, fieldNumber); return;
            case 9: this.isRecurrence = this.jdoStateManager.replacingBooleanField(this, fieldNumber); return;
            case 10: this.keywords = (KeywordTemplate) this.jdoStateManager.replacingObjectField(this, fieldNumber); return;
            case 11: this.lastViewedDate = this.jdoStateManager.replacingLongField(this, fieldNumber); return;
            case 12: this.layout = (Layout) this.jdoStateManager.replacingObjectField(this, fieldNumber); return;
            case 13: this.locations = (ConceptTemplate) this.jdoStateManager.replacingObjectField(this, fieldNumber); return;
            case 14: this.modifiedDate = this.jdoStateManager.replacingLongField(this, fieldNumber); return;
            case 15: this.priorityLevel = this.jdoStateManager.replacingIntField(this, fieldNumber); return;
            case 16: this.relationships = (ConceptTemplate) this.jdoStateManager.replacingObjectField(this, fieldNumber); return;
            case 17: this.remarks = (ConceptTemplate) this.jdoStateManager.replacingObjectField(this, fieldNumber); return;
            case 18: this.startDate = this.jdoStateManager.replacingLongField(this, fieldNumber); return;
            case 19: this.tasks = (ConceptTemplate) this.jdoStateManager.replacingObjectField(this, fieldNumber); return;
            case 20: this.title = this.jdoStateManager.replacingStringField(this, fieldNumber); return;
            case 21: this.visualProperties = (Map) this.jdoStateManager.replacingObjectField(this, fieldNumber); return;
            default: throw new IllegalArgumentException();
        }
    }

    /**
     * Hands the current raw value to the state manager, for example when it stores or compares the
     * field; a state manager must be attached.
     */
    public void jdoProvideField(int fieldNumber) {
        switch (fieldNumber - jdoInheritedFieldCount) {
            case 0: this.jdoStateManager.providedObjectField(this, fieldNumber, this.acl); return;
            case 1: this.jdoStateManager.providedObjectField(this, fieldNumber, this.alarms); return;
            case 2: this.jdoStateManager.providedObjectField(this, fieldNumber, this.alerts); return;
            case 3: this.jdoStateManager.providedLongField(this, fieldNumber, this.completionDate); return;
            case 4: this.jdoStateManager.providedLongField(this, fieldNumber, this.createdDate); return;
            case 5: this.jdoStateManager.providedStringField(this, fieldNumber, this.description); return;
            case 6: this.jdoStateManager.providedStringField(this, fieldNumber, this.documentPath); return;
            case 7: this.jdoStateManager.providedLongField(this, fieldNumber, this.dueDate); return;
            case 8: this.jdoStateManager.providedStringField(this, fieldNumber, this.id); return;
            case 9: this.jdoStateManager.providedBooleanField(this, fieldNumber, this.isRecurrence); return;
            case 10: this.jdoStateManager.providedObjectField(this, fieldNumber, this.keywords); return;
            case 11: this.jdoStateManager.providedLongField(this, fieldNumber, this.lastViewedDate); return;
            case 12: this.jdoStateManager.providedObjectField(this, fieldNumber, this.layout); return;
            case 13: this.jdoStateManager.providedObjectField(this, fieldNumber, this.locations); return;
            case 14: this.jdoStateManager.providedLongField(this, fieldNumber, this.modifiedDate); return;
            case 15: this.jdoStateManager.providedIntField(this, fieldNumber, this.priorityLevel); return;
            case 16: this.jdoStateManager.providedObjectField(this, fieldNumber, this.relationships); return;
            case 17: this.jdoStateManager.providedObjectField(this, fieldNumber, this.remarks); return;
            case 18: this.jdoStateManager.providedLongField(this, fieldNumber, this.startDate); return;
            case 19: this.jdoStateManager.providedObjectField(this, fieldNumber, this.tasks); return;
            case 20: this.jdoStateManager.providedStringField(this, fieldNumber, this.title); return;
            case 21: this.jdoStateManager.providedObjectField(this, fieldNumber, this.visualProperties); return;
            default: throw new IllegalArgumentException();
        }
    }

    private void writeObject(ObjectOutputStream out) throws IOException {
        jdoPreSerialize();
        out.defaultWriteObject();
    }

    /**
     * Lets the state manager prepare the fields before serialization; does nothing for a concept
     * that no state manager manages.
     */
    protected final void jdoPreSerialize() {
        StateManager sm = this.jdoStateManager;
        if (sm != null) sm.preSerialize(this);
    }

    /**
     * These state queries and the ones below return false or null when no state manager is
     * attached, that is for a concept that is not managed.
     */
    public final boolean jdoIsPersistent() {
        StateManager sm = this.jdoStateManager;
        return sm == null ? false : sm.isPersistent(this);
    }

    public final boolean jdoIsTransactional() {
        StateManager sm = this.jdoStateManager;
        return sm == null ? false : sm.isTransactional(this);
    }

    public final boolean jdoIsNew() {
        StateManager sm = this.jdoStateManager;
        return sm == null ? false : sm.isNew(this);
    }

    public final boolean jdoIsDirty() {
        StateManager sm = this.jdoStateManager;
        return sm == null ? false : sm.isDirty(this);
    }

    public final boolean jdoIsDeleted() {
        StateManager sm = this.jdoStateManager;
        return sm == null ? false : sm.isDeleted(this);
    }

    /**
     * Always false: this class has no detached state.
     */
    public final boolean jdoIsDetached() {
        return false;
    }

    public final Object jdoGetObjectId() {
        StateManager sm = this.jdoStateManager;
        return sm == null ? null : sm.getObjectId(this);
    }

    public final Object jdoGetTransactionalObjectId() {
        StateManager sm = this.jdoStateManager;
        return sm == null ? null : sm.getTransactionalObjectId(this);
    }

    public final Object jdoGetVersion() {
        StateManager sm = this.jdoStateManager;
        return sm == null ? null : sm.getVersion(this);
    }

    public final PersistenceManager jdoGetPersistenceManager() {
        StateManager sm = this.jdoStateManager;
        return sm == null ? null : sm.getPersistenceManager(this);
    }

    /**
     * Synchronized so that two state managers cannot be set at once; an attached state manager
     * decides the replacement itself, otherwise the new one is just stored.
     */
    public final synchronized void jdoReplaceStateManager(StateManager sm) {
        if (this.jdoStateManager != null) {
            this.jdoStateManager = this.jdoStateManager.replacingStateManager(this, sm);
            return;
        }
        this.jdoStateManager = sm;
    }

    public final void jdoReplaceFlags() {
        StateManager sm = this.jdoStateManager;
        if (sm != null) this.jdoFlags = sm.replacingFlags(this);
    }

    /**
     * Does nothing without a state manager, so on an unmanaged concept putVisualProperty only
     * changes the map.
     */
    public final void jdoMakeDirty(String fieldName) {
        StateManager sm = this.jdoStateManager;
        if (sm != null) sm.makeDirty(this, fieldName);
    }

    public final void jdoProvideFields(int[] fieldNumbers) {
        for (int i = 0; i < fieldNumbers.length; ++i) jdoProvideField(fieldNumbers[i]);
    }

    public final void jdoReplaceFields(int[] fieldNumbers) {
        for (int i = 0; i < fieldNumbers.length; ++i) jdoReplaceField(fieldNumbers[i]);
    }

    /**
     * Without a key there is no ID object; with one, the key is read as a String and turned into
     * an OID.
     */
    public Object jdoNewObjectIdInstance() {
        return null;
    }

    public Object jdoNewObjectIdInstance(Object key) {
        return OID.valueOf((String) key);
    }

    /**
     * Nothing to copy: the object ID is not built from key fields of this class.
     */
    public void jdoCopyKeyFieldsToObjectId(Object oid) {
    }

    public void jdoCopyKeyFieldsToObjectId(ObjectIdFieldSupplier fs, Object oid) {
    }

    public void jdoCopyKeyFieldsFromObjectId(ObjectIdFieldConsumer fc, Object oid) {
    }

    /*
     * Wrapper Code End
     */
}
