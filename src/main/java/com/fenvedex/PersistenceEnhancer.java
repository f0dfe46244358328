/*
 * Adds JDO persistence-capable bytecode to a class file. enhance marks the class with the
 * interface, builds constant-pool references to its managed fields and to the state-manager and
 * flags fields, then calls one emitter per generated method. Each emitter writes raw opcodes
 * through the inherited writer and finishes with addMethod, and most return early when beginMethod
 * returns false. The emitters share state that enhance sets first: fieldIndexes, which runs
 * parallel to managedFields, and the static inherited-field-count reference that maps absolute
 * field numbers to this class's switch cases. When a superclass descriptor is given, lower field
 * numbers are delegated upward and the per-instance state-query methods are not emitted.
 */
package com.fenvedex;

import java.util.List;

/**
 * enhance reassigns every per-class field before any emitter runs, and zeroes the lazily filled
 * isLoadedMethodRef, so no constant-pool index from an earlier class file is reused.
 */
public final class PersistenceEnhancer extends AbstractEnhancer {

    /**
     * Read once from a JVM system property when this class loads. When true, generated setters
     * skip the flags pre-check and call the state manager whenever one is attached.
     */
    private static boolean traceDirtyFields = Boolean.getBoolean("com.fenvedex.ecode.traceDirtyFields");

    /**
     * Descriptor of the persistent superclass, or null for a root class. Null makes enhance
     * declare its own state fields and emit the extra root-only methods.
     */
    private Descriptor superName;
    /**
     * Holds the classNameDesc passed to enhance. Every reference to the parent level uses it: the
     * field-count call, the superclass Class value, and the copy, replace and provide delegations.
     */
    protected Descriptor className2;

    /**
     * Ordered FieldMetadata2 entries. Position i is the local switch case and also the offset
     * added to the inherited count to form the absolute field number.
     */
    private List managedFields;
    private static final int DIRTY_CHECK_DEPTH = 5;
    private static final int BATCH_THRESHOLD = 10;

    private boolean generateAccessors;
    private long serialUid;

    /**
     * Constant-pool field-ref indexes, one per managed field in list order, used by getfield and
     * putfield in the switches and accessors.
     */
    private int[] fieldIndexes;
    /**
     * Constant-pool class index of this class, used by the new opcode in the static initializer
     * and in jdoNewInstance.
     */
    private int classRefIndex;
    /**
     * Field-ref index of the state-manager field, either this class's own or the superclass's.
     * emitLoadManagerRef reads through it.
     */
    private int stateManagerFieldRef;
    /**
     * Field-ref index of the byte flags field. Getters and setters test it, jdoNewInstance stores
     * 1 into it, and jdoReplaceFlags refreshes it.
     */
    private int flagsFieldRef;
    /**
     * Static int holding the number of fields managed by superclass levels. Subtracting it turns
     * an absolute field number into a local switch case.
     */
    private int inheritedFieldCountRef;
    /**
     * This ref and the next two name static arrays of names, types and flag bytes, one slot per
     * managed field in list order. The static initializer fills them and passes them to
     * registration.
     */
    private int fieldNamesRef;
    private int fieldTypesRef;

    private int fieldFlagsRef;
    /**
     * Static field holding the superclass's Class value, or null for a root class.
     */
    private int superclassRef;
    /**
     * Interface-method ref to the manager's loaded check. It is created by the first getter
     * emitted and reset to 0 at each enhance, because 0 is the marker emitGetter tests.
     */
    private int isLoadedMethodRef;

    public PersistenceEnhancer(ByteCodeEditor editor) {
        super(editor);
    }

    /**
     * Each element of fields is cast to FieldMetadata2, so any other element type fails with
     * ClassCastException before the interface is added.
     */
    public void enhance(ClassFile classFile, Descriptor classNameDesc, Descriptor superNameDesc,
        List fields, List extra, boolean doAccessors, long serialVersionUID) {

        // A class that already has the interface is returned untouched, so a second pass adds no
        // duplicate members.
        if (classFile.hasInterface(JDO_PERSISTENCE_CAPABLE))
            return;

        setClass(classFile);

        // The emitters read these fields rather than taking arguments, so the assignments must
        // come before any emit call.
        generateAccessors = doAccessors;
        serialUid = serialVersionUID;
        managedFields = fields;
        className2 = classNameDesc;
        superName = superNameDesc;

        // Runs before any FieldKind resolve call in the emitters. The loaded-check ref is zeroed
        // as well, since emitGetter treats 0 as "not yet created".
        FieldKind.resetAll();
        isLoadedMethodRef = 0;

        // Builds fieldIndexes in list order. An empty list yields a zero-length array, which the
        // copy switch treats as having no cases.
        int size = fields.size();
        fieldIndexes = new int[size];
        for (int i = 0; i < size; ++i) {
            FieldMetadata2 fd = (FieldMetadata2) fields.get(i);
            fieldIndexes[i] = constantPool.addFieldRef(className, fd.getName(), fd.getType());
        }
        classRefIndex = getClassIndex(className);

        classFile.addInterface(JDO_PERSISTENCE_CAPABLE);

        // Creates the five static metadata refs used by the static initializer and by every switch
        // and accessor.
        initFieldRefs();
        // stateManagerFieldRef and flagsFieldRef must be set before any emit method runs, since
        // emitLoadManagerRef and the flag checks depend on them.
        if (superName == null)
            initAltFieldRefs();
        else {
            // With a persistent superclass the state fields are inherited, so the refs point at
            // the superclass's flags and manager fields instead of declaring new ones.
            flagsFieldRef = constantPool.addFieldRef(superName, JDO_FLAGS_FIELD_NAME, DESC_BYTE);
            stateManagerFieldRef = constantPool.addFieldRef(superName, JDO_STATE_MANAGER_FIELD_NAME, DESC_STATE_MANAGER);
        }

        // Methods emitted for both root and subclass levels. Each one is skipped when beginMethod
        // declines it.
        emitDefaultConstructor();
        emitNewInstance(false);
        emitNewInstance(true);
        emitCopyFieldsMethod();
        emitCopyFieldSwitch();

        // Only with accessor generation does the class get a serialVersionUID field and a
        // writeObject hook.
        if (generateAccessors) {
            addStateFieldIfAbsent();
            addEnhancedMarkerMethod();
        }

        // The static initializer reads inheritedFieldCountRef and the metadata refs created above,
        // so it must come after initFieldRefs.
        emitFieldMetadata();
        emitGetManagedFieldCount();
        emitAllFieldAccessors();
        emitReplaceFieldSwitch();
        emitProvideFieldSwitch();

        // Only root classes receive the state queries, the serialization hook, manager and flag
        // replacement, the field loops and the object-id methods.
        if (superName == null) {
            // ClassEnhancer.skipClone is a static switch that suppresses the generated clone.
            if(!ClassEnhancer.skipClone) emitClone();
            emitPreSerialize();
            emitBooleanStateQuery(JDO_IS_PERSISTENT_NAME, IS_PERSISTENT_NAME);
            emitBooleanStateQuery(JDO_IS_TRANSACTIONAL_NAME, IS_TRANSACTIONAL_NAME);
            emitBooleanStateQuery(JDO_IS_NEW_NAME, IS_NEW_NAME);
            emitBooleanStateQuery(JDO_IS_DIRTY_NAME, IS_DIRTY_NAME);
            emitBooleanStateQuery(JDO_IS_DELETED_NAME, IS_DELETED_NAME);
            emitObjectStateQuery(JDO_GET_OBJECT_ID_NAME, GET_OBJECT_ID_NAME);
            emitObjectStateQuery(JDO_GET_TRANSACTIONAL_OBJECT_ID_NAME, GET_TRANSACTIONAL_OBJECT_ID_NAME);
            emitObjectStateQuery(JDO_GET_VERSION_NAME, GET_VERSION_NAME);
            emitIsDetached();
            emitGetPersistenceManager();
            emitReplaceStateManager();
            emitReplaceFlags();
            emitMakeDirty();
            // The same loop emitter serves both methods: the provide loop calls jdoProvideField
            // for each number, and the replace loop calls jdoReplaceField.
            emitFieldsLoop(JDO_PROVIDE_FIELDS_NAME, JDO_PROVIDE_FIELD_NAME);
            emitFieldsLoop(JDO_REPLACE_FIELDS_NAME, JDO_REPLACE_FIELD_NAME);
            emitNewObjectIdInstance();
            emitObjectIdFromObject();
            emitCopyKeyFieldsToObjectId();
            emitCopyKeyFieldsToObjectIdFromSupplier();
            emitCopyKeyFieldsFromObjectId();
        }
    }

    /**
     * Each ref names a new static field declared on this class with the modifiers given in the
     * comment below.
     */
    private void initFieldRefs() {

        int flags = 26; // private static final
        inheritedFieldCountRef = fieldRef(JDO_INHERITED_FIELD_COUNT_FIELD_NAME, DESC_INT, flags);
        fieldNamesRef = fieldRef(JDO_FIELD_NAMES_FIELD_NAME, DESC_STRING_ARRAY, flags);
        fieldTypesRef = fieldRef(JDO_FIELD_TYPES_FIELD_NAME, DESC_CLASS_ARRAY, flags);
        fieldFlagsRef = fieldRef(JDO_FIELD_FLAGS_FIELD_NAME, DESC_BYTE_ARRAY, flags);
        superclassRef = fieldRef(JDO_PERSISTENCE_CAPABLE_SUPERCLASS_FIELD_NAME, DESC_CLASS, flags);
    }

    /**
     * Called only for root classes. It declares the manager and flags fields on this class itself.
     */
    private void initAltFieldRefs() {
        int flags = 132; // protected transient
        stateManagerFieldRef = fieldRef(JDO_STATE_MANAGER_FIELD_NAME, DESC_STATE_MANAGER, flags);
        flagsFieldRef = fieldRef(JDO_FLAGS_FIELD_NAME, DESC_BYTE, flags);
    }

    /**
     * Emits the static initializer code that computes the metadata statics and registers the
     * class, wrapped in a ClassNotFoundException handler.
     */
    private void emitFieldMetadata() {
        // The result of beginMethod decides at the end whether the code closes with return and is
        // added as a method, or gets a branch frame and stack map instead.
        boolean hadInit = beginMethod(STATIC_INIT_NAME, DESC_VOID_NO_ARGS);
        int startPos = 0, endPos = 0;
        // When a method is already current, the new code is appended after its body. A trailing
        // 177, the same value as the 0xb1 return written elsewhere, is dropped so execution runs
        // on into the appended code. startPos marks where the appended part begins.
        if (méthodeCurrente != null) {
            byte[] code = méthodeCurrente.getHeader().getCode();
            endPos = code.length;
            if (code[endPos - 1] == (byte)177)
                --endPos;
            startPos = endPos;
        }

        List fl = managedFields;
        int size = fl.size();

        // The inherited count comes from className2's jdoGetManagedFieldCount, or is 0 at the
        // root.
        if (superName != null)
            writeByteAndShort((byte) 0xb8, // invokestatic
                getMethodRefIndex(className2, JDO_GET_MANAGED_FIELD_COUNT_NAME, DESC_INT_NO_ARGS));
        else
            writeByte((byte) 0x3); // iconst_0

        writeByteAndShort((byte) 0xb3, inheritedFieldCountRef); // putstatic

        // Pushes the superclass Class value, or null at the root.
        if (superName != null)
            writeForName(className2, null);
        else
            writeByte((byte) 0x1); // aconst_null

        writeByteAndShort((byte) 0xb3, superclassRef); // putstatic

        // Builds new String[size]. Each slot is filled with dup/index/value/aastore so the array
        // reference stays on the stack for the final putstatic.
        pushInt(size); // number of fields
        writeByteAndShort((byte) 0xbd, getClassIndex(JAVA_LANG_STRING)); // anewarray

        for (int i=0; i < size; ++i) {
            FieldMetadata2 fm = (FieldMetadata2) fl.get(i);
            writeByte((byte) 0x59); // dup
            pushInt(i); // index
            pushString(fm.getName());
            writeByte((byte) 0x53); // aastore
        }

        writeByteAndShort((byte) 0xb3, fieldNamesRef); // putstatic

        pushInt(size);
        writeByteAndShort((byte) 0xbd, getClassIndex(JAVA_LANG_CLASS)); // anewarray

        // Builds the types array. writeForName pushes each field's Class, using the field's
        // FieldKind.
        for (int i=0; i < size; ++i) {
            FieldMetadata2 fm = (FieldMetadata2) fl.get(i);
            Descriptor td = fm.getType();
            FieldKind tc = fm.getTypeInfo();
            writeByte((byte) 0x59); // dup
            pushInt(i); // index
            writeForName(td, tc);
            writeByte((byte) 0x53); // aastore
        }

        writeByteAndShort((byte) 0xb3, fieldTypesRef); // putstatic

        pushInt(size);
        writeByte((byte) 0xbc); // newarray (ordinary)
        writeByte((byte) 0x8); // byte

        for (int i=0; i < size; ++i) {

            writeByte((byte) 0x59); // dup
            pushInt(i); // field index

            FieldMetadata2 fm = (FieldMetadata2) fl.get(i);

            // The checks run in order: transactional, then unmanaged, then wrapped, else 0xA. For
            // example, a field that is both transactional and wrapped gets 4.
            int flags = fm.isTransactional() ? 4 : fm.isUnmanaged() ? 8 : fm.isWrapped() ? 5 : 0xA;
            
            pushInt(flags);
            writeByte((byte) 0x54); // bastore
        }

        writeByteAndShort((byte) 0xb3, fieldFlagsRef); // putstatic

        // Pushes the registration arguments in order: this class, names, types, flags, superclass,
        // then an instance.
        writeForName(className, null);
        writeByteAndShort((byte) 0xb2, fieldNamesRef); // getstatic
        writeByteAndShort((byte) 0xb2, fieldTypesRef); // getstatic
        writeByteAndShort((byte) 0xb2, fieldFlagsRef); // getstatic
        writeByteAndShort((byte) 0xb2, superclassRef); // getstatic

        // An abstract class cannot be created with new, so null is passed as the instance
        // argument.
        if (classFile.isAbstract())
            writeByte((byte) 0x1); // aconst_null
        else {
            writeByteAndShort((byte) 0xbb, classRefIndex); // new
            writeByte((byte) 0x59); // dup
            writeByteAndShort((byte) 0xb7, // invokespecial
                getMethodRefIndex(className, CONSTRUCTOR_NAME, DESC_VOID_NO_ARGS));
        }

        writeByteAndShort((byte) 0xb8, // invokestatic
            getMethodRefIndex(JDO_IMPL_HELPER, REGISTER_CLASS_NAME, DESC_VOID_CLASS_STRING_ARRAY));

        // invPos is measured from lastMarkedPos. The goto's two offset bytes are reserved unfilled
        // so the handler can be written first and its length measured.
        int invPos = getCodeLength() - lastMarkedPos;
        writeByte((byte) 0xa7); // goto
        setCodeLength(getCodeLength() + 2);

        // The handler stores the caught exception in local 0, reads its message into local 1, and
        // hands local 1 to writeNewObjectWithLocal for a NoClassDefFoundError.
        int catchPos = getCodeLength() - lastMarkedPos;
        writeByte((byte) 0x4b); // astore_0
        writeByte((byte) 0x2a); // aload_0

        writeByteAndShort((byte) 0xb6, // invokevirtual
            getMethodRefIndex(JAVA_LANG_THROWABLE, GET_MESSAGE_NAME, DESC_STRING_NO_ARGS));

        writeByte((byte) 0x4c); // astore_1
        writeNewObjectWithLocal(NO_CLASS_DEF_FOUND_ERROR, 1);

        // patch the goto to jump past the handler:
        writeShort(invPos + 1, getCodeLength() - invPos);

        // After the patch above, this goto of 4 jumps over the single pop that follows it.
        writeByteAndShort((byte) 0xa7, 4); // goto
        writeByte((byte) 0x57); // pop

        // If beginMethod returned true, the code closes with return and the method is added.
        // Otherwise a frame is recorded at startPos and the stack map is written for the extended
        // code.
        if (hadInit) {
            writeByte((byte) 0xb1); // return
            addMethod(8, 7, 2);
        } else {
            addBranchFrame(startPos, 0);
            writeStackMap(7, 2);
        }

        // Registers the try range from startPos up to the normal-path goto, with the handler at
        // catchPos, for ClassNotFoundException only. The relative offsets are rebased by startPos
        // because the appended code begins there.
        méthodeCurrente.getHeader().addExceptionEntry(startPos, startPos + invPos, startPos + catchPos,
            getClassIndex(CLASS_NOT_FOUND_EXCEPTION));
    }

    /**
     * Emits the static field count across the hierarchy: own size plus the parent level's count.
     * For example, 3 own fields over a parent reporting 5 returns 8.
     */
    private void emitGetManagedFieldCount() {

        if (!beginMethod(JDO_GET_MANAGED_FIELD_COUNT_NAME, DESC_INT_NO_ARGS))
            return;

        pushInt(managedFields.size());

        if (superName != null) {
            writeByteAndShort((byte) 0xb8, // invokestatic
                getMethodRefIndex(className2, JDO_GET_MANAGED_FIELD_COUNT_NAME, DESC_INT_NO_ARGS));
            writeByte((byte) 0x60); // iadd
        }

        writeByte((byte) 0xac); // ireturn
        addMethod(12, superName != null ? 2 : 1, 1);
    }

    /**
     * Emits a no-arg constructor that only invokes superClassName's no-arg constructor. The
     * registration instance and jdoNewInstance both construct through it.
     */
    private void emitDefaultConstructor() {

        if (!beginMethod(CONSTRUCTOR_NAME, DESC_VOID_NO_ARGS))
            return;

        writeByte((byte) 0x2a); // aload_0
        writeByteAndShort((byte) 0xb7, getMethodRefIndex(superClassName, CONSTRUCTOR_NAME, DESC_VOID_NO_ARGS));
        writeByte((byte) 0xb1); // return
        addMethod(4, 1, 1);
    }

    /**
     * The flag picks the descriptor and local layout: true gives the (StateManager, Object)
     * variant that keeps the new object in local 3, false the single-argument variant using local
     * 2. Both use the same method name.
     */
    private void emitNewInstance(boolean newInstance) {

        Descriptor methodName = newInstance ? JDO_NEW_INSTANCE_NAME : JDO_NEW_INSTANCE_NAME;
        Descriptor methodDesc = newInstance ? DESC_PERSISTENCE_CAPABLE_STATE_MANAGER_OBJECT : DESC_PERSISTENCE_CAPABLE_STATE_MANAGER;
        int maxLocals = newInstance ? 3 : 2;

        if (!beginMethod(methodName, methodDesc))
            return;

        // For an abstract class the body only throws the JDO fatal user exception.
        if (classFile.isAbstract()) {
            writeNewObject(JDO_FATAL_USER_EXCEPTION);
            addMethod(1, 2, maxLocals);
            return;
        }

        // new, dup and invokespecial leave one reference. It is stored in a local so it can be
        // loaded three times.
        writeByteAndShort((byte) 0xbb, classRefIndex);
        writeByte((byte) 0x59); // dup

        writeByteAndShort((byte) 0xb7, // invokespecial
            getMethodRefIndex(className, CONSTRUCTOR_NAME, DESC_VOID_NO_ARGS));

        int storeCode;
        if (newInstance) {
            writeByte((byte) 0x4e); // astore_3
            storeCode = 0x2d; // aload_3
        } else {
            writeByte((byte) 0x4d); // astore_2
            storeCode = 0x2c; // aload_2
        }

        // Sets the new object's manager field from argument 1 and its flags field to 1, then loads
        // the object again to return it.
        writeByte((byte) storeCode);
        writeByte((byte) 0x2b); // aload_1
        writeByteAndShort((byte) 0xb5, stateManagerFieldRef); // putfield
        writeByte((byte) storeCode);
        pushInt(1);
        writeByteAndShort((byte) 0xb5, flagsFieldRef); // putfield
        writeByte((byte) storeCode);

        writeByte((byte) 0xb0); // areturn
        addMethod(1, 3, maxLocals + 1);
    }

    // Emits clone() that calls super.clone() and declares
    // CloneNotSupportedException.
    private void emitClone()
    {

        if (!beginMethod(CLONE_NAME, DESC_OBJECT_NO_ARGS))
            return;

        writeByte((byte) 0x2a); // aload_0
        writeByteAndShort((byte) 0xb7, getMethodRefIndex(superClassName, CLONE_NAME, DESC_OBJECT_NO_ARGS)); // invokespecial
        writeStaticInit();
        writeByte((byte) 0xb0); // areturn
        // The exception class is added to the trailer after addMethod through méthodeCurrente,
        // which must still refer to this method.
        addMethod(4, 3, 2);
        ((MethodWriter) méthodeCurrente.getTrailer()).addClass(CLONE_NOT_SUPPORTED_EXCEPTION);
    }

    /**
     * Returns the ref chosen in enhance. On an instance that has not run enhance it is 0.
     */
    int getStateManagerFieldRef() {
        return stateManagerFieldRef;
    }

    int getFlagsFieldRef() {
        return flagsFieldRef;
    }

    /**
     * Emits jdoCopyFields(Object, int[]). It requires a non-null manager shared by both instances,
     * then calls jdoCopyField for each listed field number.
     */
    private void emitCopyFieldsMethod() {
        if(!beginMethod(JDO_COPY_FIELDS_NAME, DESC_VOID_OBJECT_INT_ARRAY)) return;
        // With no managed fields the body is just return.
        if (managedFields.size() > 0) {
            emitLoadManagerRef();
            // Offset 11 skips the 3-byte branch plus the 8 bytes that writeNewObject must produce,
            // so a null manager falls into the IllegalArgumentException.
            writeByteAndShort((byte) 0xc7, 11); // ifnonnull
                writeNewObject(ILLEGAL_ARGUMENT_EXCEPTION);
            writeByte((byte) 0x2b); // aload_1
            // The other object is cast to this class and kept in local 3.
            writeCheckCast(className);
            writeByte((byte) 0x4e); // astore_3
            emitLoadManagerRef();
            writeByte((byte) 0x2d); // aload_3
            writeByteAndShort((byte) 0xb4, stateManagerFieldRef); // getfield
            // If both instances hold the identical manager, the branch jumps past the second
            // throw.
            writeByteAndShort((byte) 0xa5, 11); // if_acmpeq
                writeNewObject(ILLEGAL_ARGUMENT_EXCEPTION);
            // Local 4 holds the array length and local 5 the loop counter, starting at 0.
            writeByte((byte) 0x2c);  // aload_2
            writeByte((byte) 0xbe); // arraylength
            writeByte((byte) 0x36); // istore
            writeByte((byte) 4);
            writeByte((byte) 0x3); // iconst_0
            writeByte((byte) 0x36); // istore
            writeByte((byte) 5);
            // The offset is written as 3 and patched below once the loop body's length is known,
            // so the first jump lands on the condition.
            writeByteAndShort((byte) 0xa7, 3); // goto
            int bodyPos = getCodeLength();
            writeByte((byte) 0x2a); // aload_0
            writeByte((byte) 0x2d); // aload_3
            writeByte((byte) 0x2c); // aload_2
            writeByte((byte) 0x15); // iload
            writeByte((byte) 5);
            writeByte((byte) 0x2e); // iaload
            writeByteAndShort((byte) 0xb6, // invokevirtual
                constantPool.addMethodRef(className, JDO_COPY_FIELD_NAME, new Descriptor("(L" + className + ";I)V")));
            writeByte((byte) 0x84); // iinc
            writeByte((byte) 5);
            writeByte((byte) 1);
            // Patches the goto that sits three bytes before bodyPos. The offset is the condition
            // position minus the goto position; the 12-byte body gives 12 + 3 = 15.
            writeShort(bodyPos - 2, getCodeLength() - bodyPos + 3);
            writeByte((byte) 0x15); // iload
            writeByte((byte) 5);
            writeByte((byte) 0x15); // iload
            writeByte((byte) 4);
            // Branches back to bodyPos while the counter is below the length. An empty array runs
            // the body zero times.
            writeByteAndShort((byte) 0xa1, bodyPos - getCodeLength()); // if_icmplt
        }
        writeByte((byte) 0xb1); // return
        super.addMethod(1, 4, 6);
    }

    /**
     * Emits jdoCopyField(ThisClass, int) as a tableswitch on the field number minus the inherited
     * count. Each case copies one field from the argument into this and returns.
     */
    private void emitCopyFieldSwitch() {

        if (!beginMethod(JDO_COPY_FIELD_NAME, new Descriptor("(L" + className + ";I)V")))
            return;

        int[] ila = fieldIndexes;
        int size = ila.length;
        if (size > 0) {
            // Example: with an inherited count of 2 and three own fields, field 3 becomes case 1,
            // while field 5 gives 3, which is above high and takes the default.
            writeByte((byte) 0x1c); // iload_2
            writeByteAndShort((byte) 0xb2, inheritedFieldCountRef);
            writeByte((byte) 0x64); // isub
            int tablePos = getCodeLength();
            writeTableSwitch(0, size - 1);
            int casePos = getCodeLength();
            // A tableswitch stores default, low and high as three 4-byte words before the jump
            // table, so the default slot is 12 bytes before casePos. The size*4 table bytes are
            // reserved and filled as each case is written, with offsets relative to the switch
            // opcode.
            int defPos = casePos - 12;
            setCodeLength(casePos + size * 4);
            for (int i=0; i < size; ++i) {
                writeInt(casePos, getCodeLength() - tablePos);
                casePos += 4;
                int idx = ila[i];
                writeByte((byte) 0x2a); // aload_0
                writeByte((byte) 0x2b); // aload_1
                writeByteAndShort((byte) 0xb4, idx); // getfield
                writeByteAndShort((byte) 0xb5, idx); // putfield
                writeByte((byte) 0xb1); // return
            }
            // The default target is placed after all cases: delegation to the parent when there is
            // one, otherwise IllegalArgumentException. Negative values, meaning inherited fields,
            // also take it.
            writeInt(defPos, getCodeLength() - tablePos);
        }

        // The unchanged absolute number is passed on, so the parent level does its own
        // subtraction.
        if (superName != null) {
            writeByte((byte) 0x2a); // aload_0
            writeByte((byte) 0x2b); // aload_1
            writeByte((byte) 0x1c); // iload_2
            writeByteAndShort((byte) 0xb7, // invokespecial
                constantPool.addMethodRef(className2, JDO_COPY_FIELD_NAME, new Descriptor("(L" + className2 + ";I)V")));
            writeByte((byte) 0xb1); // return
        } else
            writeNewObject(ILLEGAL_ARGUMENT_EXCEPTION);

        super.addMethod(20, 3, 3);
    }

    /**
     * Two overloads: the no-arg version returns null, and the String version returns
     * OID_CLASS.valueOf of its argument.
     */
    private void emitNewObjectIdInstance() {
        
        if (beginMethod(JDO_NEW_OBJECT_ID_INSTANCE_NAME, DESC_OBJECT_NO_ARGS)) {
            writeByte((byte) 0x1); // aconst_null
            writeByte((byte) 0xb0); // areturn
            addMethod(1, 1, 1);
        }

        if (beginMethod(JDO_NEW_OBJECT_ID_INSTANCE_NAME, DESC_OBJECT_STRING)) {
            writeByte((byte) 0x2b); // aload_1

            writeByteAndShort((byte) 0xb8, // invokestatic
                getMethodRefIndex(OID_CLASS, VALUE_OF_NAME, DESC_OBJECT_STRING));

            writeByte((byte) 0xb0); // areturn
            addMethod(1, 1, 2);
        }
    }

    // JDO 2 also asks for jdoNewObjectIdInstance(Object), which takes the same string form.
    private void emitObjectIdFromObject() {

        // Casts the argument to String, so any other object fails with ClassCastException at run
        // time, then reuses the same valueOf.
        if (!beginMethod(JDO_NEW_OBJECT_ID_INSTANCE_NAME, DESC_OBJECT_OBJECT))
            return;

        writeByte((byte) 0x2b); // aload_1
        writeCheckCast(DESC_STRING);
        writeByteAndShort((byte) 0xb8, // invokestatic
            getMethodRefIndex(OID_CLASS, VALUE_OF_NAME, DESC_OBJECT_STRING));
        writeByte((byte) 0xb0); // areturn
        addMethod(1, 1, 2);
    }

    // An instance of the store is never detached.
    private void emitIsDetached() {

        if (!beginMethod(JDO_IS_DETACHED_NAME, DESC_BOOLEAN_NO_ARGS))
            return;

        writeByte((byte) 0x3); // iconst_0
        writeByte((byte) 0xac); // ireturn
        addMethod(1, 1, 1);
    }

    /**
     * This method and the next two emit key-field copy methods whose bodies are empty, through
     * addEmptyMethod.
     */
    private void emitCopyKeyFieldsToObjectId() {

        addEmptyMethod(JDO_COPY_KEY_FIELDS_TO_OBJECT_ID_NAME, DESC_VOID_OBJECT);
    }

    private void emitCopyKeyFieldsToObjectIdFromSupplier() {

        addEmptyMethod(JDO_COPY_KEY_FIELDS_TO_OBJECT_ID_NAME, DESC_VOID_ID_FIELD_SUPPLIER_OBJECT);
    }

    private void emitCopyKeyFieldsFromObjectId() {

        addEmptyMethod(JDO_COPY_KEY_FIELDS_FROM_OBJECT_ID_NAME, DESC_VOID_ID_FIELD_CONSUMER_OBJECT);
    }

    /**
     * Shared pattern for the boolean queries: the manager is read once into local 1. A null
     * manager returns false; otherwise the manager method named by methodName is called with this.
     */
    private void emitBooleanStateQuery(Descriptor name, Descriptor methodName) {

        if (!beginMethod(name, DESC_BOOLEAN_NO_ARGS))
            return;

        emitLoadManagerRef();
        writeByte((byte) 0x4c); // astore_1
        writeByte((byte) 0x2b); // aload_1
        // Offset 5 skips the branch, iconst_0 and ireturn, landing on aload_1.
        writeByteAndShort((byte) 0xc7, 5); // ifnonnull
        writeByte((byte) 0x3); // iconst_0
        writeByte((byte) 0xac); // ireturn
        writeByte((byte) 0x2b); // aload_1

        writeByte((byte) 0x2a); // aload_0
        writeInvokeInterface(getOwnerRefIndex(methodName, DESC_BOOLEAN_PERSISTENCE_CAPABLE), 2);
        writeByte((byte) 0xac); // ireturn

        addMethod(1 + 16, 2, 2);
    }

    /**
     * Same pattern for Object results, except that a null manager returns null.
     */
    private void emitObjectStateQuery(Descriptor name, Descriptor methodName) {

        if (!beginMethod(name, DESC_OBJECT_NO_ARGS))
            return;

        emitLoadManagerRef();
        writeByte((byte) 0x4c); // astore_1
        writeByte((byte) 0x2b); // aload_1
        // Offset 11 covers the 3-byte branch, two loads, the 5-byte invokeinterface and areturn,
        // landing on aconst_null.
        writeByteAndShort((byte) 0xc6, 11); // ifnull
        writeByte((byte) 0x2b); // aload_1
        writeByte((byte) 0x2a); // aload_0
        writeInvokeInterface(getOwnerRefIndex(methodName, DESC_OBJECT_PERSISTENCE_CAPABLE), 2);
        writeByte((byte) 0xb0); // areturn
        writeByte((byte) 0x1); // aconst_null
        writeByte((byte) 0xb0); // areturn

        addMethod(1 + 16, 2, 2);
    }

    /**
     * A null manager returns null. Otherwise the manager is asked for the persistence manager,
     * with this as the argument.
     */
    private void emitGetPersistenceManager() {
        
        if (!beginMethod(JDO_GET_PERSISTENCE_MANAGER_NAME, DESC_PERSISTENCE_MANAGER_NO_ARGS))
            return;

        emitLoadManagerRef();
        writeByte((byte) 0x4c); // astore_1
        writeByte((byte) 0x2b); // aload_1
        writeByteAndShort((byte) 0xc7, 5); // ifnonnull
        writeByte((byte) 0x1); // aconst_null
        writeByte((byte) 0xb0); // areturn
        writeByte((byte) 0x2b); // aload_1

        writeByte((byte) 0x2a); // aload_0
        writeInvokeInterface(getOwnerRefIndex(GET_PERSISTENCE_MANAGER_NAME, DESC_PM_PERSISTENCE_CAPABLE), 2);
        writeByte((byte) 0xb0); // areturn

        addMethod(1 + 16, 2, 2);
    }

    /**
     * Emits jdoReplaceStateManager(StateManager). If a manager is set, the field takes whatever
     * that manager's replacing call returns for (this, argument); if none is set, the argument is
     * stored directly.
     */
    private void emitReplaceStateManager() {

        if (!beginMethod(JDO_REPLACE_STATE_MANAGER_NAME, DESC_VOID_STATE_MANAGER))
            return;

        emitLoadManagerRef();
        // 19 = branch 3 + aload_0 1 + manager load 4 + two loads 2 + invokeinterface 5 + putfield
        // 3 + return 1, which lands on the direct store.
        writeByteAndShort((byte) 0xc6, 19); // ifnull

        writeByte((byte) 0x2a); // aload_0
        emitLoadManagerRef();
        writeByte((byte) 0x2a); // aload_0
        writeByte((byte) 0x2b); // aload_1

        writeInvokeInterface(getOwnerRefIndex(REPLACING_STATE_MANAGER_NAME, DESC_STATE_MANAGER_PERSISTENCE_CAPABLE), 3);
        writeByteAndShort((byte) 0xb5, stateManagerFieldRef); // putfield

        writeByte((byte) 0xb1); // return

        writeByte((byte) 0x2a); // aload_0
        writeByte((byte) 0x2b); // aload_1
        writeByteAndShort((byte) 0xb5, stateManagerFieldRef); // putfield
        writeByte((byte) 0xb1); // return

        addMethod(1 + 16 + 32, 4, 3);
    }

    /**
     * Reloads the flags byte from the manager's replacing call.
     */
    private void emitReplaceFlags() {
        
        if (!beginMethod(JDO_REPLACE_FLAGS_NAME, DESC_VOID_NO_ARGS))
            return;

        emitLoadManagerRef();
        writeByte((byte) 0x4c); // astore_1
        writeByte((byte) 0x2b); // aload_1
        // Offset 14 lands on the return, so a null manager leaves the flags unchanged.
        writeByteAndShort((byte) 0xc6, 14); // ifnull
        writeByte((byte) 0x2a); // aload_0
        writeByte((byte) 0x2b); // aload_1
        writeByte((byte) 0x2a); // aload_0

        writeInvokeInterface(getOwnerRefIndex(REPLACING_FLAGS_NAME, DESC_BYTE_PERSISTENCE_CAPABLE), 2);
        writeByteAndShort((byte) 0xb5, flagsFieldRef); // putfield
        writeByte((byte) 0xb1); // return

        addMethod(1 + 16, 3, 2);
    }

    /**
     * Forwards jdoMakeDirty(String) to the manager as (this, name). With no manager, offset 11
     * reaches the return and nothing happens.
     */
    private void emitMakeDirty() {
        
        if (!beginMethod(JDO_MAKE_DIRTY_NAME, DESC_VOID_STRING))
            return;

        emitLoadManagerRef();
        writeByte((byte) 0x4d); // astore_2
        writeByte((byte) 0x2c); // aload_2
        writeByteAndShort((byte) 0xc6, 11); // ifnull
        writeByte((byte) 0x2c); // aload_2

        writeByte((byte) 0x2a); // aload_0
        writeByte((byte) 0x2b); // aload_1

        writeInvokeInterface(getOwnerRefIndex(MAKE_DIRTY_NAME, DESC_VOID_PERSISTENCE_CAPABLE_STRING), 3);
        writeByte((byte) 0xb1); // return

        addMethod(1 + 16, 3, 3);
    }

    /**
     * Adds serialVersionUID only when the class has none, with constant value serialUid and
     * modifiers 0x1A, the same 26 that initFieldRefs marks private static final.
     */
    private void addStateFieldIfAbsent() {
        if (classFile.findField(SERIAL_VERSION_UID_NAME) == null) {
            ConstantValueAttribute att = new ConstantValueAttribute(
                constantPool, 0x1A, SERIAL_VERSION_UID_NAME, DESC_LONG);
            att.setConstantValueIndex(constantPool.addLong(serialUid));
            classFile.addField(att);
        }
    }

    /**
     * Skipped when the class declares writeReplace with the Serializable signature, or when
     * beginMethod declines writeObject. The generated writeObject calls jdoPreSerialize and then
     * defaultWriteObject.
     */
    private void addEnhancedMarkerMethod() {

        if (classFile.findMethod(WRITE_REPLACE_NAME, DESC_SERIALIZABLE_SERIALIZABLE) != null)
            return;

        if (!beginMethod(WRITE_OBJECT_NAME, DESC_VOID_OBJECT_OUTPUT_STREAM))
            return;

        writeByte((byte) 0x2a); // aload_0
        writeByteAndShort((byte) 0xb6, // invokevirtual
            getMethodRefIndex(className, JDO_PRE_SERIALIZE_NAME, DESC_VOID_NO_ARGS));

        writeByte((byte) 0x2b); // aload_1
        writeByteAndShort((byte) 0xb6, // invokevirtual
            getMethodRefIndex(OBJECT_OUTPUT_STREAM, DEFAULT_WRITE_OBJECT_NAME, DESC_VOID_NO_ARGS));

        writeByte((byte) 0xb1); // return

        // IOException is declared through the trailer after addMethod, relying on méthodeCurrente
        // still referring to this method.
        addMethod(1 + 1, 1, 2);

        ((MethodWriter) méthodeCurrente.getTrailer()).addClass(IO_EXCEPTION);
    }

    /**
     * Emits jdoPreSerialize, which calls the manager's preSerialize with this when a manager is
     * attached. Otherwise offset 10 reaches the return.
     */
    private void emitPreSerialize() {

        if (!beginMethod(JDO_PRE_SERIALIZE_NAME, DESC_VOID_NO_ARGS))
            return;

        emitLoadManagerRef();
        writeByte((byte) 0x4c); // astore_1
        writeByte((byte) 0x2b); // aload_1
        writeByteAndShort((byte) 0xc6, 10); // ifnull
        writeByte((byte) 0x2b); // aload_1

        writeByte((byte) 0x2a); // aload_0
        writeInvokeInterface(getOwnerRefIndex(PRE_SERIALIZE_NAME, DESC_VOID_PERSISTENCE_CAPABLE), 2);
        writeByte((byte) 0xb1); // return
        addMethod(4 + 16, 2, 2);
    }

    /**
     * Emits jdoReplaceField(int). It keeps the local case number in local 2 and delegates negative
     * values upward; each case then gets a new value from the manager and stores it into the
     * field.
     */
    private void emitReplaceFieldSwitch() {

        if (!beginMethod(JDO_REPLACE_FIELD_NAME, DESC_VOID_INT))
            return;

        List fl = managedFields;
        int size = fl.size();

        writeByte((byte) 0x1b); // iload_1
        writeByteAndShort((byte) 0xb2, inheritedFieldCountRef);
        writeByte((byte) 0x64); // isub

        writeByte((byte) 0x3d); // istore_2

        if (superName != null) {
            int method = constantPool.addMethodRef(className2, JDO_REPLACE_FIELD_NAME, DESC_VOID_INT);
            writeByte((byte) 0x1c); // iload_2
            // Offset 9 skips the 6-byte delegation (aload_0, iload_1, invokespecial, return) when
            // local 2 is not negative.
            writeByteAndShort((byte) 0x9c, 9); // ifge
            writeByte((byte) 0x2a); // aload_0
            writeByte((byte) 0x1b); // iload_1
            writeByteAndShort((byte) 0xb7, method); // invokespecial
            writeByte((byte) 0xb1); // return
        }

        // With no own fields, every number that is not delegated throws IllegalArgumentException.
        if (size == 0) {
            writeNewObject(ILLEGAL_ARGUMENT_EXCEPTION);
            addMethod(1, 2, 3);
            return;
        }

        writeByte((byte) 0x1c); // iload_2
        int tablePos = getCodeLength();
        writeTableSwitch(0, size - 1);
        int casePos = getCodeLength();
        int defPos = casePos - 12;
        setCodeLength(casePos + size * 4);

        for (int i=0; i < size; ++i) {
            FieldMetadata2 fm = (FieldMetadata2) fl.get(i);
            Descriptor td = fm.getType();
            FieldKind tc = fm.getTypeInfo();

            writeInt(casePos, getCodeLength() - tablePos);
            casePos += 4;

            writeByte((byte) 0x2a); // aload_0
            emitLoadManagerRef();
            writeByte((byte) 0x2a); // aload_0

            writeByte((byte) 0x1b); // iload_1
            // FieldKind supplies the interface-method ref for this field type. The call receives
            // this and the absolute field number.
            writeInvokeInterface(tc.resolveReplacing(constantPool), 3);

            // For objects other than String, the manager's result is cast to the field's declared
            // type before putfield.
            if (FieldKind.isNonStringObject(td)) // check for non-String types
                writeCheckCast(td);

            writeByteAndShort((byte) 0xb5, fieldIndexes[i]);
            writeByte((byte) 0xb1); // return
        }

        // Out-of-range local numbers fall to the default and throw IllegalArgumentException.
        writeInt(defPos, getCodeLength() - tablePos);
        writeNewObject(ILLEGAL_ARGUMENT_EXCEPTION);
        addMethod(1, 4, 3);
    }

    /**
     * Mirrors the replace switch. Each case passes this, the absolute number and the current value
     * to the manager, and the invokeinterface count 3 + tc.getSize() counts those slots.
     */
    private void emitProvideFieldSwitch() {

        if (!beginMethod(JDO_PROVIDE_FIELD_NAME, DESC_VOID_INT))
            return;

        List fl = managedFields;
        int size = fl.size();

        writeByte((byte) 0x1b); // iload_1
        writeByteAndShort((byte) 0xb2, inheritedFieldCountRef);
        writeByte((byte) 0x64); // isub

        writeByte((byte) 0x3d); // istore_2

        if (superName != null) {
            int method = constantPool.addMethodRef(className2, JDO_PROVIDE_FIELD_NAME, DESC_VOID_INT);
            writeByte((byte) 0x1c); // iload_2
            writeByteAndShort((byte) 0x9c, 9); // ifge
            writeByte((byte) 0x2a); // aload_0
            writeByte((byte) 0x1b); // iload_1
            writeByteAndShort((byte) 0xb7, method); // invokespecial
            writeByte((byte) 0xb1); // return
        }

        if (size == 0) {
            writeNewObject(ILLEGAL_ARGUMENT_EXCEPTION);
            addMethod(1, 2, 3);
            return;
        }
        writeByte((byte) 0x1c); // iload_2

        int tablePos = getCodeLength();
        writeTableSwitch(0, size - 1);
        int casePos = getCodeLength();
        int defPos = casePos - 12;
        setCodeLength(casePos + size * 4);

        for (int i=0; i < size; ++i) {

            FieldMetadata2 fm = (FieldMetadata2) fl.get(i);

            FieldKind tc = fm.getTypeInfo();

            writeInt(casePos, getCodeLength() - tablePos);
            casePos += 4;

            emitLoadManagerRef();
            writeByte((byte) 0x2a); // aload_0
            writeByte((byte) 0x1b); // iload_1

            writeByte((byte) 0x2a); // aload_0
            writeByteAndShort((byte) 0xb4, fieldIndexes[i]); // getfield

            writeInvokeInterface(tc.resolveProvided(constantPool), 3 + tc.getSize());

            writeByte((byte) 0xb1); // return
        }

        writeInt(defPos, getCodeLength() - tablePos);
        writeNewObject(ILLEGAL_ARGUMENT_EXCEPTION);
        super.addMethod(1, 5, 3);
    }

    /**
     * Emits a loop over an int array of field numbers that calls fieldMethodName on this for each
     * one. Local 2 holds the length and local 3 the index.
     */
    private void emitFieldsLoop(Descriptor name, Descriptor fieldMethodName) {
        
        if (!beginMethod(name, DESC_VOID_INT_ARRAY))
            return;

        writeByte((byte) 0x2b); // aload_1

        writeByte((byte) 0xbe); // arraylength
        writeByte((byte) 0x3d); // istore_2
        writeByte((byte) 0x3); // iconst_0
        writeByte((byte) 0x3e); // istore_3
        // Offset 13 jumps over the 10 bytes of body and increment to the condition, so an empty
        // array runs nothing.
        writeByteAndShort((byte) 0xa7, 13); // goto
        int bodyPos = getCodeLength();

        writeByte((byte) 0x2a); // aload_0
        writeByte((byte) 0x2b); // aload_1
        writeByte((byte) 0x1d); // iload_3
        writeByte((byte) 0x2e); // iaload
        writeByteAndShort((byte) 0xb6, // invokevirtual
            getMethodRefIndex(className, fieldMethodName, DESC_VOID_INT));

        writeByte((byte) 0x84); // iinc
        writeByte((byte) 3);
        writeByte((byte) 1);

        writeByte((byte) 0x1d); // iload_3
        writeByte((byte) 0x1c); // iload_2
        writeByteAndShort((byte) 0xa1, bodyPos - getCodeLength()); // if_icmplt

        writeByte((byte) 0xb1); // return
        addMethod(1 + 16, 3, 4);
    }

    /**
     * Emits a getter and a setter for each managed field. List position i becomes fc, the offset
     * added to the inherited count.
     */
    private void emitAllFieldAccessors() {

        List fl = managedFields;
        int size = fl.size();

        for (int i=0; i < size; ++i) {
            FieldMetadata2 fm = (FieldMetadata2) fl.get(i);
            int idx = fieldIndexes[i];
            emitGetter(fm, i, idx);
            emitSetter(fm, i, idx);
        }
    }

    private void emitGetter(FieldMetadata2 fm, int fc, int idx) {

        Descriptor td = fm.getType();
        FieldKind tc = fm.getTypeInfo();

        // The return opcode comes from FieldKind and is reused on every exit path.
        byte ret = tc.getReturnOpcode();
        if (!beginMethod(fm.getterName(), fm.getterDescriptor()))
            return;

        // The loaded-check ref is created once per enhance, by the first getter that passes
        // beginMethod, even if that field is not persistent.
        if (isLoadedMethodRef == 0)
            isLoadedMethodRef = constantPool.addInterfaceMethodRef(JDO_STATE_MANAGER, IS_LOADED_NAME, DESC_BOOLEAN_PERSISTENCE_CAPABLE_INT);

        // Non-persistent fields get a plain read with no manager involvement.
        if (!fm.isPersistent()) {
            writeByte((byte) 0x2a); // aload_0
            writeByteAndShort((byte) 0xb4, idx); // getfield
            writeByte(ret);
            addMethod(1 + 8 + 16, tc.getSize(), 2);
            return;
        }

        // For wrapped fields, flags of 0 or less read the field directly. When flags are positive,
        // offset 8 jumps past that 5-byte read.
        if (fm.isWrapped()) {
            writeByte((byte) 0x2a); // aload_0
            writeByteAndShort((byte) 0xb4, flagsFieldRef);
            writeByteAndShort((byte) 0x9d, 8); // ifgt
            writeByte((byte) 0x2a); // aload_0
            writeByteAndShort((byte) 0xb4, idx); // getfield
            writeByte(ret);
        }

        // The manager is kept in local 2 through dup. A null manager returns the field value.
        emitLoadManagerRef();
        writeByte((byte) 0x59); // dup
        writeByte((byte) 0x4d); // astore_2
        writeByteAndShort((byte) 0xc7, 8); // ifnonnull
        writeByte((byte) 0x2a); // aload_0
        writeByteAndShort((byte) 0xb4, idx); // getfield
        writeByte(ret);

        // Absolute field number = inherited count + fc, stored in local 1. For example, an
        // inherited count of 4 and fc 2 give 6; when fc is 0 the add is skipped.
        writeByteAndShort((byte) 0xb2, inheritedFieldCountRef);
        if (fc > 0) {
            pushInt(fc);
            writeByte((byte) 0x60); // iadd
        }
        writeByte((byte) 0x3c); // istore_1
        writeByte((byte) 0x2c); // aload_2
        writeByte((byte) 0x2a); // aload_0
        writeByte((byte) 0x1b); // iload_1
        writeInvokeInterface(isLoadedMethodRef, 3);

        // If the loaded check returns non-zero, the field is returned directly; a zero result
        // jumps to asking the manager.
        writeByteAndShort((byte) 0x99, 8); // ifeq
            writeByte((byte) 0x2a); // aload_0
            writeByteAndShort((byte) 0xb4, idx); // getfield
            writeByte(ret);

        // The manager's getter receives this, the number and the current value. Its result is
        // returned after any cast.
        writeByte((byte) 0x2c); // aload_2

        writeByte((byte) 0x2a); // aload_0
        writeByte((byte) 0x1b); // iload_1
        writeByte((byte) 0x2a); // aload_0
        writeByteAndShort((byte) 0xb4, idx); // getfield
        writeInvokeInterface(tc.resolveGetter(constantPool), 3 + tc.getSize());

        if (FieldKind.isNonStringObject(td)) // check for non-String types
            writeCheckCast(td);

        writeByte(ret);

        addMethod(0x18 | fm.getEffectiveAccess(), tc.getSize() + 4, 3);
    }

    /**
     * Emits the static setter that stores a new value, first passing it to the state manager for
     * managed fields.
     */
    private void emitSetter(FieldMetadata2 fm, int fc, int idx) {

        FieldKind tc = fm.getTypeInfo();
        Descriptor td = fm.getType();

        int size = tc.getSize();
        // One past FieldKind's load opcode. It pushes the incoming value both for the manager call
        // and for the direct store.
        byte load = (byte) (tc.getLoadOpcode() + 1);

        if (!beginMethod(fm.setterName(), fm.setterDescriptor()))
            return;

        // Fields that are not managed get only the direct store below.
        if (fm.isManaged()) {

            int pos1 = 0;
            int pos2 = 0;

            // Both forward branches are written with offset 0 and patched once the length of the
            // manager-call block is known. Both land on the direct store.
            if (traceDirtyFields == false && (fm.isWrapped() || fm.isTransactional())) {

                writeByte((byte) 0x2a); // aload_0
                writeByteAndShort((byte) 0xb4, flagsFieldRef);
                pos1 = getCodeLength();
                writeByteAndShort((byte) 0x99, 0); // ifeq

            }

            emitLoadManagerRef();
            pos2 = getCodeLength();
            writeByteAndShort((byte) 0xc6, 0); // ifnull

            // The manager call receives this, the absolute number (inherited count + fc), the
            // current value and the new value. The invokeinterface count 3 + 2 * size covers both
            // values.
            emitLoadManagerRef();
            writeByte((byte) 0x2a); // aload_0
            writeByteAndShort((byte) 0xb2, inheritedFieldCountRef); // getstatic

            if (fc > 0) {
                pushInt(fc);
                writeByte((byte) 0x60); // iadd
            }

            writeByte((byte) 0x2a); // aload_0
            // The current value comes from the generated static getter, which may itself consult
            // the manager.
            writeByteAndShort((byte) 0xb8, // invokestatic
                getMethodRefIndex(className, fm.getterName(), fm.getterDescriptor()));

            writeByte(load);

            writeInvokeInterface(tc.resolveSetter(constantPool), 3 + 2 * size);

            // After the manager call the setter returns without storing. The putfield below runs
            // only on the patched branch paths.
            writeByte((byte) 0xb1); // return

            // pos1 stays 0 when no flags test was written, and then only pos2 is patched.
            if (pos1 != 0)
                writeShort(pos1 + 1, getCodeLength() - pos1);

            writeShort(pos2 + 1, getCodeLength() - pos2);
        }

        // The direct store is reached by fields that are not managed, by flags equal to 0 when
        // tested, and by a null manager.
        writeByte((byte) 0x2a); // aload_0
        writeByte(load);

        if (FieldKind.isNonStringObject(td)) // check for non-String types
            writeCheckCast(td);

        writeByteAndShort((byte) 0xb5, idx); // putfield
        writeByte((byte) 0xb1); // return

        addMethod(0x18 | fm.getEffectiveAccess(), 5 + 2 * size, 1 + size);
    }

    /**
     * Always 4 bytes (aload_0 plus getfield). The fixed branch offsets in the emitters above count
     * on that length.
     */
    private void emitLoadManagerRef() {
        writeByte((byte) 0x2a); // aload_0
        writeByteAndShort((byte) 0xb4, stateManagerFieldRef);
    }
}
