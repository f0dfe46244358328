/*
 * Merges several QueryResultIterator cursors into one by keeping them in a MinHeap: advance takes
 * the next object from the cursor at the top of the heap. Cursors with nothing left are removed,
 * and reset and close empty the heap.
 */
package com.fenvedex;

public class CompositeExtent extends QueryResultIterator
{
	private MinHeap cursors;

	public CompositeExtent()
	{
		cursors					= new MinHeap(8);
		total					= 0;
	}

	public void add(QueryResultIterator cursor)
	{
		if (cursor.hasNext())
		{
			cursors.add(cursor);

			// Integer.MAX_VALUE marks an unbounded total: once any cursor reports that size, later
			// sizes are no longer added.
			if (total != Integer.MAX_VALUE)
			{	long size		= cursor.size();

				if (size == Integer.MAX_VALUE)
					{ total		= Integer.MAX_VALUE; }
				else
					{ total		= ((int)(total + size)); }
			}
		}
	}

	protected void advance()
	{
		QueryResultIterator cursor;
		MinHeap cursors			= this.cursors;
		cursor					= (QueryResultIterator)cursors.peek();

		if (!cursor.isPeeked())
		{
			// check existance of more objects, before - clear the current one
			if (cursor.hasNext())
						cursors.siftDown();
			else		cursors.removeMin();

			cursor				= (QueryResultIterator)cursors.peek();
		}

		if (cursors.isEmpty())
			current				= null;
		else
			current				= cursor.nextObject();
	}

	public void reset()
	{
		while (!cursors.isEmpty())
		{
			((QueryResultIterator)cursors.peek()).reset();
			cursors.removeMin();
		}
	}

	public void close()
	{
		while (!cursors.isEmpty())
		{	((QueryResultIterator)cursors.peek()).close();
			cursors.removeMin();
		}

		closed					= true;
	}
}
