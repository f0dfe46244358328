/*
 * Parses, indexes, extends and rewrites the constant pool of a class file, keeping each entry as a
 * tag plus two int payload fields in parallel arrays indexed by pool slot. The expected order is
 * readFrom, then rehash exactly once, then the resolve methods, with the add methods usable
 * afterwards. readFrom records only buffer offsets; rehash decodes most payloads in place and
 * builds a 997-bucket hash table chained through hashNext, which the find and add methods share to
 * avoid duplicate entries. write either copies the unchanged bytes and appends the added slots, or
 * re-emits every slot when the pool is marked modified.
 */
package com.fenvedex;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * The constant pool of a class file.
 */
public final class ConstantPool extends BaseRecord implements ErrorMessages {
    
    /**
     * Tag values index PAYLOAD_SIZES, SLOT_COUNTS and IS_COMPOUND_ENTRY directly, so each tag
     * doubles as an array position.
     */
    static final int TAG_UNUSED = 0;
    static final int TAG_UTF8 = 1;
    static final int TAG_INTEGER = 3;
    static final int TAG_FLOAT = 4;
    static final int TAG_LONG = 5;
    static final int TAG_DOUBLE = 6;
    static final int TAG_CLASS = 7;
    static final int TAG_STRING = 8;
    static final int TAG_FIELDREF = 9;
    static final int TAG_METHODREF = 10;
    static final int TAG_INTERFACE_METHODREF = 11;
    static final int TAG_NAME_AND_TYPE = 12;
    /**
     * Tags of Java 7 and later (method handles, dynamic call sites, modules). Their entries are
     * read and kept as they are, so that such class files (the JDK's own among them) can be read.
     */
    static final int TAG_METHOD_HANDLE = 15;
    /**
     * The upper bound of the range that rehash skips and that hasDynamicEntries reports.
     */
    static final int TAG_PACKAGE = 20;
    
    /**
     * Map array for converting between tags and payload sizes.
     */
    static final int[] PAYLOAD_SIZES   = {-1, -1, -1,  4,  4,  8,  8,  2,  2,  4,  4,  4,  4, -1, -1,  3,  2,  4,  4,  2,  2};
    
    /**
     * Map array for converting between tags and used pool slots.
     */
    static final int[] SLOT_COUNTS     = {-1,  1, -1,  1,  1,  2,  2,  1,  1,  1,  1,  1,  1, -1, -1,  1,  1,  1,  1,  1,  1};
    
    /**
     * Flags the member reference tags (field, method and interface method).
     */
    static final boolean[] IS_COMPOUND_ENTRY
                                 = {false, false, false, false, false, false, false, false, false, true, true, true, false};
    
    /**
     * Attribute and member names looked up by the find and add methods below; each index is cached
     * in a matching field.
     */
    private static final Descriptor CODE_NAME
                  = new Descriptor("Code");
    
    private static final Descriptor EXCEPTIONS_NAME
                  = new Descriptor("Exceptions");
    
    private static final Descriptor LOCAL_VARIABLE_TABLE_NAME
                  = new Descriptor("LocalVariableTable");
    
    private static final Descriptor LINE_NUMBER_TABLE_NAME
                  = new Descriptor("LineNumberTable");
    
    private static final Descriptor CONSTANT_VALUE_NAME
                  = new Descriptor("ConstantValue");
    
    private static final Descriptor INIT_NAME
                  = new Descriptor("<init>");
    
    private static final Descriptor ENHANCER_NAME
                  = new Descriptor("com.fenvedex.ecode.Enhancer");
    
    /**
     * First slot that write emits entry by entry. readFrom sets it to the read count, so an
     * unmodified pool copies the read entries raw and emits only the added ones.
     */
    private int writeStart;
    /**
     * Next free slot and the pool's entry count as written; slot 0 is never used, so a pool always
     * starts at 1.
     */
    private int count;
    private int[] tags;
    /**
     * Per-slot payload. After readFrom it holds the buffer offset just past the tag, except Class
     * entries, which already hold their name index. rehash replaces the offsets with decoded
     * values, except for UTF8.
     */
    private int[] data1;
    /**
     * Second payload: UTF8 byte length after readFrom, or the second decoded value (NameAndType
     * index, descriptor index, low word) after rehash or an add.
     */
    private int[] data2;
    /**
     * Chains slots that share a bucket; 0 ends a chain, which works because slot 0 is never a real
     * entry.
     */
    private int[] hashNext;
    private Object[] values;
    private Descriptor[] cachedUtf8;
    private int[] hashes;
    /**
     * Bucket heads, each the most recently inserted slot whose hash maps to that bucket, or 0 when
     * empty.
     */
    private int[] buckets;
    /**
     * Cached slot indexes for fixed names; a value of 0 or less means not yet found, so the lookup
     * is retried.
     */
    private int codeIndex;
    private int exceptionsIndex;
    private int lineNumberTableIndex;
    private int localVariableTableIndex;
    private int constantValueIndex;
    private int initIndex;
    private int enhancerIndex;
    /**
     * Last descriptor object passed to addClass and the Class slot it produced, compared by
     * reference only.
     */
    private Descriptor lastUtf8;
    private int lastClassIndex;
    
    public ConstantPool() {
        initEmpty();
        // An empty pool starts with 256 slots and 997 buckets; grow adds slots but the bucket
        // count stays fixed.
        tags = new int[256];
        data1 = new int[256];
        data2 = new int[256];
        hashNext = new int[256];
        cachedUtf8 = new Descriptor[256];
        hashes = new int[256];
        values = new Object[256];
        buckets = new int[997];
        // Slot 0 is reserved, so the first added entry goes to slot 1.
        count = 1;
    }
    
    public ConstantPool(ClassDataReader in) throws IOException {
        super.init(in);
    }
    
    /**
     * Reads the constant pool data structure from the class data reader.
     */
    public void readFrom(ClassDataReader in) throws IOException {
        // The stored count is one more than the number of usable slots, so indexes run from 1 to n
        // - 1.
        final int n = in.readUnsignedShort();
        final int[] tags = new int[n];
        final int[] data1 = new int[n];
        final int[] data2 = new int[n];
        int index = 1;
        final int[] slotCounts = SLOT_COUNTS;
        byte tag;
        final byte[] buffer = in.bytes;
        int i = in.position;
        while (index < n) {
            // The tag byte is signed; a byte of 128 or more becomes negative and is rejected by
            // the tag < 0 test below.
            tag = (byte) (tags[index] = buffer[i++]);
            // Records the offset just after the tag; for UTF8 this points at the two length bytes,
            // which is why getUtf8 adds 2.
            data1[index] = i;
            if (tag == TAG_UTF8) {
                final int length = data2[index] = ((buffer[i++] & 0xff) << 8) + (buffer[i++] & 0xff);
                i += length;
                ++index;
            } else if (tag == TAG_CLASS) {
                // Class entries decode their two-byte name index immediately instead of keeping an
                // offset.
                data1[index] = (buffer[i++] & 0xff) << 8;
                data1[index] += (buffer[i++] & 0xff);
                ++index;
            } else {
                // UTF8 and Class are handled above, so the -1 entries left in PAYLOAD_SIZES mark
                // tags this parser cannot skip.
                if (tag < 0 || tag >= slotCounts.length || slotCounts[tag] <= 0
                        || PAYLOAD_SIZES[tag] < 0) {
                    throw Logger.newInternalException("Bad class file format.");
                }
                i += PAYLOAD_SIZES[tag];
                // Long and Double advance two slots, leaving the second slot's tag at 0, which
                // rehash then skips as TAG_UNUSED.
                index += slotCounts[tag];
            }
        }
        // writeStart equal to count means write emits nothing entry by entry until an add raises
        // count.
        count = this.writeStart = n; // controls writing in method write
        this.tags = tags;
        this.data1 = data1;
        this.data2 = data2;
        in.position = i; // setting new position
        // Only the UTF8 cache and hash arrays are sized here; hashNext, buckets and values stay
        // stale until rehash replaces them.
        cachedUtf8 = new Descriptor[tags.length];
        hashes = new int[tags.length];
    }
    
    /**
     * Must run exactly once after readFrom. It overwrites buffer offsets in data1 and data2 with
     * decoded values, so a second pass would read those values as offsets.
     */
    public void rehash() {
        final byte[] buffer = bytes;
        final int[] tags = this.tags;
        final int[] data1 = this.data1;
        final int[] data2 = this.data2;
        final int[] hashNext = new int[tags.length];
        final int[] buckets = new int[997];
        // Walks slots from count - 1 down to 1; i holds the bucket count 997 for the modulo below.
        for (int i=buckets.length, index=count; --index > 0; ) {
            int hashCode, temp;
            switch (tags[index]) {
            case TAG_UTF8:
                temp = data1[index];
                // UTF8 keeps its offset in data1; only the content hash is computed, from the
                // bytes after the two length bytes.
                hashes[index] = hashCode = Descriptor.hashCode(buffer, temp + 2, data2[index]);
                break;
            case TAG_STRING:
                temp = data1[index];
                // Replaces the String entry's offset with its UTF8 index, then shares the Class
                // hash formula.
                data1[index] = ((buffer[temp] & 0xff) << 8) + (buffer[temp+1] & 0xff);
                // falls through
            case TAG_CLASS:
                // For a String or Class entry with index 3 and tag 7 this gives 997 * 3 + 7 =
                // 2998, the same value findOrAddEntry computes with arg2 0, so added duplicates
                // are found.
                hashCode = 997 * data1[index] + tags[index];
                break;
            case TAG_INTEGER:
            case TAG_FLOAT:
                data1[index] = readInt(buffer, data1[index]);
                hashCode = 997 * data1[index] + tags[index];
                break;
            case TAG_FIELDREF:
            case TAG_METHODREF:
            case TAG_INTERFACE_METHODREF:
            case TAG_NAME_AND_TYPE:
                temp = data1[index];
                data1[index] = ((buffer[temp++] & 0xff) << 8) + (buffer[temp++] & 0xff);
                data2[index] = ((buffer[temp++] & 0xff) << 8) + (buffer[temp] & 0xff);
                // Same formula as findOrAddEntry, so a Fieldref (tag 9) with class 3 and
                // NameAndType 5 hashes to 3185 here and there, landing in bucket 3185 % 997 = 194.
                hashCode = 997 * data1[index] + 37 * data2[index] + tags[index];
                break;
            case TAG_DOUBLE:
            case TAG_LONG:
                temp = data1[index];
                // High word goes to data1 and low word to data2, matching the split addLong uses.
                data1[index] = readInt(buffer, temp) ;
                temp += 4;
                data2[index] = readInt(buffer, temp);
                hashCode = 997 * data1[index] + 37 * data2[index] + tags[index];
                break;
            case TAG_UNUSED:
                // Second halves of Long and Double entries carry tag 0 and are not inserted into
                // the table.
                continue;
            default:
                // Java 7 and later entries keep their raw offsets and are left out of the hash
                // table, so no lookup ever returns them.
                if (tags[index] >= TAG_METHOD_HANDLE && tags[index] <= TAG_PACKAGE)
                    continue;
                throw Logger.newInternalException("Bad class file format.");
            }
            // Clears the sign bit so the modulo yields a bucket in 0 to 996 even after int
            // overflow.
            hashCode &= Integer.MAX_VALUE;
            temp = hashCode % i;
            hashNext[index] = buckets[temp];
            buckets[temp] = index;
        }
        this.buckets = buckets;
        this.hashNext = hashNext;
        values = new Object[tags.length];
    }
    
    public static int readInt(byte[] buffer, int start) {
        // The first byte keeps its sign through the cast, so bytes FF FF FF FE give -2 as a
        // big-endian signed int.
        int i = (int)buffer[start++];
        i = (i << 8) + (buffer[start++] & 0xff);
        i = (i << 8) + (buffer[start++] & 0xff);
        return (i << 8) + (buffer[start] & 0xff);
    }
    
    /**
     * Writes the constant pool to the provided output stream.
     * @param out The output stream.
     */
    public void write(DataOutputStream out) throws IOException {
        final int[] tags = this.tags;
        final int[] data1 = this.data1;
        final int[] data2 = this.data2;
        final Descriptor[] cache = this.cachedUtf8;
        final int maxIndex = count;
        // The slot count comes first, matching what readFrom reads with readUnsignedShort.
        out.writeShort(maxIndex);
        // The modified flag, bytes, start and byteLength are inherited; the raw copy skips the two
        // bytes of the original count, which has just been written anew.
        if (! modified) {
            // unchanged entries are copied as read; only new entries follow
            out.write(bytes, start + 2, byteLength - 2);
        } else {
            // A modified pool is rewritten from slot 1. A UTF8 slot not yet in cachedUtf8 is
            // built from the buffer through getUtf8.
            writeStart = 1;
        }
        // write the tags and payload
        for (int index = writeStart; index < maxIndex; index++) {
            // Slots below writeStart were covered by the raw copy; in a modified pool every slot
            // is emitted from 1.
            final int tag = tags[index];
            out.writeByte((byte)tags[index]);
            switch (tag) {
            case TAG_UTF8:
                // A UTF8 slot from the read buffer that was never requested is built and cached on
                // demand, so its text is written either way.
                final Descriptor descriptor = cache[index] != null ? cache[index] : getUtf8(index);
                out.writeShort(descriptor.length());
                descriptor.write(out);
                break;
            case TAG_CLASS:
            case TAG_STRING:
                // Relies on rehash having turned String offsets into UTF8 indexes; Class indexes
                // were decoded by readFrom.
                out.writeShort(data1[index]);
                break;
            case TAG_INTEGER:
            case TAG_FLOAT:
                out.writeInt(data1[index]);
                break;
            case TAG_FIELDREF:
            case TAG_METHODREF:
            case TAG_INTERFACE_METHODREF:
            case TAG_NAME_AND_TYPE:
                out.writeShort(data1[index]);
                out.writeShort(data2[index]);
                break;
            case TAG_DOUBLE:
            case TAG_LONG:
                out.writeInt(data1[index]);
                out.writeInt(data2[index]);
                // Skips the empty second slot, which has no bytes of its own in the class file.
                ++index; // long/double entries occupy two slots
                break;
            default:
                // Any tag not listed above, including the Java 7 and later ones, throws here.
                throw Logger.newInternalException("Bad class file format.");
            }
        }
    }
    
    public final int size() {
        return count;
    }

    /**
     * True if the pool holds an entry of Java 7 or later, such as those of lambdas.
     */
    boolean hasDynamicEntries() {
        // Scans down from the last slot and stops at the first tag in the method handle to package
        // range.
        for (int index = count; --index > 0;)
            if (tags[index] >= TAG_METHOD_HANDLE && tags[index] <= TAG_PACKAGE)
                return true;
        return false;
    }
    
    public Descriptor getUtf8(int slot) {
        Descriptor desc = cachedUtf8[slot];
        if (desc != null) {
            return desc;
        }
        // Wraps the buffer bytes after the two length bytes, reusing the hash rehash computed, and
        // caches the result for later calls.
        return cachedUtf8[slot] = new Descriptor(bytes, data1[slot] + 2, data2[slot], hashes[slot]);
    }
    
    public Descriptor getClassName(int slot) {
        // For a Class slot, data1 is its name's UTF8 slot.
        return getUtf8(data1[slot]);
    }
    
    public Descriptor getRefClassName(int slot) {
        // For a member ref, data1 is its Class slot, which in turn names the UTF8 class name.
        return getClassName(data1[slot]);
    }
    
    public Descriptor getRefDescriptor(int slot) {
        // data2 of a member ref is its NameAndType slot, whose data2 is the descriptor's UTF8
        // slot.
        return getUtf8(data2[data2[slot]]);
    }
    
    public Descriptor getRefName(int slot) {
        return getUtf8(data1[data2[slot]]);
    }
    
    public int findOrAddEntry(int type, int arg1, int arg2) {
        final int[] tags = this.tags;
        final int[] data1 = this.data1;
        final int[] data2 = this.data2;
        final int[] buckets = this.buckets;
        // Must stay in step with the formula rehash uses so that entries read from the file are
        // found, not added twice.
        int hashCode = 997 * arg1 + 37 * arg2 + type;
        hashCode &= Integer.MAX_VALUE;
        final int index1 = hashCode % buckets.length;
        for (int index2=buckets[index1]; index2 != 0; index2 = hashNext[index2]) {
            if (tags[index2] == type && data1[index2] == arg1 && data2[index2] == arg2) {
                return index2;
            }
        }
        final int index = count;
        // Long adds take two slots; a single grow of 512 always covers this step of at most 2.
        count += SLOT_COUNTS[type];
        if (count > tags.length) {
            grow();
        }
        this.tags[index] = type;
        this.data1[index] = arg1;
        this.data2[index] = arg2;
        // The new slot becomes the bucket head, linking to the previous head.
        hashNext[index] = buckets[index1];
        buckets[index1] = index;
        return index;
    }
    
    public int addUtf8(Descriptor value) {
        // Find an existing slot
        final int[] tags = this.tags;
        final int[] buckets = this.buckets;
        // Lookup relies on value.hashCode() falling in the same bucket that rehash chose for equal
        // text read from the file.
        final int index1 = (value.hashCode() & Integer.MAX_VALUE) % buckets.length;
        for (int index2=buckets[index1]; index2 != 0; index2 = hashNext[index2]) {
            if (tags[index2] == TAG_UTF8 && getUtf8(index2).equals(value)) {
                return index2;
            }
        }
        // Add a value to a new slot
        final int index = count++;
        // count was already incremented, so the test is on the new slot itself rather than the new
        // count.
        if (index >= tags.length) {
            grow();
        }
        this.tags[index] = TAG_UTF8;
        // The descriptor itself is cached, so write and getUtf8 never look for buffer bytes for
        // this slot.
        cachedUtf8[index] = value;
        hashNext[index] = buckets[index1];
        buckets[index1] = index;
        return index;
    }
    
    public int addInteger(int value) {
        return findOrAddEntry(TAG_INTEGER, value, 0);
    }
    
    public int addLong(long value) {
        // Splits the long into high and low words; for example 1L << 32 gives arg1 1 and arg2 0.
        return findOrAddEntry(TAG_LONG, (int)(value >>> 32), (int)value);
    }
    
    public int insertString(Descriptor value) {
        int index = addUtf8(value);
        return findOrAddEntry(TAG_STRING, index, 0);
    }
    
    public int addClass(Descriptor desc) {
        // A repeat call with the same descriptor object returns the cached Class slot without any
        // lookup; equal text in a different object still takes the full path.
        if (desc == lastUtf8)
            return lastClassIndex;
        lastUtf8 = desc;
        int utf8 = addUtf8(desc);
        return lastClassIndex = findOrAddEntry(TAG_CLASS, utf8, 0);
    }
    
    public int addRef(int type, Descriptor owner, Descriptor name, Descriptor desc) {
        int utf8 = addUtf8(name);
        // The NameAndType pair is found or added before the owner's Class entry, and the ref is
        // keyed on both slots.
        int nameAndType = findOrAddEntry(TAG_NAME_AND_TYPE, utf8, addUtf8(desc));
        int cls = addClass(owner);
        return findOrAddEntry(type, cls, nameAndType);
    }
    
    public int addFieldRef(Descriptor owner, Descriptor name, Descriptor desc) {
        return addRef(TAG_FIELDREF, owner, name, desc);
    }
    
    public int addMethodRef(Descriptor owner, Descriptor name, Descriptor desc) {
        return addRef(TAG_METHODREF, owner, name, desc);
    }
    
    public int addInterfaceMethodRef(
        Descriptor owner, Descriptor name, Descriptor desc
    ) {
        return addRef(TAG_INTERFACE_METHODREF, owner, name, desc);
    }
    
    /**
     * Finds a <code>Descriptor</code> in the constant pool, or returns 0.
     */
    int findUtf8(Descriptor value) {
        // Find an existing slot
        final int[] buckets = this.buckets;
        final int index1 = (value.hashCode() & Integer.MAX_VALUE) % buckets.length;
        int index2 = buckets[index1];
        while (index2 != 0) {
            if (tags[index2] == TAG_UTF8 && getUtf8(index2).equals(value))
                return index2;
            index2 = hashNext[index2];
        }
        // index2 is 0 here, so a missing name returns the reserved slot 0.
        return index2;
    }
    
    int findCode() {
        // A missing name leaves 0 cached, so later calls search again and pick up a slot added in
        // between.
        if (codeIndex <= 0) {
            codeIndex = findUtf8(CODE_NAME);
        }
        return codeIndex;
    }
    
    int addCode() {
        if (codeIndex <= 0) {
            codeIndex = addUtf8(CODE_NAME);
        }
        return codeIndex;
    }
    
    int findExceptions() {
        if (exceptionsIndex <= 0) {
            exceptionsIndex = findUtf8(EXCEPTIONS_NAME);
        }
        return exceptionsIndex;
    }
    
    int addExceptions() {
        if (exceptionsIndex <= 0) {
            exceptionsIndex = addUtf8(EXCEPTIONS_NAME);
        }
        return exceptionsIndex;
    }
    
    int findLineNumberTable() {
        if (lineNumberTableIndex <= 0) {
            lineNumberTableIndex = findUtf8(LINE_NUMBER_TABLE_NAME);
        }
        return lineNumberTableIndex;
    }
    
    int addConstantValue() {
        if (constantValueIndex <= 0) {
            constantValueIndex = addUtf8(CONSTANT_VALUE_NAME);
        }
        return constantValueIndex;
    }
    
    int findLocalVariableTable() {
        if (localVariableTableIndex <= 0) {
            localVariableTableIndex = findUtf8(LOCAL_VARIABLE_TABLE_NAME);
        }
        return localVariableTableIndex;
    }
    
    int findInit() {
        if (initIndex <= 0) {
            initIndex = findUtf8(INIT_NAME);
        }
        return initIndex;
    }
    
    int findEnhancer() {
        if (enhancerIndex <= 0) {
            enhancerIndex = findUtf8(ENHANCER_NAME);
        }
        return enhancerIndex;
    }
    
    int addEnhancer() {
        if (enhancerIndex <= 0) {
            enhancerIndex = addUtf8(ENHANCER_NAME);
        }
        return enhancerIndex;
    }
    
    public void resolveClassConstants(
        ExpressionBuilder builder
    ) {
        final int[] tags = this.tags;
        final int[] data1 = this.data1;
        final Object[] constants = this.values;
        for (int index=count; --index > 0;) {
            if (tags[index] != TAG_CLASS)
                continue;
            final Descriptor descriptor = getUtf8(data1[index]);
            // Array class names start with '[' and are left without a resolved value.
            final char head = descriptor.charAt(0);
            if (head != '[') {
                constants[index] = builder.buildUnary(descriptor);
            }
        }
    }
    
    public void resolveMemberConstants(
        ExpressionBuilder builder
    ) {
        final int[] tags = this.tags;
        final int[] data1 = this.data1;
        final int[] data2 = this.data2;
        final Object[] constants = this.values;
        // Fieldref values depend on resolveClassConstants having filled the owner's Class slot;
        // with no owner value the field stays null.
        for (int index=count; --index > 0;) {
            switch (tags[index]) {
            case TAG_FIELDREF:
                Object owner = constants[data1[index]];
                final int temp = data2[index];
                if (owner != null) {
                    constants[index] = builder.buildTernary(
                        owner, getClassName(data1[index]), getUtf8(data1[temp]),
                        getUtf8(data2[temp])
                    );
                }
                break;
            case TAG_METHODREF:
            case TAG_INTERFACE_METHODREF:
                int name = data2[index];
                final Descriptor className = getUtf8(data1[data1[index]]);
                // Method refs are resolved from the class name alone, with no check on the owner's
                // resolved value.
                constants[index] = builder.buildBinary(className, getUtf8(data1[name]),
                    getUtf8(data2[name]));
                break;
            }
        }
    }
    
    /**
     * Returns the resolved value of the specified constant pool entry.
     * 
     * @param index The index to the constant pool.
     * @return The resolved value, or null.
     */
    public Object getValue(int index) {
        // Holds only what the resolve methods stored; values is allocated by rehash, so this needs
        // rehash first.
        return values[index];
    }
    
    /**
     * Grows the maintained arrays.
     */
    private void grow() {               
        int currLength = this.tags.length;
        // Adds a fixed 512 slots per call to every per-slot array; buckets keep their size, so
        // chains lengthen as the pool grows.
        int incrLength = 512;
        int newLength = currLength + incrLength;
        this.tags = copyArray(this.tags, newLength);
        this.data1 = copyArray(this.data1, newLength);
        this.data2 = copyArray(this.data2, newLength);
        this.hashNext = copyArray(this.hashNext, newLength);
        this.hashes = copyArray(this.hashes, newLength);
        Descriptor[] temp = new Descriptor[newLength];
        System.arraycopy(this.cachedUtf8, 0, temp, 0, currLength);
        this.cachedUtf8 = temp;
        Object[] temp_values = new Object[newLength];
        System.arraycopy(this.values, 0, temp_values, 0, currLength);
        this.values = temp_values;
    }
    
    /**
     * Returns a copy of the specified integer array with the given length.
     * 
     * @param array An integer array.
     */
    private static int[] copyArray(int[] array, int length) {
        int[] newArray = new int[length];
        // Copies the whole old array into the front; the tail stays zero, which reads as an unused
        // tag and an empty chain link.
        System.arraycopy(array, 0, newArray, 0, array.length);
        return newArray;
    }
}
