package com.fenvedex;

/**
 * A tree item whose children are read one after another from a cursor: the objects of a class
 * extent (ClassNode) or of a query result (CollectionNode2). The cursor is moved forward to the
 * requested position, and is started again (reset) to go back.
 */
abstract class CursorNode extends Container2
{
	QueryResultIterator cursor;

	/** The position of the next child that the cursor gives. */
	int position;

	/** The child read last (at position - 1). */
	private Object current;

	CursorNode(Object target, ClassMetaBase dataType)
	{
		super(target, dataType);
	}

	/** Starts a new cursor at position 0. */
	protected abstract void reset();

	public int getKind()
	{
		return KIND_TERTIARY;
	}

	public boolean isExpandable()
	{
		return true;
	}

	public int getChildCount()
	{
		// Without a cursor the node reports no children.
		return (cursor != null) ? cursor.size() : 0;
	}

	/**
	 * Going back past the cached child restarts the cursor through reset, while going forward only
	 * skips. For example, at position 3, index 5 skips 2 children, reads child 5 and sets position
	 * to 6.
	 */
	Object getChildValue(int index)
	{
		if (index < position - 1)
		{
			reset();
		}
		if (index == position - 1)
		{
			return current;
		}
		cursor.skip(index - position);
		current = cursor.next();
		position = index + 1;
		return current;
	}

	public void refresh()
	{
		reset();
		current = null;
		childCache = null;
		super.refresh();
	}
}
