/*
 * Iterates object ids with a size, and is Comparable so iterators can be ordered.
 */
package com.fenvedex;

public interface IdIterator extends Comparable
{
	boolean hasNext();

	long getSize();
	long getObjectId();

	void close();
}
