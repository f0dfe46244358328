package com.fenvedex;

/**
 * An index declared in JDO metadata: an index or unique element, or an index extension that names
 * one field.
 */
public final class IndexMetadata extends BaseMetadata {

    /**
     * The array is kept as passed, and getFieldNames returns that same array.
     */
    private final String[] fieldNames;
    private final boolean unique;

    IndexMetadata(String name, String[] fieldNames, boolean unique) {
        this.name = name;
        this.fieldNames = fieldNames;
        this.unique = unique;
    }

    /**
     * An index extension: its value is the indexed field name.
     */
    IndexMetadata(String fieldName, boolean unique) {
        // The name and the only field name are the same string.
        this(fieldName, new String[] {fieldName}, unique);
    }

    public String[] getFieldNames() {
        return fieldNames;
    }

    public boolean isUnique() {
        return unique;
    }
}
