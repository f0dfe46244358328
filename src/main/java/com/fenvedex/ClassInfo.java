package com.fenvedex;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stored metadata of one persistent class: its name, superclass name, versions, optional extent
 * B-tree and field indexes.
 */
public final class ClassInfo implements StoreHandle {

    private MetadataRegistry session;
    private int classIndex;
    private ClassInfo superclassCache; // Cache the superclass
    private ClassInfo[] subclassCache; // Cache the subclasses
    private String className;
    private String superClassName; // PackageQualified
    private boolean hidden;
    private ObjectIdentity[] objects;
    private int extentId;
    private BTreeNode extent;
    private NodeKind.NestedIndex indexSet; // Info of all indexed fields (local+inherited)
    private NodeKind.NestedIndex fields; // Info of all fields (properties) of the class (local only)
    private long version;
    private boolean dirty;
    private boolean initialized;

    /**
     * A main constructor. The super class is not resolved yet
     *
     */
    ClassInfo(MetadataRegistry session, ClassMeta typeMeta) {
        this.session = session;
        this.className = typeMeta.getClassName();
        // objects[0] is always the newest version, because addObject prepends.
        this.objects = new ObjectIdentity[]{typeMeta};
        // Stays -1 until setIndex assigns a slot.
        this.classIndex = -1;

        if (typeMeta.hasObjectId())
            createExtent();
    }

    /**
     * Load an existing ClassInfo object from its stored bytes
     */
    ClassInfo(MetadataRegistry session, int index, DataBuffer buf) {
        this.session = session;
        this.classIndex = index;
        readFrom(buf);
        // The version is raised on insert, lowered on remove, and reset to the instance count by
        // rebuildExtent.
        this.version = session.readSlot(index);
    }

    /**
     * After all classes have been loaded, init() must be called
     * to resolve the index with the super class
     */
    void init() {
        // Safe to call repeatedly; resolveIndex runs only once.
        if (!initialized) {
            resolveIndex();
            initialized = true;
        }
    }

    /**
     * Resolve the index field to include the indexed fields in the superclass
     */
    private void resolveIndex() {
        ClassInfo superclass = getSuperclass();
        if (superclass != null) {
            // The superclass is resolved first, so its index already includes everything it
            // inherits.
            superclass.init(); // Resolve superclass, if not resolved yet

            // Local fields are merged with the inherited ones. Without local fields the superclass
            // set is shared as is.
            if (fields != null)
                indexSet = fields.merge(superclass.getIndex());
            else
                indexSet = superclass.getIndex();

        } else {
            indexSet = fields;
        }
    }

    /**
     * Return the database node that this class belong to
     */
    public MetadataRegistry getSession() {
        return session;
    }

    /**
     * Return the class/interface package-qualified name of this class info
     */
    public String getClassName() {
        return className;
    }

    /**
     * Return the object Id of the first object in this class
     */
    public int getId() {
        return (int) objects[0].getObjectId();
    }

    /**
     * Return the Type tag of the first object in this class: the page that holds its schema record
     */
    public int getLength() {
        return objects[0].getTypeId();
    }

    ObjectIdentity[] getObjects() {
        return objects;
    }

    /**
     * Return the Type tag of a specific version (object) of this class
     */
    int getTypeOf(int objectId) {
        final ObjectIdentity[] array = objects;
        for (int i = 0, len = array.length; i < len; i++)
            if ((int) array[i].getObjectId() == objectId)
                return array[i].getTypeId();

        // Returns 0 when objectId is not a version of this class.
        return 0;
    }

    /**
     * Return the package-qualified class name of the super class
     * or empty String if no super-class
     */
    String getSuperClassName() {
        return superClassName;
    }

    /**
     * Return the index definition of this class
     */
    public NodeKind.NestedIndex getIndex() {
        return indexSet;
    }

    /**
     * Return true is hidden (for internal use only)
     */
    boolean isHidden() {
        return hidden;
    }

    /**
     * Set the index of this class
     */
    void setIndex(int index) {
        this.classIndex = index;
        dirty = false;
    }

    /**
     * Set the name of the super-class
     */
    void setSuperClassName(String superClassName) {
        // A null name becomes "", so writeTo and isSubclassOf see an empty string for the root.
        this.superClassName = (superClassName != null) ? superClassName : "";
    }

    /**
     * Declare if this class is hidden (for internal use only)
     */
    void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    /**
     * Add a ClassMeta to this ClassInfo
     */
    void addObject(ClassMeta newObject) {
        ObjectIdentity[] array = new ObjectIdentity[objects.length + 1];
        System.arraycopy(objects, 0, array, 1, objects.length);
        array[0] = newObject;
        objects = array;

        // Whether an extent exists follows the newest version only.
        if (newObject.hasObjectId()) { // Add an extent page if needed
            if (extentId == 0)
                createExtent();
        } else {
            if (extentId != 0) // Remove an unneeded extent
                dropExtent();
        }
        hidden = false; // Default
    }

    // --------------- Implementing Extent Interface -------------------------
    /**
     * Return the version of this class
     */
    public long getVersion() {
        return version;
    }

    /**
     * Update metadata when a new objects is inserted to this class
     */
    public void onInsert(ObjectIdentity oId, DataBuffer buf, int pos) {
        markDirty();
        version++;
        // There is no extent page when extentId is 0.
        if (extentId > 0) {
            final BTreeNode node = getExtent();
            node.insert(oId);
        }

        if (indexSet != null)
            indexSet.writeValue(oId.getObjectId(), buf, pos, 1); // 1: insert
    }

    /**
     * Update metadata when an objects is deleted from this class
     */
    public void onRemove(ObjectIdentity oId, DataBuffer buf, int pos) {
        markDirty();
        version--;
        if (extentId > 0) {
            final BTreeNode node = getExtent();
            node.remove(oId);
        }

        if (indexSet != null)
            indexSet.writeValue(oId.getObjectId(), buf, pos, 2); // 2: remove
    }

    /**
     * Update metadata when an objects has changed its location (while this class
     * remain intact)
     */
    public void onObjectMoved(ObjectIdentity oId, DataBuffer oldBuf, int oldPos,
            DataBuffer newBuf, int newPos) {
        if (indexSet != null) {
            final long objectId = oId.getObjectId();
            
            // Remove then insert
            indexSet.writeValue(objectId, oldBuf, oldPos, 2);
            indexSet.writeValue(objectId, newBuf, newPos, 1);
        }
    }

    // Set the flag that this ClassInfo needs to be saved
    private void markDirty() {
        // The session is notified only once until flush clears the flag.
        if (!dirty) {
            session.markChanged();
            dirty = true;
        }
    }
    
    /**
     * Save itself into the database
     */
    public void flush() {
        if (dirty) {
            session.writeSlot(classIndex, version);
            dirty = false;
        }
    }

    /**
     * Tell if this class has an extent
     */
    public boolean hasExtent() {
        return extentId != 0;
    }

    /**
     * Return the B-Tree node that represent the class extent
     */
    public BTreeNode getExtent() {
        // A cached node with a negative page id is not used; the page is fetched again by
        // extentId.
        if (extent == null || extent.getPageId() < 0) {
            if (extentId == 0)
                return null;

            extent = (BTreeNode) RefCache.get(extentId);
        }

        return extent;
    }

    /**
     * Create the default extent tree for the class
     */
    void createExtent() { // package visibility

        this.extent = (BTreeNode) RefCache.allocate(6);
        extentId = this.extent.getPageId();
    }

    /**
     * Remove the extent for this class
     */
    void dropExtent() {

        final BTreeNode node = getExtent();
        if (node == null)
            return;

        // The page is freed first; the id and the cache are cleared afterwards so hasExtent()
        // reports false.
        RefCache.freePage(node);
        this.extentId = 0;
        this.extent = null;
    }

    /**
     * Add a field definition for this class and build
     * the index structure needed for this field.
     */
    public void addProperty(ClassMeta field) {
        String[] fieldIndex = field.getIndexNames();
        List names = new ArrayList(Arrays.asList(fieldIndex));

        // The new field is chained onto the existing list, and the index is re-resolved so
        // indexSet covers it at once.
        fields = NodeKind.NestedIndex.create(names, field, fields, this);
        resolveIndex();
    }

    /**
     * Return the super class resolved from class definition
     */
    public ClassInfo getSuperclass() {
        // A null result is not cached, so the lookup repeats on each call.
        if (superclassCache == null)
            superclassCache = session.getClassByName(getSuperClassName());

        return superclassCache;
    }

    /**
     * Return an array of all subclasses of this ClassInfo
     */
    public ClassInfo[] getSubclasses() {
        // Computed once. clearCache must be called after classes change, or the list goes stale.
        if (subclassCache == null) {
            ArrayList list = new ArrayList(4); // Minimize allocations
            // Check all classes of the session
            ClassInfo[] classes = session.getClasses();
            for (int i = classes.length; i-- > 0;) {
                if (isSubclassOf(classes[i])) {
                    list.add(classes[i]);
                }
            }
            // Add all in an array
            subclassCache = (ClassInfo[]) list.toArray(new ClassInfo[list.size()]);
        }
        return subclassCache;
    }

    // Returns true if a class is a subclass of this ClassInfo
    private boolean isSubclassOf(ClassInfo classInfo) {
        // Walks up from classInfo by name. It stops with false at a root or at an unresolved name.
        do {
            String superClass = classInfo.getSuperClassName();
            if (superClass == null || superClass.length() == 0)
                return false;

            classInfo = session.getClassByName(superClass);
            if (classInfo == null)
                return false;

            if (classInfo == this)
                return true;

        } while (true);
    }

    /**
     * Clear the cached superclass and subclasses
     */
    void clearCache() {
        superclassCache = null;
        subclassCache = null;
    }

    /**
     * Write the internal content of the instance to a buffer for storage
     */
    void writeTo(DataBuffer buf) {
        // Fields are written in the same order readFrom reads them.
        buf.writeByte(1);	// NO I18N!
        buf.writeString(className);
        buf.writeString(superClassName);
        buf.writeSize(extentId); // 0 if not extent
        buf.writeBoolean(hidden);
        buf.writeObjectPointers(objects);

        // Write all indexes
        if (fields != null)
            fields.writeHeader(buf);
        else
            buf.writeByte(8); // Empty linked list

        // Reserved
        for (int i = 0; i < 4; i++)
            buf.writeSize(0);
    }

    /**
     * Load the internal fields of this class from buffer
     */
    void readFrom(DataBuffer buf) {
        // The format byte is read but not checked.
        buf.readByte(); // format
        this.className = buf.readString();
        this.superClassName = buf.readString(); // PackageQualified
        this.extentId = buf.readSize();
        this.hidden = buf.readBoolean();
        this.objects = buf.readObjectPointers();

        // Read the field index list
        this.fields = (NodeKind.NestedIndex) NodeKind.readNode(buf, this);

        // Read reserved space
        buf.advance(4);
    }

    /**
     * Delete and recreate the extent for a ClassInfo
     */
    public void rebuildExtent(ResultSet classMeta, StoreManager mgr) throws InterruptedException {

        // Remove the old extent, ignoring failures
        synchronized (mgr) {
            // The count is tested before it is raised, so a flush and yield follow the 1st,
            // 1001st, 2001st... insert.
            int count = 0;
            try {
                dropExtent();
            } catch (RuntimeException e) {
            }

            // Create and fill extent
            createExtent();

            BTreeNode node = extent;
            session.ensureLoaded();
            IdIterator it = classMeta.iterator();
            while (it.getSize() > 0) {
                node.insert((ObjectElement) it);
                // Yielding
                if (count % 1000 == 0) { // Every 1000 objects
                    mgr.getStorage().flush();

                    // Give others a shot, then reload the extent
                    mgr.wait(1);
                    node = getExtent();
                }
                count++;
            }

            // The version is reset to the instance count and marked dirty so the next flush stores
            // it.
            this.version = classMeta.getSize();
            markDirty();
            mgr.getStorage().flush();
        }
    }

    public int markForRebuild(String name) {
        // Returns 0 when the class has no fields.
        if (fields == null)
            return 0;

        return fields.markForRebuild(name, this);
    }

    /**
     * Update metadata information according to current object data
     */
    public void updateIndex(long objectId, DataBuffer buf, int offset) {
        if (indexSet != null)
            indexSet.writeValue(objectId, buf, offset, 3); // 3: update
    }

    /**
     * Rebuild the indexes of this class that are marked for rebuild
     */
    public void rebuild(String fieldName) {
        if (fields != null)
            fields.rebuild(fieldName);
    }

    void renameClass(String newName, PageStore s) {
        ClassInfoRegistry meta = session.getMeta();
        DataBuffer work = new DataBuffer(1024);

        // 1. Set the class name for this class info
        this.className = newName;

        // 2. Update all versions (physical objects) in this class
        int k = objects.length;
        while (k-- > 0) {
            ObjectIdentity oid = objects[k];
            int id = (int) oid.getObjectId();
            // The object id is shifted into tag form for the lookup.
            ClassMeta obj = (ClassMeta) meta.getClassInfoById(id << 4);

            obj.setClassName(newName);

            obj.writeMetadata(work, null);

            // Patch the id at offset 2 of the written bytes
            DataBuffer.writeInt(work.getBuffer(), 2, id);

            // The length is captured before rewinding, so the store reads len bytes from the start
            // of the shared work buffer.
            int len = work.getPosition();
            work.setPosition(0);
            s.updateWithVersion(oid, work, len);
        }

        // 3. Update all sub-class references to this entity
        ClassInfo[] subclasses = getSubclasses();
        int p = subclasses.length;
        while (p-- > 0) {
            ClassInfo info = subclasses[p];
            // Only direct subclasses are renamed, since deeper ones name their own parent. Their
            // cached superclass still points here, so the identity test holds after the rename.
            if (info.getSuperclass() == this)
                info.superClassName = newName;
        }
    }

    void setFirstObject(ObjectElement newOid) {
        // Replaces the pointer of the newest version only.
        objects[0] = newOid;
    }
}
