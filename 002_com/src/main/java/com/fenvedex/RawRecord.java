package com.fenvedex;

import java.io.DataOutputStream;
import java.io.IOException;

public class RawRecord extends BaseRecord
{

	protected ConstantPool owner;
	protected int offset;

	public RawRecord(ConstantPool pool, int size)
	{
		super();
		this.owner = pool;
		this.size = size;
	}
	
	public RawRecord(ClassDataReader reader, ConstantPool pool) throws IOException
	{
		super();
		this.owner = pool;		
		readHeader(reader);		
	}

	public RawRecord(RawRecord source) // copy constructor
	{
		super();
		
		this.owner = source.owner;		
		this.offset = source.offset;
		this.size = source.size;
		this.data = source.data; // shared, not copied
	}
	
	public ConstantPool getOwner()
	{
		return owner;
	}
	
	int getOffset()
	{
		return offset;
	}
	
	public void readHeader(ClassDataReader reader) throws IOException
	{
		this.data = reader.data; // not copied
		// start points at the header, so writeTo copies header and payload together.
		this.start = reader.length;
		
		offset = reader.readOffset();
		size = reader.readInt();
		// Moves reader.length past the payload; the bytes themselves are not copied.
		reader.length += size;
		// Example: a 10-byte payload gives size 16.
		size += 6; // include the header bytes
	}

	public void writeTo(DataOutputStream dos) throws IOException
	{
		dos.write(data, start, size);
	}
	
}
