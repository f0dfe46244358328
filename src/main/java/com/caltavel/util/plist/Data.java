/*
 * Wraps one string as a plist data value, which XMLSupport writes as a data element's text. The
 * externalized form is a long that readExternal skips, then the string.
 */
package com.caltavel.util.plist;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class Data implements Externalizable {

	private static final long serialVersionUID = 1L;
	private static final long localSerialVersionUID = 1L;
	
	String value;
	
	public Data ()
	{
		
	}
	
	public Data (String value)
	{
		this.value = value;
	}

	public String toString()
	{
		return value;
	}
	
	public void writeExternal(ObjectOutput out) throws IOException
	{
		out.writeLong(localSerialVersionUID);
		out.writeUTF(value);
	}
	
	public void readExternal (ObjectInput in) throws IOException, ClassNotFoundException
	{
		in.readLong();
		value = in.readUTF();
	}

}
