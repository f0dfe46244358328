package com.fenvedex;

/**
 * A B-tree of (key, value) entries kept in pages; each node is one page and the tree is reached
 * through its root. The key and value types are Field2 values (keyField and valueField) that
 * write, compare and skip the entries.
 * <p>
 * Page layout after the segment header: bytes 6 to 9 hold the next leaf's page id, byte 10 is 1
 * in an internal node, bytes 11 and 1 keep the key and value type codes, and bytes 12 to 14 are a
 * slot that subclasses use for a position. Entries start at 15. A leaf holds key and value pairs
 * in ascending order; an internal node holds its first child's page id, then for each further
 * child a marker byte 1, the first key and value of that child and the child's page id.
 */
public class IndexRegistry extends BufferSegment {

    static final int NEXT_OFFSET = 6;
    static final int INTERNAL_OFFSET = 10;
    static final int KEY_TYPE_OFFSET = 11;
    static final int VALUE_TYPE_OFFSET = 1;
    static final int HEADER_SIZE = 15;

    /** The page id, as the child references hold it. */
    int pageId;

    boolean isInternal;

    /** The node this one was reached from in the current operation (null for the root). */
    IndexRegistry parent;

    /** The key type. */
    Field2 keyField;

    /** The value type. */
    Field2 valueField;

    /**
     * A new node. A root of this class indexes names (IndexKey keys, IndexResult values) until
     * its owner sets other entry types.
     */
    protected void init() {
        super.init();
        // The page id is the segment id.
        pageId = id;
        usedEnd = HEADER_SIZE;
        initialize(Field2.createByType(10), Field2.createByType(15));
    }

    protected void reset() {
        super.reset();
        pageId = id;
        isInternal = buffer[INTERNAL_OFFSET] != 0;
        int keyType = buffer[KEY_TYPE_OFFSET];
        // A zero type byte means no types were written. The fields are left for setTypes to fill
        // from the node this one is reached from.
        if (keyType != 0) {
            keyField = Field2.createByType(keyType);
            valueField = Field2.createByType(buffer[VALUE_TYPE_OFFSET]);
        }
    }

    public void flush() {
        // Any node given types through setTypes writes the codes too, so they can be restored on
        // reset.
        if (keyField != null) {
            buffer[KEY_TYPE_OFFSET] = (byte)keyField.typeId();
            buffer[VALUE_TYPE_OFFSET] = (byte)valueField.typeId();
        }
        super.flush();
    }

    public void initialize(Field2 key, Field2 value) {
        keyField = key;
        valueField = value;
        // Marks the page changed so flush writes the new type codes.
        markChanged();
    }

    /** Decides, for the entry a scan has just read, whether its object is taken. */
    public interface EntryFilter {
        /** TRUE takes the entry, FALSE skips it, null ends the scan. */
        Boolean evaluate();
    }

    /** Set for an index of a path declared with a trailing '*'. */
    boolean wildcard;

    public void setWildcard(boolean wildcard) {
        this.wildcard = wildcard;
    }

    /** The type of the indexed values (the keys). */
    public Field2 getValueType() {
        return keyField;
    }

    /**
     * Reads the entries in key order, from the first one whose key is not below from (with a null
     * from, the first one), each key into entity, and adds the object ids of the entries that the
     * filter takes to out, until the filter ends the scan.
     */
    public void scan(Field2 from, EntryFilter filter, Field2 entity, ResultSet out) {
        // Strict descent takes the child before one that starts with from, because entries equal
        // to from may also end the previous leaf.
        IndexRegistry node = from == null ? getFirstPage() : descend(from, null, true);
        int p = HEADER_SIZE;
        if (from != null) {
            p = locateIn(node, from, null);
            // On a miss, starts at the insertion point, the first entry above from.
            p = p >= 0 ? p : ~p;
        }
        for (;;) {
            node.position = p;
            while (node.position < node.usedEnd) {
                // The filter sees the entry only through entity and valueField, so both are read
                // before it is called.
                entity.readFrom(node);
                valueField.readFrom(node);
                Boolean take = filter.evaluate();
                if (take == null) {
                    return;
                }
                if (take.booleanValue()) {
                    // The value type must be an ObjectRef2 here.
                    out.add(((ObjectRef2)valueField).getObjectId());
                }
            }
            int next = node.getNextPageId();
            if (next == 0) {
                return;
            }
            node = (IndexRegistry)cache.get(next);
            // A leaf reached by its link has no types until they are copied from this root.
            node.setTypes(this);
            p = HEADER_SIZE;
        }
    }

    /** A new key of the key type. */
    public Field2 newKey() {
        return keyField.newInstance();
    }

    /** A new value of the value type. */
    public Field2 newResult() {
        return valueField.newInstance();
    }

    public final int getTypeId() {
        return pageId;
    }

    /** Sets the page id of the next leaf. */
    public final void setTypeId(int nextPageId) {
        setInt(NEXT_OFFSET, nextPageId);
        markChanged();
    }

    public final int getNextPageId() {
        return getInt(NEXT_OFFSET);
    }

    public final void setInternal(boolean internal) {
        isInternal = internal;
        buffer[INTERNAL_OFFSET] = (byte)(internal ? 1 : 0);
        markChanged();
    }

    protected final int getSlot(int offset) {
        // Three bytes, big-endian, from 0 to 16777215. For example, bytes 1, 0, 0 give 65536.
        return ((buffer[offset] & 0xFF) << 16) + ((buffer[offset + 1] & 0xFF) << 8)
            + (buffer[offset + 2] & 0xFF);
    }

    protected final void setSlot(int offset, int value) {
        // Bits above the low 24 are dropped.
        buffer[offset] = (byte)(value >>> 16);
        buffer[offset + 1] = (byte)(value >>> 8);
        buffer[offset + 2] = (byte)value;
        markChanged();
    }

    protected final int freeSpace() {
        return getFreeSpace();
    }

    /** Called before the node's entries are written. */
    protected final void syncBuffer() {
        markChanged();
    }

    /** Opens room for size bytes at pos within the entries. */
    protected final void makeRoom(int pos, int size) {
        insertGap(pos, size);
    }

    protected IndexRegistry allocateNode() {
        return (IndexRegistry)cache.allocate(5);
    }

    /** Recomputes what subclasses keep of an internal node after an entry is removed. */
    protected void compact() {
    }

    /**
     * Moves the entries of this root into a new node, which becomes its only child; the root keeps
     * its page (its id is where the tree is found) and becomes an internal node.
     */
    protected IndexRegistry resetBuffer() {
        IndexRegistry child = allocateNode();
        // Copies everything from the next-leaf link onward, so the child keeps the link, the
        // internal flag and all the entries.
        System.arraycopy(buffer, NEXT_OFFSET, child.buffer, NEXT_OFFSET, usedEnd - NEXT_OFFSET);
        child.usedEnd = usedEnd;
        child.isInternal = isInternal;
        child.setTypes(this);
        child.parent = this;
        child.markChanged();
        // The root is no longer a leaf, so it has no next leaf.
        setInt(NEXT_OFFSET, 0);
        setInternal(true);
        position = HEADER_SIZE;
        // The root now holds only a reference to its single child.
        writeCompactInt(child.pageId);
        // Zeroes the old entry bytes past the new end.
        java.util.Arrays.fill(buffer, position, usedEnd, (byte)0);
        usedEnd = position;
        return child;
    }

    /**
     * Compares the (key, value) pair with the entry at node's position, consuming the entry; a
     * null value compares the keys alone.
     */
    private int compareAt(IndexRegistry node, Field2 key, Field2 value) {
        int c = key.compare(node);
        if (c == 0 && value != null) {
            return value.compare(node);
        }
        // Skipping the value makes every path consume one whole entry, which the scanning loops
        // rely on.
        node.valueField.skipValue(node);
        return c;
    }

    /**
     * The child of an internal node for the pair: the last one whose first entry is not above it
     * (strict: below it).
     */
    private IndexRegistry childFor(IndexRegistry node, Field2 key, Field2 value, boolean strict) {
        node.position = HEADER_SIZE;
        // The first child id comes before the first marker.
        int childId = node.readCompactInt();
        while (node.position < node.usedEnd) {
            node.position++; // marker
            int c = compareAt(node, key, value);
            if (c < 0 || (strict && c == 0)) {
                break;
            }
            childId = node.readCompactInt();
        }
        IndexRegistry child = (IndexRegistry)cache.get(childId);
        child.parent = node;
        child.setTypes(node);
        return child;
    }

    /** Gives this node the key and value types of the node it is reached from. */
    private void setTypes(IndexRegistry from) {
        keyField = from.keyField;
        valueField = from.valueField;
    }

    /**
     * The child of this internal node whose entries may hold key (the value type skips the
     * values).
     */
    protected IndexRegistry findChild(Field2 valueType, Field2 key) {
        position = HEADER_SIZE;
        int childId = readCompactInt();
        while (position < usedEnd) {
            position++; // marker
            // Only the key is compared, so an entry with an equal key sends the search to its
            // child.
            int c = key.compare(this);
            valueType.skipValue(this);
            if (c < 0) {
                break;
            }
            childId = readCompactInt();
        }
        IndexRegistry child = (IndexRegistry)cache.get(childId);
        child.parent = this;
        child.setTypes(this);
        return child;
    }

    private IndexRegistry descend(Field2 key, Field2 value, boolean strict) {
        IndexRegistry node = this;
        // Marks this node as the top of the path, so splitNode treats it as the root.
        parent = null;
        while (node.isInternal) {
            node = childFor(node, key, value, strict);
        }
        return node;
    }

    /**
     * Returns the start of the first entry of the leaf that is not below the pair if it is equal,
     * else the complement of that start (of usedEnd when there is none).
     */
    private int locateIn(IndexRegistry node, Field2 key, Field2 value) {
        node.position = HEADER_SIZE;
        while (node.position < node.usedEnd) {
            int p = node.position;
            int c = compareAt(node, key, value);
            if (c <= 0) {
                return c == 0 ? p : ~p;
            }
        }
        // No entry is at or above the pair, so this is the complement of usedEnd.
        return ~node.position;
    }

    /**
     * Returns the value of the first entry whose key is not below key, or with exact, of the
     * first entry with that key; null when there is none.
     */
    public Field2 lookup(Field2 key, boolean exact) {
        IndexRegistry node = descend(key, null, true);
        for (;;) {
            int p = locateIn(node, key, null);
            // An exact hit, or an insertion point inside the leaf, means an entry at or above key
            // is here. Otherwise the search moves to the next leaf.
            if (p >= 0 || ~p < node.usedEnd) {
                // The entry at the insertion point is above key, so no later entry can equal it.
                if (exact && p < 0) {
                    return null;
                }
                node.position = p >= 0 ? p : ~p;
                keyField.skipValue(node);
                valueField.readFrom(node);
                // Returns the shared valueField, which the next read overwrites.
                return valueField;
            }
            int next = node.getNextPageId();
            if (next == 0) {
                return null;
            }
            node = (IndexRegistry)cache.get(next);
            node.setTypes(this);
        }
    }

    public void insert(Field2 key, Field2 value) {
        int size = key.getSize() + value.getSize();
        for (;;) {
            // Non-strict descent sends an equal pair to the later child.
            IndexRegistry leaf = descend(key, value, false);
            if (size <= leaf.getFreeSpace()) {
                int p = locateIn(leaf, key, value);
                int at = p >= 0 ? p : ~p;
                leaf.insertGap(at, size);
                leaf.position = at;
                key.writeTo(leaf);
                value.writeTo(leaf);
                leaf.markChanged();
                return;
            }
            // After a split the descent starts again from the root, since the pair may now belong
            // to another leaf.
            splitNode(leaf);
        }
    }

    /**
     * Removes the entry of the pair (with a null value, the first entry of the key), if there is
     * one; a leaf left empty is handed to its parent.
     */
    public void remove(Field2 key, Field2 value) {
        // With a null value, strict descent reaches the leaf that may hold the key's first entry.
        IndexRegistry leaf = descend(key, value, value == null);
        int p;
        while ((p = locateIn(leaf, key, value)) < 0) {
            int next = leaf.getNextPageId();
            // An insertion point inside the leaf means the pair is absent. The search moves on
            // only past the leaf's end.
            if (~p < leaf.usedEnd || next == 0) {
                return;
            }
            leaf = (IndexRegistry)cache.get(next);
            leaf.setTypes(this);
            // A leaf reached by its link has no known parent, so if it is emptied it is not handed
            // up.
            leaf.parent = null;
        }
        leaf.position = p;
        keyField.skipValue(leaf);
        valueField.skipValue(leaf);
        leaf.removeRange(p, leaf.position - p);
        leaf.markChanged();
        if (leaf.usedEnd == HEADER_SIZE && leaf.parent != null) {
            leaf.parent.rebalance(leaf);
        }
    }

    /** Moves the position past the entry at it (an internal entry after its marker byte). */
    private static void skipEntry(IndexRegistry node) {
        node.keyField.skipValue(node);
        node.valueField.skipValue(node);
    }

    /**
     * Splits a full node: its upper entries move to a new node that follows it, and the new
     * node's first entry goes to the parent. A full parent is split first; a root first moves its
     * entries down into a new child.
     */
    private void splitNode(IndexRegistry node) {
        if (node.parent == null) {
            // A root moves its entries into a new child and splits that child instead. The root's
            // page id never changes.
            node = node.resetBuffer();
        }
        IndexRegistry up = node.parent;

        // Find the first entry that starts in the upper half:
        int half = (HEADER_SIZE + node.usedEnd) >> 1;
        node.position = HEADER_SIZE;
        if (node.isInternal) {
            node.readCompactInt();
        }
        int first = node.position;
        int split = -1;
        int last = -1;
        while (node.position < node.usedEnd) {
            int p = node.position;
            // The first entry never becomes the split point, so the lower node keeps at least one
            // entry.
            if (p > first) {
                last = p;
                if (p >= half) {
                    split = p;
                    break;
                }
            }
            if (node.isInternal) {
                node.position++;
                skipEntry(node);
                node.readCompactInt();
            }
            else {
                skipEntry(node);
            }
        }
        if (split < 0) {
            // If no entry starts at or past the midpoint, the last entry after the first is used.
            split = last;
        }
        if (split < 0) {
            throw Logger.newInternalException("Index entry too large for a page");
        }

        // The separator: the key and value of the entry at split.
        int sepStart = node.isInternal ? split + 1 : split;
        node.position = sepStart;
        skipEntry(node);
        int sepEnd = node.position;
        int sepLength = sepEnd - sepStart;
        // Allows 1 marker byte, the separator and 5 bytes for the page id. The exact size is
        // computed below.
        if (1 + sepLength + 5 > up.getFreeSpace()) {
            splitNode(up);
            // Returns without splitting node. The caller's retry descends again and splits it once
            // the parent has room.
            return;
        }

        IndexRegistry sibling = allocateNodeFor(node);
        sibling.isInternal = node.isInternal;
        sibling.buffer[INTERNAL_OFFSET] = node.buffer[INTERNAL_OFFSET];
        sibling.position = HEADER_SIZE;
        // In a leaf the separator entry stays as the sibling's first entry. In an internal node it
        // moves up only.
        int from = node.isInternal ? sepEnd : split;
        if (node.isInternal) {
            // the separator's child becomes the sibling's first child
            node.position = sepEnd;
            sibling.writeCompactInt(node.readCompactInt());
            from = node.position;
        }
        sibling.writeBytes(node.buffer, from, node.usedEnd - from);
        sibling.usedEnd = sibling.position;
        byte[] separator = new byte[sepLength];
        System.arraycopy(node.buffer, sepStart, separator, 0, sepLength);
        // Zeroes the moved bytes, so node ends exactly at split.
        java.util.Arrays.fill(node.buffer, split, node.usedEnd, (byte)0);
        node.usedEnd = split;
        if (!node.isInternal) {
            // Only leaves are chained: the sibling takes node's next leaf, and node links to the
            // sibling.
            sibling.setInt(NEXT_OFFSET, node.getNextPageId());
            node.setInt(NEXT_OFFSET, sibling.pageId);
        }
        node.markChanged();
        sibling.markChanged();
        node.compact();
        sibling.compact();

        // The separator goes into the parent right after the reference to node:
        up.position = HEADER_SIZE;
        int at = up.readCompactInt() == node.pageId ? up.position : -1;
        // The loop stops only when it finds node's id, so up must be the node that node was
        // reached from.
        while (at < 0) {
            up.position++;
            skipEntry(up);
            if (up.readCompactInt() == node.pageId) {
                at = up.position;
            }
        }
        // The marker byte, the separator and the sibling's id.
        int size = 1 + sepLength + DataBuffer.compactIntSize(sibling.pageId);
        up.makeRoom(at, size);
        up.position = at;
        up.writeByte(1);
        up.writeBytes(separator, 0, sepLength);
        up.writeCompactInt(sibling.pageId);
        up.syncBuffer();
        up.compact();
    }

    private static IndexRegistry allocateNodeFor(IndexRegistry node) {
        IndexRegistry sibling = node.allocateNode();
        sibling.setTypes(node);
        return sibling;
    }

    /**
     * Drops an empty child: its reference leaves this node and its page is freed, the previous
     * leaf then linking to the next one. A first child stays, as no reference before it names it.
     */
    protected void rebalance(IndexRegistry child) {
        position = HEADER_SIZE;
        // Holds the id of the child before the current entry, which is the leaf to relink.
        int previous = readCompactInt();
        while (position < usedEnd) {
            int start = position;
            position++;
            skipEntry(this);
            int childId = readCompactInt();
            if (childId == child.pageId) {
                removeRange(start, position - start);
                // Only leaves are linked, so only a leaf changes the previous leaf's link.
                if (!child.isInternal) {
                    IndexRegistry before = (IndexRegistry)cache.get(previous);
                    before.setTypeId(child.getNextPageId());
                }
                cache.release(child);
                syncBuffer();
                compact();
                return;
            }
            previous = childId;
        }
        // The first child, or one not found here, is kept and only marked changed.
        child.syncBuffer();
    }

    /**
     * Adds the object ids that the entries of this leaf refer to (the values are object
     * identities).
     */
    protected void writeEntries(ResultSet results) throws java.io.IOException {
        position = HEADER_SIZE;
        while (position < usedEnd) {
            keyField.skipValue(this);
            valueField.readFrom(this);
            // The values must yield ObjectIdentity objects.
            results.add(((ObjectIdentity)valueField.get()).getObjectId());
        }
    }

    /**
     * Adds the objects the tree refers to, as garbage collection roots, one leaf at a time under
     * the manager's lock.
     */
    public void collectRoots(ResultSet results, Object manager, ToolTask task)
            throws java.io.IOException, InterruptedException {
        IndexRegistry leaf = getFirstPage();
        for (;;) {
            // The lock is taken per leaf, so other threads can run between leaves. The checkpoint
            // runs outside the lock.
            synchronized (manager) {
                leaf.setTypes(this);
                leaf.writeEntries(results);
            }
            task.checkpoint();
            int next = leaf.getNextPageId();
            if (next == 0) {
                return;
            }
            leaf = (IndexRegistry)cache.get(next);
        }
    }

    /** The keys of the tree, as names, in ascending order. */
    public String[] getNames() {
        java.util.ArrayList names = new java.util.ArrayList();
        IndexRegistry leaf = getFirstPage();
        for (;;) {
            leaf.position = HEADER_SIZE;
            while (leaf.position < leaf.usedEnd) {
                // Leaves are read with this root's key and value types.
                keyField.readFrom(leaf);
                names.add(String.valueOf(keyField.get()));
                valueField.skipValue(leaf);
            }
            int next = leaf.getNextPageId();
            if (next == 0) {
                return (String[])names.toArray(new String[names.size()]);
            }
            leaf = (IndexRegistry)cache.get(next);
        }
    }

    /**
     * Removes all the entries: the pages below this root are freed and the root is left an empty
     * leaf.
     */
    public void clear() {
        if (isInternal) {
            freeChildren(this);
        }
        // Clears the link, the internal flag and the key type byte. keyField stays set, so flush
        // writes the type codes back.
        java.util.Arrays.fill(buffer, NEXT_OFFSET, usedEnd, (byte)0);
        isInternal = false;
        usedEnd = HEADER_SIZE;
        markChanged();
    }

    private void freeChildren(IndexRegistry node) {
        node.position = HEADER_SIZE;
        java.util.ArrayList children = new java.util.ArrayList();
        // All child ids are collected first, then each child is freed.
        children.add(Integer.valueOf(node.readCompactInt()));
        while (node.position < node.usedEnd) {
            node.position++;
            skipEntry(node);
            children.add(Integer.valueOf(node.readCompactInt()));
        }
        for (int i = 0; i < children.size(); i++) {
            IndexRegistry child = (IndexRegistry)cache.get(((Integer)children.get(i)).intValue());
            child.setTypes(this);
            if (child.isInternal) {
                freeChildren(child);
            }
            cache.release(child);
        }
    }

    /** The first leaf of the tree. */
    public IndexRegistry getFirstPage() {
        IndexRegistry node = this;
        while (node.isInternal) {
            node.position = HEADER_SIZE;
            node = (IndexRegistry)cache.get(node.readCompactInt());
        }
        return node;
    }

    /** Copies the entries of this leaf to the start of dest and returns their length. */
    public int readKeys(byte[] dest) {
        int length = usedEnd - HEADER_SIZE;
        // dest must hold at least usedEnd - HEADER_SIZE bytes.
        System.arraycopy(buffer, HEADER_SIZE, dest, 0, length);
        return length;
    }
}
