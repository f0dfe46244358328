/*
 * Maps each display column of a class to the index of the field it shows, and caches the result.
 * The shared instance keeps two caches keyed by class metadata: one filled from the browser view
 * and one from the summary view when useRemote is set. getFieldIndexes looks up or adds the class
 * entry, builds the mapping from the entry's column names, and keeps it until clearCaches empties
 * both caches. Subclasses can change where entries and column names come from by overriding
 * lookupInfo(ClassMeta) and getNames.
 */
package com.fenvedex;

import java.util.Arrays;
import java.util.HashMap;

public class ChangeTracker {

    private static ChangeTracker instance = new ChangeTracker();

    private HashMap indexCache = new HashMap(31, 0.5f);
    private HashMap remoteIndexCache = new HashMap(31, 0.5f);

    // Singleton interface

    public static ChangeTracker getInstance() {
        return instance;
    }

    // Implementation

    final int[] getFieldIndexes(ClassMeta objectField, boolean useRemote) {
        HashMap cache = (useRemote ? remoteIndexCache : indexCache);
        int[] indexes = (int[]) cache.get(objectField);
        // When the lookup gives no entry, nothing is cached and null is returned, so the next call
        // tries the lookup again.
        if (indexes == null) {
            // Load ClassEntry object
            ClassEntry info = lookupInfo(objectField, useRemote);
            if (info != null) {
                indexes = buildIndexes(objectField, info, useRemote);
                cache.put(objectField, indexes);
            }
        }
        return indexes;
    }

    public void clearCaches() {
        indexCache.clear();
        remoteIndexCache.clear();
    }

    /**
     * Summary-view entries are fetched directly. Browser-view entries go through the overridable
     * single-argument lookup.
     */
    final ClassEntry lookupInfo(ClassMeta objectField, boolean useRemote) {
        if (useRemote) {
            return AppContext.getInstance().getSummaryView().getOrAddClass(objectField);
        }
        return lookupInfo(objectField);
    }

    protected ClassEntry lookupInfo(ClassMeta objectField) {
        return AppContext.getInstance().getBrowserView().getOrAddClass(objectField);
    }

    // Implementation

    final int[] buildIndexes(ClassMeta objectField, ClassEntry info, boolean useRemote) {
        // -2 marks the "<id>" column and -1 marks a column that no field fills.
        final int SPECIAL_ID = -2;

        // Getting array of column names
        String[] columnNames = getNames(info, useRemote);
        int length = columnNames.length;

        // Initializing mapping of columns to fields
        // Column names don't match field indexes
        int[] indexes = new int[length];
        Arrays.fill(indexes, -1);

        for (int columnIdx = 0; columnIdx < length; columnIdx++) {
            String name = columnNames[columnIdx];
            if (name.equals("<id>")) indexes[columnIdx] = SPECIAL_ID;
        }

        FieldInfo[] fieldInfos = objectField.getFields();
        int fieldCount = fieldInfos.length;
        // A column matches a field when its name equals the field name, or equals the declaring
        // class name plus "." plus the field name; endsWith is only a quick pre-check. Each field
        // claims the first column it matches. Because fields are walked from last to first, a
        // lower field index overwrites a higher one on the same column. For example, if fields 0
        // and 1 are both named "a", column "a" ends up holding 0.
        for (int fieldIdx = fieldCount - 1; fieldIdx >= 0; fieldIdx--) {
            String fieldName = fieldInfos[fieldIdx].getName();
            for (int colIdx = 0; colIdx < length; colIdx++) {
                String columnName = columnNames[colIdx];
                if (columnName.endsWith(fieldName)) {
                    if ((columnName.length() == fieldName.length()) ||
                        (columnName.equals(new StringBuffer().append(fieldInfos[fieldIdx].getClassMetadata().getClassName()).append(".")
                        .append(fieldName).toString()))) {
                        indexes[colIdx] = fieldIdx;
                        break;
                    }
                }
            }
        }

        return indexes;
    }

    protected String[] getNames(ClassEntry info, boolean useRemote) {
        return info.getColumnNames();
    }
}
