/*
 * Holds a boolean that may be null for the Field2 framework, keeping the primitive and a separate
 * null flag. It moves that value between objects, reflected fields, boolean arrays, DataBuffers
 * and data streams. Buffers and streams store one byte: -1 for null, otherwise the written
 * boolean, which reading treats as true only when it is 1. Comparisons order false before true.
 */
package com.fenvedex;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;

// ******************************************************************************************
// BooleanValue
// ******************************************************************************************

public final class BooleanValue extends Field2 {

	private boolean value;
	/**
	 * Setting null only raises this flag and keeps the previous value, so booleanValue still
	 * returns that value; a new instance starts as false and not null.
	 */
	private boolean isNull;

	///////////////////////////////////////////////////////////////////////////
	// Constructors
	///////////////////////////////////////////////////////////////////////////

	public BooleanValue() {
	}

	public BooleanValue(boolean value) {
		this.value = value;
	}

	///////////////////////////////////////////////////////////////////////////
	// Basic Properties
	///////////////////////////////////////////////////////////////////////////

	public int getTypeCode() {
		return 12;
	}

	public void set(Object value) {
		if (value == null) {
			isNull = true;
		} else {
			// Any argument that is not a Boolean fails here with a ClassCastException before
			// either field changes.
			this.value = ((Boolean) value).booleanValue();
			this.isNull = false;
		}
	}

	public void set(boolean value) {
		this.value = value;
		this.isNull = false;
	}

	public Object get() {
		if (isNull) {
			return null;
		} else if (value) {
			return Boolean.TRUE;
		} else {
			return Boolean.FALSE;
		}
	}

	public boolean booleanValue() {
		return value;
	}

	public boolean isNull() {
		return isNull;
	}

	///////////////////////////////////////////////////////////////////////////
	// Operations: Assignment
	///////////////////////////////////////////////////////////////////////////

	public void assignOp(int operator, Field2 value) {
		// 17: logical not
		if (operator == 17) {
			// Stores the negation of the other value's primitive without reading its null flag or
			// changing this one; operator 17 is the only one accepted.
			this.value = !((BooleanValue) value).value;
		} else {
			throw Logger.newInternalException();
		}
	}

	///////////////////////////////////////////////////////////////////////////
	// Comparison and Equality
	///////////////////////////////////////////////////////////////////////////

	protected int compareValue(Field2 other) {
		boolean b = ((BooleanValue) other).value;
		// Yields +1 only for true against false, -1 only for false against true and 0 when they
		// are equal; for example, value false and b true gives -1. Null flags are not consulted.
		return (value || !b) ? (value && !b) ? +1 : 0 : -1;
	}

	public boolean evalBinary(int op, Field2 other) {
		boolean b1 = value;
		// Each case reads false as less than true: case 8 holds only for false against true, and
		// case 9 holds for every pair except true against false.
		boolean b2 = ((BooleanValue) other).booleanValue();

		// false is ordered before true
		switch (op) {
		case 6:
			return b1 == b2;
		case 7:
			return b1 != b2;
		case 8:
			return !b1 && b2;
		case 9:
			return !b1 || b2;
		case 10:
			return b1 && !b2;
		case 11:
			return b1 || !b2;
		default:
			throw Logger.newInternalException();
		}
	}

	///////////////////////////////////////////////////////////////////////////
	// Access Reflected Field
	///////////////////////////////////////////////////////////////////////////

	public void readField(Object object, Field field) throws IllegalAccessException {

		// Primitive fields are read with getBoolean and always clear the null flag.
		if (field.getType().isPrimitive()) {
			this.value = field.getBoolean(object);
			this.isNull = false;
		} else {
			// A null Boolean field is recorded as the null state.
			set(field.get(object));
		}
	}

	///////////////////////////////////////////////////////////////////////////
	// Read & Write
	///////////////////////////////////////////////////////////////////////////

	public void write(DataBuffer buffer) {
		if (isNull) {
			buffer.writeByte(-1);
		} else {
			buffer.writeBoolean(value);
		}
	}

	public void read(DataBuffer buffer) {
		byte typeCode = buffer.readByte();

		if (typeCode == -1) {
			this.isNull = true;
		} else {
			this.value = (typeCode == 1);
			this.isNull = false;
		}
	}

	///////////////////////////////////////////////////////////////////////////
	// Read & Write Key
	///////////////////////////////////////////////////////////////////////////

	public void skipValue(DataBuffer buffer) {
		// Skips exactly the one byte that write stores, matching getSize.
		buffer.advance(1);
	}

	public int getSize() {
		return 1; // fixed key size
	}

	public int compare(DataBuffer buffer) {
		byte typeCode = buffer.readByte();
		if (typeCode == -1) {
			// A stored null equals a null value and sorts below any non-null one, which returns 1.
			return this.isNull ? 0 : 1;
		}

		boolean b2 = typeCode == 1;
		// For example, this true against stored byte 0 gives 1, and this false against stored 1
		// gives -1.
		return (this.value == b2) ? 0 : (b2 ? -1 : 1);
	}

	public void readValue(DataBuffer buffer) {
		// a key holds the same byte that write stores
		read(buffer);
	}

	///////////////////////////////////////////////////////////////////////////
	// Arrays
	///////////////////////////////////////////////////////////////////////////

	public Class getType() {
		return Boolean.TYPE;
	}

	public void writeArrayElement(Object array, int index) {
		((boolean[]) array)[index] = this.value;
	}

	public void readArrayElement(Object array, int index) {
		this.value = ((boolean[]) array)[index];
	}

	///////////////////////////////////////////////////////////////////////////
	// Externalized Value
	///////////////////////////////////////////////////////////////////////////

	public void writeStream(DataOutputStream buffer) throws IOException {
		// A null is streamed as the byte -1, as write stores it, and any other value as a boolean byte.
		if (isNull) {
			buffer.writeByte(-1);
		} else {
			buffer.writeBoolean(value);
		}
	}

	public void readStream(DataInputStream buffer) throws IOException {
		byte typeCode = buffer.readByte();
		this.isNull = typeCode == -1;
		// A stored -1 sets the null flag and leaves value false, since only byte 1 reads as true.
		this.value = typeCode == 1;
	}

}
