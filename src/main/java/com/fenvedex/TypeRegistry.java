package com.fenvedex;

/**
 * The registry of the type meta-data of a store (see ClassInfoRegistry): it finds the meta-data
 * of a type by its stored type id or by a value.
 */
public interface TypeRegistry {

    ClassMetaBase getClassInfoById(int typeId);

    /**
     * This finds the meta-data from the value itself, with no stored type id.
     */
    ClassMetaBase getClassInfoFor(Object value);
}
