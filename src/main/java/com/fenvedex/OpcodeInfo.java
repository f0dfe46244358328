/*
 * Describes JVM instructions for code that walks bytecode: each instruction's encoded length, the
 * stack words it involves, whether it branches, and where its branches land. Plain instructions
 * return the values fixed at construction. Subclasses decode the variable parts from the code
 * array at a given offset: field and method descriptors through the constant pool, switch tables
 * after their alignment padding, and the opcode that follows wide. getTargets and fixTargets work
 * as a pair. The first lists branch destinations as absolute offsets, and the second rewrites the
 * stored displacements from a caller's offset map and target table.
 */
package com.fenvedex;

/**
 * The base behaviour suits a fixed-length instruction with no operands to decode: size, pushes and
 * pops come straight from the constructor, getTargets returns null, and getTargetCount reports the
 * single fall-through.
 */
public class OpcodeInfo implements TypeTags, ErrorMessages {

    /**
     * One-element result shared by the single-target getTargets overrides; every call overwrites
     * it, so a caller must use the returned array before asking any opcode for targets again.
     */
    static int[] scratchTargets = new int[1];
    /**
     * Two-element result shared by ShortJumpOpcode.getTargets, holding the fall-through then the
     * branch destination; the same reuse rule as scratchTargets applies.
     */
    static int[] targetBuffer = new int[2];

    /**
     * JVM op code.
     */
    public byte opcode;

    /**
     * Size (bytes).
     */
    protected int size;

    /**
     * Stack word counts for instructions whose effect does not depend on operands; subclasses that
     * read descriptors add to or replace them, so callers should go through getPushes and getPops.
     */
    protected int pushes;
    protected int pops;

    /**
     * Set by ShortJumpOpcode and so by the goto and switch classes too, by ReturnOpcode and by
     * WideOpcode.
     */
    public boolean isJump;

    /**
     * Set by FlowOpcode and WideOpcode.
     */
    public boolean isFlow;

    /**
     * Set by ConstOpcode and WideOpcode.
     */
    public boolean isVariable;

    /**
     * Set on the reference loads (aload) and reference stores (astore).
     */
    public boolean isLocalLoad;
    public boolean isStore;

    /**
     * Category tag: FixedOpcode stores 3, InvokeOpcode stores 4, FieldRefOpcode takes it from its
     * caller, and the other classes leave it 0.
     */
    public int kind;

    protected OpcodeInfo(byte opcode, int size, int pushes, int pops) {
        this.opcode = opcode;
        this.size = size;
        this.pushes = pushes;
        this.pops = pops;
    }

    /**
     * The code and offset arguments are ignored here; they matter to the switch and wide
     * overrides, whose length depends on operands and alignment.
     */
    public int getSize(byte[] code, int offset) {
        return size;
    }

    public int getPushes(byte[] code, int offset, ConstantPool pool) {
        return pushes;
    }

    public int getPops(byte[] code, int offset, ConstantPool pool) {
        return pops;
    }

    public boolean isInvoke() {
        return false;
    }

    public boolean isSwitch() {
        return false;
    }

    /**
     * Counts the fall-through to the next instruction; ReturnOpcode reports 0, and the jump and
     * switch classes count their listed destinations.
     */
    public int getTargetCount(byte[] code, int offset) {
        return 1;
    }

    /**
     * Null means there are no branch destinations to list; WideOpcode turns a null from its
     * delegate into the fall-through offset.
     */
    public int[] getTargets(byte[] code, int offset) {
        return null;
    }

    public void fixTargets(byte[] code, int offset, int[] targets, int[] indexMap) {
    }

    /**
     * Opcode of fixed length.
     */
    final static class FixedOpcode extends OpcodeInfo {

        FixedOpcode(byte opcode, int size, int pushes, int pops) {
            super(opcode, size, pushes, pops);
            kind = 3;
        }
    }

    static class ShortJumpOpcode extends OpcodeInfo {

        ShortJumpOpcode(byte opcode, int size, int pushes, int pops) {
            super(opcode, size, pushes, pops);
            isJump = true;
        }

        /**
         * A conditional branch has two successors: the next instruction and the branch
         * destination.
         */
        public int getTargetCount(byte[] code, int offset) {
            return 2;
        }

        /**
         * For example, a 3-byte branch at offset 20 whose 16-bit field holds 14 yields {23, 34} in
         * the shared targetBuffer.
         */
        public int[] getTargets(byte[] code, int offset) {
            int[] targets = targetBuffer;
            targets[0] = offset + size;
            targets[1] = offset + DataBuffer.readShort(code, offset + 1);
            return targets;
        }

        /**
         * indexMap maps this instruction's byte offset to an index, and a negative entry leaves
         * the instruction untouched. Otherwise the value now in the 16-bit field is added to that
         * index to pick an entry of targets, and the field is rewritten as that target minus
         * offset. For example, indexMap[10] = 3 with a field value of 2 picks targets[5]; if that
         * is 40, the field becomes 30. The cast to short keeps only the low 16 bits.
         */
        public void fixTargets(byte[] code, int offset, int[] targets, int[] indexMap) {
            int index = indexMap[offset];
            if (index >= 0) {
                index += DataBuffer.readShort(code, offset + 1);
                short displacement = (short) (targets[index] - offset);
                DataBuffer.writeShort(code, offset + 1, displacement);
            }
        }

        /**
         * Same scheme for a 4-byte field at position, which may lie well past the opcode as in
         * switch tables; displacements stay relative to offset, the start of the instruction, not
         * to position.
         */
        protected void fixTarget32(byte[] code, int offset, int position, int[] targets, int[] indexMap) {
            int index = indexMap[offset];
            if (index >= 0) {
                index += DataBuffer.readInt(code, position);
                int displacement = targets[index] - offset;
                DataBuffer.writeInt(code, position, displacement);
            }
        }
    }

    /**
     * Field opcode
     */
    final static class FieldRefOpcode extends OpcodeInfo {

        FieldRefOpcode(byte opcode, int size, int pushes, int pops, int kind) {
            super(opcode, size, pushes, pops);
            this.kind = kind;
        }

        /**
         * For any opcode other than getstatic and getfield, a field whose descriptor starts with J
         * or D adds one word, since long and double take two stack slots.
         */
        public int getPushes(byte[] code, int offset, ConstantPool pool) {
            // neither getstatic nor getfield
            if (opcode != -78 && opcode != -76) {
                // Big-endian 16-bit constant pool index from the two bytes after the opcode.
                int index = ((code[offset + 1] & 0xff) << 8) + (code[offset + 2] & 0xff);
                Descriptor descriptor = pool.getRefDescriptor(index);
                switch (descriptor.charAt(0)) {
                    case 'J':
                    case 'D':
                        return pushes + 1;
                }
            }
            return pushes;
        }

        /**
         * Mirror of getPushes: here only opcodes other than putstatic and putfield get the extra
         * word for a long or double field.
         */
        public int getPops(byte[] code, int offset, ConstantPool pool) {
            // neither putstatic nor putfield
            if (opcode != -77 && opcode != -75) {
                int index = ((code[offset + 1] & 0xff) << 8) + (code[offset + 2] & 0xff);
                Descriptor descriptor = pool.getRefDescriptor(index);
                switch (descriptor.charAt(0)) {
                    case 'J':
                    case 'D':
                        return pops + 1;
                }
            }
            return pops;
        }

    }

    final static class FlowOpcode extends OpcodeInfo {

        FlowOpcode(byte opcode, int size, int pushes, int pops) {
            super(opcode, size, pushes, pops);
            isFlow = true;
        }
    }

    final static class ConstOpcode extends OpcodeInfo {

        ConstOpcode(byte opcode, int size, int pushes, int pops) {
            super(opcode, size, pushes, pops);
            isVariable = true;
            // Opcode 25 and opcodes 42 through 45 count as local loads; any other opcode built
            // through this class is marked as a store.
            isLocalLoad = opcode == 25 || (opcode >= 42 && opcode <= 45);
            isStore = !isLocalLoad;
        }

    }

    /**
     * Unconditional branch with a single destination and no fall-through; fixTargets is inherited
     * and patches the same 16-bit field at offset + 1.
     */
    static class GotoOpcode extends ShortJumpOpcode {

        GotoOpcode(byte opcode, int size, int pushes, int pops) {
            super(opcode, size, pushes, pops);
        }

        public int getTargetCount(byte[] code, int offset) {
            return 1;
        }

        public int[] getTargets(byte[] code, int offset) {
            int[] targets = scratchTargets;
            // For example, a goto at offset 50 whose field holds 6 gives {56}.
            targets[0] = offset + DataBuffer.readShort(code, offset + 1);
            return targets;
        }
    }

    /**
     * Jump opcode with a 32 bit offset.
     */
    final static class LongGotoOpcode extends GotoOpcode {

        /**
         * getTargetCount stays 1 from GotoOpcode; only reading and patching change, to the 32-bit
         * field at offset + 1.
         */
        LongGotoOpcode(byte opcode, int size, int pushes, int pops) {
            super(opcode, size, pushes, pops);
        }

        public int[] getTargets(byte[] code, int offset) {
            int[] targets = scratchTargets;
            targets[0] = offset + DataBuffer.readInt(code, offset + 1);
            return targets;
        }

        public void fixTargets(byte[] code, int offset, int[] targets, int[] indexMap) {
            fixTarget32(code, offset, offset + 1, targets, indexMap);
        }
    }

    /**
     * Return/throw opcode.
     */
    final static class ReturnOpcode extends OpcodeInfo {

        ReturnOpcode(byte opcode, int size, int pushes, int pops) {
            super(opcode, size, pushes, pops);
            isJump = true;
        }

        /**
         * Lists no successors, so nothing after a return or throw is treated as reachable from it,
         * though isJump is still set.
         */
        public int getTargetCount(byte[] code, int offset) {
            return 0;
        }
    }

    /**
     * Method invocation opcode.
     */
    final static class InvokeOpcode extends OpcodeInfo {

        InvokeOpcode(byte opcode, int size) {
            // The -9999 placeholders are never returned, because both getPushes and getPops are
            // overridden below.
            super(opcode, size, -9999, -9999);
            kind = 4;
        }

        public boolean isInvoke() {
            return true;
        }

        /**
         * Counts words from the parameter list of the method descriptor: one for each single-word
         * or reference parameter and two for J or D. It adds one more for the receiver unless the
         * opcode is invokestatic. For (I[JLjava/lang/String;)V that is 1 + 1 + 1 = 3, plus the
         * receiver gives 4.
         */
        public int getPushes(byte[] code, int offset, ConstantPool pool) {
            // invokeinterface holds the count in the instruction
            if (opcode == -71) return code[offset + 3] & 0xff;

            int index = ((code[offset + 1] & 0xff) << 8) + (code[offset + 2] & 0xff);
            Descriptor descriptor = pool.getRefDescriptor(index);

            int count = 0;
            // Starts at 1 to step over the opening parenthesis.
            int i = 1;
            while (true) {
                switch (descriptor.charAt(i)) {

                    case 'Z':
                    case 'B':
                    case 'C':
                    case 'S':
                    case 'I':
                    case 'F':
                        count++;
                        break;

                    case 'J':
                    case 'D':
                        count += 2;
                        break;

                    // An array is one reference whatever its element type: skip the extra
                    // dimensions, then the class name if the element is an object.
                    case '[':
                        count++;
                        while (descriptor.charAt(++i) == '[') ;
                        if (descriptor.charAt(i) == 'L') {
                            while (descriptor.charAt(++i) != ';') ;
                        }
                        break;

                    case 'L':
                        count++;
                        while (descriptor.charAt(++i) != ';') ;
                        break;

                    case ')':
                        // every invocation except invokestatic also takes the target object
                        if (opcode != -72) count++;
                        return count;

                    // Any other character before the closing parenthesis means a malformed
                    // descriptor.
                    default:
                        throw Logger.newInternalException("Bad class file format.");
                }
                i++;
            }
        }

        /**
         * Reads the return type after the last ')': V gives 0, J or D give 2, and any other type
         * gives 1. A descriptor with no ')' is rejected.
         */
        public int getPops(byte[] code, int offset, ConstantPool pool) {
            int index = ((code[offset + 1] & 0xff) << 8) + (code[offset + 2] & 0xff);
            Descriptor descriptor = pool.getRefDescriptor(index);
            index = descriptor.lastIndexOf(')');
            if (index < 0) {
                throw Logger.newInternalException("Bad class file format.");
            }
            switch (descriptor.charAt(index + 1)) {
                case 'V':
                    return 0;

                case 'D':
                case 'J':
                    return 2;

                default:
                    return 1;
            }
        }
    }

    /**
     * Extended instruction opcode.
     */
    final static class WideOpcode extends OpcodeInfo {

        WideOpcode() {
            // Size 0 is a placeholder; getSize reads the modified opcode that follows the prefix.
            super((byte) -60, 0, 0, 0);
            isJump = true;
            isVariable = true;
            isFlow = true;
        }

        /**
         * The length counts the prefix, the modified opcode and its widened operands: 1 + 1 + 2 =
         * 4 for loads and stores, and 1 + 1 + 2 + 2 = 6 for iinc.
         */
        public int getSize(byte[] code, int offset) {
            // wide iinc is longer than the other wide instructions
            return ((code[offset + 1] & 0xff) == 0x84) ? 6 : 4;
        }

        /**
         * Looks up the handler of the modified opcode at offset + 1 in descriptors and passes it
         * the wide instruction's own offset; the next two methods delegate the same way.
         */
        public int getPushes(byte[] code, int offset, ConstantPool pool) {
            int i = code[offset + 1] & 0xff;
            return descriptors[i].getPushes(code, offset, pool);
        }

        public int getPops(byte[] code, int offset, ConstantPool pool) {
            int i = code[offset + 1] & 0xff;
            return descriptors[i].getPops(code, offset, pool);
        }

        public int getTargetCount(byte[] code, int offset) {
            int i = code[offset + 1] & 0xff;
            return descriptors[i].getTargetCount(code, offset);
        }

        /**
         * If the modified opcode's handler lists no targets, the only successor is the instruction
         * after the whole wide form, which is placed in scratchTargets.
         */
        public int[] getTargets(byte[] code, int offset) {
            int i = code[offset + 1] & 0xff;
            int[] targets = descriptors[i].getTargets(code, offset);
            if (targets == null) {
                targets = scratchTargets;
                targets[0] = offset + getSize(code, offset);
            }
            return targets;
        }
    }

    /**
     * Variable-sized opcode.
     */
    static abstract class AbstractSwitchOpcode extends ShortJumpOpcode {

        /**
         * Size -9999 is a placeholder that both concrete switch classes replace with a computed
         * getSize; pushes is 1 and pops 0 for every switch.
         */
        AbstractSwitchOpcode(byte opcode) {
            super(opcode, -9999, 1, 0);
        }

        public boolean isSwitch() {
            return true;
        }
    }

    /**
     * Switch opcode with match/offset pairs (lookupswitch).
     */
    final static class TableSwitchOpcode extends AbstractSwitchOpcode {

        TableSwitchOpcode() {
            super((byte) -85);
        }

        /**
         * skip covers the opcode byte plus the padding that aligns the operands to a multiple of
         * four. After it come the default and the pair count (8 bytes), then 8 bytes per
         * match/offset pair. At offset 13, skip is 3, and two pairs give 3 + 8 + 16 = 27.
         */
        public int getSize(byte[] code, int offset) {
            int skip = 4 - offset % 4;
            int pairCount = DataBuffer.readInt(code, offset + skip + 4);
            return skip + 8 + 8 * pairCount;
        }

        /**
         * One target per pair plus the default.
         */
        public int getTargetCount(byte[] code, int offset) {
            int skip = 4 - offset % 4;
            return DataBuffer.readInt(code, offset + skip + 4) + 1;
        }

        /**
         * Slot 0 of the result is the default and the later slots follow pair order, each stored
         * value being relative to the switch's own offset. position + 12 is the offset half of the
         * first pair, after the default (4 bytes), the count (4) and the first match value (4).
         */
        public int[] getTargets(byte[] code, int offset) {
            int position = offset + (4 - offset % 4);

            int pairCount = DataBuffer.readInt(code, position + 4);
            int[] targets = new int[pairCount + 1];

            // Read default target
            targets[0] = offset + DataBuffer.readInt(code, position);

            // Read cases (offset part of each pair)
            position += 12;
            for (int i = 1; i <= pairCount; i++) {
                targets[i] = offset + DataBuffer.readInt(code, position);
                position += 8;
            }
            return targets;
        }

        /**
         * Patches the default and then each pair's offset half, moving 8 bytes per pair so the
         * match values are left as they are.
         */
        public void fixTargets(byte[] code, int offset, int[] targets, int[] indexMap) {
            int position = offset + (4 - offset % 4);

            int pairCount = DataBuffer.readInt(code, position + 4);

            // Fix default target
            fixTarget32(code, offset, position, targets, indexMap);

            // Fix cases (offset part of each pair)
            position += 12;
            int step = 8;
            for (int i = 1; i <= pairCount; i++) {
                fixTarget32(code, offset, position, targets, indexMap);
                position += step;
            }
        }
    }

    /**
     * Switch opcode with a low..high range of offsets (tableswitch).
     */
    final static class LookupSwitchOpcode extends AbstractSwitchOpcode {

        LookupSwitchOpcode() {
            super((byte) -86);
        }

        /**
         * The operands after skip are the default, low and high (3 words) plus one offset per
         * value from low to high, giving high - low + 4 words. With offset 0 (skip 4), low 1 and
         * high 3, that is (3 - 1 + 4) * 4 + 4 = 28.
         */
        public int getSize(byte[] code, int offset) {
            int skip = 4 - offset % 4;
            int position = offset + skip;
            int low = DataBuffer.readInt(code, position + 4);
            return (DataBuffer.readInt(code, position + 8) - low + 4) * 4 + skip;
        }

        /**
         * Entries for low through high plus the default; low 1 and high 3 give 4.
         */
        public int getTargetCount(byte[] code, int offset) {
            int position = offset + (4 - offset % 4);
            int low = DataBuffer.readInt(code, position + 4);
            int high = DataBuffer.readInt(code, position + 8);
            return high - low + 2;
        }

        /**
         * Offsets are packed one word apart starting at position + 12, right after the default,
         * low and high, so entry i of the result holds the case for value low + i - 1.
         */
        public int[] getTargets(byte[] code, int offset) {
            int position = offset + (4 - offset % 4);

            int low = DataBuffer.readInt(code, position + 4);
            int high = DataBuffer.readInt(code, position + 8);
            int size = high - low + 2;
            int[] targets = new int[size];

            // Read default target
            targets[0] = offset + DataBuffer.readInt(code, position);

            // Read cases
            position += 12;
            for (int i = 1; i < size; i++) {
                targets[i] = offset + DataBuffer.readInt(code, position);
                position += 4;
            }
            return targets;
        }

        /**
         * Same walk as getTargets, patching each 4-byte offset in place against the switch's own
         * offset.
         */
        public void fixTargets(byte[] code, int offset, int[] targets, int[] indexMap) {
            int position = offset + (4 - offset % 4);

            int low = DataBuffer.readInt(code, position + 4);
            int high = DataBuffer.readInt(code, position + 8);
            int size = high - low + 2;

            // Fix default target
            fixTarget32(code, offset, position, targets, indexMap);

            // Fix cases
            position += 12;
            int step = 4;
            for (int i = 1; i < size; i++) {
                fixTarget32(code, offset, position, targets, indexMap);
                position += step;
            }
        }
    }

    /**
     * Multi-dimensional array creation opcode (multianewarray).
     */
    final static class IincOpcode extends OpcodeInfo {

        /**
         * Fixed size 4 with pops 1; the -9999 pushes placeholder is replaced by the getPushes
         * override.
         */
        IincOpcode() {
            super((byte) -59, 4, -9999, 1);
        }

        /**
         * Reads the count byte as unsigned, so any value from 0 to 255.
         */
        public int getPushes(byte[] code, int offset, ConstantPool pool) {
            // number of dimensions
            return code[offset + 3] & 0xff;
        }
    }

}
