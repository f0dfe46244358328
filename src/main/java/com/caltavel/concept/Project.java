/*
 * Project is a persistent concept holding an integer type and an extension string (defaults 1001
 * and ".kproject"), plus two ConceptTemplate collections: children and documents. Every
 * constructor ends with initLists, so each new Project, copies included, starts with fresh empty
 * collections. Accessors and list helpers go through static jdoGet/jdoSet helpers, which use the
 * fields directly without a StateManager and defer to it otherwise. Relative field numbers 0 to 3
 * are children, documents, ext and type, offset by Concept's managed field count. The externalized
 * form is Concept's data followed by a local version long.
 */
package com.caltavel.concept;

import com.caltavel.security.acl.Acl;

import java.io.ObjectInput;
import java.io.ObjectOutput;

import org.apache.log4j.Logger;

public class Project extends Concept implements javax.jdo.spi.PersistenceCapable {
    /**
     * Caches the resolved class in projectClass and names the logger after it; addChild uses the
     * logger to report duplicates.
     */
    private static transient Logger LOG =
            Logger.getLogger((Project.projectClass == null
                    ? (Project.projectClass = loadClass("com.caltavel.concept.Project"))
                    : Project.projectClass).getName());
    public final static long serialVersionUID = 1;
    public final static long localSerialVersionUID = 1;

    /**
     * Sets the projects title when title not specified
     */
    protected static final String DEFAULT_TITLE = "Project";

    /** Concept type */
    protected int type;

    /** Conventional extension */
    protected String ext;

    /**
     * Children of this project
     */
    protected ConceptTemplate children;

    /**
     * Documents in this project
     */
    protected ConceptTemplate documents;

    /**
     * Holds the Class resolved in the LOG initializer, so it is looked up only once.
     */
    static Class projectClass;

    /** Constructors */
    public Project() {
        // The defaults are set before initLists installs empty children and documents templates.
        jdoSetext(this, ".kproject");
        jdoSettype(this, 1001);
        initLists();
    }


    /**
     * Copies the Concept part, then takes type and ext from the source. The source's children and
     * documents are not carried over, because initLists replaces both with new empty templates.
     */
    public Project(Project project) {
        super(project);
        jdoSetext(this, ".kproject");
        jdoSettype(this, 1001);
        jdoSettype(this, jdoGettype(project));
        jdoSetext(this, jdoGetext(project));
        initLists();
    }

    /**
     * Delegates with a null title, so the project is titled DEFAULT_TITLE.
     */
    public Project(String id, Acl acl) {
        this(id, null, acl);
    }

    /**
     * A null or blank title is replaced by "Project" before it reaches Concept; for example "   "
     * is empty after trim, so it gets the default. The acl is set after the defaults.
     */
    public Project(String id, String title, Acl acl) {
        super(id, (title == null) || (title.trim().length() == 0) ? Project.DEFAULT_TITLE
                : title);
        jdoSetext(this, ".kproject");
        jdoSettype(this, 1001);
        setAcl(acl);
        initLists();
    }

    /**
     * Method to initialize lists
     */
    protected void initLists() {
        // Goes through the setters so an attached StateManager records the change; any existing
        // collections are replaced, not cleared.
        jdoSetchildren(this, new ConceptTemplate());
        jdoSetdocuments(this, new ConceptTemplate());
    }

    public int getType() {
        return jdoGettype(this);
    }

    public void setType(int type) {
        jdoSettype(this, type);
    }

    /**
     * Size counts only the entries in children, never documents; a null children template gives 0,
     * and setSize ignores its argument.
     */
    public long getSize() {
        if (jdoGetchildren(this) != null) {
            return jdoGetchildren(this).size();
        }
        return 0;
    }

    public void setSize(long size) {
    }

    public void setExt(String ext) {
        jdoSetext(this, ext);
    }

    public String getExt() {
        return jdoGetext(this);
    }

    /** Accessors */

    public ConceptTemplate getDocuments() {
        return jdoGetdocuments(this);
    }

    public void setDocuments(ConceptTemplate documents) {
        jdoSetdocuments(this, documents);
    }

    public ConceptTemplate getChildren() {
        return jdoGetchildren(this);
    }

    public void setChildren(ConceptTemplate children) {
        jdoSetchildren(this, children);
    }

    /** List utilities */

    /**
     * Method to add a new document to this project
     * 
     * @param doc
     */
    public void addDocument(Document doc) {
        // No duplicate check is made here, unlike addChild; a documents template set to null makes
        // this throw NullPointerException.
        jdoGetdocuments(this).add(doc);
    }

    public void addChild(final Child c) {
        // A duplicate is detected when children already contains the child's concept. In that case
        // nothing is added and an info message with the title and id is logged. Children must not
        // be null here.
        Concept con = c.getConcept();
        if (!jdoGetchildren(this).contains(con)) {
            jdoGetchildren(this).add(c);
        } else {
            LOG.info("Duplicate child found [title=" + c.getTitle() + ", id=" + c.getID() + "]");
        }
    }

    /** Object method override */

    public String typeToString() {
        return "Project";
    }

    /**
     * Concept's data is written first, then the local version long; readExternal must read in that
     * same order.
     */
    public void writeExternal(ObjectOutput out) throws java.io.IOException {
        super.writeExternal(out);
        out.writeLong(localSerialVersionUID);
    }

    /**
     * Reads and discards the version long, so the stream stays aligned with what writeExternal
     * produced.
     */
    public void readExternal(ObjectInput in) throws java.io.IOException, ClassNotFoundException {
        super.readExternal(in);
        in.readLong();
    }

    // The rest are either helper methods, helper variables, or
    // persistence methods.
    static Class loadClass(String name) {
        // Turns the checked ClassNotFoundException into NoClassDefFoundError, so the helper can be
        // called from static field initializers.
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }














    // The following code represents the Java Data Objects
    // persistent class.
    private static final int jdoInheritedFieldCount;
    /**
     * Parallel arrays indexed by relative field number in the order children, documents, ext,
     * type; the switch cases below use the same order.
     */
    private static final String[] jdoFieldNames;
    private static final Class[] jdoFieldTypes;
    private static final byte[] jdoFieldFlags;
    private static final Class jdoPersistenceCapableSuperclass;
    static {
        try {
            // The base offset is assigned before new Project() is built for registration, so the
            // setters' field numbers are already valid.
            jdoInheritedFieldCount = com.caltavel.concept.Concept.jdoGetManagedFieldCount();
            jdoPersistenceCapableSuperclass = java.lang.Class.forName("com.caltavel.concept.Concept");
            jdoFieldNames =
                    new String[]{"children", "documents", "ext", "type"};
            jdoFieldTypes = new Class[]{java.lang.Class
                    .forName("com.caltavel.concept.ConceptTemplate"), java.lang.Class
                    .forName("com.caltavel.concept.ConceptTemplate"),
                    java.lang.Class.forName("java.lang.String"), Integer.TYPE};
            jdoFieldFlags =
                    new byte[]{10, 10, 5,
                            5};
            // Registers the metadata and a template instance, on which the persistence
            // implementation can call jdoNewInstance.
            javax.jdo.spi.JDOImplHelper.registerClass(java.lang.Class
                    .forName("com.caltavel.concept.Project"), jdoFieldNames, jdoFieldTypes,
                    jdoFieldFlags, jdoPersistenceCapableSuperclass, new Project());
        } catch (ClassNotFoundException e) {
            throw new java.lang.NoClassDefFoundError(e.getMessage());
        }
    }

    @Override
    public void jdoCopyFields(Object pc, int[] fieldNumbers) {
        // Both objects must share the same non-null StateManager, or IllegalArgumentException is
        // thrown; a pc that is not a Project fails with ClassCastException.
        if (this.jdoStateManager == null) {
            throw new IllegalArgumentException();
        }
        Project o = (Project) pc;
        if (this.jdoStateManager != o.jdoStateManager) {
            throw new IllegalArgumentException();
        }
        for (int fieldNumber : fieldNumbers) {
            this.jdoCopyField(o, fieldNumber);
        }
    }

    protected final void jdoCopyField(Project o, int field) {
        // If Concept reports 5 fields, numbers 5 to 8 copy children, documents, ext and type in
        // that order. The collections are shared by reference, not cloned. Every other number goes
        // to Concept.
        switch (field - Project.jdoInheritedFieldCount) {
            case 0:
                this.children = o.children;
                return;
            case 1:
                this.documents = o.documents;
                return;
            case 2:
                this.ext = o.ext;
                return;
            case 3:
                this.type = o.type;
                return;
            default:
                super.jdoCopyField(o, field);
                return;
        }// switch
    }

    private void writeObject(java.io.ObjectOutputStream out) throws java.io.IOException {
        jdoPreSerialize();
        out.defaultWriteObject();
    }

    /**
     * Four own fields plus Concept's count; a subclass would use the sum as its base offset.
     */
    protected static int jdoGetManagedFieldCount() {
        return 4 + com.caltavel.concept.Concept.jdoGetManagedFieldCount();
    }

    /**
     * Unlike ext and type, this checks only the StateManager and not jdoFlags. With no
     * StateManager, or when the field is loaded, the field itself is returned; otherwise
     * getObjectField supplies it from the current value.
     */
    protected static final ConceptTemplate jdoGetchildren(Project o) {
        javax.jdo.spi.StateManager sm = o.jdoStateManager;
        if (sm == null) {
            return o.children;
        }
        if (sm.isLoaded(o, Project.jdoInheritedFieldCount + 0)) {
            return o.children;
        }
        return (ConceptTemplate) sm.getObjectField(o, Project.jdoInheritedFieldCount + 0, o.children);
    }

    /**
     * With a StateManager attached, the old value is fetched through jdoGetchildren (which may
     * load it) and passed to setObjectField along with the new one.
     */
    protected static final void jdoSetchildren(Project o, ConceptTemplate value) {
        if (o.jdoStateManager == null) {
            o.children = value;
            return;
        }
        o.jdoStateManager.setObjectField(o, Project.jdoInheritedFieldCount + 0,
                jdoGetchildren(o), value);
    }

    /**
     * Same lookup as jdoGetchildren, for documents at relative number 1.
     */
    protected static final ConceptTemplate jdoGetdocuments(Project o) {
        javax.jdo.spi.StateManager sm = o.jdoStateManager;
        if (sm == null) {
            return o.documents;
        }
        if (sm.isLoaded(o, Project.jdoInheritedFieldCount + 1)) {
            return o.documents;
        }
        return (ConceptTemplate) sm.getObjectField(o, Project.jdoInheritedFieldCount + 1, o.documents);
    }

    /**
     * Same pattern as jdoSetchildren, for documents at relative number 1.
     */
    protected static final void jdoSetdocuments(Project o, ConceptTemplate value) {
        if (o.jdoStateManager == null) {
            o.documents = value;
            return;
        }
        o.jdoStateManager.setObjectField(o, Project.jdoInheritedFieldCount + 1,
                jdoGetdocuments(o), value);
    }

    /**
     * Reads ext directly when jdoFlags is zero or less, when no StateManager is attached, or when
     * the field is loaded; otherwise the StateManager supplies it.
     */
    protected static final String jdoGetext(Project o) {
        if (o.jdoFlags <= 0) {
            return o.ext;
        }
        javax.jdo.spi.StateManager sm = o.jdoStateManager;
        if (sm == null) {
            return o.ext;
        }
        if (sm.isLoaded(o, Project.jdoInheritedFieldCount + 2)) {
            return o.ext;
        }
        return sm.getStringField(o, Project.jdoInheritedFieldCount + 2, o.ext);
    }

    /**
     * Writes straight to the field when jdoFlags is 0 or there is no StateManager; otherwise it
     * reports the old and new values to the StateManager.
     */
    protected static final void jdoSetext(Project o, String value) {
        if (o.jdoFlags == 0 || o.jdoStateManager == null) {
            o.ext = value;
            return;
        }
        o.jdoStateManager.setStringField(o, Project.jdoInheritedFieldCount + 2, jdoGetext(o),
                value);
    }

    /**
     * Same decision order as jdoGetext, for type at relative number 3.
     */
    protected static final int jdoGettype(Project o) {
        if (o.jdoFlags <= 0) {
            return o.type;
        }
        javax.jdo.spi.StateManager sm = o.jdoStateManager;
        if (sm == null) {
            return o.type;
        }
        if (sm.isLoaded(o, Project.jdoInheritedFieldCount + 3)) {
            return o.type;
        }
        return sm.getIntField(o, Project.jdoInheritedFieldCount + 3, o.type);
    }

    protected static final void jdoSettype(Project o, int value) {
        if (o.jdoFlags == 0 || o.jdoStateManager == null) {
            o.type = value;
            return;
        }
        o.jdoStateManager.setIntField(o, Project.jdoInheritedFieldCount + 3, jdoGettype(o),
                value);
    }

    /**
     * The no-argument constructor sets the defaults and empty collections before jdoFlags is set
     * to 1 and sm is attached.
     */
    public javax.jdo.spi.PersistenceCapable jdoNewInstance(javax.jdo.spi.StateManager sm) {
        Project result = new Project();
        result.jdoFlags = 1;
        result.jdoStateManager = sm;
        return result;
    }

    /**
     * Relative numbers below 0 go to Concept, 0 to 3 are refilled from the StateManager with casts
     * for the collections, and larger numbers throw IllegalArgumentException.
     */
    public void jdoReplaceField(int fieldNumber) {
        int relative = fieldNumber - Project.jdoInheritedFieldCount;
        if (relative < 0) {
            super.jdoReplaceField(fieldNumber);
            return;
        }
        switch (relative) {
            case 0:
                this.children =
                        (ConceptTemplate) this.jdoStateManager.replacingObjectField(this,
                                fieldNumber);
                return;
            case 1:
                this.documents =
                        (ConceptTemplate) this.jdoStateManager.replacingObjectField(this,
                                fieldNumber);
                return;
            case 2:
                this.ext = this.jdoStateManager.replacingStringField(this, fieldNumber);
                return;
            case 3:
                this.type = this.jdoStateManager.replacingIntField(this, fieldNumber);
                return;
            default:
                throw new IllegalArgumentException();
        }// switch
    }

    /**
     * Mirror of jdoReplaceField: hands each current field value to the StateManager, with the same
     * routing and range check.
     */
    public void jdoProvideField(int fieldNumber) {
        int relative = fieldNumber - Project.jdoInheritedFieldCount;
        if (relative < 0) {
            super.jdoProvideField(fieldNumber);
            return;
        }
        switch (relative) {
            case 0:
                this.jdoStateManager.providedObjectField(this, fieldNumber, this.children);
                return;
            case 1:
                this.jdoStateManager.providedObjectField(this, fieldNumber, this.documents);
                return;
            case 2:
                this.jdoStateManager.providedStringField(this, fieldNumber, this.ext);
                return;
            case 3:
                this.jdoStateManager.providedIntField(this, fieldNumber, this.type);
                return;
            default:
                throw new IllegalArgumentException();
        }// switch
    }

    /**
     * Builds the instance the same way as the one-argument form.
     */
    public javax.jdo.spi.PersistenceCapable jdoNewInstance(javax.jdo.spi.StateManager sm,
                                                           Object oid) {
        Project result = new Project();
        result.jdoFlags = 1;
        result.jdoStateManager = sm;
        return result;
    }

}
