/*
 * Holds one long with a separate null flag that every setter of a value clears. Values come in
 * through set, reflection, arrays, a DataBuffer or a data stream; arithmetic and comparison read
 * the operands' long values and leave the result here.
 */
package com.fenvedex;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;

/**
 * A long value (type 5) with a separate null flag.
 */
final class LongValue extends Field2 {
	private long value;
	private boolean isNull;

	public int typeId() {
		return 5;
	}

	public void set(Object obj) {
		if (obj == null) {
			isNull = true;
		} else {
			// A Character is taken by its char code; any other non-null value must be a Number and
			// is narrowed by longValue.
			value = (obj instanceof Character) ? ((Character) obj).charValue() : ((Number) obj).longValue();
			isNull = false;
		}
	}

	public Object get() {
		return isNull ? null : Long.valueOf(value);
	}

	public boolean isNull() {
		return isNull;
	}

	public int intValue() {
		return (int) value;
	}

	public long longValue() {
		return value;
	}

	public float floatValue() {
		return value;
	}

	public double doubleValue() {
		return value;
	}

	public void applyArithmetic(int op, Field2 left, Field2 right) {
		long a = left.longValue(), b = right.longValue();
		switch (op) {
		// Long arithmetic wraps on overflow and division truncates toward zero: a = -7 and b = 2
		// give -3 for 13 and -1 for 14, and a b of zero throws ArithmeticException for both.
		case 12:
			value = a * b;
			break;
		case 13:
			value = a / b;
			break;
		case 14:
			value = a % b;
			break;
		case 15:
			value = a + b;
			break;
		case 16:
			value = a - b;
			break;
		default:
			throw Logger.newInternalException();
		}
		isNull = false;
	}

	public void applyUnary(int op, Field2 operand) {
		long v = operand.longValue();
		// The codes match the binary ones where they overlap: 16 subtracts there and negates here,
		// and 15 adds there and keeps the value here.
		if (op == 16) {
			value = -v;
		} else if (op == 18) {
			value = ~v;
		} else if (op == 15) {
			value = v;
		} else {
			throw Logger.newInternalException();
		}
		isNull = false;
	}

	public boolean evalCompare(int op, Field2 other) {
		if (!isNull && !other.isNull()) {
			switch (other.typeId()) {
			case 1:
			case 2:
			case 3:
			case 4:
			case 5:
				long o = other.longValue();
				// Types 1 to 5 compare exactly on their long values; 6 and 7 compare as doubles.
				return compareResult(op, value < o ? -1 : (value == o ? 0 : 1));
			case 6:
			case 7:
				return compareResult(op, Double.compare(value, other.doubleValue()));
			default:
				// BigInteger and BigDecimal compare from their side, mirrored
				return other.evalCompare(BinaryOperation.flipOperation(op, false), this);
			}
		}
		// Reached when either side is null; compareRef then works on the boxed values, with null
		// from get.
		return compareRef(op, get(), other.get());
	}

	public void readField(Object pc, Field field) throws IllegalAccessException {
		if (field.getType().isPrimitive()) {
			value = field.getLong(pc);
			isNull = false;
		} else {
			set(field.get(pc));
		}
	}

	public void writeTo(DataBuffer buffer) {
		// Written in the variable-length signed form; getSize gives its byte count, and readFrom
		// and skipValue read it back.
		writeSigned(buffer, value);
	}

	public void readFrom(DataBuffer buffer) {
		value = readVarLong(buffer);
		isNull = false;
	}

	public void readValue(DataBuffer buffer) {
		// Reads a fixed-width long, unlike the variable-length form that readFrom reads.
		value = buffer.readLong();
		isNull = false;
	}

	public void skipValue(DataBuffer buffer) {
		skipVarLong(buffer);
	}

	public int getSize() {
		return varLongSize(value);
	}

	public int compare(DataBuffer buffer) {
		long other = readVarLong(buffer);
		return value < other ? -1 : (value == other ? 0 : 1);
	}

	public Class getType() {
		return Long.TYPE;
	}

	public void storeInArray(Object array, int index) {
		((long[]) array)[index] = value;
	}

	public void loadFromArray(Object array, int index) {
		value = ((long[]) array)[index];
		isNull = false;
	}

	public void writeStream(DataOutputStream stream) throws IOException {
		stream.writeLong(value);
	}

	public void readStream(DataInputStream stream) throws IOException {
		value = stream.readLong();
		isNull = false;
	}

	protected int compareValue(Field2 other) {
		long o = ((LongValue) other).value;
		return value < o ? -1 : (value == o ? 0 : 1);
	}
}
