package com.fenvedex;

import java.util.Map;

/**
 * A tree node representing a single entry of a map (key and value).
 */
final class MapValue extends Container2
{
	/**
	 * Creates a new MapValue node.
	 */
	MapValue(Object key)
	{
		// No value is passed to the superclass; the entry's value is always read live from the
		// parent map.
		super(key, null);
	}

	protected void computeDisplayName()
	{
		displayName = "MapEntry";
	}
	
	public final int getKind()
	{
		return 4;
	}

	public int getChildCount()
	{
		return 2;
	}

	Object getChildValue(int index)
	{
		switch (index)
		{
		case 0 :
			return object;
		case 1 :
			// Looked up in the parent map on every call, so later changes to the map show here.
			return ((Map) parent.getObject()).get(object);
		default :
			throw Logger.newInternalException();
		}
	}

	String formatIndex(int index)
	{
		switch (index)
		{
		case 0 :
			return "Key";
		case 1 :
			return "AbstractValue";
		default :
			throw Logger.newInternalException();
		}
	}

	public void setChildValue(int index, Object value)
	{
		// The superclass update runs before the map is changed.
		super.setChildValue(index, value);
		Map map = (Map) parent.getObject();
		switch (index)
		{
		case 0 :
			// Re-insert the current value under the new key
			Object oldValue = map.remove(object);
			object = value;
			// If the new key was already in the map, its previous value is overwritten.
			map.put(object, oldValue);
			break;
		case 1 :
			map.put(object, value);
			break;
		default :
			throw Logger.newInternalException();
		}
	}

	public String toString()
	{
		return new StringBuffer().append(getChild(0)).append(" => ").append(getChild(1).toString()).toString();
	}
}
