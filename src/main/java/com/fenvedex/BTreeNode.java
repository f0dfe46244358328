/*
 * Stores index entries in paged B-tree nodes. insert walks down from this node through internal
 * nodes, following the child id found at the offset stored in the SLOT_INDEX slot. It then appends
 * the encoded key at the leaf's usedEnd, splitting a full node first. A split pushes the new
 * sibling's id into the parent, and splits the parent too when it is also full. remove cuts the
 * matching entry out of a leaf and passes an emptied non-root leaf to its parent's rebalance.
 */
package com.fenvedex;

import java.io.IOException;

/**
 * A basic BTree node that is able to save simple object elements.
 */
public final class BTreeNode extends IndexRegistry {

    /**
     * Header slot that holds the offset of the child id the descent follows; entry data begins 3
     * bytes after it, at offset 15.
     */
    private static final int SLOT_INDEX = 12;

    protected void init() {
        super.init();
        initBuffers();
    }

    /**
     * Creates the two codecs that every later call reuses; keyField has to be an IndexResult,
     * because insert and remove cast it to that type.
     */
    void initBuffers() {
        valueField = Field2.createByType(16);
        keyField = Field2.createByType(15);
    }

    public void onSplit(Field2 list, Field2 item) {
        // empty
    }

    /**
     * Inserts a new object element into this BTreeNode
     */
    public void insert(ObjectIdentity element) {

        IndexResult result = (IndexResult)keyField;
        result.set(element);

        BTreeNode node = null;
        if (node == null || node.pageId < 0) { // Search the leaf node for insert
            BTreeNode child;
            for (node = this; node.isInternal; node = child) {
                // Each step loads the slot's offset, decodes the compact child id stored there and
                // fetches the child. Recording the parent lets a later split find where the new
                // sibling's id goes.
                node.position = node.getSlot(SLOT_INDEX);
                child = (BTreeNode)RefCache.get(node.readCompactInt());
                child.parent = node;
            }
        }

        // Split the leaf node if is full
        if (result.getSize() > node.freeSpace()) {
            // splitNode returns the fresh sibling, so the key is written there rather than into
            // the full node.
            node = node.splitNode(result, false);
        }

        node.syncBuffer();
        // Appends at usedEnd; writeTo advances position, and the advanced position becomes the new
        // end.
        node.position = node.usedEnd;
        result.writeTo(node);
        node.usedEnd = node.position;
    }

    private final BTreeNode splitNode(Field2 list, boolean intern) {

        BTreeNode sibling = (BTreeNode)allocateNode();
        if (intern) {
            sibling.setInternal(true);
        }
        sibling.setTypeId(0);
        setTypeId(sibling.getTypeId());
        syncBuffer();

        BTreeNode parentNode = (BTreeNode)parent;
        // A node with no parent is the root: its buffer is reset and it takes the sibling's id
        // itself.
        if (parentNode == null) {
            resetBuffer();
            parentNode = this;
        }
        else if (parentNode.getTypeId() < 0) {
            // A negative type id marks a parent that is reloaded from the cache under the
            // complement of its page id.
            parent = parentNode = (BTreeNode)RefCache.get(~parentNode.pageId);
        }

        sibling.parent = parentNode.insertIntoChild(sibling, list);
        return sibling;
    }

    private BTreeNode insertIntoChild(IndexRegistry node, Field2 list) {

        int id = node.getTypeId();
        // Bytes needed are one marker byte, the key and the child id as a compact int; for
        // example, a 10-byte key with an id taking 2 bytes needs 13.
        int fidSize = 1 + list.getSize() + DataBuffer.compactIntSize(id);

        if (fidSize > freeSpace()) {
            // When the node is full, split it as an internal node and retry in the sibling; this
            // recursion can climb all the way to the root.
            return splitNode(list, true).insertIntoChild(node, list);
        }

        syncBuffer();
        // An empty node (usedEnd at 15) stores only the child id, with no marker or key. Otherwise
        // room is opened at the end, and byte 1 plus the key are written in front of the id.
        if ((position = usedEnd) > SLOT_INDEX + 3) {
            makeRoom(position, fidSize);
            writeByte(1);
            list.writeTo(this);
        }

        setSlot(SLOT_INDEX, position);
        writeCompactInt(id);
        usedEnd = position;
        return this;
    }

    protected IndexRegistry resetBuffer() {
        IndexRegistry parentNode = super.resetBuffer();
        // Points the slot at the first data offset, so the emptied node holds no child reference.
        setSlot(SLOT_INDEX, SLOT_INDEX + 3);
        return parentNode;
    }

    /**
     * Removes a given object element resulting from an indexing operation from this BTree,
     * if it is found.
     */
    public void remove(ObjectIdentity element) {

        IndexResult result = (IndexResult)keyField;
        result.set(element);

        if (isInternal) {
            ((BTreeNode)findChild(valueField, result)).remove(element);
        }
        else {
            position = SLOT_INDEX + 3;
            // findIndex scans from offset 15 up to usedEnd; a negative result means the element is
            // absent, and nothing changes.
            int start = result.findIndex(this, usedEnd);
            if (start < 0) return;
            position = start;
            // The entry spans its key plus two packed shorts; skipping them measures the length to
            // remove.
            skipPackedShort();
            skipPackedShort();
            removeRange(start, position - start);
            // Only a non-root leaf left empty goes to the parent's rebalance; any other node is
            // just synced.
            if (usedEnd != SLOT_INDEX + 3 || parent == null) {
                syncBuffer();
            }
            else {
                parent.rebalance(this);
            }
        }
    }

    /**
     * Walks the entries: a packed short, then for each entry a byte, a key value and a packed
     * short. It points the slot at the last packed short and restores position afterwards.
     */
    protected void compact() {
        Field2 list = keyField;
        int start = position;
        position = SLOT_INDEX + 3;
        int slot = position;
        skipPackedShort();
        while (position < usedEnd) {
            position++;
            list.skipValue(this);
            slot = position;
            skipPackedShort();
        }
        position = start;
        setSlot(SLOT_INDEX, slot);
    }

    protected void setLength(int slot) {
        setSlot(SLOT_INDEX, slot);
    }

    protected IndexRegistry allocateNode() {
        return (IndexRegistry)RefCache.allocate(6);
    }

    protected void writeEntries(ResultSet meta) throws IOException {
        position = SLOT_INDEX + 3;
        int size = usedEnd;
        while (position < size) {
            // Each entry contributes its leading compact long to meta; the packed short after it
            // is skipped.
            meta.add(readCompactLong());
            skipPackedShort();
        }
    }
}
