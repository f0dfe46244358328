/*
 * Holds a string value for queries and index entries. It reads and writes the value in page
 * buffers and data streams, and compares it with other values. Op 15 concatenates two operands
 * into it. Any object other than a String is stored as its toString.
 */
package com.fenvedex;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * A String value (type 10), also the key of the name index. A Character is taken as a one-char
 * String.
 */
public final class IndexKey extends Field2 {
	private String value;

	public int typeId() {
		return 10;
	}

	public void set(Object value) {
		// For example, a Character 'a' is stored as "a" and an Integer 5 as "5".
		this.value = (value == null || value instanceof String) ? (String) value : value.toString();
	}

	public Object get() {
		return value;
	}

	public boolean isNull() {
		return value == null;
	}

	/**
	 * Op 15 concatenates, as in Java.
	 */
	public void applyArithmetic(int op, Field2 left, Field2 right) {
		if (op != 15) {
			throw Logger.newInternalException();
		}
		// String.valueOf turns a null operand into "null", as Java's + does.
		value = String.valueOf(left.get()) + String.valueOf(right.get());
	}

	public boolean evalCompare(int op, Field2 other) {
		Object o = other.get();
		// Strings and characters compare by String.compareTo; every other case, including null on
		// either side, goes to compareRef.
		if (value != null && o != null && (o instanceof String || o instanceof Character)) {
			return compareResult(op, value.compareTo(o.toString()));
		}
		return compareRef(op, value, o);
	}

	public void writeTo(DataBuffer buffer) {
		buffer.writeString(value);
	}

	public void readFrom(DataBuffer buffer) {
		value = buffer.readString();
	}

	public void readValue(DataBuffer buffer) {
		value = buffer.readString();
	}

	public void skipValue(DataBuffer buffer) {
		buffer.skipString();
	}

	public int getSize() {
		return DataBuffer.stringSize(value);
	}

	/**
	 * Null sorts before every string; the stored value is always consumed.
	 */
	public int compare(DataBuffer buffer) {
		String other = buffer.readString();
		if (value == null) {
			return other == null ? 0 : -1;
		}
		return other == null ? 1 : value.compareTo(other);
	}

	public Class getType() {
		return String.class;
	}

	public void storeInArray(Object array, int index) {
		((String[]) array)[index] = value;
	}

	public void loadFromArray(Object array, int index) {
		value = ((String[]) array)[index];
	}

	public void writeStream(DataOutputStream stream) throws IOException {
		// The leading flag lets null round-trip through readStream. writeUTF limits the encoded
		// string to 65535 bytes.
		stream.writeBoolean(value != null);
		if (value != null) {
			stream.writeUTF(value);
		}
	}

	public void readStream(DataInputStream stream) throws IOException {
		value = stream.readBoolean() ? stream.readUTF() : null;
	}

	protected int compareValue(Field2 other) {
		// Assumes that both values are non-null and that other is an IndexKey.
		return value.compareTo(((IndexKey) other).value);
	}
}
