/*
 * Tree item that builds its children on demand from the subclass's getChildValue. The wrappers are
 * cached in an array of soft references indexed by position, so the garbage collector can reclaim
 * wrappers that are not in use. refresh walks that cache, drops entries whose underlying object
 * changed and refreshes the others. setChildValue and removeChild only clear the cached slot.
 * computeDisplayName marks an object that also appears in an ancestor.
 */
package com.fenvedex;

import java.lang.ref.SoftReference;

abstract class Container2 extends TreeItem
{

	static TreeItem emptyNode = ValueWrapperFactory.wrapValue(
		null, ""); // returned for out of range positions
		
	SoftReference[] childCache;
		
	Container2(Object target, ClassMetaBase dataType)
	{
		super(target, dataType);
	}
	
	protected void computeDisplayName()
	{
		super.computeDisplayName();
		
		if (object != null)
		{	
			TreeItem treeItem = getParent();
			
			while (treeItem != null)
			{
				// Compares by identity and skips ancestors that are MapValue items.
				if (treeItem.getObject() == object && !(treeItem instanceof MapValue))
				{	
					displayName = displayName + " {R}"; // recursive reference
					return;
				}	
				treeItem = treeItem.getParent();
			} // while
		} // if
	}
	
	public final TreeItem getChild(int position)
	{	
		// Out-of-range positions return the shared emptyNode, which is never cached.
		if (position >= getChildCount() || position < 0)
			return emptyNode;		

		Object value;
		
		try {
			value = getChildValue(position);
		}
		catch (RuntimeException e)
		{
			// A failing getChildValue does not propagate; the exception itself becomes the child's
			// value and is wrapped like any other value.
			value = e;
		}

		// Verify that a valid cache was set:
		
		if (childCache == null)
		{			
			childCache = new SoftReference[getChildCount()];
		} // if		
		else
		{
			// The child count may have grown since the cache was created, so the array is enlarged
			// to the current count and the old references are kept.
			if (position >= childCache.length)
			{			
				SoftReference[] temp = new SoftReference[getChildCount()];	
				System.arraycopy(childCache, 0, temp, 0, childCache.length);
				childCache = temp;
			} // if
			else
			{
				SoftReference ref = childCache[position];
				
				if (ref != null)
				{				
					TreeItem cachedItem = (TreeItem) ref.get();
					
					if (cachedItem != null)
					{
						return cachedItem; // Success
					}	
				} // if				
			} // else
		} // else
		
		// Reached on a cache miss, or when the garbage collector has cleared the reference.
		TreeItem item = ValueWrapperFactory.createWrapper(value, this, position,
			formatIndex(position), getDataTypeAt(position), getClassNameAt(position));
		
		childCache[position] = new SoftReference(item);
		
		return item;
	}	

	abstract Object getChildValue(int position);

	public void refresh()
	{		
		// Refresh the cached children and discard
		// those whose value has changed.

		if (childCache == null)
			return;
			
		// Walks the cache from its last slot down. Slots at or beyond the current child count i
		// are cleared. Example: 3 children and a cache length of 5 clear slots 4 and 3, then check
		// slots 2, 1 and 0.
		for (int i = getChildCount(), limit = childCache.length; limit-- > 0;)
		{
			if (limit >= i) // cache size longer than actual count
			{					
				childCache[limit] = null;
			}	
			else
			{	
				SoftReference ref = childCache[limit];
										
				if (ref == null)
					continue;
				
				TreeItem value = (TreeItem) ref.get();			
				
				if (value == null) // already discarded in GC
					continue;		

				// An identity mismatch means the value was replaced. The stale wrapper gets index
				// -1 and is dropped, so the next getChild builds a new one.
				if (getChildValue(limit) != value.getObject())
				{				
					value.index = -1;
					childCache[limit] = null; 
				} // if
				else
				{
					value.refresh();
				}	
			} // if
		} // for
		
		super.refresh();
	}	

	public void setChildValue(int position, Object value)
	{
		if (childCache != null && position < childCache.length)
			childCache[position] = null;
	}
	
	public void removeChild(int position)
	{
		setChildValue(position, null);
	}
	
}
