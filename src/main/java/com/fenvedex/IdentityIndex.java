package com.fenvedex;

/**
 * An identity map implementation based on OID long values rather than
 *  persistent objects.
 */
final class IdentityIndex
{
	ObjectState[] buckets;
        
	private int count;
        
	private int minSize;
        
	private int threshold;
        
	private int shrinkThreshold = -1;
        
	private float loadFactor;
        
	IdentityIndex(int initialSize, float loadFactor)
	{
		this.loadFactor = loadFactor;
		threshold = (int) (initialSize * loadFactor);
		buckets = new ObjectState[initialSize];
	}

	void add(ObjectState os)
	{
		// The count rises before any growth; grow then subtracts collected entries it drops.
		if (++count > threshold)
			grow(2 * buckets.length + 1);

		// Insert to the associated bucket
		final ObjectState[] tab = buckets;
		// Only the low 32 bits of the id are used; clearing the sign bit keeps the index
		// non-negative.
		int index = ((int) os.getObjectId() & 0x7FFFFFFF) % tab.length;
		os.nextLink = tab[index];
		tab[index] = os;
	}
        
	/**
	 * Map the identity table to a new capacity, or rehash.
	 * @param capacity The new capacity to use in the identity table.
	 */
	private void grow(int capacity)
	{
		final ObjectState[] oldTab = buckets;
		int oldCapacity = oldTab.length;
		
		final ObjectState tab[] = buckets = new ObjectState[capacity];
		threshold = (int) (capacity * loadFactor);
		// Shrinking starts once the count falls below a sixteenth of the new threshold.
		shrinkThreshold = threshold / 16;
		if (shrinkThreshold < minSize)
		{
			// Disable shrinking below the minimum size
			shrinkThreshold = -1;
		}
		for (int i = oldCapacity ; --i >= 0 ; )
		{
			ObjectState e = oldTab[i];
			while (e != null)
			{
				ObjectState oss = e;
				e = e.nextLink;
				
				// Skip collected nodes
				if (oss.getObject() == null)
				{
					// Entries whose object is gone are dropped here rather than moved.
					count--;
					continue;
				}

				// Insert to the appropriate bucket
				int index = ((int) oss.getObjectId() & 0x7FFFFFFF) % capacity;
				oss.nextLink = tab[index];
				tab[index] = oss;
			}
		}
	}

	void remove(ObjectState os)
	{
		final ObjectState[] tab = buckets;
		int index = ((int) os.getObjectId() & 0x7FFFFFFF) % tab.length;
		ObjectState prev = null;
		ObjectState oss = tab[index];
		while (oss != null)
		{
			if (oss == os)
			{
				count--;
				if (prev != null)
				{
					prev.nextLink = oss.nextLink;
				}
				else
				{
					// First node of the bucket
					tab[index] = oss.nextLink;
				}
				
				// Check for shrink
				if (count < shrinkThreshold)
				{
					// Sized to about half load, e.g. count 50 at load factor 0.75 gives 2*50/0.75
					// + 1 = 134, never below 101.
					int capacity = (int) (2 * count / loadFactor) + 1;
					capacity = Math.max(capacity, 101);
					if (capacity < buckets.length)
						grow(capacity);
					else
						shrinkThreshold <<= 1;
				}
				return;
			}
			prev = oss;
			oss = oss.nextLink;
		}
	}

	int size()
	{
		return count;
	}

	ObjectState get(long id)
	{
		final ObjectState[] tab = buckets;
		int index = ((int) id & 0x7FFFFFFF) % tab.length;
		for (ObjectState e = tab[index] ; e != null ; e = e.nextLink)
		{
			// Buckets are chosen from the low bits only, so the full 64-bit id must match.
			if (e.getObjectId() == id)
				return e;
		}
		return null;
	}
}
