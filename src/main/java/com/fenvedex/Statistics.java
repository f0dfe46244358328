/*
 * Keeps a database file header in a ChainedBuffer: version text, a random id, the page count,
 * timestamps, object-id counters and a multi-level bitmap of allocated page ids. init writes a
 * fresh header and rebuild reads one back, rejecting versions outside [1, 2). Each update writes
 * its value at a fixed offset and calls markChanged. Page ids come from allocateId and return
 * through freeId: a level-0 bit marks an id as used, and a bit at a higher level marks the byte
 * below it as full, so searches can skip full regions.
 */
package com.fenvedex;

import java.io.IOException;
import java.io.RandomAccessFile;

public final class Statistics extends ChainedBuffer {
	private int pageCount;
	private int treeDepth;
	private int bitmapBlocks;
	private int freeLimit;
	private int freeCursor;
	private long lastModified;
	private long gcTime;
	private long lastCheck;
	private long nextObjectId;
	private long removedCount;
	private long changeCounter;
	private static final int VERSION_OFFSET = 28;
	private static final int VERSION_FLOAT_OFFSET = 38;
	private static final int RANDOM_ID_OFFSET = 44;
	private static final int PAGE_COUNT_OFFSET = 48;
	private static final int LAST_MODIFIED_OFFSET = 56;
	private static final int GC_TIME_OFFSET = 64;
	private static final int LAST_CHECK_OFFSET = 72;
	private static final int FIRST_ID_OFFSET = 80;
	private static final int OBJECT_COUNT_OFFSET = 88;
	private static final int CHANGE_COUNTER_OFFSET = 96;
	private static final int TREE_DEPTH_OFFSET = 128;
	private static final int BITMAP_BLOCK_OFFSET = 132;
	private static final int BITMAP_TABLE_OFFSET = 136;
	/**
	 * Bitmap levels begin at 192, after the offset table at 136, which has room for 14 four-byte
	 * entries.
	 */
	private static final int BITMAP_START = TREE_DEPTH_OFFSET+64;
	private static final String VERSION_HEADER = "OBJECTDB X  1.00";

	protected void init() {
		super.init();

		byte[] bytes = VERSION_HEADER.getBytes();
		if (bytes.length > 16) throw Logger.newInternalException();
		System.arraycopy(bytes, 0, buffer, VERSION_OFFSET, bytes.length);
		setInt(RANDOM_ID_OFFSET, RefCache.randomId());
		setInt(PAGE_COUNT_OFFSET, 0);
		setInt(TREE_DEPTH_OFFSET, 0);
		setInt(BITMAP_BLOCK_OFFSET, 0);
		updateModified();
		growBitmap(1024);
		nextObjectId = 1;
		removedCount = 0;
		// updateModified has just raised the counter to 1, so it is reset here and a new file
		// starts at 0.
		changeCounter = 0;

		// Ids below the first id count as removed, so the object count starts at 0, e.g. firstID
		// 100 gives nextObjectId 100 and removedCount 99; text that is not a number throws
		// NumberFormatException.
		String firstIdProperty = System.getProperty("com.fenvedex.newDB.firstID");
		if (firstIdProperty != null) {
			nextObjectId = Long.parseLong(firstIdProperty);
			if (nextObjectId < 1) {
				nextObjectId = 1;
			}
			removedCount = nextObjectId - 1;
		}

		position = FIRST_ID_OFFSET;
		writeLong(nextObjectId);
		position = OBJECT_COUNT_OFFSET;
		writeLong(removedCount);
		position = CHANGE_COUNTER_OFFSET;
		writeLong(changeCounter);
	}

	static void checkHeader(RandomAccessFile reader) {
		try {
			byte[] bytes = new byte[16];
			reader.seek(VERSION_OFFSET);
			reader.readFully(bytes);
			// Only the first 10 bytes are matched, so the version digits are checked later by
			// rebuild; an I/O error ends in the same exception.
			if (new String(bytes).regionMatches(0, VERSION_HEADER, 0, 10)) {
				return;
			}
		} catch (IOException e) {
			// Fall through
		}
		throw Logger.newDataStoreException("Bad ODB file format");
	}

	protected void rebuild() {
		super.rebuild();
		pageCount = getInt(PAGE_COUNT_OFFSET);
		treeDepth = getInt(TREE_DEPTH_OFFSET);
		bitmapBlocks = getInt(BITMAP_BLOCK_OFFSET);

		float version = readVersion();
		if (version < 1.0f || version >= 2.0f) {
			throw Logger.newDataStoreException("Invalid ODB file version");
		}

		position = FIRST_ID_OFFSET;
		nextObjectId = readLong();
		position = OBJECT_COUNT_OFFSET;
		removedCount = readLong();
		position = CHANGE_COUNTER_OFFSET;
		changeCounter = readLong();

		freeLimit = freeCursor = 0;
	}

	float readVersion() {
		try {
			// Reads the last six bytes of the 16-byte header text; for a new file these are two
			// spaces and 1.00, which parseFloat trims to 1.0. Text that does not parse gives 0,
			// which rebuild rejects.
			return Float.parseFloat(new String(buffer, VERSION_FLOAT_OFFSET, 6));
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	long getLastModified() {
		// Zero means the times are not loaded yet, so the first access after rebuild reads all
		// three together.
		if (lastModified == 0) {
			loadTimes();
		}
		return lastModified;
	}

	long getGcTime() {
		if (lastModified == 0) {
			loadTimes();
		}
		return gcTime;
	}

	long getLastCheck() {
		if (lastModified == 0) {
			loadTimes();
		}
		return lastCheck;
	}

	public long getChangeCounter() {
		return changeCounter;
	}

	void updateModified() {
		lastModified = System.currentTimeMillis();
		position = LAST_MODIFIED_OFFSET;
		writeLong(lastModified);
		position = CHANGE_COUNTER_OFFSET;
		writeLong(++changeCounter);
		markChanged();
	}

	public void updateGcTime() {
		gcTime = System.currentTimeMillis();
		position = GC_TIME_OFFSET;
		writeLong(gcTime);
		markChanged();
	}

	void updateLastCheck() {
		lastCheck = System.currentTimeMillis();
		position = LAST_CHECK_OFFSET;
		writeLong(lastCheck);
		markChanged();
	}

	private void loadTimes() {
		position = LAST_MODIFIED_OFFSET;
		lastModified = readLong();
		position = GC_TIME_OFFSET;
		gcTime = readLong();
		position = LAST_CHECK_OFFSET;
		lastCheck = readLong();
	}

	public void assignIds(ObjectIdentity[] elements, int start, int end) {
		markChanged();
		for (int i = start; i < end; i++) {
			// Ids are handed out one after another and the next free value is stored, e.g. start
			// 0, end 3 and next 10 assign 10, 11, 12 and store 13.
			elements[i].setObjectId(nextObjectId++);
		}
		position = FIRST_ID_OFFSET;
		writeLong(nextObjectId);
	}

	public long getNextObjectId() {
		return nextObjectId;
	}

	public void addRemovedCount(int amount) {
		markChanged();
		position = OBJECT_COUNT_OFFSET;
		writeLong(removedCount+=amount);
	}

	void addPages(int amount) {
		setInt(PAGE_COUNT_OFFSET, pageCount+=amount);
		markChanged();
	}

	int getPageCount() {
		return pageCount;
	}

	int allocateId() {
		if (freeCursor > 0) {
			return freeCursor++;
		}
		int depth = treeDepth;
		int blockCount = bitmapBlocks;
		// Scans the top level for a byte that is not full, then descends. At each level, block*8
		// plus the byte's first clear bit gives the byte to read one level lower; at level 0 it
		// gives the id itself. E.g. depth 0 with top byte 0x07 gives id 3.
		for (int block = 0; block < blockCount; block++) {
			int value = getBitmapByte(depth, block);
			if (value != 0xFF) {
				int level = depth;
				for (;;) {
					block <<= 3;
					while ((value&1) != 0) {
						value>>>=1;
						block++;
					}
					if (--level < 0) {
						break;
					}
					value = getBitmapByte(level, block);
				}
				int id = block;

				// Mark the ID in each level while the byte below becomes full
				level = 0;
				do {
					setBit(level, block);
					block >>>= 3;
				} while (getBitmapByte(level++, block) == 0xFF && level <= depth);
				markChanged();
				return id;
			}
		}

		// Grow the bitmap tree and try again
		growBitmap(pageCount+1);
		return allocateId();
	}

	void freeId(int id) {
		int level = 0;
		int value;
		
		// Clear all levels that should be cleared (or containing this one)
		do {
			// Clears the id at level 0 and, while the byte it sat in had been full, clears the
			// parent bit that marked it full. E.g. id 10 in a full byte 1 also clears bit 1 at
			// level 1.
			int block = id>>>3;
			value = getBitmapByte(level, block);
			clearBit(level++, id);
			id = block;
		} while (value == 0xFF && level <= treeDepth);
		markChanged();
	}

	boolean isAllocated(int id) {
		int block = id>>>3;
		return ((getBitmapByte(0, block)>>>(id&7))&1) != 0;
	}

	private void growBitmap(int maxPage) {
		freeLimit = freeCursor = bitmapBlocks<<(3*(treeDepth+1));

		// Adds levels until the top has at most 32 bytes. For maxPage 1024 the 128 bottom bytes
		// become 16 top bytes at depth 1, which covers 1024 ids.
		int blocks = (maxPage+7)/8;
		int depth = 0;
		while (blocks > 32) {
			blocks = (blocks+7)>>>3;
			depth++;
		}

		// Compute the size needed for the bitmap tree
		int total = 180;
		for (int level = 0, factor = 0; level <= depth; level++, factor += 3) {
			total += blocks<<(factor);
		}
		resize(total);

		// Write the offset of each level
		int offset = BITMAP_START;
		// Level 0, the bottom, comes first, and each higher level is eight times smaller; in the
		// 1024 example level 0 starts at 192 and level 1 at 320.
		for (int level = 0; level <= depth; level++) {
			setInt(BITMAP_TABLE_OFFSET+(level<<2), offset);
			offset += blocks<<(3*(depth-level));
		}

		// Zero out the new part of the bottom level
		int start = BITMAP_START+(bitmapBlocks<<(3*treeDepth));
		int end = BITMAP_START+(blocks<<(3*depth));
		for (int i = start; i < end; i++) {
			writeByte(i, 0);
		}

		// Id 0 stays marked, so allocateId never returns 0 while this bit is set.
		setBit(0, 0);
		while (freeCursor > freeLimit) {
			setBit(0, --freeCursor);
		}

		// Rebuild each upper level from the full bytes of the level below
		for (int level = 0, count = end-BITMAP_START; level < depth; level++) {
			for (int i = 0; i < count; i++) {
				if (getBitmapByte(level, i) == 0xFF) {
					setBit(level+1, i);
				} else {
					clearBit(level+1, i);
				}
			}
			count>>=3;
		}

		treeDepth = depth;
		setInt(TREE_DEPTH_OFFSET, depth);
		bitmapBlocks = blocks;
		setInt(BITMAP_BLOCK_OFFSET, blocks);
		markChanged();
		freeCursor = freeLimit = 0;
	}

	private void setBit(int level, int id) {
		// Bit id&7 of byte id>>>3 in the given level, e.g. id 10 is bit 2 of byte 1.
		int index = id>>>3;
		writeBitmapByte(level, index, getBitmapByte(level, index)|(1<<(id&7)));
	}

	private void clearBit(int level, int id) {
		int index = id>>>3;
		writeBitmapByte(level, index, getBitmapByte(level, index)&~(1<<(id&7)));
	}

	private int getBitmapByte(int level, int index) {
		// Each level's start offset comes from the four-byte table at 136, so growBitmap must have
		// laid out the levels first.
		return readUnsignedByte(getInt(BITMAP_TABLE_OFFSET+(level<<2))+index);
	}

	private void writeBitmapByte(int level, int index, int b) {
		writeByte(getInt(BITMAP_TABLE_OFFSET+(level<<2))+index, b);
	}

	/**
	 * Writes the statistics to the file now.
	 */
	public void save() {
		flush();
	}

	public String getAttribute(String name) {
		if ("lastModified".equals(name)) {
			return String.valueOf(getLastModified());
		}
		if ("gcTime".equals(name)) {
			return String.valueOf(getGcTime());
		}
		if ("objectCount".equals(name)) {
			// Ids given out minus removed ones, less one because ids start at 1, e.g. next 13 with
			// 2 removed gives 10; unknown names give null.
			return String.valueOf(nextObjectId-1-removedCount);
		}
		if ("nextObjectId".equals(name)) {
			return String.valueOf(nextObjectId);
		}
		return null;
	}
}
