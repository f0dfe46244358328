/*
 * Keeps a key/value property list in memory in a Dictionary and mirrors it to a file. The
 * constructors load the file, and the typed put overloads write through putProperty, which calls
 * sync to rewrite the whole file after each change when syncing is on. The typed get overloads
 * read through getProperty and fall back to the caller's default when the key is missing or the
 * stored value has a different type. The static factories build instances at paths made by
 * createDefaultPath; forUser and forApp reuse the instance held in the shared cache.
 */
package com.caltavel.util;

import com.caltavel.util.plist.Data;
import com.caltavel.util.plist.Dictionary;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

public class PropertyList 
{
	/**
	 * Holds the shared instances under the USER and APP keys; only forUser and forApp read or fill
	 * it, so the other factories build a new instance and read the file again on each call.
	 */
	protected static Map cache = new WeakHashMap();

	public static final String EXT = ".plist";

	public static final String USER = "com.caltavel.user";

	public static final String APP = "com.caltavel.app";

	protected Dictionary dict;

	protected String path;

	/**
	 * When false, sync does nothing, so changes stay in memory until this is set back and sync is
	 * called.
	 */
	protected boolean syncToXML = true;

	public PropertyList()
	{
		this((File) null, true);
	}
	
	public PropertyList(boolean syncToFile)
	{
		this((File) null, syncToFile);
	}

	public PropertyList(File file)
	{
		this(file, true);
	}

	public PropertyList(String file)
	{
		this(new File(file), true);
	}

	public PropertyList(Map dataStore, String file)
	{
		this(dataStore, file == null ? (File) null : new File(file));
	}

	public PropertyList(Map dataStore, File file)
	{
		// Reads the file first, then setDataStore replaces the loaded contents with the given map;
		// nothing is written until the next sync.
		this(file, true);
		setDataStore(dataStore);
	}

	public PropertyList(InputStream in)
	{
		// With no path, sync never writes, because exportPropertyList needs a non-blank path.
		this((File) null, true);
		loadPropertyList(in);
	}
	
	protected PropertyList(File file, boolean syncToXML)
	{
		this.syncToXML = syncToXML;
		
		dict = new Dictionary();

		if (file != null)
		{
			boolean createdNewFile = false;

			try
			{
				// A failure here, such as a missing parent directory, is ignored; the path is
				// still kept and the load below just finds nothing.
				createdNewFile = file.createNewFile();
			}
			catch (Exception e)
			{}

			this.path = file.getAbsolutePath();

			if (createdNewFile)
			{
				// Writes the empty dictionary into the file just created, so the load below reads
				// a property list and not an empty file.
				sync();
			}

			loadPropertyList();
		}
	}

	public static void clearCache()
	{
		// Drops the shared instances, so the next forUser or forApp call builds a new one and
		// reads its file again.
		cache.clear();
	}

	public static PropertyList forUser()
	{
		PropertyList list = (PropertyList) cache.get(USER);

		if (list == null)
		{
			list = new PropertyList(createDefaultPath(USER));
			cache.put(USER, list);
		}

		return list;
	}

	public static PropertyList forApp()
	{
		PropertyList list = (PropertyList) cache.get(APP);

		if (list == null)
		{
			list = new PropertyList(createDefaultPath(APP));
			cache.put(APP, list);
		}

		return list;
	}

	public static PropertyList forPackage(Class cls)
	{
		Package pkg = cls.getPackage();
		// Classes with no package fall back to a file named after the full class name.
		if (pkg != null)
			return new PropertyList(createDefaultPath(pkg.getName()));
		else
			return forClass(cls);
	}

	public static PropertyList forClass(Class cls)
	{
		return new PropertyList(createDefaultPath(cls.getName()));
	}

	public static PropertyList forObject(String objId)
	{
		return new PropertyList(createDefaultPath(objId));
	}

	protected static String createDefaultPath(String name)
	{
		// The home setting is joined to the name with no separator added, and ".plist" is added
		// unless the name already ends in ".plist" or ".xml": "com.caltavel.user" gives home +
		// "com.caltavel.user.plist", while "prefs.xml" stays home + "prefs.xml".
		return Env.get("com.caltavel.preferences.home") + name
				+ ((!name.endsWith(EXT) && !name.endsWith(".xml")) ? EXT : "");
	}

	public static PropertyList createPartialPropertyList(File file, String dictKey)
	{
        // Syncing is off and no path is set, so nothing read here is ever written back; if reading
        // fails, the list is returned empty.
        PropertyList list = new PropertyList(null, false);
        try
        {
            BufferedInputStream bin = new BufferedInputStream(new FileInputStream(file));
            list.dict.importPartialDictionary(bin, dictKey);
            bin = null;
        }
        catch(Exception e)
        {
        }
        return list;
    }
    
	public void loadPropertyList(InputStream in)
	{
		dict.importDictionary(in);
	}

	public PropertyList loadPropertyList()
	{
		try
		{
			// If the path is null or the file can't be opened, the exception is swallowed and the
			// contents stay as they were; returning this lets the call be chained.
			BufferedInputStream bin = new BufferedInputStream(new FileInputStream(getPath()));

			loadPropertyList(bin);
		}
		catch (Exception e)
		{}

		return this;
	}

	public void exportPropertyList(OutputStream out)
	{
		dict.exportDictionary(out);
	}

	protected void exportPropertyList()
	{
		try
		{
			// A null or blank path means there is no backing file, so the write is skipped.
			if (path != null && path.trim().length() > 0)
			{
				exportPropertyList(new FileOutputStream(path));
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
 
	public String getPath()
	{
		return path;
	}

	public void setPath(String path)
	{
		// The contents are not reloaded; the next sync writes the current contents to the new
		// path.
		this.path = path;
	}

	/**
	 * Every put and remove ends here. clear, putAll and the setDataStore methods don't call it, so
	 * callers must call sync themselves after using them.
	 */
	public void sync()
	{
		if (syncToXML)
			exportPropertyList();
	}

	public void syncIn()
	{
		loadPropertyList();
	}

	public void setSync(boolean sync)
	{
		this.syncToXML = sync;
	}

	public void clear()
	{
		dict.clear();
	}

	public Map getDataStore()
	{
		// Returns the live dictionary, so changes made through it skip sync.
		return dict;
	}

	public void setDataStore(Map map)
	{
		// Replaces the contents with a new Dictionary built from the map; the old contents and the
		// file are left as they were.
		dict = new Dictionary(map);
	}
	
	public void setDataStore(PropertyList plist)
	{
		dict = new Dictionary(plist.getDataStore());
	}
	
	public void putAll(Map map)
	{
		dict.putAll(map);
	}
	
	public boolean isEmpty()
	{
		return dict.isEmpty();
	}
	
	public Object remove(String key)
	{
		Object obj = dict.remove(key);
		sync();
		return obj;
	}
	
	protected Object getProperty(String key)
	{

		return dict.get(key);

	}

	protected void putProperty(String key, Object value)
	{
		dict.put(key, value);
		sync();
	}

	public void put(String key, String value)
	{
		putProperty(key, value);
	}

	public String get(String key, String def)
	{
		String result = def;
		try
		{
			// A value of another type throws ClassCastException, which the catch turns into the
			// default. For example, after put(key, 5), get(key, "x") returns "x".
			String value = (String) getProperty(key);
			if (value != null)
				result = value;
		}
		catch (RuntimeException e)
		{}
		return result;
	}

	public void put(String key, int value)
	{
		putProperty(key, new Integer(value));
	}

	public int get(String key, int def)
	{
		int result = def;
		try
		{
			// Needs an Integer exactly: a stored Long or Double makes the cast fail, so the
			// default comes back. The float, double and long getters accept any Number.
			Integer value = (Integer) getProperty(key);
			if (value != null)
				result = value.intValue();
		}
		catch (RuntimeException e)
		{}
		return result;
	}

	public void put(String key, boolean value)
	{
		putProperty(key, new Boolean(value));
	}

	public boolean get(String key, boolean def)
	{
		boolean result = def;
		try
		{
			Boolean value = (Boolean) getProperty(key);
			if (value != null)
				result = value.booleanValue();
		}
		catch (RuntimeException e)
		{}
		return result;
	}

	public void put(String key, float value)
	{
		putProperty(key, new Float(value));
	}

	public float get(String key, float def)
	{
		float result = def;
		try
		{
			// Any Number is accepted and narrowed, so a stored Integer 5 reads back as 5.0f.
			Number value = (Number) getProperty(key);
			if (value != null)
				result = value.floatValue();
		}
		catch (RuntimeException e)
		{}
		return result;
	}

	public void put(String key, double value)
	{
		putProperty(key, new Double(value));
	}

	public double get(String key, double def)
	{
		double result = def;
		try
		{
			Number value = (Number) getProperty(key);
			if (value != null)
				result = value.doubleValue();
		}
		catch (RuntimeException e)
		{}
		return result;
	}

	public void put(String key, long value)
	{
		putProperty(key, new Long(value));
	}

	public long get(String key, long def)
	{
		long result = def;
		try
		{
			Number value = (Number) getProperty(key);
			if (value != null)
				result = value.longValue();
		}
		catch (RuntimeException e)
		{}
		return result;
	}

	public void put(String key, Date value)
	{
		putProperty(key, value);
	}

	public Date get(String key, Date def)
	{
		Date result = def;
		try
		{
			Date value = (Date) getProperty(key);
			if (value != null)
				result = value;
		}
		catch (RuntimeException e)
		{}
		return result;
	}

	public void put(String key, String[] items)
	{
		// The array is copied into an ArrayList, so later changes to the caller's array don't
		// affect the stored value.
		putProperty(key, new ArrayList(Arrays.asList(items)));
	}

	public String[] get(String key, String[] def)
	{
		String[] result = def;
		try
		{
			Collection c = (Collection) getProperty(key);
			if (c != null)
			{
				String[] value = new String[c.size()];
				// If an element is not a String, toArray throws ArrayStoreException, which the
				// catch turns into the default.
				c.toArray(value);
				if (value != null)
					result = value;
			}
		}
		catch (RuntimeException e)
		{}
		return result;
	}

	public void put(String key, Date[] items)
	{
		putProperty(key, new ArrayList(Arrays.asList(items)));
	}

	public Date[] get(String key, Date[] def)
	{
		Date[] result = def;
		try
		{
			// Reads the dictionary directly; getProperty does the same lookup.
			Collection c = (Collection) dict.get(key);
			if (c != null)
			{
				Date[] value = new Date[c.size()];
				c.toArray(value);
				if (value != null)
					result = value;
			}
		}
		catch (RuntimeException e)
		{}
		return result;
	}

	public void put(String key, int[] items)
	{
		Integer[] values = new Integer[items.length];
		for (int i = 0; i < items.length; i++)
		{
			values[i] = new Integer(items[i]);
		}
		putProperty(key, new ArrayList(Arrays.asList(values)));
	}

	public int[] get(String key, int[] def)
	{
		int[] result = def;
		try
		{
			Collection c = (Collection) getProperty(key);
			if (c != null)
			{
				int[] values = new int[c.size()];
				int i = 0;
				for (Iterator iter = c.iterator(); iter.hasNext();)
				{
					// A null element or one of another type fails the whole read, so the default
					// comes back instead of a partial array.
					values[i++] = ((Integer) iter.next()).intValue();
				}
				result = values;
			}
		}
		catch (RuntimeException e)
		{}
		return result;
	}

	public void put(String key, boolean[] items)
	{
		Boolean[] values = new Boolean[items.length];
		for (int i = 0; i < items.length; i++)
		{
			values[i] = new Boolean(items[i]);
		}
		putProperty(key, new ArrayList(Arrays.asList(values)));
	}

	public boolean[] get(String key, boolean[] def)
	{
		boolean[] result = def;
		try
		{
			Collection c = (Collection) getProperty(key);
			if (c != null)
			{
				boolean[] values = new boolean[c.size()];
				int i = 0;
				for (Iterator iter = c.iterator(); iter.hasNext();)
				{
					values[i++] = ((Boolean) iter.next()).booleanValue();
				}
				result = values;
			}
		}
		catch (RuntimeException e)
		{}
		return result;
	}

	public void put(String key, float[] items)
	{
		Float[] values = new Float[items.length];
		for (int i = 0; i < items.length; i++)
		{
			values[i] = new Float(items[i]);
		}
		putProperty(key, new ArrayList(Arrays.asList(values)));
	}

	public float[] get(String key, float[] def)
	{
		float[] result = def;
		try
		{
			Collection c = (Collection) getProperty(key);
			if (c != null)
			{
				float[] values = new float[c.size()];
				int i = 0;
				for (Iterator iter = c.iterator(); iter.hasNext();)
				{
					values[i++] = ((Number) iter.next()).floatValue();
				}
				result = values;
			}
		}
		catch (RuntimeException e)
		{}
		return result;
	}

	public void put(String key, double[] items)
	{
		Double[] values = new Double[items.length];
		for (int i = 0; i < items.length; i++)
		{
			values[i] = new Double(items[i]);
		}
		putProperty(key, new ArrayList(Arrays.asList(values)));
	}

	public double[] get(String key, double[] def)
	{
		double[] result = def;
		try
		{
			Collection c = (Collection) getProperty(key);
			if (c != null)
			{
				double[] values = new double[c.size()];
				int i = 0;
				for (Iterator iter = c.iterator(); iter.hasNext();)
				{
					values[i++] = ((Number) iter.next()).doubleValue();
				}
				result = values;
			}
		}
		catch (RuntimeException e)
		{}
		return result;
	}

	public void put(String key, long[] items)
	{
		Long[] values = new Long[items.length];
		for (int i = 0; i < items.length; i++)
		{
			values[i] = new Long(items[i]);
		}
		putProperty(key, new ArrayList(Arrays.asList(values)));
	}

	public long[] get(String key, long[] def)
	{
		long[] result = def;
		try
		{
			Collection c = (Collection) getProperty(key);
			if (c != null)
			{
				long[] values = new long[c.size()];
				int i = 0;
				for (Iterator iter = c.iterator(); iter.hasNext();)
				{
					values[i++] = ((Number) iter.next()).longValue();
				}
				result = values;
			}
		}
		catch (RuntimeException e)
		{}
		return result;
	}

	public void put(String key, Collection list)
	{
		putProperty(key, list);
	}

	public Collection get(String key, Collection def)
	{
		Collection result = def;
		try
		{
			Collection value = (Collection) getProperty(key);
			if (value != null)
				result = value;
		}
		catch (RuntimeException e)
		{}
		return result;
	}

	public List get(String key, List def)
	{
		List result = def;
		try
		{
			List value = (List) getProperty(key);
			if (value != null)
				result = value;
		}
		catch (RuntimeException e)
		{}
		return result;
	}

	public void put(String key, Map map)
	{
		// Maps are wrapped in a Dictionary so that get(key, Map) and get(key, Dictionary), which
		// cast to Dictionary, can read them back.
		put(key, new Dictionary(map));
	}

	public Map get(String key, Map def)
	{
		Map result = def;
		try
		{
			Dictionary value = (Dictionary) getProperty(key);
			if (value != null)
				result = value;
		}
		catch (RuntimeException e)
		{}
		return result;
	}

	public void put(String key, PropertyList plist)
	{
		// Stores a copy of the other list's data, so later changes to that list don't reach this
		// entry.
		put(key, new Dictionary(plist.getDataStore()));
	}

	public PropertyList get(String key, PropertyList def)
	{
		PropertyList result = def;
		try
		{
			Dictionary value = (Dictionary) getProperty(key);
			// Fills the given default in place and returns it: its data store is replaced with a
			// copy of the stored dictionary, and it is not synced. If the default is null, null is
			// returned even when the key exists.
			if (value != null && result != null)
				result.setDataStore(value);
		}
		catch (RuntimeException e)
		{}
		return result;
	}

	public void put(String key, Dictionary dict)
	{
		putProperty(key, dict);
	}

	public Dictionary get(String key, Dictionary def)
	{
		Dictionary result = def;
		try
		{
			Dictionary value = (Dictionary) getProperty(key);
			if (value != null)
				result = value;
		}
		catch (RuntimeException e)
		{}
		return result;
	}

	public void put(String key, byte[] bytes)
	{
		// Bytes are stored as a Data wrapping their Base64 text; putData(key, byte[]) stores the
		// same form, so either getter can read bytes written by either put.
		putProperty(key, new Data(Base64.encodeBytes(bytes)));
	}

	public byte[] get(String key, byte[] def)
	{
		byte[] result = def;
		try
		{
			byte[] value = null;
			Data data = (Data) getProperty(key);
			if (data != null)
				value = Base64.decode(data.toString());
			if (value != null)
				result = value;
		}
		catch (RuntimeException e)
		{}
		return result;
	}
	
	public void putData(String key, Serializable serializableObject)
	{
		putProperty(key, new Data((Base64.encodeObject(serializableObject))));
	}
	
	public Object getData(String key, Object def)
	{
		Object result = def;
		try
		{
			Object value = null;
			Data data = (Data) getProperty(key);
			if (data != null)
				value = Base64.decodeToObject(data.toString());
			if (value != null)
				result = value;
		}
		catch (RuntimeException e)
		{}
		return result;
	}
	
	public void putData(String key, byte[] bytes)
	{
		putProperty(key, new Data(Base64.encodeBytes(bytes)));
	}
	
	public byte[] getData(String key, byte[] def)
	{
		byte[] result = def;
		try
		{
			byte[] value = null;
			Data data = (Data) getProperty(key);
			if (data != null)
				value = Base64.decode(data.toString());
			if (value != null)
				result = value;
		}
		catch (RuntimeException e)
		{}
		return result;
	}
	
	public String toString()
	{
		ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
		// Writes the whole list to memory in the same form as the file; the bytes are then turned
		// into a String using the platform's default charset.
		exportPropertyList(byteArrayOutputStream);
		return byteArrayOutputStream.toString();
	}
}
