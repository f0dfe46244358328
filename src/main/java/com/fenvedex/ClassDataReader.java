package com.fenvedex;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a whole class file into memory and decodes it from a cursor. The records read from it
 * keep pointing into the same bytes, so unchanged parts are written back as they were read.
 */
public final class ClassDataReader {

    /**
     * The bytes of the class file.
     */
    public byte[] bytes;

    /**
     * The offset of the next byte to read.
     */
    public int position;

    /**
     * Reads the whole stream before any decoding, so every record can keep offsets into one array.
     */
    public ClassDataReader(InputStream in, int bufferSize) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream(bufferSize > 0 ? bufferSize : 4096);
        byte[] chunk = new byte[4096];
        // read returns -1 at end of stream and blocks otherwise for at least one byte into the
        // 4096-byte chunk, so the loop ends only there.
        for (int n; (n = in.read(chunk)) > 0;)
            out.write(chunk, 0, n);
        bytes = out.toByteArray();
    }

    public int readUnsignedShort() throws IOException {
        if (position + 2 > bytes.length) throw Logger.newInternalException("Bad class file format.");
        // Big-endian and unsigned: bytes 0x01 0x02 give 258, and 0xFF 0xFF gives 65535, never a
        // negative value.
        int value = ((bytes[position] & 0xFF) << 8) + (bytes[position + 1] & 0xFF);
        position += 2;
        return value;
    }

    public int readInt() throws IOException {
        if (position + 4 > bytes.length) throw Logger.newInternalException("Bad class file format.");
        int value = ConstantPool.readInt(bytes, position);
        position += 4;
        return value;
    }
}
