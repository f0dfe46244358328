package com.fenvedex;

import java.util.HashSet;
import java.util.List;

/**
 * The stored objects of an extent as the current transaction sees them: the identities of a store
 * cursor, less those of the objects deleted in the transaction, followed by the objects made
 * persistent in it (which the store doesn't hold yet).
 */
public final class MergedQueryResult extends QueryResultIterator
{
	private QueryResultIterator stored;
	private List added;
	private List removed;
	/**
	 * Ids are boxed as Long, so advance must box them the same way for the lookup to match.
	 */
	private HashSet removedIds = new HashSet();
	private int addedIndex;

	/**
	 * @param stored the cursor over the store's objects
	 * @param added the states of the new objects to append, or null
	 * @param removed the states of the deleted objects to leave out, or null
	 */
	public MergedQueryResult(QueryResultIterator stored, List added, List removed)
	{
		this.stored = stored;
		this.added = added;
		this.removed = removed;
		if (removed != null)
			for (int i = 0; i < removed.size(); i++)
				removedIds.add(new Long(((ObjectState) removed.get(i)).getObjectId()));
		// A stored size of Integer.MAX_VALUE is taken as unknown, and total is then left
		// unchanged.
		if (stored.size() != Integer.MAX_VALUE)
			total = stored.size() - removedIds.size() + (added != null ? added.size() : 0);
	}

	public QueryResultIterator newInstance()
	{
		// The copy shares the added and removed lists but gets its own store cursor.
		MergedQueryResult copy = new MergedQueryResult(stored.newInstance(), added, removed);
		copy.setManager(manager);
		copy.setLoader(loader);
		return copy;
	}

	protected void advance()
	{
		while (stored.hasNext())
		{
			ObjectIdentity id = stored.nextObject();
			if (!removedIds.contains(new Long(id.getObjectId())))
			{
				current = id;
				return;
			}
		}
		// Added objects are handed out only after the store cursor is exhausted.
		current = (added != null && addedIndex < added.size()) ? (ObjectIdentity) added.get(addedIndex++) : null;
	}

	public void reset()
	{
		stored.reset();
		addedIndex = 0;
	}

	public void close()
	{
		stored.close();
		super.close();
	}
}
