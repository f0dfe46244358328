/*
 * Mutable holder pairing a name and a value with an integer type and length, filled either field
 * by field or through the four-argument constructor.
 */
package com.fenvedex;

public final class NamedValue {
	public int type;
	public int length;
    public String name;
    public Object value;

    public NamedValue() {
		// no args constructor for optional use
	}

    public NamedValue(int type, int length, String name, Object value) {
		this.type = type;
		this.length = length;
		this.name = name;
		this.value = value;
	}
    
}
