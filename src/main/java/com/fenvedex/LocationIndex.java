package com.fenvedex;

import java.io.IOException;
import java.util.HashSet;

/**
 * Maps object ids to the ids of the pages that hold their records. The ids are hashed on the bits
 * above the low 6 into IndexPages; a directory of 2^depth page ids, kept in this chained page,
 * points each hash value to its page. A full page is split on one more bit (IndexPage.split) and
 * the directory doubles when the split page already used all its bits.
 */
public final class LocationIndex extends ChainedBuffer {

    /**
     * Header layout: the depth int at byte 16, then the directory page ids from byte 20, 4 bytes
     * per slot.
     */
    private static final int DEPTH_OFFSET = 16;
    private static final int DIRECTORY_OFFSET = 20;

    protected void init() {
        super.init();
        resize(DIRECTORY_OFFSET + 4);
        writeInt(DEPTH_OFFSET, 0);
        // Depth 0 means a directory of one slot pointing at one fresh page.
        writeInt(DIRECTORY_OFFSET, cache.allocate(4).getPageId());
    }

    private IndexPage pageFor(long key) {
        int size = 1 << readInt(DEPTH_OFFSET);
        // Skips the low 6 bits. For example, depth 2 and key 448 give 448 >>> 6 = 7, and 7 & 3 =
        // slot 3.
        int slot = (int)(key >>> 6) & (size - 1);
        return (IndexPage)cache.get(readInt(DIRECTORY_OFFSET + (slot << 2)));
    }

    public void insert(long key, int location) {
        IndexPage page;
        // Retries after each split, since the key's slot may still map to a full page.
        while (!(page = pageFor(key)).insert(key, location)) {
            split(page);
        }
    }

    public void setLocation(long key, int location) {
        IndexPage page;
        while (!(page = pageFor(key)).setLocation(key, location)) {
            split(page);
        }
    }

    public int getLocation(long key) {
        return pageFor(key).getLocation(key);
    }

    public int remove(long key) {
        return pageFor(key).remove(key);
    }

    /**
     * The given object ids, each with the id of the page that holds its record.
     */
    public ObjectSet getObjectRoots(ResultSet objectIds) {
        ObjectSet result = new ObjectSet(null, null, true);
        IdIterator ids = objectIds.iterator();
        // A negative id ends the iteration.
        for (long id; (id = ids.getSize()) >= 0;) {
            result.add(id, getLocation(id));
        }
        return result;
    }

    /**
     * Adds all the object ids of the index, one page at a time under the manager's lock.
     */
    public void collectRoots(ResultSet results, Object manager, ToolTask task)
            throws IOException, InterruptedException {
        int size = 1 << readInt(DEPTH_OFFSET);
        HashSet done = new HashSet();
        for (int i = 0; i < size; i++) {
            Integer pageId = Integer.valueOf(readInt(DIRECTORY_OFFSET + (i << 2)));
            // Several slots can point at one page, so the set visits each page only once.
            if (done.add(pageId)) {
                synchronized (manager) {
                    ((IndexPage)cache.get(pageId.intValue())).collectKeys(results);
                }
                // Runs outside the manager's lock, which is held only while one page is read.
                task.checkpoint();
            }
        }
    }

    /**
     * Splits a full page and points the directory slots of the new page's hash value at it.
     */
    private void split(IndexPage page) {
        int depth = readInt(DEPTH_OFFSET);
        int size = 1 << depth;
        // The page already tells apart all directory slots: double the directory first.
        if (page.getPageLevel() == size - 1) {
            // Grows to 2 * size slots, which is size << 3 bytes; e.g. size 4 gives 32 bytes. The
            // upper half copies the lower, so every key still maps to its old page.
            resize(DIRECTORY_OFFSET + (size << 3));
            for (int i = 0; i < size; i++) {
                writeInt(DIRECTORY_OFFSET + ((size + i) << 2), readInt(DIRECTORY_OFFSET + (i << 2)));
            }
            writeInt(DEPTH_OFFSET, ++depth);
            size <<= 1;
        }
        IndexPage next = page.split(this);
        int mask = next.getPageLevel();
        int number = next.getPageCount();
        // Slots whose masked bits equal the new page's number now point to it; e.g. mask 3, number
        // 1 and size 8 give slots 1 and 5.
        for (int i = 0; i < size; i++) {
            if ((i & mask) == number) {
                writeInt(DIRECTORY_OFFSET + (i << 2), next.getPageId());
            }
        }
    }
}
