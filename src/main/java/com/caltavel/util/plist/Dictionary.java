/*
 * A HashMap whose String-keyed put, get and remove, and the keys snapshot, run under a private
 * lock; calls that reach the inherited Object-keyed Map methods bypass the lock. The import and
 * export methods hand the map to XMLSupport and print any exception instead of throwing it.
 */
package com.caltavel.util.plist;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

public class Dictionary extends HashMap
{
	private static final long serialVersionUID = 1L;
	private static final long localSerialVersionUID = 1L;
	
	protected final Object lock = new Object();
	
	public Dictionary()
	{
	}

	public Dictionary(Map map)
	{
		super(map);
	}

	public void put(String key, Object value)
	{
		synchronized (lock)
		{
			super.put(key, value);
		}
	}

	public Object get(String key)
	{
		Object value = null;
		synchronized (lock)
		{
			value = super.get(key);
		}
		return (value);
	}
	
	public Object remove(String key)
	{
		Object o;
		synchronized (lock)
		{
			o = super.remove(key);
		}
		return (o);
	}

	public String[] keys()
	{
		String[] keys = null;
		synchronized (lock)
		{
			// Sizing and filling the array under one lock keeps another thread's put or remove
			// from changing the count in between.
			keys = new String[this.size()];
			this.keySet().toArray(keys);
		}
		return (keys);
	}

	public void exportDictionary(OutputStream os)
	{
		try
		{
			new XMLSupport().exportDictionary(os, this);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	public void importDictionary(InputStream in)
	{
		try
		{
			new XMLSupport().importDictionary(in, this);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	public void importPartialDictionary(InputStream in, String dictKey)
	{
		try
		{
			new XMLSupport().importPartialDictionary(in, this, dictKey);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
}
