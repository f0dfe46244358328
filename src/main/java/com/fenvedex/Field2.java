package com.fenvedex;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.math.BigInteger;

/**
 * The base class of a single field of any type.
 * <P>
 * Fields support operations for assignment, evaluation and comparison. This base class is also used as the value of
 * type 16, which is never null and has no content.
 * 
 */
public class Field2 implements Cloneable, Scannable, Combinable {

	//
	//
	// Factory
	//
	//

	public static Field2 createForField(ClassMetaBase f) {
		final Field2 field = createByType(f.getTypeCode());

		// object fields and fields declared as java.lang.Object compare references by identity
		if (f instanceof ClassMeta || (objectClass == null ? (objectClass = classForName("java.lang.Object")) : objectClass) == f.getJavaClass()) {
			((ObjectRef2) field).forceIdentity = true;
		}

		return field;
	}

	public static Field2 createByType(int typeId) {
		switch (typeId) {
		case 1:
			return new ExtentCounter.ByteValue();
		case 2:
			return new ExtentCounter.CharValue();
		case 3:
			return new ExtentCounter.ShortValue();
		case 4:
			return new ExtentCounter();
		case 5:
			return new LongValue();
		case 6:
			return new FloatValue();
		case 7:
			return new DoubleValue();
		case 8:
			return new BigIntegerValue();
		case 9:
			return new DecimalValue();
		case 10:
			return new IndexKey();
		case 11:
			return new DateValue();
		case 12:
			return new BooleanField();
		case 13:
		// Both reference type codes share one implementation.
		case 14:
			return new ObjectRef2();
		case 15:
			return new IndexResult();
		case 16:
			return new Field2();
		default:
			throw Logger.newInternalException();
		}
	}

	/**
	 * Returns a copy of this field value.
	 */
	public Field2 newInstance() {
		try {
			// Shallow copy: referenced values such as BigDecimal instances are shared with the
			// original.
			return (Field2) clone();
		} catch (CloneNotSupportedException e) {
			throw Logger.newInternalException();
		}
	}

	//
	//
	// Basic Attributes
	//
	//

	/**
	 * Type ID of the value.
	 */
	public int typeId() {
		return 16;
	}

	public void set(Object value) {
	}

	public Object get() {
		return null;
	}

	public boolean isNull() {
		return false;
	}

	void checkNotNull() {
		if (isNull())
			throw new NullPointerException();
	}

	//
	//
	// Type Conversions
	//
	//

	public int intValue() {
		throw Logger.newInternalException();
	}

	public long longValue() {
		throw Logger.newInternalException();
	}

	public float floatValue() {
		throw Logger.newInternalException();
	}

	public double doubleValue() {
		throw Logger.newInternalException();
	}

	public BigInteger toBigInteger() {
		return new BigInteger(Long.toString(longValue()));
	}

	public BigDecimal toBigDecimal() {
		// Exact binary expansion: 0.1 becomes
		// 0.1000000000000000055511151231257827021181583404541015625.
		return new BigDecimal(doubleValue());
	}

	//
	//
	// Arithmetic Computation
	//
	//

	public void applyArithmetic(final int op, final Field2 leftValue, final Field2 rightValue) {
		throw Logger.newInternalException();
	}

	public void applyUnary(final int op, final Field2 value) {
		throw Logger.newInternalException();
	}

	//
	//
	// Evaluation
	//
	//

	public boolean evalCompare(final int op, final Field2 value) {
		throw Logger.newInternalException();
	}

	public void readField(Object pc, Field field) throws IllegalAccessException {
		set(field.get(pc));
	}

	// Assuming c is the result of a comparison operation.
	protected static boolean compareResult(int op, int c) {
		switch (op) {
		case 6: // ==
			return c == 0;
		case 7: // !=
			return c != 0;
		case 8: // <
			return c < 0;
		case 9: // <=
			return c <= 0;
		case 10: // >
			return c > 0;
		case 11: // >=
			return c >= 0;
		default:
			throw Logger.newInternalException();
		}
	}

	/**
	 * Null precedes any non-null value. Two non-null values count as equal for ordering, so < and
	 * > give false, and <= and >= give true.
	 */
	protected static boolean compareRef(int op, Object value1, Object value2) {
		switch (op) {
		case 6:
			return value1 == value2;
		case 7:
			return value1 != value2;
		case 8:
			return value1 == null && value2 != null;
		case 9:
			return value1 == null || value2 != null;
		case 10:
			return value1 != null && value2 == null;
		case 11:
			return value1 != null || value2 == null;
		default:
			throw Logger.newInternalException();
		}
	}

	//
	//
	// Writing
	//
	//

	public void writeTo(final DataBuffer buffer) {
	}

	public void writeDelta(final Field2 current, final DataBuffer buffer) {
		throw Logger.newInternalException();
	}

	//
	//
	// Reading
	//
	//

	public void readFrom(final DataBuffer buffer) {
	}

	public void skipValue(final DataBuffer buffer) {
		// Uses the size from the last read, so this value must have been read from the same kind
		// of entry.
		buffer.advance(getSize());
	}

	public int getSize() {
		return 0;
	}

	public int compare(final DataBuffer buffer) {
		// Consumes nothing; a subclass used with findIndex must advance past exactly one entry.
		return 0;
	}

	/**
	 * Entries from the current position up to end must be sorted ascending. Returns the start of
	 * the matching entry, or ~p for the insertion point; ~p is always negative, so p = 10 gives
	 * -11.
	 */
	public final int findIndex(final DataBuffer buffer, final int end) {
		int p;
		while ((p = buffer.getPosition()) < end) {
			int c;
			if ((c = compare(buffer)) <= 0) {
				if (c == 0)
					return p; // found
				return ~p; // insert point if key is not found
			}
		}

		return ~p; // insert point if key is not found
	}

	static void writeSigned(final DataBuffer buffer, final long value) {
		if (value < 0) {
			writeVarLong(buffer, -value, 64); // 64 = the bit used for sign
		} else {
			writeVarLong(buffer, value, 0);
		}
	}

	static void writeVarLong(final DataBuffer buffer, long value, final int sign) {
		int b;
		// True only for 0..63, which fits in the first byte with no continuation.
		if ((b = ((int) value) & 63) == value) { // if only 6 lower bits are used
			buffer.writeByte(sign + b);
		} else {
			// store 6 bits into first byte and add 7 bits for each continued byte:
			buffer.writeByte(128 + sign + b);
			buffer.writeContinued(value >>> 6);
		}
	}

	static long readVarLong(final DataBuffer buffer) {
		byte v = buffer.readByte();
		long r = (long) (v & 63);
		// The high bit marks continuation; bit 64 is the sign applied after reading.
		if (v < 0)
			r = buffer.readContinued(r, 6);

		return (v & 64) != 0 ? -r : r;
	}

	static void skipVarLong(final DataBuffer buffer) {
		// Each continued byte must have its high bit set, except the last.
		while (buffer.readByte() < 0)
			; // no-op
	}

	/**
	 * For example, 63 needs 1 byte, 64 and 8191 need 2, and 8192 needs 3.
	 */
	static int varLongSize(long value) {
		int r = 1;
		if (value < 0) {
			// Long.MIN_VALUE remains negative after negation
			value = -value;
			if (value < 0)
				value = Long.MAX_VALUE;
		}
		// 6 bits in the first byte and 7 bits in each continued byte:
		long v;
		if ((v = value >> 6) != 0) {
			do
				r++;
			while ((v >>= 7) != 0);
		}

		return r;
	}

	public void readValue(final DataBuffer buffer) {
		throw Logger.newInternalException();
	}

	//
	//
	// Arrays Support
	//
	//

	public Class getType() {
		return null;
	}

	public void storeInArray(final Object list, final int index) {
		throw Logger.newInternalException();
	}

	public void loadFromArray(final Object list, final int index) {
		throw Logger.newInternalException();
	}

	//
	//
	// Marshalling
	//
	//

	public void writeStream(final DataOutputStream stream) throws IOException {
		throw Logger.newInternalException();
	}

	public void readStream(final DataInputStream stream) throws IOException {
		throw Logger.newInternalException();
	}

	//
	//
	// Object
	//
	//

	/**
	 * Compares two values; a null value precedes any non-null value.
	 */
	public final int compareTo(final Field2 other) {
		if (isNull()) {
			return other.isNull() ? 0 : -1;
		} else if (other.isNull()) {
			return 1;
		}

		return compareValue(other);
	}

	/**
	 * Called only when both values are non-null.
	 */
	protected int compareValue(final Field2 other) {
		return 0;
	}

	public String toString() {
		return String.valueOf(get());
	}

	//
	//
	// Utility
	//
	//

	static Class objectClass;

	static Class classForName(String name) {
		try {
			return Class.forName(name);
		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}

}
