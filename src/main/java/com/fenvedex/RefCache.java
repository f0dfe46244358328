package com.fenvedex;

import java.util.Random;

/**
 * Static access to the pages of the database file in use (the BufferPool opened last, or the one
 * of the store that StoreManager entered last), for the page classes that reach other pages by id.
 */
public final class RefCache {

    /**
     * Every method goes through this one pool, so calls act on whichever database was set last; it
     * is null until set.
     */
    static BufferPool current;

    private static final Random random = new Random();

    private RefCache() {
    }

    public static BufferSegment get(int pageId) {
        return current.get(pageId);
    }

    /**
     * getStrong and getWeak do the same lookup as get.
     */
    public static BufferSegment getStrong(int pageId) {
        return current.get(pageId);
    }

    public static BufferSegment getWeak(int pageId) {
        return current.get(pageId);
    }

    public static BufferSegment allocate(int type) {
        return current.allocate(type);
    }

    public static void freePage(BufferSegment page) {
        current.release(page);
    }

    public static int getFilePageSize() {
        return BufferPool.PAGE_SIZE;
    }

    /** A random number that tells one database file from another. */
    public static int randomId() {
        // Values are not guaranteed to differ; two files can draw the same number.
        return random.nextInt();
    }
}
