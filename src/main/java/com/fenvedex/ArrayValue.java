package com.fenvedex;

import java.lang.reflect.Array;

/**
 * Tree node for an array value: its elements are its children, and editing an element sets it in
 * the array.
 */
final class ArrayValue extends Container2
{
	ArrayValue(Object value, ClassMetaBase type)
	{
		super(value, type);
	}

	public int getKind()
	{
		return KIND_TERTIARY;
	}

	public int getChildCount()
	{
		// A null array has no children.
		return (object != null) ? Array.getLength(object) : 0;
	}

	Object getChildValue(int index)
	{
		return Array.get(object, index);
	}

	public void setChildValue(int index, Object value)
	{
		super.setChildValue(index, value);
		// The value must fit the element type, or Array.set throws IllegalArgumentException.
		Array.set(object, index, value);
	}

	public boolean isExpandable()
	{
		return true;
	}

	public String toString()
	{
		if (object == null)
		{
			return super.toString();
		}
		int size = getChildCount();
		// One element is worded in the singular. For example, 0 gives "[0 elements]" and 3 gives
		// "[3 elements]".
		return (size == 1) ? "[1 element]" : "[" + size + " elements]";
	}
}
