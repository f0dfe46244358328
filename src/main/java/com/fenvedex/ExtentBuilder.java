/*
 * Rebuilds class extents by scanning every segment of the store. execute() walks the buffer pool
 * with an ObjectIterator, and segments of type 8 or 9 report each stored object back through
 * visitObject. Each object's id and version are collected into one ResultSet per class name.
 * flushExtents then passes every collected set to the class's rebuildExtent. A null className
 * rebuilds all classes; otherwise only the named class is collected.
 */
package com.fenvedex;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public final class ExtentBuilder extends ToolTask {

    protected StoreManager database;
    protected ClassInfoRegistry schema;

    private String className;

    private HashMap extentMap = new HashMap(41, 0.5f);
    /**
     * Caches the per-name value by class id, so the schema and extentMap are consulted once per
     * class id.
     */
    private IntMap classIdCache = new IntMap(101, 0.5f);

    public ExtentBuilder(StoreManager database, String className) {
        this.database = database;
        this.schema = database.getClassRegistry();
        this.className = className;
    }

    // Implementation

    public void execute() throws Throwable {
        if (className == null) logMessage("Rebuilding extents of all classes");
        else logMessage("Rebuilding extent of " + className);

        BufferPool pool = database.getStorage();
        ObjectIterator iterator = new ObjectIterator(pool);

        int count = pool.getPageCount();
        logMessage("Starting scanning the database");
        int i = 0;
        BufferSegment bs;
        while ((bs = iterator.next()) != null) {
            checkpoint();
            int segmentType = bs.getType();
            if (segmentType == 8 ||
                segmentType == 9 ) {
                // Scan the store and collect entities
                ((RecordStore) bs).saveTo(this);
            }
            i++;
            // Progress is reported every 100 segments, as the current segment's page id over the
            // page count. For example, page 250 of 1000 pages shows 25%, using integer division.
            if (i % 100 == 0) {
                int progress = bs.getPageId() * 100 / count;
                setStatus("Database scanning  - " + progress + "% completed");
            }
        }
        setStatus("Database scanning completed");

        flushExtents();
        logMessage("Rebuilding completed");
    }

    /**
     * A cached ResultSet collects the object directly. Any other cached value is the "" marker for
     * a class outside the scope, and the object is dropped. Only a null value leads to the schema
     * lookup.
     */
    public void visitObject(int classId, long objectId, int version) {
        Object value = classIdCache.get(classId);

        if (!(value instanceof ResultSet)) {
            if (value != null) return;
            ClassMeta objectField = (ClassMeta) schema.getClassInfoById(classId);
            // Checking whether the class is part of a scope

            String name = objectField.getClassName();
            // Class ids that resolve to the same class name share one entry, so their objects go
            // into a single ResultSet.
            value = extentMap.get(name);
            if (value == null) {
                // Only classes that have object ids and fall in scope (all classes when className
                // is null) get a set; the rest get the "" marker.
                if (objectField.hasObjectId() && (className == null || className.equals(name))) value = new ResultSet(true, true);
                else value = "";
                extentMap.put(name, value);
            }
            classIdCache.put(classId, value);
            if (!(value instanceof ResultSet)) return;
        }
        ((ResultSet) value).add(objectId, version);
    }

    private void flushExtents() throws InterruptedException {
        Iterator iter = extentMap.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry entry = (Map.Entry) iter.next();
            String className = (String) entry.getKey();
            Object value = entry.getValue();
            // Marker entries are skipped, so only in-scope classes are rebuilt and logged.
            if (value instanceof ResultSet) {
                database.getMetadata().getClassByName(className).rebuildExtent((ResultSet) value, database);
                logMessage(" + " + className);
            }
        }
    }

    // Object

    public String toString() {
        return "Extent Builder";
    }
}
