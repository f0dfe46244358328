/*
 * Describes the kinds of a sequence of values, such as method parameters from a descriptor or the
 * operands of an array load or store. Each value is a 4-bit code packed into one long, with the
 * first value in the highest nibble. forOpcode hands out lazily built shared instances. create
 * parses a descriptor, then chains parent instances that each hold the values after one array
 * value. count and size are derived from the bits, and truncate drops values from the end while
 * keeping all three consistent.
 */
package com.fenvedex;

/**
 * Kinds of a sequence of values (method parameters or the operands of an
 * array opcode), packed in 4 bits per value.
 */
class StackFrameType implements TypeTags, ErrorMessages {

    /**
     * Among these codes, only 3 (long) and 5 (double) are odd; the slot counting relies on this,
     * since size adds 1 + (bits & 1) per value.
     */
    static final int KIND_INT = 2;
    static final int KIND_LONG = 3;
    static final int KIND_FLOAT = 4;
    static final int KIND_DOUBLE = 5;
    static final int KIND_REFERENCE = 6;
    static final int KIND_ARRAY = 8;

    private static final int WORD_SIZE = 4;

    private static StackFrameType intStoreType;
    private static StackFrameType longStoreType;
    private static StackFrameType floatStoreType;
    private static StackFrameType doubleStoreType;
    private static StackFrameType referenceStoreType;
    private static StackFrameType arrayLoadType;

    /*
     * The kinds, 4 bits each; the first value is in the highest bits
     */
    private long bits;

    /*
     * The number of values
     */
    private int count;

    /*
     * The number of slots of the values (long and double take two)
     */
    private int size;

    // dirty flag for the shared cached objects for opcodes ( intStoreType, longStoreType,
    // floatStoreType, doubleStoreType, referenceStoreType, arrayLoadType)
    private boolean dirty;
    private boolean instance;

    private StackFrameType parent;

    static StackFrameType forOpcode(byte opcode) {
        switch (opcode) {
        // array load opcodes
        case 46:
        case 47:
        case 48:
        case 49:
        case 50:
        case 51:
        case 52:
        case 53:
            if (arrayLoadType == null) {
                // 2L is KIND_INT alone: one value taking one slot. The instance is created on
                // first use and shared afterwards.
                arrayLoadType = new StackFrameType(false, 2L);
            }
            return arrayLoadType;
        // array store opcodes
        case 79:
        case 84:
        case 85:
        case 86:
            if (intStoreType == null) {
                // 34L is 0x22: KIND_INT in the high nibble, then KIND_INT, giving count 2 and size
                // 2. The other store types keep the leading INT and change the last nibble; for
                // example, 35L is INT then LONG, with size 3. Store types start dirty, while the
                // load type does not.
                intStoreType = new StackFrameType(true, 34L);
            }
            return intStoreType;
        case 80:
            if (longStoreType == null) {
                longStoreType = new StackFrameType(true, 35L);
            }
            return longStoreType;
        case 81:
            if (floatStoreType == null) {
                floatStoreType = new StackFrameType(true, 36L);
            }
            return floatStoreType;
        case 82:
            if (doubleStoreType == null) {
                doubleStoreType = new StackFrameType(true, 37L);
            }
            return doubleStoreType;
        case 83:
            if (referenceStoreType == null) {
                referenceStoreType = new StackFrameType(true, 38L);
            }
            return referenceStoreType;
        }
        // Any opcode outside the listed cases is treated as an internal error.
        throw Logger.newInternalException();
    }

    static StackFrameType create(TypeDescriptorFilter filter, boolean instance, Descriptor desc) {
        int start;
        // An instance descriptor keeps every parameter, starting right after '('. A static one
        // keeps only the parameters after its first array or filtered reference. For example,
        // "(ILjava/lang/String;[IJ)V" with String not filtered starts at index 22 and yields bits
        // 3: one LONG, size 2.
        if (instance) {
            start = 1;
        }
        else {
            start = findDescriptorEnd(filter, desc, 1);
            if (start < 0) return null; // no array or filtered reference parameter
        }
        long initialBits = computeBits(filter, desc, start);
        StackFrameType t = new StackFrameType(initialBits, instance);

        // split off one by one all the arrays in the descriptor
        StackFrameType child = t.splitOffLast();
        // Each call links one more parent, so the loop ends at the first type that has no array
        // kind left.
        while (child != null) {
            child = child.splitOffLast();
        }
        return t;
    }

    private static long computeBits(TypeDescriptorFilter filter, Descriptor desc, int start) {
        long b = 0;
        long sh = 0;
        int index = start;
        // Each parameter shifts the result left by 4 before its kind is added, so the first
        // parameter ends in the highest nibble. A long holds 16 nibbles, so with more values only
        // the last 16 kinds remain.
        while(true) {
            switch(desc.charAt(index)){
            case 'J':
                sh = KIND_LONG;
                break;
            case 'D':
                sh = KIND_DOUBLE;
                break;
            case 'F':
                sh = KIND_FLOAT;
                break;
            case 'B':
            case 'C':
            case 'I':
            case 'S':
            case 'Z':
                sh = KIND_INT;
                break;
            case 'L':
                // A filtered reference type is recorded as an array kind, so splitOffLast also
                // splits the sequence at it.
                if (filter.isJavaTypeAt(desc, index)) {
                	sh = KIND_ARRAY;
                }
                else {
                	sh = KIND_REFERENCE;
                }
                // index stops on ';', and the shared index++ after the switch steps past it; the
                // '[' case likewise stops on the element letter or on ';'.
                index = desc.indexOf(';', index+1);
                break;
            case '[':
                sh = KIND_ARRAY;
                do {
                    index++;
                } while (desc.charAt(index) == '[');
                if (desc.charAt(index) == 'L') { // skip the element class name
                    do {
                        index++;
                    } while (desc.charAt(index) != ';');
                }
                break;
            case ')':
                return b;
            default:
                // Any character outside the descriptor grammar raises an internal error.
                throw Logger.newInternalException("Bad class file format.");
            }
            index++;
            b = (b << 4) + sh;
        }
    }

    private static int findDescriptorEnd(TypeDescriptorFilter filter, Descriptor desc, int start) {
        int index = start;
        while (true) {
            switch(desc.charAt(index)){
            case 'B':
            case 'C':
            case 'D':
            case 'F':
            case 'I':
            case 'J':
            case 'S':
            case 'Z':
                index++;
                break;
            case 'L':
                // indexEnd is the offset just past the reference's ';'.
                int indexEnd = desc.indexOf(';', index + 1) + 1;
                if (filter.isJavaTypeAt(desc, index)) {
                    return indexEnd;
                }
                index = indexEnd;
                break;
            case '[':
                do {
                    index++;
                } while (desc.charAt(index) == '[');
                if (desc.charAt(index) == 'L') { // skip the element class name
                    do {
                        index++;
                    } while (desc.charAt(index) != ';');
                }
                // Returns the offset right after the first array parameter, including its element
                // class name.
                return index + 1;
            case ')':
                // Reaching ')' means there is no array or filtered reference, which create turns
                // into null.
                return -1;
            default:
                throw Logger.newInternalException("Bad class file format.");
            }
        }
    }

    /**
     * Leaves every field zero until init copies another instance into it.
     */
    StackFrameType() {
    }

    /**
     * Constructor
     * @param bits the stored information for the slot values
     * @param instance if it is an instance method or not
     */
    private StackFrameType(long bits, boolean instance) {
        this.bits = bits;
        this.instance = instance;
        // Counts nibbles from the lowest upward; since every kind code is non-zero, the loop stops
        // right after the first value. For example, bits 0x32 (LONG, INT) gives count 2 and size
        // 3.
        while (bits != 0) {
            count++;
            size += 1 + (bits & 1L);
            bits = bits >>> 4;
        }
    }

    private StackFrameType(boolean dirty, long bits) {
        this(bits, false);
        this.dirty = dirty;
    }

    final void markDirty() {
        dirty = true;
    }

    /**
     * Copies the kind data and the flags from other, but links the given parent rather than
     * other's parent.
     */
    final void init(StackFrameType other, StackFrameType parent) {
        bits = other.bits;
        count = other.count;
        size = other.size;
        dirty = other.dirty;
        instance = other.instance;
        this.parent = parent;
    }

    final int getCount() {
        return count;
    }

    final int getSize() {
        return size;
    }

    final int getKind(int index) {
        // Index 0 is the lowest nibble, which is the last value in order; index count - 1 is the
        // first value.
        return ((int)(bits >>> (index * 4))) & 0x0f;
    }

    final boolean isDirty() {
        return dirty;
    }

    final boolean isInstance() {
        return instance;
    }

    final StackFrameType getParent() {
        return parent;
    }

    // creates a type of the values below the last array value and links it as parent;
    // returns null if there is no array value
    private final StackFrameType splitOffLast() {
        int n = count;
        // n starts at count - 1, the first value, so the search finds the earliest array in order.
        while (n-->0) {
            if (getKind(n) == KIND_ARRAY) {
                // s is the bit offset of that array's nibble; x keeps it and every earlier value,
                // and y keeps only the later ones. For example, 0x2823 (INT, ARRAY, INT, LONG)
                // stops at n 2 and gives y 0x23, a parent with count 2 and size 3.
                int s = n << 2;
                long x = (bits >>> s) << s;
                long y = bits & ~ x;
                return parent = new StackFrameType(y, false);
            }
        }
        return null;
    }

    final void truncate(int size) {
        // The argument is turned into the number of slots to keep; at zero or below, everything is
        // cleared.
        size = this.size - size;
        if (size <= 0) {
            bits = 0L;
            count = 0;
            this.size = 0;
            return;
        }
        // Drops values from the end until size fits. A two-slot value is dropped whole, so for
        // INT, LONG (size 3), truncate(1) leaves size 1, not 2.
        while (this.size > size) {
            count--;
            this.size -= 1 + (bits & 1L);
            bits = bits >>> 4;
        }
    }
}
