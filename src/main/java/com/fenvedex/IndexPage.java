package com.fenvedex;

import java.io.IOException;

/**
 * Sorted array of fixed-width entries after a 16-byte header. Each entry is a big-endian key
 * followed by a big-endian location. Key and location widths are set per page and only ever grow.
 */
public final class IndexPage extends BufferSegment {

    // Offsets of fields within the page:
    private static final int LEVEL_OFFSET = 4 + 2;
    private static final int SPLIT_OFFSET = 4 + 2; // overlaps level
    private static final int COUNT_OFFSET = 4 + 4 + 2;
    /**
     * The key and location widths sit in single header bytes at 14 and 15, so reset can restore
     * them from the buffer.
     */
    private static final int KEY_SIZE_OFFSET = 6 + 2 + 4 + 2;
    private static final int LOCATION_SIZE_OFFSET = 6 + 2 + 4 + 3;

    static final int HEADER_SIZE = 6 + 2 + 4 + 4; // fixed size

    // current key and location size within the page:
    int keySize;
    int locationSize;

    // entry size as a sum of key and location sizes:
    int entrySize;

    /**
     * A fresh page starts empty, with 2-byte keys and 2-byte locations, so entrySize is 4.
     */
    protected void init() {
        super.init();
        usedEnd = HEADER_SIZE;
        setKeySize(2);
        setLocationSize(2);
    }

    private void setKeySize(int size) {
        buffer[KEY_SIZE_OFFSET] = (byte)size;
        keySize = size;
        entrySize = keySize + locationSize;
    }

    private void setLocationSize(int size) {
        buffer[LOCATION_SIZE_OFFSET] = (byte)size;
        locationSize = size;
        entrySize = keySize + locationSize;
    }

    protected void reset() {
        super.reset();
        keySize = buffer[KEY_SIZE_OFFSET];
        locationSize = buffer[LOCATION_SIZE_OFFSET];
        entrySize = keySize + locationSize;
    }


    /**
     * Appends at usedEnd without searching, so keys must arrive in ascending order for findEntry's
     * binary search to work. Returns false when the entry cannot fit even after widening; the page
     * may already have been rewidened by then.
     */
    boolean insert(long key, int location) {
        // The first test finds key bits above keySize bytes. The second finds a location that
        // needs more than locationSize bytes.
        if (key >>> keySize * 8 != 0 ||
            location >>> (locationSize - 1) * 8 > 255) {
            // Try to enlarge the key and location sizes in the page:
            if (!rewidenEntries(key, location)) {
                return false; // not enough room
            }
        }

        int pos = usedEnd;

        // Have enough room within the fixed page capacity?
        if (usedEnd + entrySize > getCapacity()) {
            return false;
        }

        writeKey(pos, key);
        writeLocation(pos + keySize, location);
        usedEnd += entrySize;

        markChanged();
        return true;
    }

    int remove(long key) {
        int pos = findEntry(key);
        if (pos < 0) {
            throw Logger.newDataStoreException(
                "Object with ID #" + key + " cannot be found.");
        }
        int location = readLocation(pos + keySize);
        removeRange(pos, entrySize);
        markChanged();
        return location;
    }

    boolean setLocation(long key, int location) {
        if (location >>> (locationSize - 1) * 8 > 255) {
            // Try to enlarge the location size in the page:
            if (!rewidenEntries(key, location)) {
                return false; // not enough room
            }
        }
        int pos = findEntry(key);
        if (pos < 0) {
            throw Logger.newDataStoreException(
                "Object with ID #" + key + " cannot be found.");
        }
        writeLocation(pos + keySize, location);
        markChanged();
        return true;
    }

    int getLocation(long key) {
        int pos = findEntry(key);
        if (pos < 0) {
            throw Logger.newDataStoreException(
                "Object with ID #" + key + " cannot be found.");
        }
        return readLocation(pos + keySize);
    }

    private int findEntry(long key) {
        int size = entrySize;
        int start = 0;
        // Index of the last entry; e.g. usedEnd 28 and entrySize 4 give (28 - 16) / 4 - 1 = 2.
        int end = ((usedEnd - HEADER_SIZE) / size) - 1;
        while (start <= end) {
            int mid = (start + end) >> 1;
            int pos = HEADER_SIZE + (mid * size);
            long currentKey = readKey(pos);
            if (key < currentKey) {
                end = mid - 1;
            }
            else if (key > currentKey) {
                start = mid + 1;
            }
            else {
                return pos;
            }
        }
        // On a miss, returns the bitwise complement of the byte position where the key would go,
        // which is always negative.
        return ~(HEADER_SIZE + (start * size));
    }


    /**
     * Raises the widths to what key and location need, never below the current widths, and re-lays
     * all entries in place. Returns false with nothing changed if the widened entries would
     * overflow the page.
     */
    private boolean rewidenEntries(long key, int location) {
        int oldKeySize = keySize;
        int oldLocationSize = locationSize;
        int oldEntrySize = entrySize;

        int newKeySize = 2;
        // Adds one byte per non-zero byte above the low 16 bits; e.g. key 0x12345 gives 3.
        for (long v = key >>> 16; v != 0; v >>>= 8) {
            newKeySize++;
        }
        if (newKeySize < oldKeySize) {
            newKeySize = oldKeySize;
        }

        int newLocationSize = 2;
        for (int v = location >>> 16; v != 0; v >>>= 8) {
            newLocationSize++;
        }
        if (newLocationSize < oldLocationSize) {
            newLocationSize = oldLocationSize;
        }

        int newEntrySize = newKeySize + newLocationSize;
        int count = (usedEnd - HEADER_SIZE) / oldEntrySize;
        int newUsedEnd = HEADER_SIZE + (count * newEntrySize);
        if (newUsedEnd > getCapacity()) {
            return false;
        }

        // Update the instance fields before using the read and write methods:
        setKeySize(newKeySize);
        setLocationSize(newLocationSize);

        // Runs from the last entry back, since new positions are at or beyond the old ones.
        // Copying forward would overwrite entries not yet read.
        for (int i = count; i-- > 0;) {
            // Read firld values using the old sizes:
            keySize = oldKeySize;
            locationSize = oldLocationSize;
            int oldPos = HEADER_SIZE + (i * oldEntrySize);
            long curKey = readKey(oldPos);
            int curLocation = readLocation(oldPos + oldKeySize);

            // Write field values using the new sizes:
            keySize = newKeySize;
            locationSize = newLocationSize;
            int newPos = HEADER_SIZE + (i * newEntrySize);
            writeKey(newPos, curKey);
            writeLocation(newPos + newKeySize, curLocation);
        }
        usedEnd = newUsedEnd;
        return true;
    }


    /**
     * Splits on one more key bit, counted after dropping the low 6 bits. Entries whose masked bits
     * equal the new page number move to the new page; the rest are compacted here. Both pages keep
     * ascending order.
     */
    IndexPage split(LocationIndex getter) {
        int size = entrySize;
        int ksize = keySize;
        int lsize = locationSize;

        IndexPage nextPage = (IndexPage)RefCache.allocate(4);
        // The new page gets the same widths, so the inserts below never need to widen.
        nextPage.setKeySize(ksize);
        nextPage.setLocationSize(lsize);
        markChanged();

        // Extend the split mask by one bit and compute the number of the new page:
        int level = getPageLevel();
        // The mask gains one low bit: level 0 gives 1, 1 gives 3, 3 gives 7.
        int splitBit = (level << 1) + 1;
        setPageLevel(splitBit);
        nextPage.setPageLevel(splitBit);
        // E.g. level 0 and page count 0 give new page number 1, so keys with bit 6 set move.
        int currentPage = level + getPageCount() + 1;
        nextPage.setPageCount(currentPage);

        // Move the entries whose masked key bits match the new page number into
        // the new page. The rest of the entries remain in the current page.
        int end = usedEnd;
        // Kept entries are rewritten from the start with unchanged widths. The write position
        // never passes p, so no entry is overwritten before it is read.
        usedEnd = HEADER_SIZE;
        for (int p = HEADER_SIZE; p < end; p += size) {
            long key = readKey(p);
            int location = readLocation(p + ksize);
            if (((key >>> 6) & splitBit) == currentPage) {
                nextPage.insert(key, location);
            }
            else {
                insert(key, location);
            }
        }
        return nextPage;
    }


    /**
     * Stores the specified long key in compact form.
     */
    private void writeKey(int pos, long key) {
        // Big-endian, with the low byte at the last position; bits above keySize bytes are
        // dropped.
        for (int p = pos + keySize; p-- > pos;) {
            buffer[p] = (byte)key;
            key >>>= 8;
        }
    }

    /**
     * Stores the specified int location in compact form.
     */
    private void writeLocation(int pos, int location) {
        for (int p = pos + locationSize; p-- > pos;) {
            buffer[p] = (byte)location;
            location >>>= 8;
        }
    }

    /**
     * Returns the (long key) stored at the specified position.
     */
    private long readKey(int pos) {
        // Assumes a width of at least 2 bytes, which init and rewidenEntries never go below.
        long key = ((buffer[pos++] & 0xFF) << 8) + (buffer[pos++] & 0xFF);
        if (keySize > 2) {
            for (int end = pos + keySize - 2; pos < end;) {
                key = (key << 8) + (buffer[pos++] & 0xFF);
            }
        }
        return key;
    }

    /**
     * Returns the (integer location) stored at the specified position.
     */
    private int readLocation(int pos) {
        int location = ((buffer[pos++] & 0xFF) << 8) + (buffer[pos++] & 0xFF);
        if (locationSize > 2) {
            for (int end = pos + locationSize - 2; pos < end;) {
                location = (location << 8) + (buffer[pos++] & 0xFF);
            }
        }
        return location;
    }


    int getPageLevel() {
        return getInt(LEVEL_OFFSET);
    }

    void setPageLevel(int level) {
        setInt(LEVEL_OFFSET, level);
    }

    int getPageCount() {
        return getInt(COUNT_OFFSET);
    }

    void setPageCount(int pageNo) {
        setInt(COUNT_OFFSET, pageNo);
    }

    public void collectKeys(ResultSet resultSet) throws IOException {
        int end = usedEnd;
        int size = entrySize;
        for (int pos = HEADER_SIZE; pos < end; pos += size) {
            resultSet.add(readKey(pos));
        }
    }
}
