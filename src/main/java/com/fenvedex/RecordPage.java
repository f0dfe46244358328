/*
 * Stores variable-length record entries in one buffer page, packed one after another from offset 6
 * up to usedEnd, each starting with a length that counts itself. containsId or exists positions a
 * cursor (currentStart..currentEnd) on a matching entry or on the place where one belongs, and
 * insert, replace, remove, retrieve and openReader then act at that cursor, so a lookup must come
 * before them. Entries whose id is 0 are found by type through exists; the other methods handle
 * entries with an id. Each change marks the page changed and registers it with the PageStore on
 * the first change only.
 */
package com.fenvedex;

import java.io.IOException;

public final class RecordPage extends BufferSegment implements RecordStore {

    private int currentStart; // position where the current entry starts
    private int currentEnd; // position after the current entry
    /**
     * Snapshot of the read position and cursor taken by compact and restored by sync, so a caller
     * can read elsewhere and come back.
     */
    private int savedPosition;
    private int savedStart;
    private int savedEnd;
    /**
     * Set to the capacity for a new page and to usedEnd for a page that is read back.
     */
    private int freeEnd;
    /**
     * Cleared by init, reset and resetState, so a page is registered again after any of them.
     */
    private boolean registered;

    protected void init() {
        super.init();
        // The first 6 bytes hold the page header, so an empty page ends its entries at 6.
        usedEnd = 6;
        freeEnd = getCapacity();
        registered = false;
    }

    protected void reset() {
        super.reset();
        freeEnd = usedEnd;
        registered = false;
    }

    public boolean containsId(long id) {
        // The entries are scanned in order, and the scan stops at the first id that is equal or
        // greater; a match is only found if the ids are kept in ascending order.
        int p = 6;
        for (int end = usedEnd; p < end;) {
            setPosition(p);
            int entryLength = readEntryLength();
            p += entryLength;
            long key = readCompactLong();
            if (key >= id) {
                currentStart = p - entryLength;
                currentEnd = p;
                return (key == id);
            }
        }
        // No entry is at or above id, so the cursor becomes an empty range at usedEnd and a
        // following insert appends there.
        currentStart = p;
        currentEnd = p;
        return false;
    }

    public void clear() {
        // Only the start moves, so a following insert appends at the end of the entries.
        currentStart = usedEnd;
    }

    /**
     * Scans the leading entries whose id is 0 and compares their int type; it stops at the first
     * entry that has an id, so typed entries belong before all id entries.
     */
    public boolean exists(int type) {
        int start = 6;
        int p = 6;
        for (int end = usedEnd; start < end; start = p) {
            setPosition(start);
            p = start + readEntryLength();
            if (readCompactLong() != 0L) {
                break; // stop at the first entry with an id
            }
            // For an entry without an id, the int that follows the 0 is its type.
            int rtype = readInt();
            if (rtype >= type) {
                currentStart = start;
                currentEnd = p;
                return (rtype == type);
            }
        }
        // If the scan hit an id entry, start is that entry's position, so an insert puts the new
        // typed entry in front of it.
        currentStart = start;
        currentEnd = p;
        return false;
    }

    public void insert(byte[] bytes, int off, int len, PageStore store) {
        int entryLength = sizeFor(len);
        setPosition(currentStart);
        // Opens room at the cursor by shifting later entries up; the length is then written at the
        // start of that room.
        insertGap(currentStart, entryLength);
        writeSize(entryLength);
        writeBytes(bytes, off, len);
        notifyChange(store);
    }

    /**
     * Returns false, leaving the page unchanged, when the larger entry does not fit in the free
     * space. Otherwise it grows or shrinks the entry in place at its end, so the bytes after it
     * shift.
     */
    public boolean replace(byte[] bytes, int off, int len, PageStore store) {
        int oldLen = currentEnd - currentStart;
        int newLen = sizeFor(len);
        int diff = newLen - oldLen;

        // Resize the entry's room to the new length:
        if (diff > 0) {
            if (diff > getFreeSpace()) {
                return false;
            }
            insertGap(currentEnd, diff);
        }
        else if (diff < 0) {
            // A negative diff cuts the surplus from the tail of the old entry: going from 12 bytes
            // to 9 removes 3 bytes at currentEnd - 3.
            removeRange(currentEnd + diff, -diff);
        }
        setPosition(currentStart);
        writeSize(newLen);
        writeBytes(bytes, off, len);
        notifyChange(store);
        return true;
    }

    /**
     * Removes the whole entry at the cursor, including its length prefix.
     */
    public void remove(PageStore store) {
        removeRange(currentStart, currentEnd - currentStart);
        notifyChange(store);
    }

    public byte[] retrieve() {
        setPosition(currentStart);
        // Skips the length prefix, so only the stored bytes are copied.
        seekToContent();
        int length = currentEnd - getPosition();
        // The copy is prefixed with the 4-byte page id: 20 content bytes give a 24-byte array.
        byte[] bytes = new byte[length + 4];
        writeInt(bytes, 0, id);
        System.arraycopy(getBuffer(), getPosition(), bytes, 4, length);
        return bytes;
    }

    public DataBuffer openReader() {
        setPosition(currentStart);
        return this;
    }

    /**
     * Only saves the read position and the cursor; it moves no bytes.
     */
    public void compact() {
        savedPosition = getPosition();
        savedStart = currentStart;
        savedEnd = currentEnd;
    }

    public void sync() {
        setPosition(savedPosition);
        currentStart = savedStart;
        currentEnd = savedEnd;
    }

    void notifyChange(PageStore store) {
        super.markChanged();

        // Register page at first use:
        if (!registered) {
            // The store learns of the page only once, on its first change since the page was
            // loaded or reset.
            store.addPage(this);
            registered = true;
        }
    }

    /**
     * The length of an entry holding len bytes: the bytes plus the length written before them,
     * which counts itself.
     */
    static int sizeFor(int len) {
        int total = len + 1;
        // The length prefix is packed, so its size depends on the total it encodes; total grows
        // until the prefix plus len fits. If packedIntSize(11) is 1, a 10-byte record takes 11
        // bytes.
        while (len + DataBuffer.packedIntSize(total) > total) {
            total++;
        }
        return total;
    }

    /**
     * The room a record of len bytes takes in a page.
     */
    static int requiredSpace(int len) {
        // Equal to sizeFor, so a record needs the same room as its entry with the prefix.
        return sizeFor(len);
    }

    boolean isRegistered() {
        return registered;
    }

    int getUsedEnd() {
        return usedEnd;
    }

    int getFreeEnd() {
        return freeEnd;
    }

    void resetState() {
        freeEnd = usedEnd;
        registered = false;
    }

    public void saveTo(ExtentBuilder builder) {
        int p = 6;
        // spaceId holds the page's own id, taken before the loop body declares a local id that
        // hides the field.
        for (int end = usedEnd, spaceId = id; p < end;) {
            setPosition(p);
            p += readEntryLength();
            long id = readCompactLong();
            if (id != 0L) { // only entries with an id
                int type = readTypeTag();
                // Only user class ids whose low 4 bits are zero are passed to the builder.
                if (ClassInfoRegistry.isUserClassId(type) && (type & 0xf) == 0) {
                    builder.visitObject(type, id, spaceId);
                }
            }
        }
    }

    public void loadFrom(ClassInfoRegistry registry, ReferenceSet collector) throws IOException {
        int p = 6;
        for (int end = usedEnd; p < end;) {
            setPosition(p);
            p += readEntryLength();
            long id = readCompactLong();
            if (id != 0L) { // only entries with an id
                int type = readTypeTag();
                // The reader sits just after the type tag, and the class info reads the field
                // values from this page.
                registry.getClassInfoById(type).readValues(id, this, true, collector);
            }
        }
    }

    public void readInto(FieldVisitor visitor, ClassInfoRegistry registry) {
        int p = 6;
        for (int end = usedEnd; p < end;) {
            setPosition(p);
            p += readEntryLength();
            long id = readCompactLong();
            if (id != 0L) { // only entries with an id
                int type = readTypeTag();
                registry.getClassInfoById(type).accept(id, this, visitor);
            }
        }
    }

    public void updateIndexes(StoreManager store) {
        int p = 6;
        for (int end = usedEnd; p < end;) {
            setPosition(p);
            p += readEntryLength();
            // The page is positioned just past the entry's length prefix when it is handed to the
            // store; p already points at the next entry.
            store.applyUpdate(this);
        }
    }
}
