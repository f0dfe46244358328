package com.fenvedex;

import java.io.IOException;

/**
 * Declares the operations on one stored record: id and index checks, writing a byte range through
 * a PageStore, reading it back as bytes or as a DataBuffer, and saving, loading, visiting and
 * index upkeep against the surrounding store and registry.
 */
public interface RecordStore {

    boolean containsId(long id);

    void clear();

    boolean exists(int index);

    /**
     * Takes the bytes from offset up to offset + length in buffer; replace takes the same range
     * but reports a boolean result, while insert returns nothing.
     */
    void insert(byte[] buffer, int offset, int length, PageStore pages);

    boolean replace(byte[] buffer, int offset, int length, PageStore pages);

    void remove(PageStore pages);

    byte[] retrieve();

    DataBuffer openReader();

    void compact();

    void sync();

    void saveTo(ExtentBuilder builder) throws IOException;

    void loadFrom(ClassInfoRegistry registry, ReferenceSet references) throws IOException;

    void readInto(FieldVisitor visitor, ClassInfoRegistry registry);

    void updateIndexes(StoreManager store);
}
