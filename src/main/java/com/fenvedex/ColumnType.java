package com.fenvedex;

/**
 * The meta-data of a mutable value type (dates and collections): a value of such a type is
 * stored inside its owner and replaced by a managed copy that reports its changes.
 */
public abstract class ColumnType extends ClassMetaBase {

    /**
     * Only forwards to the base; each concrete subclass supplies toManaged for its own values.
     */
    protected ColumnType(ClassInfoRegistry registry, String className, int typeId) {
        super(registry, className, typeId);
    }

    /**
     * Returns a managed copy of a value of this type
     */
    public abstract IManaged toManaged(Object value);
}
