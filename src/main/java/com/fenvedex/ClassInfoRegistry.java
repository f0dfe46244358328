package com.fenvedex;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

final public class ClassInfoRegistry implements TypeRegistry, Scannable {

    static Class iManagedClass;

    /**
     * Resolved once at class initialization; a missing IManaged class fails initialization with
     * NoClassDefFoundError.
     */
    private static final Class managedClassRef = (iManagedClass == null) ? (iManagedClass = loadClassLiteral("com.fenvedex.IManaged")) :
            iManagedClass;

    // Non-null store reference
    private StoreInterface store;

    // Map of all loaded metadata instances by their ID
    private IntMap idCache = new IntMap(101, 0.5f);

    // Map of loaded metadata instances by their reflection class, if any
    private HashMap classCache = new HashMap(101, 0.5f);

    // Map of loaded metadata instances by their class name
    private HashMap nameCache = new HashMap(101, 0.5f);

    private ClassLoader classLoader;
    private ClassLoader userClassLoader;
    private boolean loaderLocked;

    // Map of reflection classes loaded so far by their class name
    private HashMap classLookup = new HashMap(101);

    // Pseudo class descriptors for strings
    private ClassMetaBase stringInfo, otherInfo;

    private DataBuffer scratchBuffer = new DataBuffer();

    /**
     * A list of pending changes in class names and fields
     */
    private ArrayList pendingChanges = new ArrayList(8);

    public ClassInfoRegistry(StoreInterface store, ClassLoader loader) {
        this.store = store;
        setClassLoader(loader);
        // Create the pseudo data class descriptors for strings
        stringInfo = new ArrayMeta(this, 9);
        otherInfo = new ArrayMeta(this, 10);
    }

    public void reset() {
        // Nothing
    }

    public StoreInterface getStore() {
        return store;
    }

    /**
     * Sets the class loader used by this registry.
     */
    public void setClassLoader(ClassLoader classLoader) {
        this.classLoader = classLoader;
    }
    
    /**
     * Gets the class loader used by this registry.
     */
    public ClassLoader getClassLoader() {
        return classLoader;
    }
    
    /**
     * Sets the active user class loader and returns the previously active loader.
     */
    public ClassLoader replaceUserClassLoader(ClassLoader loader) {
        ClassLoader ret = userClassLoader;
        userClassLoader = loader;
        return ret;
    }
    
    public void clearUserClassLoader() {
        userClassLoader = null;
    }
    
    /**
     * First, try to load a class by its name using the user class loader, if exists, then try the
     * thread context class loader, then the internal class loader of this registry, and finally the
     * same class loader that loaded the current class.
     */
    public Class loadClassByName(String className) {
        // Loaders are tried in order: user loader, thread context loader, registry loader, then
        // this class's own loader; each failure is logged before the next attempt, and null is
        // returned only after all four fail.
        if (userClassLoader != null) {
            try {
                return Class.forName(className, true, userClassLoader);
            }
            catch (ClassNotFoundException e) {
                Logger.getRoot().logError(e);
            }
        }
        try {
            return Class.forName(className, true, Thread.currentThread().getContextClassLoader());
        }
        catch (ClassNotFoundException e) {
            Logger.getRoot().logError(e);
        }
        try {
            // Class.forName with a null loader uses the bootstrap loader.
            return Class.forName(className, true, classLoader); // classLoader may be null
        }
        catch (ClassNotFoundException e) {
            Logger.getRoot().logError(e);
        }
        try {
            return Class.forName(className, true, getClass().getClassLoader());
        }
        catch (ClassNotFoundException e) {
            Logger.getRoot().logError(e);
            return null; // Class cannot be loaded at all
        }
    }

    /**
     * Read a complete value from a buffer ignoring its content.
     */
    public void readValue(DataBuffer buf) {
        byte c = buf.readByte();
        // Tag layout (as PersistenceContext.readElement reads it): 0 is null, a positive byte starts
        // the type tag of a reference followed by its compact object id, -1 has one extra byte (a
        // back reference), and other negative bytes start the complemented type tag of a value.
        if (c >= 0) {
            if (c == 0) {
                return;
            }
            buf.decodeTypeTag(c);
            buf.readCompactLong();
        }
        else {
            // Unlike readSingle and readTyped, the -1 tag here falls through after skipping its
            // byte and then reads a type ID with width ~(-1) = 0.
            if (c == -1) {
                buf.advance(1);
            }
            int id = buf.decodeTypeTag(~c);
            // A zero type ID carries no payload, so nothing is skipped for it.
            if (id != 0) {
                ClassMetaBase clint = getClassInfoById(id);
                clint.readFrom(buf);
            }
        }
    }

    /**
     * Reset any class info deserialization references that belongs to the current state.
     */
    public void resetLoadedRefs() {
        // Only name-keyed ClassMeta entries are reset; descriptors cached only by ID keep their
        // references.
        for (Object item : nameCache.values()) {
            if (item instanceof ClassMeta) {
                ((ClassMeta) item).valueStore = null;
            }
        }
    }

    /**
     * Returns a two-way type information matching the specified type ID.
     * The method throws an exception if a user class scheme is not found in the store.
     */
    public ClassMetaBase getClassInfoById(int typeId) {
        // All cache reads and writes are guarded by the store's monitor, shared with the other
        // lookups that touch the same caches.
        synchronized (store) {

            // Check to see if the class is already cached
            ClassMetaBase clint = (ClassMetaBase) idCache.get(typeId); // may be null
            if (clint != null) {
                return clint;
            }

            // Split the type ID into the class number and the low 4 bits
            int storageId = typeId >> 4;
            int classId = typeId & 0xf;

            // Type IDs pack a storage number in the high bits and an array depth in the low 4
            // bits; e.g. 0x2A3 has storage number 0x2A and depth 3, so it resolves depth 2 (0x2A2)
            // and wraps it once. The recursion stops at the depth-0 ID.
            if (classId != 0) { // non-zero low bits denote an array of the type with the previous ID
                ClassMetaBase parent = getClassInfoById(typeId - 1);
                return parent.getArrayType();
            }
            else {
                // The test is on the full type ID, not the storage number: IDs above 1039 (storage
                // number 65 and up at depth 0) come from stored schemes; lower ones must map to a
                // built-in case or an internal exception is raised.
                if (isUserClassId(typeId)) {
                    // The id belongs to a user class type, so retrieve the scheme from the store.
                    byte [] data = store.getClassBytes(storageId);
                    if (data == null) {
                        throw Logger.newDataStoreException(
                                "Class scheme #" + storageId + " cannot be found.");
                    }
                    clint = new ClassMeta(new DataBuffer(data, 0), this, false);
                }
                else {
                    // The id belongs to one of the built-in classes, so use the built-in metadata  
                    clint = createBuiltinInfo(storageId);
                    if (clint == null) {
                        throw Logger.newInternalException();
                    }
                }

            }

            // Cache the new type metadata
            cacheClassInfo(clint);

            // Return the new type metadata
            return clint;
        }
    }

    /**
     * Returns a storable type information matching the specified value.
     * The method may return null if no type information is available for the value's class.
     */
    public ClassMetaBase getClassInfoFor(Object value) {
        if (value instanceof String) {
            if (DataBuffer.isLatin1((String) value)) {
                return stringInfo;
            }
            else {
                return otherInfo;
            }
        }
        else {
            return getClassInfo(value.getClass(), true);
        }
    }

    /**
     * Returns a two-way type information matching the specified Java class.
     * The method must return a non-null descriptor for persistent classes.
     */
    public ClassMetaBase getClassInfo(Class clazz, boolean doCreate) {
        synchronized (store) {

            ClassMetaBase clint;

            // Get the class name first in order to search the pending changes
            String className = clazz.getName();

            // Search the pending changes (newest first) for the class name
            int i = (pendingChanges == null || pendingChanges.isEmpty() ?
                    0 : pendingChanges.size());
            while (i > 0) {
                PendingChange change = (PendingChange) pendingChanges.get(--i);
                if (className.equals(change.newName)) {
                    if (change instanceof ClassDeletion) {
                        break; // class deleted!
                    }
                    return change.info;
                }
            }

            // Use the reflection class to search in the cache
            clint = (ClassMetaBase) classCache.get(clazz); // may be null
            if (clint != null) {
                return clint;
            }

            // Handle arrays by their component type
            if (clazz.isArray()) {
                Class componentType = clazz.getComponentType();
                clint = getClassInfo(componentType, doCreate);
                if (clint == null) {
                    clint = new CollectionType2(this, componentType, 0);
                    cacheClassInfo(clint);
                    clint.setTypeId2(36);
                }
                return clint.getArrayType();
            }
            else if (clazz.isPrimitive() || className.startsWith("java.")) {
                clint = createBuiltinInfoFor(clazz, className);
                if (clint == null) {
                    return null;
                }
            }
            else { // Not a known built-in value type

                // Classes implementing the managed interface are described by their superclass's
                // descriptor, recursing until a non-managed class is found.
                if (managedClassRef.isAssignableFrom(clazz)) {
                    // If the class manages itself, search its superclass descriptor and return it
                    return getClassInfo(clazz.getSuperclass(), doCreate);
                }

                // Load the class metadata from the database description
                clint = loadClassInfo(className);

                // A stored scheme without a bound Java class, or one that no longer matches it, is
                // reused as the prior version when a new descriptor is built from the live class.
                if (clint == null || !clint.hasJavaClass() || !((ClassMeta) clint).isLoaded()) {
                    if (!doCreate) {
                        return null;
                    }

                    // Create a new class metadata for the current class
                    clint = new ClassMeta(this, clazz, className, (ClassMeta) clint);
                }

            }

            // Cache the new type metadata
            cacheClassInfo(clint);

            // Return the new type metadata
            return clint;
        }
    }

    /**
     * Returns a two-way type information matching the specified class name.
     * The name cache is searched first, then the built-in types, and finally the class is
     * loaded by its name.
     * The method may return null if the class name is not found.
     */
    public ClassMetaBase findClassInfo(String className, boolean doCreate) {
        synchronized (store) {
            // An empty name is rejected before any cache or loader lookup.
            if (className.length() == 0) {
                return null;
            }

            ClassMetaBase clint;

            // Look if the class name is already cached
            clint = (ClassMetaBase) nameCache.get(className); // may be null
            if (clint != null) {
                return clint;
            }

            // Check for built-in identifiers
            int typeId = TypeUtil.forName(className, false);
            // Names known to ObjectIdentity resolve through their built-in Java class.
            if (typeId != 0) {
                return getClassInfo(TypeUtil.getBuiltinClass(typeId), doCreate);
            }

            // Lookup a local cached reflection class with the requested name
            Class clazz = findClass(className); // may be still null
            if (clazz == null) {
                return null;
            }

            // Accept that the class has no metadata if creation of metadata is not required
            try {
                return getClassInfo(clazz, doCreate);
            }
            catch (RuntimeException exc) {
                return null;
            }

        }
    }

    /**
     * Returns a persistence class type information matching the specified persistent class name.
     */
    public ClassMeta getPersistentClassInfo(String className) {
        ClassMetaBase clint = findClassInfo(className, true);
        return (clint instanceof ClassMeta) ? (ClassMeta) clint : null;
    }

    /**
     * Loads the requested class scheme from the store.
     */
    private ClassMeta loadClassInfo(String className) {
        // Get the class scheme data from the store
        byte [] data = store.getClassBytes(className);
        if (data == null) {
            return null;
        }

        // Parse the class metadata for this class
        return new ClassMeta(new DataBuffer(data, 0), this, false);
    }

    /**
     * Returns {@code true} if the specified type ID denote to a user class.
     */
    public static boolean isUserClassId(int id) {
        // 1039 is 64 * 16 + 15, the largest type ID whose storage number is still below 65.
        return id > 1039;
    }

    /**
     * Adds new user class scheme to the system.
     */
    public ClassMeta addClassScheme(ObjectIdentity clint, byte[] scheme, int objId) {
        // Copy the scheme after a 4-byte prefix
        byte[] data = new byte[scheme.length + 4];
        System.arraycopy(scheme, 0, data, 4, scheme.length);

        // Cache the class metadata
        ClassMeta info = (ClassMeta) clint;
        idCache.put(info.getTypeTag(), info);

        return info;
    }

    /**
     * Add the specified metadata to all the caches.
     */
    void cacheClassInfo(ClassMetaBase clint) {
        // A prior version of a class (not loaded) is found by its id only.
        if (clint.hasJavaClass() && !(clint instanceof ClassMeta && !((ClassMeta) clint).isLoaded())) {
            nameCache.put(clint.getClassName(), clint);
            classCache.put(clint.getJavaClass(), clint);
        }
        // A zero class number would collide with other unnumbered descriptors under one ID key.
        if (clint.getTypeId2() != 0) {
            idCache.put(clint.getTypeTag(), clint);
        }
    }

    /**
     * Creates a built-in type information based on the specified class ID.
     */
    private ClassMetaBase createBuiltinInfo(int classId) {
        switch (classId) {
            case 1: // java.lang.Boolean
                return new PrimitiveTypeField(this, 12, classId);
            case 2: // java.lang.Byte
                return new PrimitiveTypeField(this, 1, classId);
            case 3: // java.lang.Character
                return new PrimitiveTypeField(this, 2, classId);
            case 4: // java.lang.Short
                return new PrimitiveTypeField(this, 3, classId);
            case 5: // java.lang.Integer
                return new PrimitiveTypeField(this, 4, classId);
            case 6: // java.lang.Long
                return new PrimitiveTypeField(this, 5, classId);
            case 7: // java.lang.Float
                return new PrimitiveTypeField(this, 6, classId);
            case 8: // java.lang.Double
                return new PrimitiveTypeField(this, 7, classId);

            case 9:
                return stringInfo;

            case 10:
                return otherInfo;

            case 11: // Locale
                return new LocaleSerializer(this);

            case 12:
                return new EnumMeta(this, "java.util.Date", classId);
            case 13:
                return new EnumMeta(this, "java.sql.Date", classId);
            case 14:
                return new EnumMeta(this, "java.sql.Time", classId);
            case 15:
                return new EnumMeta(this, "java.sql.Timestamp", classId);
            case 16:
                return new BigNumberHandler(this, "java.math.BigInteger", classId);
            case 17:
                return new BigNumberHandler(this, "java.math.BigDecimal", classId);

            case 18: // boolean
                return new PrimitiveMeta(this, 12, classId);
            case 19: // byte
                return new PrimitiveMeta(this, 1, classId);
            case 20: // char
                return new PrimitiveMeta(this, 2, classId);
            case 21: // short
                return new PrimitiveMeta(this, 3, classId);
            case 22: // int
                return new PrimitiveMeta(this, 4, classId);
            case 23: // long
                return new PrimitiveMeta(this, 5, classId);
            case 24: // float
                return new PrimitiveMeta(this, 6, classId);
            case 25: // double
                return new PrimitiveMeta(this, 7, classId);

            case 26:
                return new CollectionType(this, "java.util.Vector", classId);
            case 27:
                return new CollectionType(this, "java.util.ArrayList", classId);
            case 28:
                return new CollectionType(this, "java.util.LinkedList", classId);
            case 29:
                return new CollectionType(this, "java.util.HashSet", classId);
            case 30:
                return new CollectionType(this, "java.util.TreeSet", classId);

            case 31:
                return new MapType(this, "java.util.Hashtable", classId);
            case 32:
                return new MapType(this, "java.util.HashMap", classId);
            case 33:
                return new MapType(this, "java.util.TreeMap", classId);

            case 36:
                return new CollectionType2(this, "java.lang.Object", classId);
        }
        return null;
    }

    /**
     * Creates a two-way type information based on the specified Java class.
     */
    private ClassMetaBase createBuiltinInfoFor(Class clazz, final String className) {
        if (clazz.isPrimitive()) {
            if (clazz == boolean.class) {
                return createBuiltinInfo(18);
            }
            else if (clazz == byte.class) {
                return createBuiltinInfo(19);
            }
            else if (clazz == char.class) {
                return createBuiltinInfo(20);
            }
            else if (clazz == short.class) {
                return createBuiltinInfo(21);
            }
            else if (clazz == int.class) {
                return createBuiltinInfo(22);
            }
            else if (clazz == long.class) {
                return createBuiltinInfo(23);
            }
            else if (clazz == float.class) {
                return createBuiltinInfo(24);
            }
            else if (clazz == double.class) {
                return createBuiltinInfo(25);
            }
        }
        else { // Check java class name
            if (className.startsWith("java.lang.")) {
                if (className.equals("java.lang.Boolean")) {
                    return createBuiltinInfo(1);
                }
                else if (className.equals("java.lang.Byte")) {
                    return createBuiltinInfo(2);
                }
                else if (className.equals("java.lang.Character")) {
                    return createBuiltinInfo(3);
                }
                else if (className.equals("java.lang.Short")) {
                    return createBuiltinInfo(4);
                }
                else if (className.equals("java.lang.Integer")) {
                    return createBuiltinInfo(5);
                }
                else if (className.equals("java.lang.Long")) {
                    return createBuiltinInfo(6);
                }
                else if (className.equals("java.lang.Float")) {
                    return createBuiltinInfo(7);
                }
                else if (className.equals("java.lang.Double")) {
                    return createBuiltinInfo(8);
                }
                else if (className.equals("java.lang.Object")) {
                    return createBuiltinInfo(36);
                }
                else if (className.equals("java.lang.String")) {
                    return createBuiltinInfo(9);
                }
                else if (className.equals("java.lang.Locale")) {
                    return createBuiltinInfo(11);
                }
            }
            else if (className.startsWith("java.util.")) {
                if (className.equals("java.util.Date")) {
                    return createBuiltinInfo(12);
                }
                else if (className.equals("java.util.Locale")) {
                    return createBuiltinInfo(11);
                }
                else if (className.equals("java.util.Vector")) {
                    return createBuiltinInfo(26);
                }
                else if (className.equals("java.util.ArrayList")) {
                    return createBuiltinInfo(27);
                }
                else if (className.equals("java.util.Arrays$ArrayList")) {
                    return createBuiltinInfo(27);
                }
                else if (className.equals("java.util.LinkedList")) {
                    return createBuiltinInfo(28);
                }
                else if (className.equals("java.util.HashSet")) {
                    return createBuiltinInfo(29);
                }
                else if (className.equals("java.util.TreeSet")) {
                    return createBuiltinInfo(30);
                }
                else if (className.equals("java.util.Hashtable")) {
                    return createBuiltinInfo(31);
                }
                else if (className.equals("java.util.HashMap")) {
                    return createBuiltinInfo(32);
                }
                else if (className.equals("java.util.TreeMap")) {
                    return createBuiltinInfo(33);
                }
            }
            else if (className.startsWith("java.math.")) {
                if (className.equals("java.math.BigInteger")) {
                    return createBuiltinInfo(16);
                }
                else if (className.equals("java.math.BigDecimal")) {
                    return createBuiltinInfo(17);
                }
            }
            else if (className.startsWith("java.sql.")) {
                if (className.equals("java.sql.Date")) {
                    return createBuiltinInfo(13);
                }
                else if (className.equals("java.sql.Time")) {
                    return createBuiltinInfo(14);
                }
                else if (className.equals("java.sql.Timestamp")) {
                    return createBuiltinInfo(15);
                }
            }
        }
        return null;
    }

    /**
     * Find a local cached reflection class, or load it from the class loader,
     * or return null if the class cannot be found.
     */
    public Class findClass(String className) {
        // The lookup map caches both outcomes: a Class on success, or the name string itself to
        // mark a failed load so it is not retried until clearCaches.
        Object c = classLookup.get(className);
        if (c != null) {
            if (c instanceof Class) {
                return (Class) c;
            }
            return null; // A previous attempt to load the class failed
        }
        try {
            Class clazz;
            // java.* classes go straight to the registry loader; others use the full loader chain.
            if (className.startsWith("java.")) {
                clazz = Class.forName(className, true, classLoader);
            }
            else {
                clazz = loadClassByName(className);
            }
            // loadClassByName can return null, which is stored and so not remembered as a failure.
            classLookup.put(className, clazz);
            return clazz;
        }
        catch (Throwable e) {
            classLookup.put(className, className);
            return null;
        }

    }

    /**
     * Reads the specified number of values from the provided buffer into the given target.
     */
    final public void readRepeated(long oid, DataBuffer source, int count, ReferenceSet target)
            throws IOException {
        while (count-- > 0) {
            readSingle(oid, source, target);
        }
    }

    /**
     * Reads a single value from the provided buffer into the given target.
     * Delegates the parsing to the matching type descriptor.
     */
    public void readSingle(long oid, DataBuffer source, ReferenceSet target) throws IOException {
        byte c = source.readByte();
        // Positive tags carry an inline value that is passed as a reference of the owning object;
        // a zero tag (null) adds nothing.
        if (c > 0) {
            source.decodeTypeTag(c);
            target.addReference(oid, source.readCompactLong());
        }
        else if (c == -1) {
            source.advance(1);
        }
        else if (c < -1) {
            // Negative tags hold the type ID
            int id = source.decodeTypeTag(~c);
            getClassInfoById(id).readValues(oid, source, false, target);
        }
    }

    /**
     * A typed read according to the type information stored in the buffer.
     * @see ClassMetaBase#visitContent(DataBuffer,FieldVisitor) visitContent()
     */
    public void readTyped(DataBuffer source, FieldVisitor target, ClassMetaBase context) {
        byte c = source.readByte();
        // Same tag layout as readValue, but the value or null is reported to the visitor instead
        // of being skipped.
        if (c > 0) {
            source.decodeTypeTag(c);
            target.visitLongKey(source.readCompactLong());
        }
        else if (c == 0) {
            target.visitNull();
        }
        else if (c < -1) {
            // Negative tags hold the type ID
            int id = source.decodeTypeTag(~c);
            ClassMetaBase clint = getClassInfoById(id); // next type

            // Notify the target about the beginning of a new type before parsing it
            target.beginType(clint, context);

            // Parse the type data
            clint.visitContent(source, target);

            // Notify the target about the termination of the type before returning to the current type
            target.endType(clint, context);
        }
        else if (c == -1) {
            source.advance(1);
        }
    }

    /**
     * Sets the class loader and marks it as locked.
     */
    public void lockClassLoader(ClassLoader classLoader) {
        loaderLocked = true;
        setClassLoader(classLoader);
    }

    /**
     * Returns {@code true} if the class loader was locked.
     */
    public boolean isLoaderLocked() {
        return loaderLocked;
    }

    /**
     * Clears all the caches.
     */
    public void clearCaches() {
        idCache.clear();
        classCache.clear();
        nameCache.clear();
        classLookup.clear();
    }

    /**
     * Convert a pending new class name back to the original class name.
     */
    public String toCurrentName(String className) {
        if (pendingChanges != null && !pendingChanges.isEmpty()) {
            int i = pendingChanges.size();
            // Scanned newest to oldest without stopping, so a chain of renames is followed back to
            // the oldest name.
            while (i > 0) {
                if (pendingChanges.get(--i) instanceof ClassRename) {
                    ClassRename change = (ClassRename) pendingChanges.get(i);
                    if (className.equals(change.newName)) {
                        className = change.oldName;
                    }
                }
            }
        }
        return className;
    }

    /**
     * Convert an original class name to its pending new class name.
     */
    public String toOriginalName(String className) {
        if (pendingChanges != null && !pendingChanges.isEmpty()) {
            int i = 0, n = pendingChanges.size();
            // Scanned oldest to newest so chained renames resolve forward to the newest name.
            while (i < n) {
                if (pendingChanges.get(i) instanceof ClassRename) {
                    ClassRename change = (ClassRename) pendingChanges.get(i);
                    if (className.equals(change.oldName)) {
                        className = change.newName;
                    }
                }
                ++i;
            }
        }
        return className;
    }

    /**
     * Return all the type informations in the database.
     */
    public ClassMetaBase[] getAllClassInfos(boolean withBuiltins) {
        // Retrieve all the class names from the store
        String[] classNames = store.getClassNames();
        ArrayList classes = new ArrayList();

        // Load the class metadata for all the classes in the database
        for (int i = classNames.length; i-- > 0;) {
            ClassMetaBase clint = findClassInfo(classNames[i], true);
            if (clint != null) {
                classes.add(clint);
            }
        }

        // Handle pending changes before the list of classes is ready
        if (pendingChanges != null && !pendingChanges.isEmpty()) {
            // Apply any pending change to the list of classes
            for (Object item : pendingChanges) {
                PendingChange change = (PendingChange) item;
                change.applyToList(classes);
            }
        }

        // Resort the list after all the changes were applied
        Collections.sort(classes);

        // Add the built-in pseudo classes to the list
        if (withBuiltins) {
            addBuiltinInfos(classes);
        }

        // Return the resulting class metadata
        return (ClassMetaBase[]) classes.toArray(new ClassMetaBase[classes.size()]);
    }

    /**
     * Add the built-in types to the given list
     * @see #getAllClassInfos(boolean)
     */
    private void addBuiltinInfos(ArrayList classes) {
        // Add the wrapper types and the string type to the list
        addBuiltinInfo(classes, 1);
        addBuiltinInfo(classes, 2);
        addBuiltinInfo(classes, 3);
        addBuiltinInfo(classes, 4);
        addBuiltinInfo(classes, 5);
        addBuiltinInfo(classes, 6);
        addBuiltinInfo(classes, 7);
        addBuiltinInfo(classes, 8);
        addBuiltinInfo(classes, 9);

        // Add specific object types to the list
        addBuiltinInfo(classes, 12);
        addBuiltinInfo(classes, 11);

        // Add collection types to the list
        addBuiltinInfo(classes, 26);
        addBuiltinInfo(classes, 27);
        addBuiltinInfo(classes, 28);
        addBuiltinInfo(classes, 29);
        addBuiltinInfo(classes, 30);

        // Add map types to the list
        addBuiltinInfo(classes, 31);
        addBuiltinInfo(classes, 32);
        addBuiltinInfo(classes, 33);

        // Add specific math types to the list
        addBuiltinInfo(classes, 16);
        addBuiltinInfo(classes, 17);

        // Add primitive types to the list
        addBuiltinInfo(classes, 18);
        addBuiltinInfo(classes, 19);
        addBuiltinInfo(classes, 20);
        addBuiltinInfo(classes, 21);
        addBuiltinInfo(classes, 22);
        addBuiltinInfo(classes, 23);
        addBuiltinInfo(classes, 24);
        addBuiltinInfo(classes, 25);
        addBuiltinInfo(classes, 36);
    }

    private void addBuiltinInfo(ArrayList all, int classId) {
        // Shifting by 4 gives the depth-0 type ID of the built-in, e.g. 12 becomes 192.
        ClassMetaBase clint = getClassInfoById(classId << 4);
        all.add(clint);
    }

    /**
     * Return true if there are pending class changes.
     */
    public boolean hasPendingChanges() {
        return pendingChanges != null && !pendingChanges.isEmpty();
    }

    /**
     * Register the given persistent classes as new user-defined classes.
     * If any of the specified classes were previously registered then their
     * old metadata instances are unloaded first and new metadata instances
     * are created.
     * @throws ClassNotFoundException if one of the specified classes is not
     *              in the class path
     */
    public void registerManagedClasses(String[] classNames) throws ClassNotFoundException {
        // Update the metadata of all the managed classes
        for (int i = 0; i < classNames.length; ++i) {
            String className = classNames[i];
            // The cast assumes any existing descriptor for a registered name is a ClassMeta.
            ClassMeta oldClint = (ClassMeta) findClassInfo(className, false);

            // Unloaded the old meta before the class is loaded
            if (oldClint != null) {
                // The old descriptor is unloaded before the class is reloaded and is passed as the
                // previous version of the new one.
                oldClint.setLoaded(false);
            }

            // Load the class and adjust its class metadata scheme
            Class newClass = classLoader.loadClass(className);
            try {
                // Invoke the static jdoGetManagedFieldCount method of the class
                Method method =
                        newClass.getDeclaredMethod("jdoGetManagedFieldCount", new Class[0]);
                method.setAccessible(true);
                method.invoke(null, new Object[0]);
            }
            catch (Throwable exc) {
                Logger.getRoot().logFatal(exc);
            }

            // Read the user class meta-data from the reflection class
            ClassMeta newClassInfo = new ClassMeta(this, newClass, className, oldClint);

            // Clears any other pending deletion
            removeDeletedClass(className);

            // Add the specified class to the list of registered classes
            pendingChanges.add(new ClassAddition(newClassInfo));
        }
    }

    /**
     * Register the given persistence classes as deleted user-defined classes.
     */
    public void deleteClasses(ClassMeta[] persistentClasses) {
        // Deletions are queued from the last array element to the first.
        for (int i = persistentClasses.length; i-- > 0;) {
            pendingChanges.add(new ClassDeletion(persistentClasses[i]));
        }
    }

    /**
     * Register a persistent class to be renamed from old name to the new name.
     */
    public void renameClass(ClassMeta info, String newName) {
        // Clears any other pending deletion
        removeDeletedClass(newName);

        // Check if a renaming request was registered for the same class in the same session
        int i = pendingChanges.size();
        while (i > 0) {
            if (pendingChanges.get(--i) instanceof ClassRename) {
                ClassRename change = (ClassRename) pendingChanges.get(i);
                if (info == change.info) {
                    // Change the pending class renaming to its newest version
                    if (nameCache.remove(change.newName) != null) {
                        nameCache.put(newName, info);
                    }
                    change.newName = newName;
                    return;
                }
            }
        }

        // Add the specified class rename to the list of pending changes
        pendingChanges.add(new ClassRename(info, newName));
    }

    /**
     * Register a persistence class field to be renamed from old name to the new name.
     */
    public void renameField(ClassMeta info, String oldName, String newName) {
        pendingChanges.add(new FieldRename(info, oldName, newName));
    }

    /**
     * Clear all the pending deletion of the specified name.
     */
    void removeDeletedClass(String className) {
        // Remove previous pending delete request for the specified name (if any)
        Iterator iter = pendingChanges.iterator();
        while (iter.hasNext()) {
            PendingChange change = (PendingChange) iter.next();
            if (change instanceof ClassDeletion && change.oldName.equals(className)) {
                iter.remove();
            }
        }
    }

    /**
     * Update the information about the classes that were added, deleted and modified.
     */
    public void commitChanges(ChangeSet changes) {
        // Changes are committed in the order they were recorded; the list is not cleared here, so
        // clearPending must follow.
        for (Object item : pendingChanges) {
            ((PendingChange) item).commit(changes);
        }
    }

    /**
     * Clear the list of pending changes.
     */
    public void clearPending() {
        pendingChanges.clear();
    }

    /**
     * Rollback the local cache: resets the cached metadata, reverses the pending changes
     * in reverse order and clears the list of pending changes.
     */
    public void rollbackChanges() {
        // Cached descriptors are reset before the pending changes are undone, newest first, so
        // each rollback sees the state its own change left.
        for (Object item : classCache.values()) {
            ((ClassMetaBase) item).resetClass();
        }

        // Reverse applied changes on the cached entries in order
        int i = pendingChanges.size();
        while (i > 0) {
            ((PendingChange) pendingChanges.get(--i)).rollback();
        }
        pendingChanges.clear();
    }

    /**
     * Return the loaded class for the given name.
     */
    static Class loadClassLiteral(final String className) {
        try {
            // Uses the loader of this class.
            return Class.forName(className); // Never returns null
        }
        catch (ClassNotFoundException exc) {
            throw new NoClassDefFoundError(exc.getMessage());
        }
    }

    /**
     * A pending change records one class or field edit made in the session. Constructors update
     * nameCache at once; applyToList, commit and rollback replay, persist or undo it.
     */
    abstract class PendingChange {

        ClassMeta info;
        String oldName;
        String newName;

        PendingChange(ClassMeta info, String oldName, String newName) {
            this.info = info;
            this.oldName = oldName;
            this.newName = newName;
        }

        abstract void applyToList(List classes);

        abstract void commit(ChangeSet changes);

        abstract void rollback();
    }

    class ClassRename extends PendingChange {

        ClassRename(ClassMeta info, String newName) {
            super(info, info.getClassName(), newName);

            // Replace the class name as a key in the name cache
            if (nameCache.remove(oldName) != null) {
                nameCache.put(newName, info);
            }
        }

        void applyToList(List classes) {
            // Change the class info to the new name
            ListIterator iter = classes.listIterator();
            while (iter.hasNext()) {
                ClassMeta info = (ClassMeta) iter.next();
                // The cast assumes every listed entry is a ClassMeta.
                if (info.getClassName().equals(oldName)) {
                    info.setClassName(newName);
                }
            }
        }

        void commit(ChangeSet changes) {
            changes.addRename(newName, oldName);
        }

        void rollback() {
            // Restore the original class metadata in the local name cache
            if (nameCache.remove(newName) != null) {
                nameCache.put(oldName, info);
            }
            // Change the class info back to the original name
            ClassMeta info = this.info;
            // Renaming back walks the whole getParentByRef chain so every linked version gets its
            // original name again.
            while (info != null) {
                info.setClassName(oldName);
                info = info.getParentByRef();
            }
        }

    }

    class ClassAddition extends PendingChange {

        ClassAddition(ClassMeta info) {
            // An addition has no old name; the class name is kept as the new name.
            super(info, null, info.getClassName());

            nameCache.put(newName, info);
        }

        void applyToList(List classes) {
            // Replace a class info with the same name, or add the new class info
            ListIterator iter = classes.listIterator();
            while (iter.hasNext()) {
                ClassMetaBase clint = (ClassMetaBase) iter.next();
                // Only the first entry with the same name is replaced; otherwise the new
                // descriptor is appended.
                if (clint.getClassName().equals(newName)) {
                    // Replace the class metadata in the result list
                    iter.set(info);
                    return;
                }
            }
            // The new meta has no matching meta in the store
            classes.add(info);
        }

        void commit(ChangeSet changes) {
            changes.recordObject(info);
        }

        /**
         * Rollback unloads the descriptor and drops its name entry; a stored descriptor that was
         * replaced is not put back.
         */
        void rollback() {
            info.setLoaded(false);

            // Clear the locally cached entry completely
            nameCache.remove(newName);
        }

    }

    class ClassDeletion extends PendingChange {

        /**
         * A deletion has no new name, so getClassInfo compares null and never matches it by
         * newName.
         */
        ClassDeletion(ClassMeta info) {
            super(info, info.getClassName(), null);

            // Delete the old class info from the local name cache
            nameCache.remove(oldName);
        }

        void applyToList(List classes) {
            // Find and remove the class from the list
            ListIterator iter = classes.listIterator();
            while (iter.hasNext()) {
                ClassMetaBase clint = (ClassMetaBase) iter.next();
                // All entries with the deleted name are removed, not just the first.
                if (clint.getClassName().equals(oldName)) {
                    iter.remove();
                }
            }
        }

        void commit(ChangeSet changes) {
            changes.addRemovedName(oldName);
        }

        void rollback() {
            // Restore the locally cached entry
            ClassInfoRegistry.this.nameCache.put(oldName, info);
        }
    }

    class FieldRename extends PendingChange {

        FieldRename(ClassMeta info, String nameOld, String nameNew) {
            super(info, nameOld, nameNew);
        }

        /**
         * Field renames do not change the class list.
         */
        void applyToList(List classes) {
            // Nothing
        }

        void commit(ChangeSet changes) {
            changes.recordObject(info);
        }

        void rollback() {
            // Change the field name back to its original name
            FieldInfo field = info.getField(newName);
            if (field != null) {
                field.setName(oldName);
            }
        }
    }

}
