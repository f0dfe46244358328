package com.fenvedex;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The Code attribute of a method: limits, byte code, exception table and the attributes nested in
 * it. It is read from the raw attribute of a method, or built for a new method, and is written
 * out from its fields. After a rewrite by ByteCodeEditor it relocates the branch offsets, the
 * exception table, the line numbers and the local variable ranges to the new code.
 */
public final class CodeAttributeWriter {

    private final ObjectBlock owner;
    private final ConstantPool pool;
    private int maxStack;
    private int maxLocals;
    private byte[] code;
    /** start_pc, end_pc, handler_pc, catch_type per entry. */
    private int[] handlers = new int[0];
    /** The nested attributes: name index (Integer) and body (byte[]) pairs. */
    private List attributes = new ArrayList(4);

    CodeAttributeWriter(ObjectBlock owner, int maxStack, int maxLocals, byte[] code) {
        this.owner = owner;
        this.pool = owner.getConstantPool();
        this.maxStack = maxStack;
        this.maxLocals = maxLocals;
        this.code = code;
        // Puts the attribute name into the constant pool; writeTo asks for its index again.
        pool.addCode();
    }

    CodeAttributeWriter(ObjectBlock owner, RawRecord chunk) {
        this.owner = owner;
        this.pool = owner.getConstantPool();
        byte[] b = chunk.bytes;
        // Skips the attribute name index (u2) and attribute length (u4) that precede max_stack.
        int p = chunk.start + 6;
        maxStack = u2(b, p);
        maxLocals = u2(b, p + 2);
        // code_length is a 4-byte value, unlike the other counts.
        int length = ConstantPool.readInt(b, p + 4);
        p += 8;
        code = new byte[length];
        System.arraycopy(b, p, code, 0, length);
        p += length;
        int n = u2(b, p);
        p += 2;
        handlers = new int[n * 4];
        // Each exception table entry is four u2 values.
        for (int i = 0; i < n * 4; i++, p += 2)
            handlers[i] = u2(b, p);
        n = u2(b, p);
        p += 2;
        while (n-- > 0) {
            int name = u2(b, p);
            // A nested attribute is a u2 name index, a u4 length, then that many body bytes.
            byte[] body = new byte[ConstantPool.readInt(b, p + 2)];
            System.arraycopy(b, p + 6, body, 0, body.length);
            p += 6 + body.length;
            attributes.add(new Integer(name));
            attributes.add(body);
        }
    }

    private static int u2(byte[] b, int p) {
        // Big-endian unsigned 16-bit value, 0 to 65535.
        return ((b[p] & 0xFF) << 8) + (b[p + 1] & 0xFF);
    }

    private static void put2(byte[] b, int p, int v) {
        b[p] = (byte) (v >> 8);
        b[p + 1] = (byte) v;
    }

    public byte[] getCode() {
        return code;
    }

    /**
     * Returns the same array as getCode, not the encoded attribute.
     */
    public byte[] getBytes() {
        return code;
    }

    public void setCode(byte[] code) {
        this.code = code;
        markModified();
    }

    /**
     * The method is then written from its fields instead of being copied as it was read.
     */
    public void markModified() {
        owner.markModified();
    }

    public int getHandlerCount() {
        return handlers.length / 4;
    }

    public int getHandlerOffset(int i) {
        return handlers[i * 4 + 2];
    }

    public void addExceptionEntry(int start, int end, int handler, int catchType) {
        int[] grown = new int[handlers.length + 4];
        System.arraycopy(handlers, 0, grown, 0, handlers.length);
        grown[handlers.length] = start;
        grown[handlers.length + 1] = end;
        grown[handlers.length + 2] = handler;
        grown[handlers.length + 3] = catchType;
        handlers = grown;
        markModified();
    }

    /**
     * The limits only grow: code added to a method must not lower what its old code needs.
     */
    public void setMaxStack(int maxStack) {
        if (maxStack > this.maxStack) this.maxStack = maxStack;
    }

    public void setMaxLocals(int maxLocals) {
        if (maxLocals > this.maxLocals) this.maxLocals = maxLocals;
    }

    public int stackSize() {
        return maxStack;
    }

    public int stackDepth() {
        return maxLocals;
    }

    /**
     * Reserves slots for new local variables and returns the first of them.
     */
    public int allocLocal(int slots) {
        // New slots start at the old limit, e.g. maxLocals 3 and allocLocal(2) return 3 and raise
        // maxLocals to 5; long and double need two slots.
        int first = maxLocals;
        maxLocals += slots;
        return first;
    }

    public void finish() {
        markModified();
    }

    /**
     * Fixes the branches of the old instructions, which were copied to new offsets, and moves the
     * exception table. oldToNew maps old offsets to new ones and newToOld the reverse (-1 where new
     * bytes were inserted).
     */
    void relocate(int[] oldToNew, int[] newToOld, int count, OpcodeInfo[] instructions, int[] indexToOffset) {
        // Walks the new code; bytes with -1 in newToOld are inserted code and are skipped.
        // binarySearch needs the first count entries of indexToOffset sorted ascending, and
        // matches only the start of an old instruction.
        for (int p = 0; p < code.length; p++) {
            int old = newToOld[p];
            if (old < 0) continue;
            int i = java.util.Arrays.binarySearch(indexToOffset, 0, count, old);
            if (i >= 0 && instructions[i].isJump)
                instructions[i].fixTargets(code, p, oldToNew, newToOld);
        }
        for (int i = 0; i < handlers.length; i += 4) {
            // end_pc is exclusive and may equal the old code length, so oldToNew needs an entry
            // for that offset. catch_type at i + 3 is a pool index and is kept.
            handlers[i] = oldToNew[handlers[i]];
            handlers[i + 1] = oldToNew[handlers[i + 1]];
            handlers[i + 2] = oldToNew[handlers[i + 2]];
        }
    }

    private byte[] findAttribute(String name) {
        for (int i = 0; i < attributes.size(); i += 2) {
            int index = ((Integer) attributes.get(i)).intValue();
            if (pool.getUtf8(index).toString().equals(name)) return (byte[]) attributes.get(i + 1);
        }
        return null;
    }

    void remapLineNumbers(int[] oldToNew) {
        byte[] table = findAttribute("LineNumberTable");
        if (table == null) return;
        // Entries are start_pc and line_number, two bytes each; only start_pc moves.
        for (int n = u2(table, 0), p = 2; n-- > 0; p += 4)
            put2(table, p, oldToNew[u2(table, p)]);
    }

    void remapLocalVariables(int[] oldToNew) {
        remapRanges(findAttribute("LocalVariableTable"), oldToNew);
        remapRanges(findAttribute("LocalVariableTypeTable"), oldToNew);
    }

    private void remapRanges(byte[] table, int[] oldToNew) {
        if (table == null) return;
        for (int n = u2(table, 0), p = 2; n-- > 0; p += 10) {
            int start = u2(table, p);
            // Entries are 10 bytes: start_pc, length, name, descriptor, index. Length is
            // recomputed from the moved ends, e.g. start 4 length 6 with 4 to 7 and 10 to 15 gives
            // length 8.
            int end = start + u2(table, p + 2);
            int newStart = oldToNew[start];
            put2(table, p, newStart);
            put2(table, p + 2, oldToNew[end] - newStart);
        }
    }

    /**
     * The frames of the old code no longer match the new offsets. They are dropped: a class with
     * rewritten code is written with a version that the JVM verifies without them.
     */
    void remapStackMap(int[] oldToNew) {
        // Walks backwards so removing a pair does not shift the pairs still to be visited.
        for (int i = attributes.size() - 2; i >= 0; i -= 2) {
            String name = pool.getUtf8(((Integer) attributes.get(i)).intValue()).toString();
            if (name.equals("StackMapTable") || name.equals("StackMap")) {
                attributes.remove(i + 1);
                attributes.remove(i);
            }
        }
    }

    public void writeTo(DataOutputStream out) throws IOException {
        // 12 is max_stack, max_locals, code_length, exception table count and attribute count (2 +
        // 2 + 4 + 2 + 2). Each handler entry adds 8 bytes, and the 6-byte header is not counted.
        int length = 12 + code.length + 2 * handlers.length;
        for (int i = 1; i < attributes.size(); i += 2)
            length += 6 + ((byte[]) attributes.get(i)).length;
        out.writeShort(pool.addCode());
        out.writeInt(length);
        out.writeShort(maxStack);
        out.writeShort(maxLocals);
        out.writeInt(code.length);
        out.write(code);
        out.writeShort(handlers.length / 4);
        for (int i = 0; i < handlers.length; i++)
            out.writeShort(handlers[i]);
        out.writeShort(attributes.size() / 2);
        for (int i = 0; i < attributes.size(); i += 2) {
            byte[] body = (byte[]) attributes.get(i + 1);
            out.writeShort(((Integer) attributes.get(i)).intValue());
            out.writeInt(body.length);
            out.write(body);
        }
    }
}
