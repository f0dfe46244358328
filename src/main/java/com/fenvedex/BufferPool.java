package com.fenvedex;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.HashMap;
import java.util.Iterator;

/**
 * The database file as fixed-size pages. Page 0 is the Statistics page, which keeps the page
 * allocation bitmap and the root page ids of the store's components. Pages are created from their
 * type byte, kept in memory once read, and written back by flush.
 */
public final class BufferPool {

    static final int PAGE_SIZE = 4096;

    /** Page classes by page type (the type byte at offset 0 of each page). */
    private static final String[] PAGE_CLASSES = {
        null, "Statistics", "MetadataRegistry", "PageStore", "IndexPage", "IndexRegistry",
        "BTreeNode", "LocationIndex", "RecordPage", "ReferenceRecord", "ObjectRef" };

    /** Page type of each component (1: metadata, 2: records, 3: indexes, 4: locations). */
    private static final int[] COMPONENT_TYPES = { 0, 2, 3, 5, 7 };

    /** Root page id of component n is kept at COMPONENT_OFFSET + 4 * n of the Statistics page. */
    private static final int COMPONENT_OFFSET = 100;

    private final String path;
    private final boolean readonly;
    private RandomAccessFile file;
    private Statistics statistics;
    private HashMap pages = new HashMap();

    public BufferPool(String path, boolean readonly) {
        this.path = path;
        this.readonly = readonly;
        // The newest pool becomes RefCache.current. Close clears it only while it still points
        // here, so closing an older pool leaves a newer one registered.
        RefCache.current = this;
        File f = new File(path);
        try {
            // A zero-length file counts as missing: a read-only open fails, and a read-write open
            // starts it with a fresh Statistics page.
            boolean exists = f.exists() && f.length() > 0;
            if (!exists && readonly) {
                throw Logger.newUserException("Database file " + path + " does not exist");
            }
            if (!exists) {
                // The absolute form is needed because a bare relative file name has no parent, and
                // getParentFile would return null.
                f.getAbsoluteFile().getParentFile().mkdirs();
            }
            file = new RandomAccessFile(f, readonly ? "r" : "rw");
            if (exists) {
                try {
                    // The header is checked before page 0 is read. On failure the file is closed
                    // here, because the constructor throws and nothing else holds the handle.
                    Statistics.checkHeader(file);
                } catch (RuntimeException e) {
                    file.close();
                    throw e;
                }
                statistics = (Statistics)get(0);
            }
            else {
                // Page 0 gets type 1 (Statistics). Counting it and flushing at once makes the file
                // non-empty, so the next open reads the page instead of creating it again.
                statistics = (Statistics)create(0, 1);
                statistics.addPages(1);
                flush();
            }
        } catch (IOException e) {
            throw Logger.newDataStoreException("Cannot open database file " + path + ": " + e);
        }
    }

    public Statistics getStatistics() {
        return statistics;
    }

    public int getFilePageSize() {
        return PAGE_SIZE;
    }

    public int getPageCount() {
        return statistics.getPageCount();
    }

    public String getAttribute(String key) {
        return statistics.getAttribute(key);
    }

    /**
     * Returns the root page of component n (1 to 4), creating it in a new file.
     */
    public BufferSegment getComponent(int n) {
        // Example: component 3 keeps its root id in bytes 112 to 115. An id of 0 means not yet
        // created, since page 0 holds Statistics.
        int pageId = statistics.getInt(COMPONENT_OFFSET + 4 * n);
        if (pageId != 0) {
            return get(pageId);
        }
        BufferSegment page = allocate(COMPONENT_TYPES[n]);
        statistics.setInt(COMPONENT_OFFSET + 4 * n, page.getPageId());
        // setInt only writes the buffer, so the Statistics page must be marked changed for the new
        // root id to reach the file.
        statistics.markChanged();
        return page;
    }

    /**
     * Returns the page with the given id, reading it from the file at first use.
     */
    public synchronized BufferSegment get(int pageId) {
        BufferSegment page = (BufferSegment)pages.get(Integer.valueOf(pageId));
        if (page != null) {
            return page;
        }
        byte[] data = new byte[PAGE_SIZE];
        try {
            // The long cast keeps the offset right from page id 524288 on, where id * 4096 would
            // overflow an int.
            file.seek((long)pageId * PAGE_SIZE);
            file.readFully(data);
        } catch (IOException e) {
            throw Logger.newDataStoreException("Cannot read page #" + pageId + " of " + path + ": " + e);
        }
        page = newSegment(data[BufferSegment.TYPE_OFFSET], pageId);
        page.useArray(data);
        pages.put(Integer.valueOf(pageId), page);
        page.reset();
        return page;
    }

    /**
     * Allocates a new page of the given type.
     */
    public synchronized BufferSegment allocate(int type) {
        int pageId = statistics.allocateId();
        int count = statistics.getPageCount();
        // When allocateId returns an id at or past the page count, the count grows to cover it.
        // Example: 5 pages and id 7 add 3 pages, giving 8.
        if (pageId >= count) {
            statistics.addPages(pageId + 1 - count);
        }
        return create(pageId, type);
    }

    /** A new index root page of the given type (the field indexes of NodeKind). */
    public BufferSegment createIndex(int type) {
        return allocate(type);
    }

    /** The index root page with the given id. */
    public BufferSegment openIndex(int pageId) {
        return get(pageId);
    }

    private BufferSegment create(int pageId, int type) {
        BufferSegment page = newSegment(type, pageId);
        byte[] data = new byte[PAGE_SIZE];
        data[BufferSegment.TYPE_OFFSET] = (byte)type;
        page.useArray(data);
        pages.put(Integer.valueOf(pageId), page);
        page.init();
        return page;
    }

    private BufferSegment newSegment(int type, int pageId) {
        // Type 0 and types beyond the table are rejected. A type byte of 128 or more reads as
        // negative, so it is rejected too.
        String name = type > 0 && type < PAGE_CLASSES.length ? PAGE_CLASSES[type] : null;
        if (name == null) {
            throw Logger.newDataStoreException("Page #" + pageId + " has unknown type " + type);
        }
        BufferSegment page;
        try {
            java.lang.reflect.Constructor c =
                Class.forName("com.fenvedex." + name).getDeclaredConstructor(new Class[0]);
            c.setAccessible(true);
            page = (BufferSegment)c.newInstance(new Object[0]);
        } catch (Exception e) {
            throw Logger.newDataStoreException("Cannot create page of type " + name + ": " + e);
        }
        page.id = pageId;
        page.cache = this;
        return page;
    }

    /**
     * Frees a page: its id returns to the allocation bitmap.
     */
    public synchronized void release(BufferSegment page) {
        // The page is dropped without being written, so its unflushed changes are lost.
        pages.remove(Integer.valueOf(page.id));
        statistics.freeId(page.id);
    }

    /**
     * Returns the next page from pageId on whose type is flagged in types, or null.
     */
    public synchronized BufferSegment findNext(int pageId, boolean[] types) {
        for (int count = statistics.getPageCount(); pageId < count; pageId++) {
            if (statistics.isAllocated(pageId)) {
                BufferSegment page = get(pageId);
                int type = page.getType();
                if (type >= 0 && type < types.length && types[type]) {
                    return page;
                }
            }
        }
        return null;
    }

    void write(BufferSegment page) {
        // Flushing a changed page of a read-only pool therefore throws, which is why close skips
        // flush in that mode.
        if (readonly) {
            throw Logger.newDataStoreException("Database file " + path + " is read only");
        }
        try {
            file.seek((long)page.id * PAGE_SIZE);
            file.write(page.getBuffer(), 0, PAGE_SIZE);
        } catch (IOException e) {
            throw Logger.newDataStoreException("Cannot write page #" + page.id + " of " + path + ": " + e);
        }
    }

    /**
     * Writes all changed pages to the file.
     */
    public synchronized void flush() {
        for (Iterator i = pages.values().iterator(); i.hasNext();) {
            ((BufferSegment)i.next()).flush();
        }
        try {
            file.getFD().sync();
        } catch (IOException e) {
            throw Logger.newDataStoreException("Cannot write " + path + ": " + e);
        }
    }

    /**
     * Brings the pages changed since the last flush back to their state in the file, in place, so
     * the objects that hold them stay valid; pages added since then are dropped.
     */
    public synchronized void rollback() {
        try {
            // Pages that lie past the end of the file were allocated after the last flush. They
            // are dropped from the cache rather than reread.
            long fileLength = file.length();
            for (Iterator i = pages.values().iterator(); i.hasNext();) {
                BufferSegment page = (BufferSegment)i.next();
                if (!page.isChanged()) {
                    continue;
                }
                long offset = (long)page.id * PAGE_SIZE;
                if (offset + PAGE_SIZE > fileLength) {
                    i.remove();
                    continue;
                }
                file.seek(offset);
                file.readFully(page.getBuffer());
                page.clearChanged();
                page.reset();
            }
        } catch (IOException e) {
            throw Logger.newDataStoreException("Cannot read " + path + ": " + e);
        }
    }

    /**
     * Ends an access to the pages. The pages stay in memory until the file is closed, so no page
     * is held that needs releasing.
     */
    public void release() {
    }

    /**
     * Writes a copy of the database as of its last flush to another file.
     */
    public synchronized void write(String copyPath) throws IOException {
        RandomAccessFile copy = new RandomAccessFile(copyPath, "rw");
        try {
            byte[] data = new byte[PAGE_SIZE];
            // Only the file is read, so changes that are not yet flushed are not in the copy.
            long length = file.length();
            copy.setLength(0);
            for (long offset = 0; offset < length; offset += PAGE_SIZE) {
                file.seek(offset);
                file.readFully(data);
                copy.write(data);
            }
        } finally {
            copy.close();
        }
    }

    public synchronized void close() {
        try {
            if (!readonly) {
                flush();
            }
            file.close();
        } catch (IOException e) {
            throw Logger.newDataStoreException("Cannot close " + path + ": " + e);
        } finally {
            // This runs even when flush or close fails, so the pages and the RefCache link are
            // dropped either way.
            pages.clear();
            if (RefCache.current == this) {
                RefCache.current = null;
            }
        }
    }
}
