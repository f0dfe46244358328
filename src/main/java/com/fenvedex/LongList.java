/*
 * Growable list of primitive longs that exposes its backing array and size; add doubles the
 * capacity when the array is full.
 */
package com.fenvedex;

public final class LongList
{
	public long[] data;
	public int size;

	public LongList()
	{
		this(1024);
	}	
	
	public LongList(int capacity)
	{
		data = new long[capacity];
	}	
	
	public LongList(LongList source)
	{
		super();
		size = source.size;
		// The copy is sized exactly to the source's size, so its capacity equals its size.
		data = new long[size];
		System.arraycopy(source.data, 0, data, 0, size);
	}	
	
	public void add(long value)
	{
		if (size == data.length)
		{		
			// Example: a list with capacity 0 grows to 1 on its first add; a full list of 1024
			// grows to 2048.
			ensureCapacity(size == 0 ? 1 : 2 * size);
		}	
		data[size++] = value;
	}	

	public void ensureCapacity(int capacity)
	{
		// Copies the first size elements into a new array of the requested length whenever that
		// length exceeds size.
		if (capacity > size)
		{		
			long[] newData = new long[capacity];			
			System.arraycopy(data, 0, newData, 0, size);			
			data = newData;
		}	
	}	

	// Allow reusing the list object by clearing the
	// elements instead of actually removing them.

	public void clear()
	{
		size = 0;
	}	
	
	public int size()
	{
		return size;
	}	
	
	public long get(int index)
	{
		return data[index];
	}	
}
