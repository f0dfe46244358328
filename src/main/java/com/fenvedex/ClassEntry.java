package com.fenvedex;

import java.io.Serializable;

/**
 * The columns a view (table, browser or summary) shows for the objects of one persistent class:
 * the fields of the class, after the object ID column for views of persistent objects. Kept in
 * the configuration by its ClassGroup.
 */
public final class ClassEntry implements Serializable {

    private final String className;
    private final String[] columnNames;
    /**
     * New entries start as used; only reset clears the flag.
     */
    private boolean used = true;

    public ClassEntry(ClassMeta meta, boolean persistent) {
        className = meta.getClassName();
        FieldInfo[] fields = meta.getFields();
        // Persistent views reserve column 0 for the object ID. For fields a and b this gives <id>,
        // a, b; otherwise a, b.
        int offset = persistent ? 1 : 0;
        columnNames = new String[fields.length + offset];
        if (persistent) columnNames[0] = "<id>";
        for (int i = 0; i < fields.length; i++) {
            columnNames[i + offset] = fields[i].getName();
        }
    }

    public String getClassName() {
        return className;
    }

    public String[] getColumnNames() {
        // Returns the internal array, not a copy.
        return columnNames;
    }

    /** Marks the entry as used by the open database. */
    void markUsed() {
        used = true;
    }

    boolean isUsed() {
        return used;
    }

    /** Marks the entry as not used, until its class is met again. */
    void reset() {
        used = false;
    }

    public String toString() {
        return className;
    }
}
