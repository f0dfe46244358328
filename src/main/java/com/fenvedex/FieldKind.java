package com.fenvedex;

/**
 * The kind of a managed field as the JDO StateManager sees it: one of the eight primitive types,
 * String or Object. It gives the opcodes that load and return a value of the kind and the constant
 * pool references of the StateManager methods for it (getXField, setXField, providedXField,
 * replacingXField) and of the primitive class (Integer.TYPE etc.). The references are resolved once
 * per enhanced class; resetAll clears them when the next class starts.
 */
final class FieldKind implements RewriteListener {

    /**
     * The arguments are the StateManager method infix, the JVM type descriptor, the wrapper's
     * internal name, the stack slots taken (2 for long and double), and the load and return
     * opcodes. The loads are the _0 forms, which read local 0. Boolean, char, byte and short use
     * the int opcodes because the JVM handles them as int.
     */
    static final FieldKind BOOLEAN = new FieldKind("Boolean", "Z", "java/lang/Boolean", 1, 0x1a, 0xac);
    static final FieldKind CHAR = new FieldKind("Char", "C", "java/lang/Character", 1, 0x1a, 0xac);
    static final FieldKind BYTE = new FieldKind("Byte", "B", "java/lang/Byte", 1, 0x1a, 0xac);
    static final FieldKind SHORT = new FieldKind("Short", "S", "java/lang/Short", 1, 0x1a, 0xac);
    static final FieldKind INT = new FieldKind("Int", "I", "java/lang/Integer", 1, 0x1a, 0xac);
    static final FieldKind LONG = new FieldKind("Long", "J", "java/lang/Long", 2, 0x1e, 0xad);
    static final FieldKind FLOAT = new FieldKind("Float", "F", "java/lang/Float", 1, 0x22, 0xae);
    static final FieldKind DOUBLE = new FieldKind("Double", "D", "java/lang/Double", 2, 0x26, 0xaf);
    static final FieldKind STRING = new FieldKind("String", "Ljava/lang/String;", null, 1, 0x2a, 0xb0);
    static final FieldKind OBJECT = new FieldKind("Object", "Ljava/lang/Object;", null, 1, 0x2a, 0xb0);

    private static final FieldKind[] ALL = {BOOLEAN, CHAR, BYTE, SHORT, INT, LONG, FLOAT, DOUBLE, STRING, OBJECT};

    private static final String PC = "Ljavax/jdo/spi/PersistenceCapable;";

    private final Descriptor getName, setName, providedName, replacingName;
    private final Descriptor getDesc, setDesc, providedDesc, replacingDesc;
    private final Descriptor wrapperClass;
    private final int size;
    private final byte loadOpcode;
    private final byte returnOpcode;

    private int getRef, setRef, providedRef, replacingRef, typeRef;

    private FieldKind(String name, String type, String wrapper, int size, int load, int ret) {
        getName = new Descriptor("get" + name + "Field");
        setName = new Descriptor("set" + name + "Field");
        providedName = new Descriptor("provided" + name + "Field");
        replacingName = new Descriptor("replacing" + name + "Field");
        // For INT this gives getIntField with "(Ljavax/jdo/spi/PersistenceCapable;II)I": the
        // instance, the field number and the current value.
        getDesc = new Descriptor("(" + PC + "I" + type + ")" + type);
        // The setter takes both the current and the new value, so the type appears twice.
        setDesc = new Descriptor("(" + PC + "I" + type + type + ")V");
        providedDesc = new Descriptor("(" + PC + "I" + type + ")V");
        replacingDesc = new Descriptor("(" + PC + "I)" + type);
        wrapperClass = wrapper == null ? null : new Descriptor(wrapper);
        this.size = size;
        this.loadOpcode = (byte) load;
        this.returnOpcode = (byte) ret;
    }

    /**
     * Forgets the references resolved for the previous class, whose constant pool they belong to.
     */
    static void resetAll() {
        for (int i = ALL.length; i-- > 0;) {
            FieldKind k = ALL[i];
            // A 0 means "not yet added", because constant pool index 0 is never a valid entry.
            k.getRef = k.setRef = k.providedRef = k.replacingRef = k.typeRef = 0;
        }
    }

    static FieldKind fromDescriptor(Descriptor type) {
        // Arrays ('[') and all L types other than String fall through to OBJECT.
        switch (type.charAt(0)) {
        case 'Z': return BOOLEAN;
        case 'C': return CHAR;
        case 'B': return BYTE;
        case 'S': return SHORT;
        case 'I': return INT;
        case 'J': return LONG;
        case 'F': return FLOAT;
        case 'D': return DOUBLE;
        }
        return DESC_STRING.equals(type) ? STRING : OBJECT;
    }

    /**
     * True for reference types other than String, whose values need a checkcast.
     */
    static boolean isNonStringObject(Descriptor type) {
        char c = type.charAt(0);
        return (c == 'L' || c == '[') && !DESC_STRING.equals(type);
    }

    int getSize() {
        return size;
    }

    byte getLoadOpcode() {
        return loadOpcode;
    }

    byte getReturnOpcode() {
        return returnOpcode;
    }

    int resolveGetter(ConstantPool pool) {
        // The index is cached for the current class only. Without resetAll between classes, it
        // would point into the previous class's pool.
        if (getRef == 0) getRef = pool.addInterfaceMethodRef(JDO_STATE_MANAGER, getName, getDesc);
        return getRef;
    }

    int resolveSetter(ConstantPool pool) {
        if (setRef == 0) setRef = pool.addInterfaceMethodRef(JDO_STATE_MANAGER, setName, setDesc);
        return setRef;
    }

    int resolveProvided(ConstantPool pool) {
        if (providedRef == 0) providedRef = pool.addInterfaceMethodRef(JDO_STATE_MANAGER, providedName, providedDesc);
        return providedRef;
    }

    int resolveReplacing(ConstantPool pool) {
        if (replacingRef == 0) replacingRef = pool.addInterfaceMethodRef(JDO_STATE_MANAGER, replacingName, replacingDesc);
        return replacingRef;
    }

    /**
     * Returns the field reference of the primitive class (such as Integer.TYPE), or 0 for String
     * and Object, whose class is found by name.
     */
    int resolveUnbox(ConstantPool pool) {
        // String and Object have no primitive class, so nothing is added to the pool for them.
        if (wrapperClass == null) return 0;
        if (typeRef == 0) typeRef = pool.addFieldRef(wrapperClass, TYPE_NAME, DESC_CLASS);
        return typeRef;
    }
}
