/*
 * Holds one int-valued field together with a null flag and a cached encoded size, and implements
 * the Field2 operations on it. Those operations are setting from objects, arithmetic, comparison,
 * reflection and array access, buffer and stream encoding, and delta writes. Mutators reset
 * cachedSize to -1, and getSize recomputes it lazily from the variable-length encoding. The nested
 * ByteValue, CharValue and ShortValue classes keep the same int storage, but narrow it for
 * reflection, arrays, delta encoding and streams.
 */
package com.fenvedex;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.Array;
import java.lang.reflect.Field;

public class ExtentCounter extends Field2 {
    int value;
    boolean isNull;
    /**
     * -1 means the encoded size is unknown and getSize must recompute it. readFrom sets it to the
     * number of bytes it actually consumed.
     */
    int cachedSize;

    public int typeId() {
        return 4;
    }

    /**
     * A null argument only sets the flag and leaves value untouched. A Number is converted by
     * intValue, so 3.9 becomes 3 and a long keeps only its low 32 bits. A Character stores its
     * char code. Any other type throws ClassCastException carrying the object's text.
     */
    public void set(Object obj) {
        if (obj == null) isNull = true;
        else {
            if (obj instanceof Number) set(((Number) obj).intValue());
            else if (obj instanceof Character) set(((Character) obj).charValue());
            else throw new ClassCastException(String.valueOf(obj));
            cachedSize = -1;
            isNull = false;
        }
    }

    /**
     * Leaves isNull unchanged, which is why set(Object) clears the flag itself after calling this.
     */
    public void set(int v) {
        value = v;
        cachedSize = -1;
    }

    public Object get() {
        return (isNull ? null : new Integer(value));
    }

    public boolean isNull() {
        return isNull;
    }

    /**
     * Neither increment nor decrement touches isNull, and both wrap on overflow: Integer.MAX_VALUE
     * plus one gives Integer.MIN_VALUE.
     */
    public int increment() {
        cachedSize = -1;
        return ++value;
    }

    public int decrement() {
        cachedSize = -1;
        return --value;
    }

    /**
     * Each numeric accessor first calls checkNotNull, then widens the stored int.
     */
    public int intValue() {
        checkNotNull();
        return value;
    }

    public long longValue() {
        checkNotNull();
        return value;
    }

    public float floatValue() {
        checkNotNull();
        return value;
    }

    public double doubleValue() {
        checkNotNull();
        return value;
    }

    /**
     * Op 12 multiplies, 13 divides, 14 takes the remainder, 15 adds and 16 subtracts, all in int
     * arithmetic that wraps on overflow. For example, 7 op 13 2 gives 3, and -7 op 14 2 gives -1.
     * Division or remainder by zero throws ArithmeticException.
     */
    public void applyArithmetic(int op, Field2 v1, Field2 v2) {
        int u1 = v1.intValue();
        int u2 = v2.intValue();
        cachedSize = -1;
        switch (op) {
            case 12: value = u1 * u2; break;
            case 13: value = u1 / u2; break;
            case 14: value = u1 % u2; break;
            case 15: value = u1 + u2; break;
            case 16: value = u1 - u2; break;
            default : throw Logger.newInternalException();
        }
    }

    /**
     * 16 negates and 18 takes the bitwise complement. 15 copies the operand's value. Negating
     * Integer.MIN_VALUE gives Integer.MIN_VALUE.
     */
    public void applyUnary(int op, Field2 v) {
        cachedSize = -1;
        if (op == 16) value = -v.intValue();
        else if (op == 18) value = ~v.intValue();
        else if (op == 15) value = v.intValue();
        else throw Logger.newInternalException();
    }

    /**
     * Compares the raw value against v.intValue() with ops 6 to 11 (==, !=, <, <=, >, >=). This
     * instance's null flag is not consulted.
     */
    public boolean evalCompare(int op, Field2 v) {
        int u = value;
        int vu = v.intValue();
        switch (op) {
            case 6:  return (u == vu);
            case 7:  return (u != vu);
            case 8:  return (u <  vu);
            case 9:  return (u <= vu);
            case 10: return (u >  vu);
            case 11: return (u >= vu);
            default: throw Logger.newInternalException();
        }
    }

    /**
     * For a boxed field, a null field value sets the null flag.
     */
    public void readField(Object ref, Field field)
            throws IllegalAccessException {
        if (field.getType().isPrimitive()) value = field.getInt(ref);
        else set(field.get(ref));
    }

    /**
     * Stores the length of any array, primitive or object, as the value.
     */
    public void loadArrayLength(Object ref) {
        value = Array.getLength(ref);
    }

    /**
     * A null is written as the single byte 64, which is why getSize gives 1 for a null. Otherwise
     * the signed variable-length form is written.
     */
    public void writeTo(DataBuffer buf) {
        if (isNull) buf.writeByte(64);
        else writeSigned(buf, value);
    }

    /**
     * Reads either the null marker or a variable-length value, and records the bytes consumed as
     * the cached size, so getSize needs no recomputation afterwards.
     */
    public void readFrom(DataBuffer buf) {
        int pos = buf.getPosition();
        if (buf.peek() == 64) {
            buf.advance(1);
            isNull = true;
        } else {
            value = (int) readVarLong(buf);
            isNull = false;
        }
        cachedSize = buf.getPosition() - pos;
    }

    public void skipValue(DataBuffer buf) {
        skipVarLong(buf);
    }

    /**
     * For example, after set(5) the size is recomputed from varLongSize(5) on the next call and
     * then reused until the value changes.
     */
    public int getSize() {
        if (cachedSize < 0) {
            if (isNull) cachedSize = 1;
            else cachedSize = varLongSize(value);
        }
        return cachedSize;
    }

    /**
     * Consumes one stored value and orders this field against it, with null lowest. Both null
     * gives 0, this non-null against a stored null gives 1, and this null against a stored number
     * gives -1. Otherwise the numbers are compared, so a value of 3 against a stored 5 gives -1.
     */
    public int compare(DataBuffer buf) {
        if (buf.peek() == 64) {
            buf.advance(1);
            return (isNull ? 0 : 1);
        } else {
            int v = (int) readVarLong(buf);
            return (isNull || value < v ? -1 : (value == v ? 0 : 1));
        }
    }

    /**
     * Writes the base field's value as a packed int; this field's own value is not used. readValue
     * reads the same form back.
     */
    public void writeDelta(Field2 base, DataBuffer buf) {
        buf.writePackedInt(base.intValue());
    }

    public void readValue(DataBuffer buf) {
        value = buf.readPackedInt();
        isNull = false;
        cachedSize = -1;
    }

    public Class getType() {
        return Integer.TYPE;
    }

    public void storeInArray(Object ref, int idx) {
        ((int[]) ref)[idx] = value;
    };
    public void loadFromArray(Object ref, int idx) {
        value = ((int[]) ref)[idx];
    }

    /**
     * Writes a fixed four-byte big-endian int. The null flag is not part of the stream form.
     */
    public void writeStream(DataOutputStream os) throws IOException {
        os.writeInt(value);
    }

    public void readStream(DataInputStream is) throws IOException {
        value = is.readInt();
    }

    /**
     * v2 must be an ExtentCounter, or this throws ClassCastException. Null flags are ignored here.
     */
    protected int compareValue(Field2 v2) {
        int u1 = value;
        int u2 = ((ExtentCounter) v2).value;
        return u1 < u2 ? -1 : (u1 > u2 ? 1 : 0);
    }


    /**
     * Stores a byte field. The delta form is one byte, so writing 300 keeps only the low eight
     * bits (44). Reading sign-extends, so byte 0xFF comes back as -1.
     */
    static final class ByteValue extends ExtentCounter {
        public int typeId() {
            return 1;
        }

        public Object get() {
            return (isNull ? null : new Byte((byte) value));
        }

        public void readField(Object ref, Field field)
                throws IllegalAccessException {
            if (field.getType().isPrimitive()) value = field.getByte(ref);
            else set(field.get(ref));
        }

        public void writeDelta(Field2 base, DataBuffer buf) {
            buf.writeByte((byte) base.intValue());
        }

        public void readValue(DataBuffer buf) {
            value = buf.readByte();
            isNull = false;
            cachedSize = -1;
        }

        public Class getType() {
            return Byte.TYPE;
        }

        /**
         * The value is cast to byte, so out-of-range ints are truncated to their low eight bits.
         */
        public void storeInArray(Object ref, int idx) {
            ((byte[]) ref)[idx] = (byte) value;
        }
        public void loadFromArray(Object ref, int idx) {
            value = ((byte[]) ref)[idx];
        }

        public void writeStream(DataOutputStream os) throws IOException {
            os.writeByte(value);
        }

        public void readStream(DataInputStream is) throws IOException {
            value = is.readByte();
        }
    }


    /**
     * Stores a char field. Values are read back unsigned, in the range 0 to 65535, and the delta
     * and stream forms are two bytes.
     */
    static final class CharValue extends ExtentCounter {
        public int typeId() {
            return 2;
        }

        public Object get() {
            return (isNull ? null : new Character((char) value));
        }

        public void readField(Object ref, Field field)
                throws IllegalAccessException {
            if (field.getType().isPrimitive()) value = field.getChar(ref);
            else set(field.get(ref));
        }

        public void writeDelta(Field2 base, DataBuffer buf) {
            buf.writeChar((char) base.intValue());
        }

        public void readValue(DataBuffer buf) {
            value = buf.readChar();
            isNull = false;
            cachedSize = -1;
        }

        public Class getType() {
            return Character.TYPE;
        }

        public void storeInArray(Object ref, int idx) {
            ((char[]) ref)[idx] = (char) value;
        }
        public void loadFromArray(Object ref, int idx) {
            value = ((char[]) ref)[idx];
        }

        public void writeStream(DataOutputStream os) throws IOException {
            os.writeChar(value);
        }

        public void readStream(DataInputStream is) throws IOException {
            value = is.readChar();
        }
    }


    /**
     * Stores a short field. The delta and stream forms are two bytes, and reading sign-extends, so
     * 0xFFFF comes back as -1.
     */
    static final class ShortValue extends ExtentCounter {
        public int typeId() {
            return 3;
        }

        public Object get() {
            return (isNull ? null : new Short((short) value));
        }

        public void readField(Object ref, Field field)
                throws IllegalAccessException {
            if (field.getType().isPrimitive()) value = field.getShort(ref);
            else set(field.get(ref));
        }

        public void writeDelta(Field2 base, DataBuffer buf) {
            buf.writeShort((short) base.intValue());
        }

        public void readValue(DataBuffer buf) {
            value = buf.readShort();
            isNull = false;
            cachedSize = -1;
        }

        public Class getType() {
            return Short.TYPE;
        }

        public void storeInArray(Object ref, int idx) {
            ((short[]) ref)[idx] = (short) value;
        }
        public void loadFromArray(Object ref, int idx) {
            value = ((short[]) ref)[idx];
        }

        public void writeStream(DataOutputStream os) throws IOException {
            os.writeShort(value);
        }

        public void readStream(DataInputStream is) throws IOException {
            value = is.readShort();
        }
    }
}
