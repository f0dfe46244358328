/*
 * Holds one BigDecimal field value, type 9, and carries it through set/get, numeric conversion,
 * arithmetic, comparison and two encodings. In a DataBuffer a null is a single 0 byte, and a
 * non-null value is the unscaled value's two's-complement bytes followed by a packed scale. A
 * DataOutputStream gets the decimal text instead. The size field records the encoded length once
 * it is known: set leaves it -1 for a non-null value until readValue measures it, and getSize
 * refuses to answer before then.
 */
package com.fenvedex;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.BigInteger;

/**
 * java.math.BigDecimal values.
 * 
 */
final class DecimalValue extends Field2 {

	private BigDecimal value;
	/**
	 * Encoded byte length: 1 for null, the bytes consumed by readValue, or -1 while unknown.
	 */
	private int size;

	DecimalValue() {
	}

	//
	//
	// Basic Attributes
	//
	//

	public int typeId() {
		return 9;
	}

	public void set(Object value) {
		// Any object is converted through its string form, so an Integer 5 becomes 5 with scale 0
		// and a Double 0.1 becomes 0.1 rather than its exact binary expansion.
		this.value = value == null ? null : new BigDecimal(value.toString());
		this.size = value == null ? 1 : -1;
	}

	public Object get() {
		return value;
	}

	public boolean isNull() {
		return value == null;
	}

	//
	//
	// Type Conversions
	//
	//

	public int intValue() {
		// BigDecimal narrowing drops the fraction and keeps only the low-order bits when the value
		// is out of range.
		return value.intValue();
	}

	public long longValue() {
		return value.longValue();
	}

	public float floatValue() {
		return value.floatValue();
	}

	public double doubleValue() {
		return value.doubleValue();
	}

	public BigInteger toBigInteger() {
		return value.toBigInteger();
	}

	public BigDecimal toBigDecimal() {
		return value;
	}

	//
	//
	// Arithmetic Computation
	//
	//

	public void applyArithmetic(final int op, final Field2 left, final Field2 right) {
		BigDecimal a = left.toBigDecimal();
		BigDecimal b = right.toBigDecimal();

		BigDecimal c;
		switch (op) {
		case 12: // *
			c = a.multiply(b);
			break;
		case 13: // /
			// keeps the scale of the dividend, rounding half up when the quotient is inexact
			c = a.divide(b, BigDecimal.ROUND_HALF_UP);
			break;
		case 14: // %
			// exact decimal remainder, taking the sign of the dividend
			c = a.subtract(a.divide(b, 0, BigDecimal.ROUND_DOWN).multiply(b));
			break;
		case 15: // +
			c = a.add(b);
			break;
		case 16: // -
			c = a.subtract(b);
			break;
		default:
			throw Logger.newInternalException();
		}

		this.value = c;
	}

	public void applyUnary(final int op, final Field2 left) {
		switch (op) {
		case 15: // unary +
			this.value = left.toBigDecimal();
			break;
		case 16: // unary -
			this.value = left.toBigDecimal().negate();
			break;
		default:
			throw Logger.newInternalException();
		}
	}

	//
	//
	// Evaluation
	//
	//

	public boolean evalCompare(final int op, final Field2 right) {
		// A null on either side is ordered by compareRef, where null sorts before any value.
		if (value == null || right.isNull())
			return compareRef(op, value, right.get());

		BigDecimal c2;
		switch (right.typeId()) {
		case 1:
		case 2:
		case 3:
		case 4:
		case 5:
			c2 = BigDecimal.valueOf(right.longValue());
			break;
		case 6:
			// Going through the string uses the shortest decimal form, so 0.1f compares equal to a
			// decimal 0.1.
			c2 = new BigDecimal(String.valueOf(right.floatValue()));
			break;
		case 7:
			c2 = new BigDecimal(String.valueOf(right.doubleValue()));
			break;
		case 8:
			c2 = new BigDecimal((BigInteger) right.get());
			break;
		case 9:
			c2 = (BigDecimal) right.get();
			break;
		default:
			// Other types go to the base method, which throws an internal exception.
			return super.evalCompare(op, right);
		}

		int c = value.compareTo(c2);
		return compareResult(op, c);
	}

	//
	//
	// Writing
	//
	//

	public void writeTo(final DataBuffer buffer) {
		if (value == null) {
			buffer.writeByte(0);
		} else {
			buffer.writeBytes(value.unscaledValue().toByteArray());
			buffer.writePackedInt(value.scale());
		}
	}

	//
	//
	// Reading
	//
	//

	public void readFrom(final DataBuffer buffer) {
		// A leading 0 byte is the null marker that writeTo writes.
		if (buffer.peek() == 0) {
			buffer.advance(1);
			value = null;
			size = 1;
		} else {
			readValue(buffer);
		}
	}

	public void skipValue(final DataBuffer buffer) {
		if (buffer.peek() == 0) {
			buffer.advance(1);
		} else {
			buffer.skipBytes();
			buffer.skipTerminatedBytes();
		}
	}

	/**
	 * This is only valid after set(null), a null read or readValue; a value just set leaves size
	 * at -1.
	 */
	public int getSize() {
		if (size < 0)
			throw Logger.newInternalException();
		return size;
	}

	public int compare(final DataBuffer buffer) {
		if (buffer.peek() == 0) {
			buffer.advance(1);
			return value == null ? 0 : 1;
		}

		// The buffered value is decoded before the null check, so the buffer always advances past
		// it; findIndex relies on this when it calls compare repeatedly.
		final BigDecimal c2 = new BigDecimal(new BigInteger(buffer.readBytes()), buffer.readSize());
		if (value == null)
			return -1;

		// For example, 1.0 against a stored 1.00 is numerically equal, and then scale 1 - 2 gives
		// -1, so the smaller scale sorts first.
		int c = value.compareTo(c2);
		if (c != 0)
			return c;

		// numerically equal values are ordered by their scale
		return value.scale() - c2.scale();
	}

	public void readValue(final DataBuffer buffer) {
		final int p = buffer.getPosition();
		value = new BigDecimal(new BigInteger(buffer.readBytes()), buffer.readSize());
		// size becomes the bytes consumed, covering the unscaled bytes plus the packed scale.
		size = buffer.getPosition() - p;
	}

	//
	//
	// Arrays Support
	//
	//

	static Class bigDecimalClass;

	public Class getType() {
		// The Class is looked up once and then cached in the static field.
		return bigDecimalClass == null ? (bigDecimalClass = classForName("java.math.BigDecimal")) : bigDecimalClass;
	}

	public void storeInArray(final Object array, final int i) {
		((BigDecimal[]) array)[i] = value;
	}

	public void loadFromArray(final Object array, final int i) {
		value = ((BigDecimal[]) array)[i];
	}

	//
	//
	// Marshalling
	//
	//

	public void writeStream(final DataOutputStream stream) throws IOException {
		// The text keeps the scale, so 1.50 reads back as 1.50 rather than 1.5.
		stream.writeUTF(value.toString());
	}

	public void readStream(final DataInputStream stream) throws IOException {
		value = new BigDecimal(stream.readUTF());
	}

	//
	//
	// Object
	//
	//

	protected int compareValue(final Field2 other) {
		// compareTo has already ruled out nulls, and other must be a DecimalValue or the cast
		// fails.
		final BigDecimal value2 = ((DecimalValue) other).value;
		int c = value.compareTo(value2);
		if (c != 0)
			return c;
		return value.scale() - value2.scale(); // see compare
	}

	//
	//
	// Utility
	//
	//

	static Class classForName(String name) {
		try {
			return Class.forName(name);
		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}

}
