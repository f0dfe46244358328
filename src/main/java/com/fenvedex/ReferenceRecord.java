/*
 * A record store made of one chained buffer. Its content starts at offset 16 with a compact object
 * id, followed by a type tag or int. retrieve() returns the record bytes behind a 4-byte page id.
 * Loading, visiting and index updates all start reading after that prefix. insert() and replace()
 * write the bytes and then drop any chained children.
 */
package com.fenvedex;

import java.io.IOException;

public final class ReferenceRecord extends ChainedBuffer implements RecordStore {

    public boolean containsId(long id) {
        setPosition(16);
        // Compares the object id stored at offset 16 with the given id.
        return readCompactLong() == id;
    }

    public void clear() {
    }

    public boolean exists(int id) {
        setPosition(16);
        // Matches only when the object id is 0 and the int that follows equals id.
        return readCompactLong() == 0 && readInt() == id;
    }

    public void insert(byte[] oId, int oType, int id, PageStore store) {
        writeBytes(oId, oType, id);
        dropChildren();
    }

    public boolean replace(byte[] oId, int oType, int id, PageStore store) {
        // Works as an unconditional overwrite and always reports success.
        insert(oId, oType, id, store); 
        return true;
    }

    public void remove(PageStore store) {
        cache.release(this);
        dropChildren();
    }

    public byte[] retrieve() {
        byte[] record = readBytes();
        // Prepends the 4-byte page id. Readers start at offset 4 to skip it.
        byte[] data = new byte[4 + record.length];
        writeInt(data, 0, id);
        System.arraycopy(record, 0, data, 4, record.length);
        return data;
    }

    public DataBuffer openReader() {
        return new DataBuffer(readBytes(), 0);
    }

    public void compact() {
    }

    public void sync() {
    }

    public void saveTo(ExtentBuilder index) {
        setPosition(16);
        long id = readCompactLong();
        int type;
        // Only records with a nonzero object id are reported to the index, under this record's
        // page id. Their type tag must also be a user class id with its low four bits clear.
        if (id != 0 && ClassInfoRegistry.isUserClassId((type = readTypeTag())) && (type & 0xf) == 0) {
            index.visitObject(type, id, this.id);
        }
    }

    public void loadFrom(ClassInfoRegistry schema, ReferenceSet context) throws IOException {
        // Offset 4 skips the page id that retrieve() puts in front; an object id of 0 means the
        // record holds no object, and nothing is read.
        DataBuffer buf = new DataBuffer(retrieve(), 4);
        long id;
        if ((id = buf.readCompactLong()) != 0) {
            schema.getClassInfoById(buf.readTypeTag()).readValues(id, buf, true, context);
        }
    }

    public void readInto(FieldVisitor visitor, ClassInfoRegistry schema) {
        DataBuffer buf = new DataBuffer(retrieve(), 4);
        long id;
        if ((id = buf.readCompactLong()) != 0) {
            schema.getClassInfoById(buf.readTypeTag()).accept(id, buf, visitor);
        }
    }

    public void updateIndexes(StoreManager store) {
        // Passes the whole record after the page id to the store's index update.
        store.applyUpdate(new DataBuffer(retrieve(), 4));
    }
}
