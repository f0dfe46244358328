package com.fenvedex;

public final class CollectionNode2 extends Node
{
	private ObjectReference collection;

	/**
	 * Built as a root: no parent, an empty title and index 0.
	 */
	CollectionNode2(ObjectReference collection)
	{
		super(null, null);
		this.collection = collection;
		initialize(null, null, "", null, 0);
		resetIterator();
	}

	protected void resetIterator()
	{
		if (iterator != null)
		{
			iterator.reset();
		}
		this.iterator =  (QueryResultIterator) collection.iterator();
		this.iteratorIndex = 0;
	}

	public void removeChild(int index)
	{
		// The element is looked up by index before the collection changes, then deleted from the
		// store and removed from the collection.
		Object value = getElementAt(index);
		getSession().getStore().deletePersistent(value);
		collection.remove(value);
	}
}
