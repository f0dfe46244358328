package com.fenvedex;

/**
 * The abstract meta-data of an array type: an array of an element type. It shares the type id of
 * its element type (see ClassMetaBase.getArrayType).
 */
public abstract class ArrayType2 extends ClassMetaBase {

    protected final ClassMetaBase componentType;

    protected ArrayType2(ClassInfoRegistry db, String className, ClassMetaBase componentType) {
        // Takes the element type's id, so the array and its element type share one id.
        super(db, className, componentType.getTypeId2());
        this.componentType = componentType;
    }

    /**
     * The meta-data of the elements
     */
    public final ClassMetaBase getComponentType() {
        return componentType;
    }

    /**
     * The low four bits of a tag count the array depth, so an array of a type with tag 0x2A0 has
     * the tag 0x2A1 (see ClassInfoRegistry.getClassInfoById).
     */
    public int getTypeTag() {
        return componentType.getTypeTag() + 1;
    }

    public boolean isNullable() {
        return true;
    }

    /**
     * The element type followed by "[]", for example "java.lang.String[]"
     */
    public String getDisplayName() {
        // Nests. An array of String[] shows as "java.lang.String[][]".
        return componentType.getDisplayName() + "[]";
    }
}
