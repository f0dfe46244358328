/*
 * Wraps a nullable `Date` as a `Field2` value and works on its millisecond time for comparisons,
 * sorting and serialisation. In a `DataBuffer` a null date is the single marker byte 64 and any
 * other date is a variable-length signed long. Streams and `readValue` use a fixed eight-byte long
 * instead. `sizeCache` holds the encoded byte length: every setter resets it to -1 so `getSize`
 * recomputes it lazily, while `readFrom` sets it from the bytes it consumed.
 */
package com.fenvedex;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Date;

/**
 * Field2 that stores a <code>java.util.Date</code>. The internal representation is done by a
 * long value, milliseconds since 1970.
 */
final class DateValue extends Field2 {

	/**
	 * Null is a valid state and is written as the marker byte rather than as a time.
	 */
	private transient Date value;
	/**
	 * -1 means the encoded length is unknown; any other value is the byte count `writeTo` would
	 * produce for the current value.
	 */
	private transient int sizeCache;

	public DateValue() {
	}
	
	public int typeId() {
		return 11;
	}
	
	public void set(Object value) {
		this.value = (Date) value;
		sizeCache = -1;
	}

	public Object get() {
		return value;
	}
	
	public boolean isNull() {
		return value == null;
	}
	
	/**
	 * Op codes 6 to 11 map to ==, !=, <, <=, >, >= on the millisecond values, and any other code
	 * throws. A null on either side goes to `compareRef`, and a non-date right operand falls back
	 * to the superclass.
	 */
	public boolean evalCompare(int compOp, Field2 right) {
		Object o = right.get();
		
		if (value == null || o == null) {
			return compareRef(compOp, value, o);
		}
		
		if (right != null && !(right instanceof DateValue)) {
			return super.evalCompare(compOp, right);
		}
		
		long l1 = value.getTime();
		long l2 = ((Date)o).getTime();
		switch (compOp) {
			case 6: 	return l1 == l2; 
			case 7: 	return l1 != l2;
			case 8: 	return l1 < l2;
			case 9: 	return l1 <= l2;
			case 10: 	return l1 > l2;
			case 11: 	return l1 >= l2;
		}
		
		throw Logger.newInternalException();
	}
	
	public void readFrom(DataBuffer buffer) {
		int iStart = buffer.getPosition();
		
		// `peek` does not consume the byte, so the null marker must be skipped explicitly with
		// `advance`.
		if (buffer.peek() == 64) {
			buffer.advance(1);
			this.value = null;
		} else {
			value = new Date(Field2.readVarLong(buffer));
		}
		
		// The size is taken from the buffer positions, so it is exact for the bytes read: for
		// example, start 10 and end 13 caches 3.
		sizeCache = buffer.getPosition() - iStart;
	}
	
	public void writeTo(DataBuffer buffer) {
		if (value == null) {
			buffer.writeByte(64);
		} else {
			Field2.writeSigned(buffer, value.getTime());
		}
	}
	
	public void skipValue(DataBuffer buffer) {
		Field2.skipVarLong(buffer);
	}
	
	public int getSize() {
		if (sizeCache < 0) {
			if (value == null) {
				sizeCache = 1; // a null date is stored as a single marker byte
			} else {
		    	sizeCache = Field2.varLongSize(value.getTime());
			}
		}
		return sizeCache;
	}
	
	/**
	 * Consumes the stored entry and returns the sign of this value relative to it. Null sorts
	 * before any date: a stored null against a non-null value gives 1, and a stored date against a
	 * null value gives -1.
	 */
	public int compare(DataBuffer buffer) {
		if (buffer.peek() == 64) {
			buffer.advance(1);
			return (this.value == null) ? 0 : 1;
		} else {
			long l = Field2.readVarLong(buffer);
			if (value == null) {
				return -1;
			} else {
				long l2 = value.getTime();
				if (l2 < l) {
					return -1;
				} else if (l2 == l) {
					return 0;
				} else {
					return 1;
				}
			}			
		}		
	}
	
	/**
	 * Reads a fixed eight-byte long, not the variable-length encoding used by `readFrom`.
	 */
	public void readValue(DataBuffer buffer) {
		value = new Date(buffer.readLong());
		sizeCache = -1;
	}
	
	public Class getType() {
		// The class is resolved once and then cached in the shared static field.
		return dateClass != null ? dateClass : (dateClass = classFor("java.util.Date"));
	}

	public void storeInArray(Object object, int index) {
		((Date[]) object)[index] = value;
	}

	public void loadFromArray(Object object, int index) {
		value = ((Date[]) object)[index];
		sizeCache = -1;
	}
	
	public void writeStream(DataOutputStream os) throws IOException {
		os.writeLong(value.getTime());
	}
	
	public void readStream(DataInputStream is) throws IOException {
		value = new Date(is.readLong());
		sizeCache = -1;
	}

	protected int compareValue(Field2 another) {
		Date d1 = value;
		Date d2 = ((DateValue)another).value;
        return d1.compareTo(d2);	
    }
	
	static Class dateClass;

	/**
	 * Turns the checked lookup failure into a `NoClassDefFoundError`, so callers need no try
	 * block.
	 */
	static Class classFor(String name) {
	    try {
		    return Class.forName(name);
	    } catch (ClassNotFoundException ex) {
	    	throw new NoClassDefFoundError(ex.getMessage());
	    }
	}
	
}
