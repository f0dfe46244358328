/*
 * Doubles the capacity of arrays by copying every old element to the front of a new array twice as
 * long, leaving the rest at default values. A zero-length input gives another zero-length array.
 */
package com.fenvedex;

import java.lang.reflect.Array;

public final class ArrayUtil 
{
	public static Object grow(Object array)
	{
		// Reflection lets one method grow any array type, primitive ones included. For example, a
		// length-4 int array becomes length 8 with elements 0 to 3 copied.
		int newSize = Array.getLength(array) * 2;
		Object newArray = Array.newInstance(array.getClass().getComponentType(), newSize);
		System.arraycopy(array, 0, newArray, 0, newSize / 2);
		return newArray;
	}

	public static int[] growInts(int[] array)
	{
		int[] newArray = new int[2 * array.length];
		System.arraycopy(array, 0, newArray, 0, array.length);
		return newArray;
	}

	public static long[] growLongs(long[] array)
	{
		long[] newArray = new long[2 * array.length];
		System.arraycopy(array, 0, newArray, 0, array.length);
		return newArray;
	}

	public static ObjectIdentity[] growOps(ObjectIdentity[] array)
	{
		ObjectIdentity[] newArray = new ObjectIdentity[2 * array.length];
		System.arraycopy(array, 0, newArray, 0, array.length);
		return newArray;
	}

	public static String[] growStrings(String[] array)
	{
		String[] newArray = new String[2 * array.length];
		System.arraycopy(array, 0, newArray, 0, array.length);
		return newArray;
	}
}
