package com.fenvedex;

import java.io.IOException;

/**
 * A part of a class file. A record read from a class file keeps the range of bytes it was read
 * from (bytes, start, byteLength) and is written back from them while it is not modified.
 */
abstract class BaseRecord {

    protected byte[] bytes;
    protected int start;
    protected int byteLength;
    protected int size;
    protected boolean modified;
    protected boolean fixedSize;

    /**
     * Reads the record at the reader's position and remembers the range it covers.
     */
    void init(ClassDataReader in) throws IOException {
        bytes = in.bytes;
        start = in.position;
        readFrom(in);
        // byteLength is what readFrom consumed. For example, start 10 and position 24 afterwards
        // give 14.
        byteLength = in.position - start;
    }

    /**
     * A record built in memory has no bytes to copy, so it is written from its fields.
     */
    void initEmpty() {
        modified = true;
    }

    void initRecord() {
        modified = true;
    }

    void markModified() {
        modified = true;
    }

    /**
     * This default reads nothing, so byteLength stays 0 unless a subclass overrides it.
     */
    void readFrom(ClassDataReader in) throws IOException {
    }
}
