package com.fenvedex;

/**
 * Persists a value of a primitive field type (boolean, byte, char, short, int, long, float or
 * double). It writes and reads the same bytes as its wrapper type, but it stands for the
 * primitive class and cannot hold null.
 */
public final class PrimitiveMeta extends PrimitiveTypeField {

    public PrimitiveMeta(ClassInfoRegistry registry, int typeCode, int typeId) {
        super(registry, typeCode, typeId);
        // The class name is taken from the builtin class for this type code, so it names the
        // primitive type rather than its wrapper.
        this.javaClass = TypeUtil.getBuiltinClass(typeCode);
        setClassName(javaClass.getName());
    }

    /**
     * A primitive field always holds a value. This overrides the base class, which returns true.
     */
    public boolean isNullable() {
        return false;
    }

    /** The primitive class, which no class loader finds by name (after resetClass). */
    public Class getJavaClass() {
        // Derived from the type code on every call instead of from a stored class, so it never
        // depends on a lookup by name.
        return TypeUtil.getBuiltinClass(getTypeCode());
    }
}
