/*
 * Tree node whose children come from an ObjectCollection, read through a query-result cursor.
 * Removing a child deletes the object from the store and from the collection.
 */
package com.fenvedex;

public final class CollectionNode2 extends CursorNode
{
	private ObjectCollection collection;

	CollectionNode2(ObjectCollection collection)
	{
		super(null, null);
		this.collection = collection;
		initialize(null, null, "", null, 0);
		reset();
	}

	protected void reset()
	{
		// The old cursor is reset before it is replaced, and position returns to 0.
		if (cursor != null)
		{
			cursor.reset();
		}
		this.cursor =  (QueryResultIterator) collection.iterator();
		this.position = 0;
	}

	public void removeChild(int index)
	{
		Object value = getChildValue(index);
		getSession().getPersistenceManager().deletePersistent(value);
		collection.remove(value);
	}
}
