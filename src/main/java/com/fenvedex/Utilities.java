package com.fenvedex;

import javax.jdo.PersistenceManager;

import com.fenvedex.jdo.PMImpl;

/**
 * Starts the store's tools on the database of a persistence manager, each on its own tool
 * thread (the explorer shows it in the thread view): XML export, extent and index rebuilding and
 * the garbage collector.
 */
public final class Utilities {

    private Utilities() {
    }

    private static ToolThread startTool(PersistenceManager pm, String name, String[] args) {
        // pm must be a PMImpl; any other PersistenceManager fails here with a ClassCastException.
        return ((PMImpl) pm).getStore().getStorage().startTool(name, args);
    }

    /** Exports the content of the database to the XML file at path. */
    public static ToolThread startExport(PersistenceManager pm, String path) {
        return startTool(pm, "Exporter", new String[] {path});
    }

    /** Rebuilds the extent of a class, or of all classes for null. */
    public static ToolThread startExtentBuilder(PersistenceManager pm, String className) {
        // A null className still gives a one-element array that holds null.
        return startTool(pm, "ExtentBuilder", new String[] {className});
    }

    /** Rebuilds the index of a field, the indexes of a class, or all indexes (nulls). */
    public static ToolThread startIndexBuilder(PersistenceManager pm, String className, String fieldName) {
        return startTool(pm, "IndexBuilder", new String[] {className, fieldName});
    }

    public static ToolThread startGarbageCollector(PersistenceManager pm) {
        // Tools that take no arguments get an empty array, never null.
        return startTool(pm, "GarbageCollector", new String[0]);
    }
}
