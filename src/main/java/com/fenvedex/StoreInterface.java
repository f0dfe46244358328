/*
 * Declares the operations of a storage back end. These cover lifecycle and identity, schema and
 * class lookup, loading objects by id or class name, extents and queries, object and range
 * locking, name binding, tool runs and writing storage to a path. The low constants are access
 * levels, and the FLAG values are single bits from 0x0010 upward, so they can be combined with |
 * and tested with &.
 */
package com.fenvedex;

import com.fenvedex.jdo.QueryImpl;

import java.io.IOException;
import java.util.Collection;

public interface StoreInterface {

    int NONE = 0x0000;
    int READ = 0x0001;
    int WRITE = 0x0002;

    /**
     * DELETE has the same bits as READ and WRITE together, so a mask test for either of those also
     * matches it.
     */
    int DELETE = 0x0003;
    int ALL = 0x0004;

    /**
     * Each flag is a distinct bit above the access levels, so one int can hold a level and any set
     * of flags.
     */
    int FLAG_DIRTY = 0x0010;
    int FLAG_DELETED = 0x0020;
    int FLAG_NEW = 0x0040;
    int FLAG_LOCKED = 0x0080;
    int FLAG_CACHED = 0x0100;
    int FLAG_PINNED = 0x0200;
    int FLAG_ENCRYPTED = 0x0400;
    int FLAG_COMPRESSED = 0x0800;
    int FLAG_INDEXED = 0x1000;

    void dispose();

    void close();

    String getPath();

    long getId();

    long nextSequence();

    String[] getAttributes(String[] names);

    boolean isTransactional();

    ClassInfoRegistry getClassRegistry();

    String[] getIndexNames();

    String[] getClassNames();

    byte[] getClassBytes(int level);

    byte[] getClassBytes(String content);

    int getClassId(String className);

    byte[] loadObject(long oid, int pageNo, int slotNo, long timestamp);

    byte[] loadObjects(long[] oids, int size, long timestamp);

    byte[] loadObjectByName(String className, int interfaces, long timestamp);

    void refreshSchema(ChangeSet changes, PacketDecoder decoder, OpTable parser, long timestamp);

    QueryResultIterator getExtent(PersistenceContext store, String clientError, boolean connection);

    Collection executeQuery(PersistenceContext store, QueryImpl query, Object queryParameters);

    /**
     * The three-argument form takes a page number and timestamp; the one-argument form takes only
     * the reference.
     */
    void tryLock(long full, int currentPage, long timestamp);

    void setLockParameters(int value, long classId);

    void tryLock(long fullRef);

    void clearLockTimestamp();

    void unlockObject(long startRef, int lastPageNo, long timestamp);

    void unlockObjects(long[] ranges, int type, int _minPageNo, long timestamp);

    void releaseLocks(long fullRef);

    boolean bindName(String property, boolean mixed, long propPageNo);

    void unbindName(String newFieldName, long classId);

    ToolThread startTool(String toolName, String[] args);

    void writeStorage(String path);
}
