/*
 * Holds one nullable BigInteger as a typed Field2 value (type id 8). It converts that value to
 * other numeric forms, computes it from arithmetic and unary operators, compares it with other
 * fields, and moves it to and from a DataBuffer, arrays and data streams. In the buffer a null is
 * one zero byte and any other value is the BigInteger's two's-complement bytes passed to
 * writeBytes. size holds the encoded length: set() leaves it unknown (-1) for a non-null value,
 * and only readValue or a null read or set gives it a real count, so getSize works only after one
 * of those.
 */
package com.fenvedex;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.BigInteger;

final class BigIntegerValue extends Field2 {
	private transient BigInteger bigValue;
	private int size;

	public int typeId() {
		return 8;
	}

	public void set(Object value) {
		bigValue = (BigInteger)value;
		// A null encodes as one byte, so its size is known at once; a non-null byte count is not
		// computed here, and -1 marks it unknown until readValue runs.
		size = bigValue == null ? 1 : -1;
	}

	public Object get() {
		return bigValue;
	}

	public boolean isNull() {
		return bigValue == null;
	}

	public int intValue() {
		// Narrowing keeps the low-order bits as BigInteger does, e.g. 2^32+5 gives 5; a null value
		// throws NullPointerException.
		return bigValue.intValue();
	}

	public long longValue() {
		return bigValue.longValue();
	}

	public float floatValue() {
		return bigValue.floatValue();
	}

	public double doubleValue() {
		return bigValue.doubleValue();
	}

	public BigInteger toBigInteger() {
		return bigValue;
	}

	public BigDecimal toBigDecimal() {
		return new BigDecimal(bigValue);
	}

	public void applyArithmetic(int op, Field2 left, Field2 right) {
		// Both operands go through their own toBigInteger, so the operation is done in integer
		// arithmetic. divide truncates toward zero and mod is never negative, e.g. -7 and 2 give
		// -3 and 1. A zero divisor throws ArithmeticException, and mod also throws for a negative
		// one.
		BigInteger leftInt = left.toBigInteger();
		BigInteger rightInt = right.toBigInteger();

		switch (op) {
		case 12:
			bigValue = leftInt.multiply(rightInt);
			break;
		case 13:
			bigValue = leftInt.divide(rightInt);
			break;
		case 14:
			bigValue = leftInt.mod(rightInt);
			break;
		case 15:
			bigValue = leftInt.add(rightInt);
			break;
		case 16:
			bigValue = leftInt.subtract(rightInt);
			break;
		default:
			throw Logger.newInternalException();
		}
	}

	public void applyUnary(int op, Field2 operand) {
		// Op 15 copies the operand's value; any op other than 15, 16 or 18 is rejected.
		if (op == 16) {
			bigValue = operand.toBigInteger().negate();
		} else if (op == 18) {
			// not() is the bitwise complement, equal to -x-1, e.g. 5 becomes -6.
			bigValue = operand.toBigInteger().not();
		} else if (op == 15) {
			bigValue = operand.toBigInteger();
		} else {
			throw Logger.newInternalException();
		}
	}

	/**
	 * Perform a comparison operation with a given Field.
	 * @param op a comparison operator
	 * @param other another Field
	 * @return the result of the comparison
	 */
	public boolean evalCompare(int op, Field2 other) {
		// If either side is null, compareRef compares them as references instead of as numbers.
		if (bigValue != null && !other.isNull()) {
			switch (other.typeId()) {
				case 1:
				case 2:
				case 3:
				case 4:
				case 5: // integral types
					return compareResult(op, bigValue.compareTo(BigInteger.valueOf(other.longValue())));
				case 6:
				case 7: // floating point types
					// A double converts to BigDecimal exactly, so the comparison is against the
					// double's exact binary value and not a rounded decimal.
					return compareResult(op, new BigDecimal(bigValue).compareTo(
						new BigDecimal(other.doubleValue())));
				case 8: // TYPE_BIGINTEGER
					return compareResult(op, bigValue.compareTo((BigInteger)other.get()));
				case 9: // TYPE_BIGDECIMAL
					return compareResult(op, new BigDecimal(bigValue).compareTo((BigDecimal)other.get()));
			}
		} else {
			return compareRef(op, bigValue, other.get());
		}
		// Type ids outside 1 to 9 fall back to the superclass comparison.
		return super.evalCompare(op, other);
	}

	public void writeTo(DataBuffer buffer) {
		// readFrom and compare treat a leading zero byte in the buffer as this null marker.
		if (bigValue == null) {
			buffer.writeByte(0);
		} else {
			buffer.writeBytes(bigValue.toByteArray());
		}
	}

	public void readFrom(DataBuffer buffer) {
		if (buffer.peek() == 0) {
			buffer.advance(1);
			bigValue = null;
			size = 1;
		} else {
			readValue(buffer);
		}
	}

	public void skipValue(DataBuffer buffer) {
		buffer.skipBytes();
	}

	public int getSize() {
		if (size < 0) {
			throw Logger.newInternalException();
		}
		return size;
	}

	/**
	 * Returns 0 when both values are null, 1 when only the buffer's is null and -1 when only this
	 * one is null. A non-null buffer value is read before that check, so the position always ends
	 * past the value.
	 */
	public int compare(DataBuffer buffer) {
		if (buffer.peek() == 0) {
			buffer.advance(1);
			return bigValue == null ? 0 : 1;
		}
		BigInteger other = new BigInteger(buffer.readBytes());
		if (bigValue == null) return -1;
		return bigValue.compareTo(other);
	}

	public void readValue(DataBuffer buffer) {
		int start = buffer.getPosition();
		bigValue = new BigInteger(buffer.readBytes());
		// The size is the position difference, so it counts every byte readBytes consumed.
		size = buffer.getPosition() - start;
	}

	public Class getType() {
		// The Class is looked up by name on first use, then served from the static cache.
		return cachedBigIntegerClass == null ? 
			(cachedBigIntegerClass = loadClass("java.math.BigInteger")) : cachedBigIntegerClass;
	}

	public void storeInArray(Object array, int index) {
		((BigInteger[])array)[index] = bigValue;
	}

	public void loadFromArray(Object array, int index) {
		bigValue = ((BigInteger[])array)[index];
	}

	public void writeStream(DataOutputStream stream) throws IOException {
		// The stream form is decimal text written with writeUTF, unlike the binary buffer form,
		// and it requires a non-null value.
		stream.writeUTF(bigValue.toString());
	}

	public void readStream(DataInputStream stream) throws IOException {
		bigValue = new BigInteger(stream.readUTF());
	}

	protected int compareValue(Field2 other) {
		// The other field must be a BigIntegerValue with a non-null value; otherwise the cast or
		// compareTo throws.
		return bigValue.compareTo(((BigIntegerValue)other).bigValue);
	}

	static Class loadClass(String name) {
		try {
			return Class.forName(name);
		} catch (ClassNotFoundException e) {
			// A missing class is rethrown as an Error, so callers handle no checked exception.
			throw new NoClassDefFoundError(e.getMessage());
		}
	}

	static Class cachedBigIntegerClass;
}
