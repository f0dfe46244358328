/*
 * Declares integer codes for item types and item kinds, shared by classes that implement this
 * interface.
 */
package com.fenvedex;

/**
 * Defines constants representing item types and item kinds.
 *
 */
public interface StoreHandle
{
	/**
	 * Type codes run consecutively from 1 to 11, so none of them is zero.
	 */
	public static final int ITEM_INTEGER = 1;
	public static final int ITEM_FLOAT = 2;
	public static final int ITEM_LONG = 3;
	public static final int ITEM_DOUBLE = 4;
	public static final int ITEM_STRING = 5;
	public static final int ITEM_ARRAY = 6;
	public static final int ITEM_OBJECT = 7;
	public static final int ITEM_BYTE = 8;
	public static final int ITEM_CHAR = 9;
	public static final int ITEM_SHORT = 10;
	public static final int ITEM_BOOLEAN = 11;

	// Data item kinds:
	public static final int
		KIND_ONE = 1,
		KIND_TWO = 2,
		KIND_THREE = 3,
		KIND_FOUR = 4,
		KIND_DEFAULT = KIND_FOUR;

}
