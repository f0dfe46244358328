/*
 * Keeps visual properties in a property list file named by an id under DATA_DIR_PATH, which is set
 * once at class load from an Env value. setVisualPropertyID points the list at that file and calls
 * loadPropertyList. Externalizing writes a format long, the id and the data store. Reading rejects
 * an id that resolves outside the data directory, then sets the path, restores the store and calls
 * sync.
 */
package com.caltavel.util;

import java.io.Externalizable;
import java.io.File;
import java.io.IOException;
import java.io.InvalidObjectException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Map;

public class VisualProperties extends PropertyList implements Externalizable
{
	private static final long serialVersionUID = 1L;
	private static final long localSerialVersionUID = 1L;
	
	public static String DATA_DIR_PATH;
	private String vpid;
	
	static
	{
		// The value is built by plain concatenation, so a home of "/data/" gives "/data/Visual/".
		DATA_DIR_PATH = (Env.get("com.caltavel.data.home") + "Visual/");
	}
	
	/**
	 * Creates an empty in-memory properties object.
	 */
	public VisualProperties()
	{
		super();
	}
	
	public VisualProperties (String vpid)
	{
		super(new File(DATA_DIR_PATH, vpid));
		this.vpid = vpid;
	}
	
	protected static String getDataFilePath(String id)
	{
		return  (DATA_DIR_PATH + id);
	}

	public void setVisualPropertyID(String vid)
	{
		setPath(getDataFilePath(vid));
		loadPropertyList();
	}

	public void put (String key, Object value)
	{
		putProperty(key, value);
	}
	
	public Object get (String key)
	{
		return getProperty(key);
	}
	
	public void writeExternal(ObjectOutput out) throws IOException
	{
		// The leading long is a format version that readExternal reads and ignores. writeUTF needs
		// a non-null vpid, which the String constructor and readExternal set.
		out.writeLong(localSerialVersionUID);
		out.writeUTF(vpid);
		out.writeObject(getDataStore());
	}
	
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException
	{
		in.readLong();
		String id = in.readUTF();
		if (!isInDataDir(id))
		{
			throw new InvalidObjectException("Invalid visual property id: " + id);
		}
		setPath(getDataFilePath(id));
		this.vpid = id;
		setDataStore((Map) in.readObject());
		sync();
	}

	private static boolean isInDataDir(String id) throws IOException
	{
		String base = new File(DATA_DIR_PATH).getCanonicalPath();
		String target = new File(getDataFilePath(id)).getCanonicalPath();
		// Canonical paths resolve an id like "../x" before the test, and the added separator keeps
		// a sibling such as "Visual2" from passing the prefix test for "Visual".
		return target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
	}
}
