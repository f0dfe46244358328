/*
 * Holds one nullable Boolean and maps it to a three-state code: 0 for null, 1 for false and 2 for
 * true. writeTo, writeStream, compare and compareValue all use this code, so these orders put null
 * before false and false before true. readFrom and readStream map the code back. readValue instead
 * reads a plain boolean, and skipValue steps over a single byte.
 */
package com.fenvedex;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;

/**
 * A boolean value (type 12), the result of every condition node; null only when set so.
 */
public final class BooleanField extends Field2 {
	private Boolean value;

	public int typeId() {
		return 12;
	}

	public void set(Object value) {
		this.value = (Boolean) value;
	}

	public void set(boolean value) {
		// Uses the shared Boolean constants rather than new instances.
		this.value = value ? Boolean.TRUE : Boolean.FALSE;
	}

	public Object get() {
		return value;
	}

	public boolean isNull() {
		return value == null;
	}

	/**
	 * A null value counts as false.
	 */
	public boolean booleanValue() {
		return value != null && value.booleanValue();
	}

	public void applyUnary(int op, Field2 operand) {
		// Only op 17 (logical not) applies to a boolean.
		if (op != 17) {
			throw Logger.newInternalException();
		}
		Boolean b = (Boolean) operand.get();
		// Negating a null operand leaves the result null.
		value = (b == null) ? null : (b.booleanValue() ? Boolean.FALSE : Boolean.TRUE);
	}

	public boolean evalCompare(int op, Field2 other) {
		Object o = other.get();
		// When both sides hold booleans they compare as 0 and 1, so false against true gives -1; a
		// null value or a non-Boolean operand goes to compareRef instead.
		if (value != null && o instanceof Boolean) {
			// false sorts before true
			int c = (value.booleanValue() ? 1 : 0) - (((Boolean) o).booleanValue() ? 1 : 0);
			return compareResult(op, c);
		}
		return compareRef(op, value, o);
	}

	public void readField(Object pc, Field field) throws IllegalAccessException {
		set(field.get(pc));
	}

	/**
	 * One byte: 0 null, 1 false, 2 true.
	 */
	public void writeTo(DataBuffer buffer) {
		buffer.writeByte(code());
	}

	public void readFrom(DataBuffer buffer) {
		int b = buffer.readByte();
		// Any byte other than 0 or 2 reads as false.
		value = (b == 0) ? null : (b == 2 ? Boolean.TRUE : Boolean.FALSE);
	}

	public void readValue(DataBuffer buffer) {
		set(buffer.readBoolean());
	}

	public void skipValue(DataBuffer buffer) {
		buffer.advance(1);
	}

	public int getSize() {
		return 1;
	}

	public int compare(DataBuffer buffer) {
		// Compares against the stored code byte, so a null value against a stored true gives 0 - 2
		// = -2.
		return code() - buffer.readByte();
	}

	private int code() {
		return (value == null) ? 0 : (value.booleanValue() ? 2 : 1);
	}

	public Class getType() {
		return Boolean.TYPE;
	}

	public void storeInArray(Object array, int index) {
		((boolean[]) array)[index] = booleanValue();
	}

	public void loadFromArray(Object array, int index) {
		set(((boolean[]) array)[index]);
	}

	public void writeStream(DataOutputStream stream) throws IOException {
		stream.writeByte(code());
	}

	public void readStream(DataInputStream stream) throws IOException {
		int b = stream.readByte();
		value = (b == 0) ? null : (b == 2 ? Boolean.TRUE : Boolean.FALSE);
	}

	protected int compareValue(Field2 other) {
		return code() - ((BooleanField) other).code();
	}
}
