package com.fenvedex;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.List;

/**
 * The abstract base class of all Type meta-data info.
 */
public abstract class ClassMetaBase extends ObjectElement
        implements Comparable, Refreshable, Scannable {

    protected ClassInfoRegistry database;
    private String className; // Should be package-qualified!
    protected Class javaClass; // The actual class. Will be resolved when needed.
    protected int typeId;  // Stored type id
    protected int typeTag; // typeId << 4
    protected ArrayType2 arrayType;
    protected int typeCode;

    /**
     * Ordinary constructor. ClassName is given, but javaClass will be resolved when needed
     */
    protected ClassMetaBase(ClassInfoRegistry db, String className, int typeId) {
        this(db, typeId);
        this.className = className;
    }

    /**
     * Constructor from a Java class. The class name is taken
     * from the Java class
     */
    protected ClassMetaBase(ClassInfoRegistry db, Class javaClass, int typeId) {
        this(db, typeId);
        this.javaClass = javaClass;
        this.className = javaClass.getName();
    }


    /**
     * Constructor with both a Java class and an explicit class name
     */
    protected ClassMetaBase(ClassInfoRegistry db, Class javaClass,
            String className, int typeId) {
        this(db, typeId);
        this.javaClass = javaClass;
        this.className = className;
    }

    /**
     * A private constructor that initializes all fields except className
     */
    private ClassMetaBase(ClassInfoRegistry db, int typeId) {
        this.database = db;
        // With an id of 0, typeTag and the object id stay unset until setTypeId2 is called later.
        if (typeId != 0)
            setTypeId2(typeId); // 0 means the type id is set later
    }

    /**
     * Set the type Id of this class (also updates the array type, if any)
     */
    public void setTypeId2(int typeId) {
        this.typeId = typeId;
        // Keeps the tag in step with the id. For example, typeId 5 gives typeTag 80 (0x50), so the
        // low four bits of a tag are always zero.
        this.typeTag = typeId << 4;
        setObjectId(typeId);
        // An array type exists only after getArrayType() has been called. It shares this id, so
        // the change is passed on to it.
        if (arrayType != null)
            arrayType.setTypeId2(typeId);
    }

    /**
     * The type Id code of this class
     */
    public final int getTypeId2() {
        return typeId;
    }

    /**
     * A unique code that identifies the Type subclass
     */
    public int getTypeCode() {
        return 13;
    }

    /**
     * A unique code that identifies the Type sub-subtype.
     */
    public int getSubtype() {
        return 0;
    }

    /**
     * An abbreviated unique code that fits in a byte for internal use only.
     */
    public int getTypeTag() {
        return typeTag;
    }

    /**
     * Returns true if this type represent an Object field.
     */
    public boolean isReference() {
        return false;
    }

    /**
     * Returns true if this type represent an ordinally value like int
     * or String. Returns false for discrete enumerable types
     * such as boolean or enumeration.
     */
    public boolean isOrdered() {
        return true;
    }

    /**
     * Can have a null value? (false for premitive types)
     */
    public boolean isNullable() {
        return false;
    }

    /**
     * Return if this field represent a fixed length type.
     */
    public boolean isFixedSize() {
        return false;
    }

    /**
     * Return the database node that this class belong to
     */
    public final ClassInfoRegistry getDatabase() {
        return database;
    }

    /**
     * Return the class package-qualified name of this type
     */
    public final String getClassName() {
        return className;
    }

    /**
     * Set the class package-qualified name of this type
     */
    public final void setClassName(String className) {
        this.className = className;
    }

    /**
     * Return the Java Class object that represent this type
     */
    public Class getJavaClass() {
        // The class is resolved lazily and cached. If findClass returns null, nothing is cached
        // and the lookup runs again on the next call.
        if (javaClass == null)
            javaClass = database.findClass(className);
        return javaClass;
    }

    /**
     * True when the Java class of this type can be resolved
     */
    public boolean hasJavaClass() {
        return getJavaClass() != null;
    }

    /**
     * A presentable name of the class for UI
     */
    public String getDisplayName() {
        return className;
    }

    /**
     * Format a value of this type as bytes into the buffer
     */
    public void writeValue(Object value, ObjectState owner, WriteBuffer buf) {
        throw Logger.newInternalException();
    }

    /**
     * Read a formatted value of this type from a buffer
     */
    public Object readValue(ObjectState owner, DataBuffer buf,
            PersistenceContext db, FetchGroup fetchGroup, int fetchDepth) {
        throw Logger.newInternalException();
    }

    /**
     * Load detailed meta-data info of this node from a Buffer
     */
    public void readFrom(DataBuffer buf) {
        throw Logger.newInternalException();
    }

    /**
     * Skip bytes that represent a primitive value of this buffer
     */
    static void skipPrimitive(int primitiveTypeCode, DataBuffer buf) {
        // The bytes skipped for each code must match what dispatchPrimitive reads for the same
        // code. Codes 4 and 5 are packed and so vary in length; the rest have a fixed width. Any
        // other code throws.
        switch (primitiveTypeCode) {
            // All Primitives. Note: default is not allowed
            case 4:
                buf.skipPackedInt();
                break;
            case 5:
                buf.skipPackedLong();
                break;
            case 1:
            case 12:
                buf.advance(1);
                break;
            case 2:
            case 3:
                buf.advance(2);
                break;
            case 6:
                buf.advance(4);
                break;
            case 7:
                buf.advance(8);
                break;

            default:
                throw Logger.newInternalException();
        }
    }

    /**
     * Refresh an existing object value by updating its content
     * from an updated buffer. Used rarely by subclasses.
     */
    public Object refresh(ObjectState target, DataBuffer buf) {
        // Re-reads into the target using its own store manager as the context, with no fetch group
        // and a fetch depth of 1.
        return readValue(target, buf, target.getStoreManager(), null, 1);
    }

    /**
     * Called when an existing value for this type is changed.
     * Does nothing by default.
     */
    public void onUpdate(Object oldValue) {
    }

    /**
     * Return an array type for this element type
     */
    public final ArrayType2 getArrayType() {
        // Created once and registered in the database cache, so later calls return the same
        // instance.
        if (arrayType == null) {
            arrayType = createArrayType();
            database.cacheClassInfo(arrayType);
        }
        return arrayType;
    }

    /**
     * Called when a new Array type for this type is needed
     */
    protected ArrayType2 createArrayType() {
        // Uses the JVM array name form. For example, "java.lang.String" becomes
        // "[Ljava.lang.String;".
        return new ArrayTypeImpl(database, "[L" // NO I18N!
                + getClassName() + ";", this);							// NO I18N!
    }

    /**
     * Handle a read request according to null value.
     * The default implementation creates and returns a wrapper
     * object if (notNull) or returns null otherwise.
     */
    public Object readNullable(ObjectState main, boolean notNull) {
        if (!notNull)
            return null;

        // Base toNullable returns null, so this class yields null in both branches unless a
        // subclass overrides it.
        return toNullable(main.getObject());
    }

    /**
     * Creates an wrapper object as a nullable sub-field
     * of an old version object.
     */
    public Object toNullable(Object oldValue) {
        return null;
    }

    /**
     * Rollback a transactional change to a scannable object value.
     */
    public void rollback(Object oldValue, Object newValue) {
    } // default: do nothing

    /**
     * Return true if this type can represent another
     * type (type Id) without cast required
     */
    public final boolean isAssignableFrom(int typeId) {
        // The argument is compared with getTypeTag(), so callers pass the tag form (id << 4).
        if (typeId == getTypeTag())
            return true;


        ClassMetaBase source = database.getClassInfoById(typeId);

        // Only object-field types go on to the class-based check. Any other registered type is
        // rejected.
        if (source != null && (source instanceof ClassMeta)) {
            return isAssignableFrom(source);
        } else {
            return false; // Never assignable to value types
        }
    }

    /**
     * Return true if this type can represent another
     * type (ClassMetaBase) without cast required.
     * For primitive types, returns false;
     */
    public boolean isAssignableFrom(ClassMetaBase source) {
        if (source == this)
            return true;

        // Both classes must resolve. If either is unknown the result is false rather than an
        // exception.
        Class javaType = getJavaClass();
        Class sourceType = source.getJavaClass();
        if (javaType != null && sourceType != null) {
            return javaType.isAssignableFrom(sourceType);
        } else {
            return false;
        }
    }

    /**
     * Read a record from a data file. The default implementation
     * reads the meta-data from the buffer.
     */
    public void readRecord(long filePos, DataBuffer buf, boolean detail, Context ctx) throws IOException {
        readFrom(buf);
    }

    /**
     * Read a value from a buffer and add the object ids it refers to into a reference set.
     * A value type holds no references, so the default implementation skips the value.
     */
    public void readValues(long oId, DataBuffer buf, boolean index, ReferenceSet target) throws IOException {
        readFrom(buf);
    }

    // ====== Scanning Methods
    /**
     * Read a scannable object from buffer without modifying it.
     * Instead, each field info is visited according to its type.
     * User code can then override a Visitor class to implement
     * convert logic
     */
    public void accept(long oId, DataBuffer buf, FieldVisitor visitor) {
        // The visitor sees the reference before the fields and the range call after them, so it
        // can bracket the content.
        visitor.visitLongRef(oId, this);
        visitContent(buf, visitor);
        visitor.visitLongRange(oId, this);
    }

    /**
     * The internal implementation of accept, that read the content of the object
     */
    public abstract void visitContent(DataBuffer buf, FieldVisitor vistor);

    /**
     * Read a primitive value from the buffer and dispatch
     * it to the visitor object
     */
    static void dispatchPrimitive(DataBuffer buf,
            int primitiveTypeCode, FieldVisitor visitor) {
        switch (primitiveTypeCode) {
            // All Primitives. Note: default is not allowed
            case 4:
                visitor.visitInt(buf.readPackedInt());
                break;
            case 5:
                visitor.visitLong(buf.readPackedLong());
                break;
            case 1:
                visitor.visitByte(buf.readByte());
                break;
            case 12:
                visitor.visitBoolean(buf.readBoolean());
                break;
            case 2:
                visitor.visitChar(buf.readChar());
                break;
            case 3:
                visitor.visitShort(buf.readShort());
                break;
            case 6:
                visitor.visitFloat(buf.readFloat());
                break;
            case 7:
                visitor.visitDouble(buf.readDouble());
                break;
            default:
                throw Logger.newInternalException();
        }
    }

    /**
     * Clear the resolved Java class so it is resolved again when needed
     */
    public final void resetClass() {
        javaClass = null;
    }

    // ------------------- Query Related Methods ------------------

    public String getPackagePattern() {
        // For a class in package a.b this yields "a.b.*".
        return getJavaClass().getPackage().getName() + ".*";
    }

    /**
     * Tries a public constructor taking a single String first. Any failure falls through to the
     * no-arg constructor, and null is returned if that fails too.
     */
    public Object instantiate(String name) {
        if (name != null) {

            try {
                Class cls = getJavaClass();
                Constructor constructor = cls.getConstructor(
                        stringClass != null ? stringClass
                        : (stringClass = classForName("java.lang.String")));

                Object[] params = {name};
                return constructor.newInstance(params);
            } catch (Exception e) {
            }
        }

        try {
            return getJavaClass().newInstance();
        } catch (Exception e) {
            return null;
        }
    }
    /**
     * The String class, looked up on first use by instantiate and kept for later calls.
     */
    static Class stringClass;

    /**
     * A null regex lists operators only. Otherwise regex is used as a plain name prefix and
     * methods are scanned from the last to the first.
     */
    public void addMemberCompletions(String regex, List list, String queryType) {

        if (regex == null) {
            list.add(new MemberDescriptor(".", false));
            // Ordering clauses are offered no equality operators.
            if (!"ordering".equals(queryType)) {
                list.add(new MemberDescriptor("==", true));
                list.add(new MemberDescriptor("!=", true));
            }

            return;
        }

        if (regex == null)
            return;

        Class cls = getJavaClass();
        if (cls == null || cls.isPrimitive())
            return;

        Method[] methods = cls.getMethods();
        for (int i = methods.length; i-- > 0;) {
            Method method = methods[i];
            // Only value-returning methods are offered.
            if (method.getReturnType() == void.class)
                continue;
            if (method.getName().startsWith(regex))
                list.add(new MemberDescriptor(methods[i]));
        }
    }

    /**
     * Add all default comparison operators supported by this type
     */
    protected void addComparisonOps(List list, String queryType) {

        // Ordering clauses get sort directions instead of comparison operators.
        if ("ordering".equals(queryType)) {
            list.add(new MemberDescriptor("ascending", true));
            list.add(new MemberDescriptor("descending", true));
        } else {
            list.add(new MemberDescriptor("<", true));
            list.add(new MemberDescriptor("<=", true));
            list.add(new MemberDescriptor(">", true));
            list.add(new MemberDescriptor(">=", true));
        }
    }

    /**
     * Add all default arithmetic operators supported by this type
     */
    protected void addArithmeticOps(List list) {
        list.add(new MemberDescriptor("+", true));
        list.add(new MemberDescriptor("-", true));
        list.add(new MemberDescriptor("*", true));
        list.add(new MemberDescriptor("/", true));
        list.add(new MemberDescriptor("%", true));
    }

    /**
     * Add all default logical operators supported by this type
     */
    protected void addLogicalOps(List list) {
        list.add(new MemberDescriptor("&&", true));
        list.add(new MemberDescriptor("||", true));
    }

    // ------------------- Miscellaneous Methods ------------------
    /**
     * Compare for sorting by fully qualified class name
     */
    public int compareTo(Object obj) {
        // Sorts by class name only, so two entries with the same name compare equal. A
        // non-ClassMetaBase argument throws ClassCastException.
        return getClassName().compareTo(((ClassMetaBase) obj).getClassName());
    }

    /**
     * Return the qualified class name. Used for presentation and debugging only
     */
    public String toString() {
        return getDisplayName();
    }

    /**
     * Turns the checked exception into an error, so callers need not declare it.
     */
    static Class classForName(String name) {

        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
