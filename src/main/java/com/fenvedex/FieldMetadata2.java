/*
 * Builds per-field metadata for bytecode enhancement. create derives the persistence mode, wrapper
 * flag and access level from the field's modifiers, optional JDO metadata and a type predicate,
 * and returns null for static fields. An instance then supplies the names and JVM descriptors of
 * the generated jdoGet/jdoSet accessors. It also caches the constant-pool method-ref index for the
 * pool it was last asked about. compareTo orders instances by field name.
 */
package com.fenvedex;

import java.lang.reflect.Modifier;

public final class FieldMetadata2 implements Comparable {
    /**
     * The persistence string is matched against these with equals; any other value counts as
     * managed but neither persistent nor transactional.
     */
    private static String persistentTag = "persistent";
    private static String transactionalTag = "transactional";
    private static String noneTag = "none";

    private Descriptor declaringClass;

    private Descriptor fieldName;

    private Descriptor fieldType;

    private boolean finalFlag;

    private int accessLevel;

    private String persistence;

    private FieldKind typeInfo;

    private boolean wrappedFlag;

    /**
     * The getter and setter each keep a lazily built descriptor, plus the index they got from the
     * pool stored alongside it.
     */
    private Descriptor getterDescriptorCache;

    private int getterIndex;

    private ConstantPool getterOwner;

    private Descriptor setterDescriptorCache;

    private int setterIndex;

    private ConstantPool setterOwner;

    static FieldMetadata2 create(ConstantValueAttribute classFieldInfo, ClassEnhancer2 ce, FieldMetadata jdoMetadata, TypeDescriptorFilter recognizedPredicate) {
        Descriptor fieldName = classFieldInfo.getName();
        Descriptor fieldType = classFieldInfo.getType();

        String persMgmt = null;

        int modifiers = classFieldInfo.getModifiers();
        boolean isFinal = (modifiers & Modifier.FINAL) != 0;
        boolean isStatic = (modifiers & Modifier.STATIC) != 0;
        boolean isTransient = (modifiers & Modifier.TRANSIENT) != 0;

        // A persistence modifier from metadata is dropped for static or final fields, with a
        // warning unless quiet is set, so the defaults below apply instead.
        if (jdoMetadata != null) {
            persMgmt = jdoMetadata.getPersistenceModifier();
            if (persMgmt != null && (isFinal || isStatic)) {
                if (!EnhancerSettings.quiet) {
                    System.err.println("Warning: static / final field '" + fieldName + "' cannot be managed");
                }
                persMgmt = null;
            }
        }

        //	Handle static fields specially
        if (isStatic) {
            // Static fields get no metadata at all, so callers must handle a null result.
            return null;
        }

        //	If the persistence mode wasn't set by metadata
        if (persMgmt == null) {
            //	Apply defaults
            if (!isFinal && !isStatic && !isTransient) {
                //	If the field type is recognized, make the field persistent
                if (recognizedPredicate.isRecognizedType(fieldType)) {
                    persMgmt = persistentTag;
                }
                //	Otherwise, inform and make the field non-managed
                else {
                    persMgmt = noneTag;
                    System.err.println("Warning: Field '" + ce.getClassInfo().getClassName() + "." + fieldName + "' is transient by default. ");
                    System.err.println("To remove this warning declare it explicitly as transient or persistent in JDO metadata.");
                }
            } else {
                persMgmt = noneTag;
            }
        }

        boolean isWrapper;
        // Only persistent fields can be wrapped; an explicit wrapper setting in the metadata
        // overrides the type predicate.
        if (persistentTag.equals(persMgmt)) {
            Boolean wrapperProp = (jdoMetadata != null) ? jdoMetadata.getWrapper() : null;
            if (wrapperProp != null) {
                isWrapper = wrapperProp.booleanValue();
            } else {
                isWrapper = recognizedPredicate.isWrapperType(fieldType);
            }
        } else {
            isWrapper = false;
        }

        // Reduces the modifiers to one of PRIVATE, PROTECTED or PUBLIC, checked in that order, or
        // 0 for package access.
        int access = 0;
        if ((modifiers & Modifier.PRIVATE) != 0) {
            access = Modifier.PRIVATE;
        } else if ((modifiers & Modifier.PROTECTED) != 0) {
            access = Modifier.PROTECTED;
        } else if ((modifiers & Modifier.PUBLIC) != 0) {
            access = Modifier.PUBLIC;
        }

        return new FieldMetadata2(ce, ce.getClassInfo().getInternalName(), fieldName, fieldType, isFinal, access, persMgmt, isWrapper);
    }

    public FieldMetadata2(ClassEnhancer2 ce, Descriptor callerClassName, Descriptor fieldName, Descriptor fieldType, boolean isFinal, int accessLevel, String persMgmt, boolean wrappedFlag) {
        this.declaringClass = callerClassName;
        this.fieldName = fieldName;
        this.fieldType = fieldType;
        this.finalFlag = isFinal;
        this.accessLevel = accessLevel;
        this.persistence = persMgmt;
        this.wrappedFlag = wrappedFlag;
        this.typeInfo = FieldKind.fromDescriptor(fieldType);
    }

    /**
     * Leaves finalFlag and wrappedFlag false, accessLevel 0 (package) and typeInfo null, and
     * always marks the field persistent.
     */
    FieldMetadata2(Descriptor callerClassName, Descriptor fieldName, Descriptor fieldType) {
        this.declaringClass = callerClassName;
        this.fieldName = fieldName;
        this.fieldType = fieldType;
        this.persistence = persistentTag;
    }

    Descriptor getClassName() {
        return this.declaringClass;
    }

    Descriptor getName() {
        return this.fieldName;
    }

    Descriptor getType() {
        return this.fieldType;
    }

    String getPersistence() {
        return this.persistence;
    }

    boolean isManaged() {
        return !noneTag.equals(this.persistence);
    }

    boolean isPersistent() {
        return persistentTag.equals(this.persistence);
    }

    boolean isTransactional() {
        return transactionalTag.equals(this.persistence);
    }

    boolean isFinal() {
        return this.finalFlag;
    }

    int getEffectiveAccess() {
        // With forcePrivateAccess set, protected and package-level fields, not just private ones,
        // are reported as PRIVATE.
        if (EnhancerSettings.forcePrivateAccess && this.accessLevel != Modifier.PUBLIC) {
            return Modifier.PRIVATE;
        } else {
            return this.accessLevel;
        }
    }

    boolean isUnmanaged() {
        return false;
    }

    boolean isWrapped() {
        return this.wrappedFlag;
    }

    FieldKind getTypeInfo() {
        return this.typeInfo;
    }

    Descriptor getterName() {
        return new Descriptor("jdoGet" + this.fieldName);
    }

    Descriptor getterDescriptor() {
        if (this.getterDescriptorCache == null) {
            // Describes a method taking an instance of the declaring class and returning the field
            // type; if the class renders as com/x/A and the type as I, this is (Lcom/x/A;)I.
            this.getterDescriptorCache = new Descriptor("(L" + this.declaringClass + ";)" + this.fieldType);
        }
        return this.getterDescriptorCache;
    }

    int getterIndexFor(ConstantPool methodsConstantPool) {
        // The cache is keyed on pool identity: the same pool gets the stored index back, while a
        // different pool adds a new ref and replaces the cache, so alternating between two pools
        // re-adds each time.
        if (methodsConstantPool != this.getterOwner) {
            this.getterOwner = methodsConstantPool;
            this.getterIndex = methodsConstantPool.addMethodRef(this.declaringClass, getterName(), getterDescriptor());
        }
        return this.getterIndex;
    }

    Descriptor setterName() {
        return new Descriptor("jdoSet" + this.fieldName);
    }

    Descriptor setterDescriptor() {
        if (this.setterDescriptorCache == null) {
            // Like the getter descriptor, but it also takes the field value and returns void.
            this.setterDescriptorCache = new Descriptor("(L" + this.declaringClass + ";" + this.fieldType + ")V");
        }
        return this.setterDescriptorCache;
    }

    int setterIndexFor(ConstantPool methodsConstantPool) {
        if (methodsConstantPool != this.setterOwner) {
            this.setterOwner = methodsConstantPool;
            this.setterIndex = methodsConstantPool.addMethodRef(this.declaringClass, setterName(), setterDescriptor());
        }
        return this.setterIndex;
    }

    public int compareTo(Object o) {
        return (this.fieldName).compareTo(((FieldMetadata2)o).fieldName);
    }
}
