package com.fenvedex;

/*
 * A buffer that holds data along with a current position.
 */
public class DataBuffer {
    protected byte[] buffer;
    protected volatile int position;
    
    public static final byte SKIP_PACKED_INT = -1;
    public static final byte SKIP_PACKED_LONG = -2;
    public static final byte SKIP_STRING = -3;
    public static final byte SKIP_COUNTED = -4;

    public DataBuffer() {
    }

    public DataBuffer(final int size) {
        buffer = new byte[size];
    }

    public DataBuffer(final byte[] buffer, final int position) {
        this.buffer = buffer;
        this.position = position;
    }

    // Set buffer and position
    public final DataBuffer set(final byte[] buffer, final int position) {
        this.buffer = buffer;
        this.position = position;
        return this;
    }

    // Set buffer and set position to 0
    public final void set(final byte[] buffer) {
        this.buffer = buffer;
        position = 0;
    }

    // Make sure there is room for additional count bytes
    public void ensureCapacity(final int count) {
        // Growth is at least double the old length, so repeated small writes stay cheap. For
        // example, length 16, position 14 and count 8 give newpos 22 and a new array of 32.
        final int newpos = position + count;
        if (newpos > buffer.length) {
            final byte[] newbuf = new byte[Math.max(buffer.length << 1, newpos)];
            // Only the bytes before position are carried into the new array.
            System.arraycopy(buffer, 0, newbuf, 0, Math.min(position, buffer.length));
            buffer = newbuf;
        }
    }

    // Open a gap of size bytes at 'at', move the position to 'at'
    // and return the end position of the shifted data
    public final int openGap(final int at, final int size) {
        ensureCapacity(size);
        // Bytes from at up to position move right by size, so at must not exceed position. The
        // position is left at at for filling the gap, and the result is the old position plus
        // size.
        System.arraycopy(buffer, at, buffer, at + size, position - at);
        final int end = position + size;
        position = at;
        return end;
    }

    // Replace the buffer and reset the position to 0
    public final void useArray(final byte[] array) {
        buffer = array;
        position = 0;
    }

    // Get buffer
    public final byte[] getBuffer() {
        return buffer;
    }

    public int getLength() {
        return buffer.length;
    }

    // A copy of the bytes before the position
    public final byte[] toBytes() {
        final byte[] bytes = new byte[position];
        System.arraycopy(buffer, 0, bytes, 0, position);
        return bytes;
    }

    // Set position
    public final void setPosition(final int position) {
        this.position = position;
    }

    // Get the current position
    public final int getPosition() {
        return position;
    }

    // Advance the position by count bytes
    public final void advance(final int count) {
        position += count;
    }

    // Peek the next byte in the stream
    public int peek() {
        // Returns the signed byte, so callers test >= 0 to spot a single-byte or final form.
        return buffer[position];
    }

    // Raw read/write methods ////////////////////////////////////

    public final void writeBoolean(final boolean b) {
        writeByte(b ? 1 : 0);
    }

    public final boolean readBoolean() {
        return readByte() != 0;
    }

    public final void writeByte(final int b) {
        ensureCapacity(1);
        buffer[position++] = (byte) b;
    }

    public final byte readByte() {
        return buffer[position++];
    }

    // Blob

    public final void writeBytes(final byte[] bytes) {
        final int len = bytes.length;
        writeSize(len);
        writeBytes(bytes, 0, len);
    }

    public void writeBytes(final byte[] bytes, final int pos, final int len) {
        ensureCapacity(len);
        System.arraycopy(bytes, pos, buffer, position, len);
        position += len;
    }

    public byte[] readBytes() {
        return readBytes(null, readSize());
    }

    public final int readBytesInto(final byte[] bytes) {
        final int length = readSize();
        // readBytes returns a new array when bytes is too short, and that case is reported as an
        // internal error.
        if (readBytes(bytes, length) != bytes) {
            throw Logger.newInternalException();
        }
        return length;
    }

    public final byte[] readBytes(byte[] bytes, final int len) {
        if (bytes == null || len > bytes.length) {
            bytes = new byte[len];
        }
        System.arraycopy(buffer, position, bytes, 0, len);
        position += len;
        return bytes;
    }

    public final void skipBytes() {
        final int len = readSize();
        position += len;
    }

    public final void writeShort(final int valShort) {
        writeByte((valShort >>> 8) & 0xFF);
        writeByte(valShort & 0xFF);
    }

    public final int readShort() {
        // The shift sign-extends the first byte, so the result ranges from -32768 to 32767.
        return (readByte() << 8) + (readByte() & 0xFF);
    }

    // Set a short at position
    // Using an offset avoids changing the position in the data buffer
    public static void writeShort(final byte[] buffer, int offset, final int valShort) {
        buffer[offset] = (byte) ((valShort >>> 8) & 0xFF);
        buffer[++offset] = (byte) (valShort & 0xFF);
    }

    // Get a short at position, usually not advancing the position
    public static short readShort(final byte[] buffer, int offset) {
        return (short) ((buffer[offset++] << 8) + (buffer[offset] & 0xFF));
    }

    public final void writeChar(final char chr) {
        writeByte(chr >>> 8);
        writeByte(chr & 0xFF);
    }

    public final char readChar() {
        return (char) ((readByte() << 8) + (readByte() & 0xFF));
    }

    public final void writeInt(final int valInt) {
        writeByte(valInt >>> 24);
        writeByte((valInt >>> 16) & 0xFF);
        writeByte((valInt >>> 8) & 0xFF);
        writeByte(valInt & 0xFF);
    }

    public final int readInt() {
        // Big-endian; the sign of the first byte carries into the top bits, so it needs no mask.
        final int int_ = (readByte() << 8) + (readByte() & 0xFF);
        final int short_ = (int_ << 8) + (readByte() & 0xFF);
        return (short_ << 8) + (readByte() & 0xFF);
    }

    // Packed format
    // 0xxxxxxx
    // 1sxxxnnn (s: sign, xxx: low value bits, nnn: total byte count)

    // Write an int at current position in a packed format
    public final void writePackedInt(int val) {
        // Values 0 to 127 take one plain byte; negatives always take the header path.
        if ((val >>> 7) == 0) {
            writeByte(val);
            return;
        }
        int b1;
        if (val < 0) {
            // Negatives are stored complemented, so the remaining bits are non-negative and the
            // shifts below reach zero.
            val = ~val;
            b1 = 0xC0;
        } else {
            b1 = 0x80;
        }
        // Header 1sxxxnnn: s is bit 6, the low 3 value bits sit at bits 3 to 5, and nnn counts all
        // bytes including the header (at most 5 for an int).
        b1 |= (val & 0x7) << 3;
        val >>= 3; // remaining bits are >=0
        final int pos = position;
        // Reserves the header slot through writeByte, so capacity is checked before the slot is
        // filled in below.
        writeByte(0); // padding
        while (val != 0) {
            writeByte(val & 0xFF);
            val >>= 8; // remaining bits are >=0
        }
        // Example: 200 gives low bits 0 and a remainder of 25, so the header 0x82 is followed by
        // 0x19. -1 complements to 0 and is the header 0xC1 alone.
        buffer[pos] = (byte) (b1 | (position - pos));
    }

    // Get an int at current position in a packed format
    public final int readPackedInt() {
        final byte sizebyte;
        if ((sizebyte = readByte()) >= 0) {
            return sizebyte;
        }
        final int pos = position;
        // The payload is little-endian and ends one byte short of pos plus nnn; the loop reads it
        // from the highest byte down.
        final int siz = (position = pos + (sizebyte & 0x7) - 1);
        int val = 0;
        for (int i = siz; i > pos;) {
            val = (val << 8) + (buffer[--i] & 0xff);
        }
        // Reading back 0x82 0x19: 25 << 3 plus low bits 0 gives 200.
        val = (val << 3) + ((sizebyte >> 3) & 0x7);
        if ((sizebyte & 0x40) != 0) {
            // Negative
            val = ~val;
        }
        return val;
    }

    // Skip an int at current position in a packed format
    public final void skipPackedInt() {
        byte bval;
        if ((bval = buffer[position]) >= 0) {
            ++position;
        } else {
            // The header count includes the header itself, so adding it moves past the whole
            // value.
            position += bval & 0x7;
        }
    }

    // Set an int at (a given) position
    // Using an offset avoids changing the position in the data buffer
    public static void writeInt(final byte[] buffer, final int offset, final int valint) {
        buffer[offset + 3] = (byte) (valint& 0xFF);
        buffer[offset + 2] = (byte) ((valint >>> 8) & 0xFF);
        buffer[offset + 1] = (byte) ((valint >>> 16) & 0xFF);
        buffer[offset] = (byte) (valint >>> 24);
    }

    // Get an int at (a given) position, usually not advancing the position
    public static int readInt(final byte[] buffer, int offset) {
        final int int_ = (buffer[offset++] << 8) + (buffer[offset++] & 0xFF);
        final int int_2 = (int_ << 8) + (buffer[offset++] & 0xFF);
        return (int_2 << 8) + (buffer[offset] & 0xFF);
    }

    // Set an long at (a given) position
    // Using an offset avoids changing the position in the data buffer
    public static void writeLong(final byte[] buffer, int offset, final long vallong) {
        writeInt(buffer, offset, (int) (vallong >>> 32));
        writeInt(buffer, offset + 4, (int) (vallong & 0x00000000FFFFFFFFL));
    }

    // Get a long at (a given) position, usually not advancing the position
    public static long readLong(final byte[] buffer, final int offset) {
        return ((long) readInt(buffer, offset) << 32) + (readInt(buffer, offset + 4) & 0xFFFFFFFFL);
    }

    public final void writeLong(final long vallong) {
        writeInt((int) (vallong >>> 32));
        writeInt((int) (vallong & 0x00000000FFFFFFFFL));
    }

    public final long readLong() {
        return ((long) readInt() << 32) + (readInt() & 0xffffffffL);
    }

    // Write a long at current position in a packed format
    public final void writePackedLong(long val) {
        if ((val >>> 7) == 0L) {
            writeByte((int) val);
            return;
        }
        int b1;
        if (val < 0L) {
            val = ~val;
            b1 = 0xC0;
        } else {
            b1 = 0x80;
        }
        // Long header 1sxxnnnn: only 2 low value bits at bits 4 and 5, leaving 4 bits for the
        // count, since a long can need 9 bytes.
        b1 |= (val & 0x3L) << 4;
        val >>= 2; // remaining bits are >=0
        // Reserves the header slot by moving the position; the count below includes it.
        final int pos = position;
        writeByte(0); // reserve space for the size
        while (val != 0L) {
            writeByte((int) val & 0xFF);
            val >>= 8; // remaining bits are >=0
        }
        b1 |= position - pos;
        buffer[pos] = (byte) b1;
    }

    // Get a long at current position in a packed format
    public final long readPackedLong() {
        final byte sizebyte;
        if ((sizebyte = readByte()) >= 0) {
            return sizebyte;
        }
        final int pos = position;
        final int siz = (position = pos + (sizebyte & 0xF) - 1);
        long val = 0L;
        for (int i = siz; i > pos;) {
            val = (val << 8) + (buffer[--i] & 0xffL);
        }
        // Example: 200 is written as 0x82 0x32, and 50 << 2 plus low bits 0 reads back as 200.
        val = (val << 2) + ((sizebyte >> 4) & 0x3);
        if ((sizebyte & 0x40) != 0) {
            // Negative
            val = ~val;
        }
        return val;
    }

    // Skip a long at current position in a packed format
    public final void skipPackedLong() {
        final byte bval;
        if ((bval = buffer[position]) >= 0) {
            ++position;
        } else {
            // The mask 0xF matches the 4-bit count of the long header.
            position += bval & 0xF;
        }
    }

    public final void writeFloat(final float valfloat) {
        writeInt(Float.floatToIntBits(valfloat));
    }

    public final float readFloat() {
        return Float.intBitsToFloat(readInt());
    }

    public final void writeDouble(final double valdouble) {
        writeLong(Double.doubleToLongBits(valdouble));
    }

    public final double readDouble() {
        return Double.longBitsToDouble(readLong());
    }

    // Write an int value as a length (positive integer)
    public final void writeSize(final int len) {
        // Lengths 0 to 127 take one byte; larger ones use 7-bit groups, low group first.
        if (len <= 127) {
            writeByte(len); // Write a single byte
        } else {
            writeContinued(len);
        }
    }

    public final void writeCompactInt(final int val) {
        // Values 0 to 0x7FFF fit in two bytes with the top bit clear. Others write the low 15 bits
        // complemented, which sets the top bit, and continue with the bits above 15.
        final int short_ = val & 0x7FFF;
        if (short_ == val) {
            writeShort(short_);
        } else {
            writeShort(~short_);
            // The unsigned shift lets negative values also reach zero and end the loop.
            writeContinued(val >>> 15);
        }
    }

    // Write the rest of a packed int
    private final void writeContinued(int val) {
        // Every group but the last is written complemented, so it reads as negative; the last is 0
        // to 127 and ends the value. Example: 300 is written as ~44 (0xD3), then 2.
        for (;;) {
            final int b = val & 0x7F;
            val >>= 7; // remaining bits are >=0
            if (val == 0) {
                writeByte(b);
                break;
            }
            writeByte(~b);
        }
    }

    // Read an int value as a length (positive integer)
    public final int readSize() {
        final byte bval;
        if ((bval = readByte()) >= 0) {
            return bval;
        } else {
            // Example: 0xD3 complements to 44, then byte 2 adds 2 << 7, giving 300.
            return readContinued(~bval, 7);
        }
    }

    public final int readCompactInt() {
        // readShort sign-extends, so a complemented prefix reads as negative and ~ recovers the
        // low 15 bits.
        final int short_ = readShort();
        if (short_ >= 0) {
            return short_;
        } else {
            return readContinued(~short_, 15);
        }
    }

    // Read the rest of a packed int
    private final int readContinued(int val, int shift) {
        int offset = val;
        for (;;) {
            final int b = readByte();
            if (b >= 0) {
                return offset + (b << shift); // no sign bit is expected for the last byte
            }
            offset += ~b << shift; // no sign bit is expected for all the remaining bytes
            shift += 7;
        }
    }

    //////////////// SKIP METHODS

    // Skip bytes up to and including the first non-negative byte
    public final void skipTerminatedBytes() {
        // Matches the groups of writeContinued, which end at the first non-negative byte.
        while (readByte() < 0) {
        }
    }

    // Skip a compact int (two bytes, plus continuation bytes when the first is negative)
    public final void skipPackedShort() {
        // Same layout as writeCompactInt: a non-negative first byte means exactly two bytes.
        if (peek() >= 0) { // 2 bytes
            position += 2;
        } else {
            position += 2;
            while (buffer[position++] < 0) {
            } // continuation bytes
        }
    }

    ////////////////// END OF SKIP METHODS

    public static int packedIntSize(int val) {
        // Counts 7-bit groups, matching the bytes writeSize uses for values 0 and up. For example,
        // 127 gives 1 and 300 gives 2.
        int size = 1;
        while ((val >>= 7) != 0) {
            ++size;
        }
        return size;
    }

    public static int compactIntSize(final int val) {
        // Matches writeCompactInt for values 0 and up: two bytes, plus one per 7-bit group above
        // bit 15. For example, 40000 gives 3.
        int size = 2;
        int val2;
        if ((val2 = val >> 15) != 0) {
            do {
                ++size;
            } while ((val2 >>= 7) != 0);
        }
        return size;
    }

    // Writes an array of ints preceded with its length
    public final void writeIntArray(final int[] array) {
        final int len = array.length;
        writeSize(len); // write length
        writeIntArray(array, len); // write elements
    }

    // Writes the first 'len' elements of 'array'
    // 'len' is not written or validated against array length
    public final void writeIntArray(final int[] array, int len) {
        // Elements are written last to first; readIntArray fills from the end, which restores the
        // order.
        while (len-- > 0) {
            writeSize(array[len]);
        }
    }

    public final int[] readIntArray() {
        return readIntArray(null, readSize());
    }

    public final int[] readIntArray(int[] array, final int len) {
        // A passed array is reused when it is long enough; slots from len onward keep their old
        // contents.
        if (array == null || len > array.length) {
            array = new int[len];
        }
        for (int k = len; k > 0;) {
            array[--k] = readSize();
        }
        return array;
    }

    public final void writeCompactLong(final long val) {
        // The int mask is compared against the full long, so only 0 to 0x7FFF take the two-byte
        // form.
        final int short_ = (int) val & 0x7FFF;
        if (short_ == val) {
            writeShort(short_);
        } else {
            writeShort(~short_);
            writeContinued(val >>> 15);
        }
    }

    // Write the rest of a packed long
    public final void writeContinued(long val) {
        for (;;) {
            final int b = (int) val & 0x7F;
            val >>= 7; // remaining bits are >=0
            if (val == 0L) {
                writeByte(b);
                break;
            }
            writeByte(~b);
        }
    }

    public final long readCompactLong() {
        final long short_;
        // The first byte is sign-extended, so a complemented prefix reads as negative.
        if ((short_ = (readByte() << 8) + (readByte() & 0xffL)) >= 0) {
            return short_;
        } else {
            return readContinued(~short_, 15);
        }
    }

    // Read the rest of a packed long
    public long readContinued(final long val, int shift) {
        long offset = val;
        for (;;) {
            final long vlong = readByte();
            if (vlong >= 0) {
                return offset + (vlong << shift); // no sign bit is expected for the last byte
            }
            offset += ~vlong << shift; // no sign bit is expected for all the remaining bytes
            shift += 7;
        }
    }

    public static int compactLongSize(final long val) {
        int size = 2;
        long val2;
        if ((val2 = val >> 15) != 0L) {
            do {
                ++size;
            } while ((val2 >>= 7) != 0L);
        }
        return size;
    }

    public final void writeString(final String val) {
        // Strings whose chars are all below 256, and null, are written one byte per char; all
        // others are written as UTF-8.
        if (val != null && !isLatin1(val)) {
            writeUtf8(val); // Write UTF-8
        } else {
            writeUtf16(val); // Write Latin-1
        }
    }
    
    public static boolean isLatin1(final String val) {
        for (int i = val.length(); i-- > 0;) {
            if ((val.charAt(i) & 0xFF00) != 0) {
                return false;
            }
        }
        return true;
    }

    // Writes one byte per character (Latin-1)
    public final void writeUtf16(final String val) {
        if (val == null) {
            writeByte(0);
            return;
        }
        final int len;
        if ((len = val.length()) == 0) {
            writeByte(1);
        } else {
            // The Latin-1 code is twice the char count, so it is even and at least 2. UTF-8 codes
            // are odd, which is how readString tells them apart. Example: "ab" is written as 4,
            // 'a', 'b'.
            writeSize((len << 1) + 0);
            for (int i = 0; i < len; i++) {
                writeByte(val.charAt(i));
            }
        }
    }

    // Writes null as 0b
    //              empty as 1b
    // non-null non-empty string S as lenInBytes(S)*2+1b-followed-by S
    // Uses the MUTF-8 UTF-8-like encoding.
    public final void writeUtf8(final String val) {
        if (val == null) {
            writeByte(0);
            return;
        }  // NON-NULL
        writeSize((utf8Length(val) << 1) + 1);
        final int strlen = val.length();

        for (int i = 0; i < strlen; i++) {
            // Each UTF-16 unit is encoded on its own, so a surrogate pair takes two 3-byte groups.
            final int char_ = val.charAt(i) & 0x0000FFFF;
            if (char_ <= 0x7F) { // 1 byte: 0xxxxxxx => 0 to 127
                writeByte(char_);
            } else if (char_ <= 0x7FF) { // 2 byte: 110xxxxx 10xxxxxx => 128 to 2047
                writeByte(0xC0 | ((char_ >> 6) & 0x1F));
                writeByte(0x80 | (char_ & 0x3F));
            } else { // 3 bytes: 1110xxxx 10xxxxxx 10xxxxxx => 2048 to 65535
                // 4-byte characters are not currently supported
                writeByte(0xE0 | ((char_ >> 12) & 0x0F));
                writeByte(0x80 | ((char_ >> 6) & 0x3F));
                writeByte(0x80 | (char_ & 0x3F));
            }
        }
    }

    // Returns the number of bytes that writeString writes for the string
    public static int stringSize(final String str) {
        if (str == null) {
            return 1; // single 0-byte
        }
        if (isLatin1(str)) { // Latin-1
            final int len = str.length();
            // An empty string gives 0 + packedIntSize(0) = 1, matching the single byte 1 that
            // writeUtf16 writes.
            return len + packedIntSize(len << 1);
        }
        // UTF8
        final int utf8len = utf8Length(str);
        // The prefix size is counted from the odd code, the same value writeUtf8 passes to
        // writeSize.
        return utf8len + packedIntSize((utf8len << 1) + 1);
    }

    // Returns the non-null string length in bytes of writing the string encoded in UTF-8
    public static int utf8Length(final String str) {
        final int strlen = str.length();
        int utflen = 0;
        for (int i = 0; i < strlen; i++) {
            final int char_ = str.charAt(i) & 0xFFFF;
            if (char_ <= 0x7F) { // 1 byte: 0xxxxxxx => 0 to 127
                utflen++;
            } else if (char_ <= 0x7FF) { // 2 byte: 110xxxxx 10xxxxxx => 128 to 2047
                utflen += 2;
            } else { // 3 bytes: 1110xxxx 10xxxxxx 10xxxxxx => 2048 to 65535
                // 4-byte characters are not currently supported
                utflen += 3;
            }
        }
        return utflen;
    }

    // Reads a string written by writeString (Latin-1 or UTF-8)
    public final String readString() {
        final int code;
        // Code 0 is null and code 1 is empty; both are checked before the parity bit.
        if ((code = readSize()) == 0) {
            return null;
        }
        if (code == 1) {
            return "";
        }
        final boolean isLatin1 = (code & 1) == 0;
        // For both encodings this is the number of bytes that follow.
        final int strlen = code >>> 1;
        if (!isLatin1) {
            return new String(readUTF(strlen));
        }
        // Latin-1 character encoding
        final char[] chars = new char[strlen];
        for (int i = 0; i < strlen; i++) {
            chars[i] = (char) (readByte() & 0xFF);
        }
        return new String(chars);
    }

    public char[] readUTF(final int strlen) {
        final char[] chars = new char[strlen];
        int c, char2, char3;
        int count = 0;
        int len = 0;
        // count tracks bytes consumed against strlen and len tracks chars produced, so chars may
        // be oversized and is trimmed below.
        while (count < strlen) {
            c = readByte() & 0xFF;
            if (c >>> 7 == 0) { // 0xxxxxxx => char = that byte
                chars[len] = (char) c;
            } else {
                char2 = readByte() & 0xFF;
                count++;
                // Lead bytes 0xC0 to 0xDF start 2-byte groups and 0xE0 to 0xEF start 3-byte
                // groups; continuation bytes and leads from 0xF0 are rejected.
                switch (c >> 4) {
                case 12: // 110xxxxx 10xxxxxx => 0b00000 yyyyy xxxxxx
                case 13:
                    // 10xxxxxx -- 1, xxxxxx
                    if ((char2 & 0xC0) != 0x80) {
                        throwUtfError();
                    }
                    chars[len] = (char) (((c & 0x1F) << 6) | (char2 & 0x3F));
                    break;
                case 14: // 1110xxxx 10xxxxxx 10xxxxxx => xxxx yyyyyy zzzzzz
                    // 10xxxxxx -- 2, yyyyyy zzzzzz
                    char3 = readByte() & 0xFF;
                    count++;
                    if (((char2 & 0xC0) != 0x80) || ((char3 & 0xC0) != 0x80)) {
                        throwUtfError();
                    }
                    chars[len] = (char) (((c & 0xF) << 12) | ((char2 & 0x3F) << 6) | ((char3 & 0x3F) << 0));
                    break;
                default: // 10xxxxxx: start-uft8-byte missing ; 1111xxxx: strange!
                    throwUtfError();
                    break;
                }
            }
            count++; // next character
            len++; // next slot in char array
        }
        final char[] result = new char[len];
        System.arraycopy(chars, 0, result, 0, len);
        return result;
    }
    
    private static void throwUtfError() {
        throw Logger.newFatalDataStoreException("Inconsistent database file (error reading UTF string)");
    }
    
    // Extra methods for handling strings ////

    // Skip a string written by writeString at current position
    public void skipString() {
        // Java evaluates the left operand first, so readSize runs before position is read and the
        // skip starts after the prefix. Null and empty strings skip nothing.
        position = (readSize() >>> 1) + position;
    }

    // Writes array as [length] [component1] ... [componentN]
    public final void writeObjects(final Object[] array) {
        final int len = array.length;
        writeSize(len); // write length
        writeObjects(array, len); // write elements
    }

    // Writes the first 'len' elements of 'array'
    // 'len' is not written or validated against array length
    public final void writeObjects(final Object[] array, int len) {
        // Written last to first, like writeIntArray; readStrings fills from the end. Non-string
        // elements are stored through toString and read back as strings.
        while (len-- > 0) {
            final Object val = array[len];
            if (val instanceof String) {
                writeString((String) val);
            } else if (val == null) {
                writeString(null);
            } else { // Object val2->String
                writeString(val.toString());
            }

        }
    }

    // Reads string array
    public final String[] readStrings() {
        return readStrings(null, readSize());
    }

    public final String[] readStrings(String[] array, final int len) {
        if (array == null || len > array.length) {
            array = new String[len];
        }
        for (int k = len; k > 0;) {
            array[--k] = readString();
        }
        return array;
    }

    //////////////////////////////

    public final void writeObjectPointer(final ObjectIdentity pointer) {
        // Object id comes before type id; readObjectPointer matches this because Java evaluates
        // constructor arguments left to right.
        writeCompactLong(pointer.getObjectId());
        writeCompactInt(pointer.getTypeId());
    }

    public final ObjectIdentity readObjectPointer() {
        return new ObjectIdentity(readCompactLong(), readCompactInt());
    }

    public final void readObjectPointerInto(final ObjectIdentity into) {
        into.setObjectId(readCompactLong());
        into.setTypeId(readCompactInt());
    }

    public final void writeObjectPointers(final ObjectIdentity[] array) {
        final int len = array.length;
        writeSize(len); // write length
        writeObjectPointers(array, len); // write elements
    }

    // Writes the first 'len' elements of 'array'
    // 'len' is not written or validated against array length
    public final void writeObjectPointers(final ObjectIdentity[] array, int len) {
        while (len-- > 0) {
            writeObjectPointer(array[len]);
        }
    }

    // Reads object pointer array
    public final ObjectIdentity[] readObjectPointers() {
        return readObjectPointers(null, readSize());
    }

    // Existing entries are reused, missing ones are created
    public final ObjectIdentity[] readObjectPointers(ObjectIdentity[] array, final int len) {
        if (array == null || len > array.length) {
            array = new ObjectIdentity[len];
        }
        for (int k = len; k > 0;) {
            // Existing entries are updated in place; only null slots get new instances.
            if (array[--k] == null) {
                array[k] = readObjectPointer();
            } else {
                readObjectPointerInto(array[k]);
            }
        }
        return array;
    }

    // Type info /////////

    public final void writeTypeTag(final int typeId, final int typeTagType, final boolean negative) {
        // First byte after un-complementing: 0 to 112 is a one-byte tag of type 0, 113 to 120 two
        // bytes of type 0, 121 to 124 two bytes of type 1, and 125 the escape.
        if (typeTagType == 0) {
            if (typeId <= 112) {
                // single byte
                writeByte(negative ? ~typeId : typeId);
                return;
            } else if (typeId < 2048) {
                // two bytes
                final int b1 = 113 + (typeId >> 8);
                writeByte(negative ? ~b1 : b1);
                writeByte(typeId & 0xFF);
                return;
            }
        } else if (typeTagType == 1) {
            if (typeId < 1024) {
                // two bytes
                final int b1 = 121 + (typeId >> 8);
                writeByte(negative ? ~b1 : b1);
                writeByte(typeId & 0xFF);
                return;
            }
        }
        // escape byte followed by a compact int
        writeByte(negative ? -126 : 125);
        // The compact int already has the decoded form, typeId << 4 plus the tag type, so
        // typeTagType must be 0 to 15 to come back unchanged.
        writeCompactInt((typeId << 4) + typeTagType);
    }

    public final int readTypeTag() {
        byte b1;
        if ((b1 = readByte()) < 0) {
            b1 = (byte) ~b1;
        }
        return decodeTypeTag(b1);
    }

    // Does not swap the sign of the first byte of the tag
    public final int decodeTypeTag(int b1) {
        // b1 must be non-negative here; readTypeTag complements a negative first byte before
        // calling.
        if (b1 <= 112) {
            // single byte
            return b1 << 4;
        }
        b1 -= 113;
        if (b1 < 8) {
            // two bytes, tag type 0
            final int yyyyy = (readByte() & 0xFF);
            return (((b1 << 8) + yyyyy) << 4);
        }
        b1 -= 8;
        if (b1 < 4) {
            // two bytes, tag type 1
            final int yyyyy = (readByte() & 0xFF);
            return (((b1 << 8) + yyyyy) << 4) + 1;
        }
        if (b1 == 4) {
            // escape byte followed by a compact int
            return readCompactInt();
        }
        // A first byte of 127 decodes to 0.
        if (b1 == 6) {
            return 0;
        }
        throw Logger.newInternalException();
    }
    
    // Reads a length whose encoding depends on the first byte
    public final int readSkipLength() {
        // Forms: 0 is 0; a negative byte b is ~b (0 to 127); 97 to 127 give -1 to -31; 16 to 96
        // take a second byte; 1 is followed by a readSize length; 2 to 15 are rejected.
        final byte b0 = readByte();
        
        if (b0 == 0) {
            return 0;
        }
        if (b0 < 0) {
            return ~b0;
        }
        if (b0 > 96) {
            return 96 - b0;
        }
        if (b0 >= 16) {
            // Example: 20 followed by 0x10 gives (4 << 8) + 16 = 1040. The largest is (80 << 8) +
            // 255.
            return ((b0 - 16) << 8) + (readByte() & 0xff);
        }
        if (b0 == 1) {
            return readSize();
        }
        throw Logger.newInternalException();
    }

    // Skip length for java instance fields
    // > 0 the length
    // -1 for packed int
    // -2 for packed long
    // -3 for string
    // -4 for a length read by readSkipLength
    public void skipField(final int skipLength) {
        // A skip length of 0, or any negative value not listed, leaves the position unchanged.
        if (skipLength > 0) {
            position += skipLength;
            return;
        }
        if (skipLength == SKIP_COUNTED) {
            final int skipLen = readSkipLength();
            if (skipLen != 0) {
                // Negative counted lengths are skipped by their absolute value.
                position += (skipLen < 0)? -skipLen: skipLen;
            }
            return;
        }
        if (skipLength == SKIP_STRING) {
            skipString();
            return;
        }
        if (skipLength == SKIP_PACKED_INT) {
            skipPackedInt();
            return;
        }
        if (skipLength == SKIP_PACKED_LONG) {
            skipPackedLong();
        }
    }
}
