package com.fenvedex;

/**
 * One page of the database file, held in memory by its BufferPool. Byte 0 holds the page type;
 * bytes 2 to 5 hold the end of the used area (usedEnd) for the pages that keep entries. A page is
 * written back by flush when it has been marked changed.
 */
public abstract class BufferSegment extends DataBuffer {

    static final int TYPE_OFFSET = 0;
    static final int USED_END_OFFSET = 2;

    /** The page id: the page lies at id * page size in the file. */
    int id;

    /** The pool that holds the page. */
    BufferPool cache;

    /** End of the used area, for pages that keep entries. */
    protected int usedEnd;

    private boolean changed;

    /**
     * A new page: the pool has set a zeroed buffer with the type byte.
     */
    protected void init() {
        // A new page is marked changed so the first flush writes it, even if nothing else is set.
        markChanged();
    }

    /**
     * A page read from the file.
     */
    protected void reset() {
        usedEnd = getInt(USED_END_OFFSET);
    }

    public final int getPageId() {
        return id;
    }

    public final int getType() {
        return buffer[TYPE_OFFSET];
    }

    public final int getCapacity() {
        return buffer.length;
    }

    public final int getFreeSpace() {
        return buffer.length - usedEnd;
    }

    public final int getInt(int offset) {
        return readInt(buffer, offset);
    }

    public final void setInt(int offset, int value) {
        writeInt(buffer, offset, value);
    }

    public final void markChanged() {
        changed = true;
    }

    final boolean isChanged() {
        return changed;
    }

    final void clearChanged() {
        changed = false;
    }

    /**
     * Opens a gap of size bytes at offset at within the used area; the position is left unchanged.
     */
    protected final void insertGap(int at, int size) {
        // The caller must keep usedEnd + size within the buffer, or arraycopy throws. Neither this
        // nor removeRange marks the page changed.
        System.arraycopy(buffer, at, buffer, at + size, usedEnd - at);
        usedEnd += size;
    }

    /**
     * Removes len bytes at offset at from the used area and clears the freed tail.
     */
    protected final void removeRange(int at, int len) {
        // Example: at 10, len 4, usedEnd 30 moves bytes 14..29 to 10..25, sets usedEnd to 26 and
        // zeroes 26..29.
        System.arraycopy(buffer, at + len, buffer, at, usedEnd - at - len);
        usedEnd -= len;
        java.util.Arrays.fill(buffer, usedEnd, usedEnd + len, (byte)0);
    }

    /** Reads the total length that starts an entry (as written by writeSize). */
    protected final int readEntryLength() {
        return readSize();
    }

    /** Moves the position from the start of an entry past its length to its content. */
    protected final void seekToContent() {
        readSize();
    }

    /**
     * Writes the page to the file if it has changed.
     */
    public void flush() {
        if (changed) {
            // usedEnd reaches the buffer only here, so bytes 2 to 5 are stale until flush.
            setInt(USED_END_OFFSET, usedEnd);
            cache.write(this);
            // This is cleared only after the write succeeds, so a failed write leaves the page
            // marked changed.
            changed = false;
        }
    }
}
