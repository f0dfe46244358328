package com.fenvedex;

import com.fenvedex.jdo.QueryImpl;

import java.io.IOException;
import java.util.Collection;

public interface StoreInterface {

    /**
     * Access levels are plain values, not bits. DELETE is 3 and ALL is 4, so test them by
     * equality, not with masks.
     */
    int NONE = 0x0000;
    int READ = 0x0001;
    int WRITE = 0x0002;

    int DELETE = 0x0003;
    int ALL = 0x0004;

    /**
     * State flags are single bits from 0x0010 upward, clear of the access values. They can be
     * OR-ed together and with an access level.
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

    long getTotalSize();

    long getLastModified();

    String[] resolveNames(String[] names);

    boolean isOpen();

    Schema getMetaData();

    String[] listFieldNames();

    String[] getClassNames();

    byte[] getPage(int level);

    byte[] getPageByName(String content);

    int getClassId(String className);

    byte[] readBytes(long oid, int pageNo, int slotNo, long timestamp);

    byte[] readBytesBatch(long[] oids, int size, long timestamp);

    byte[] readBytesByName(String className, int interfaces, long timestamp);

    void writeRecord(ChangeSet changes, PacketDecoder decoder, PacketParser parser, long timestamp);

    QueryResultIterator openResult(Guard store, String clientError, boolean connection);

    Collection executeQuery(Guard store, QueryImpl query, Object queryParameters);

    void updateEntry(long full, int currentPage, long timestamp);

    void setLimit(int value, long classId);

    void deleteEntry(long fullRef);

    void compact();

    void writeRange(long startRef, int lastPageNo, long timestamp);

    void writeRanges(long[] ranges, int type, int _minPageNo, long timestamp);

    void releaseLock(long fullRef);

    boolean createIndex(String property, boolean mixed, long propPageNo);

    void touch(String newFieldName, long classId);

    ToolThread startTool(String toolName, String[] args);

    void importFile(String path) throws IOException;
}
