/*
 * Record that refers to a range of a class-data byte array without copying it. start and size
 * cover a 6-byte header (an unsigned short offset and an int payload length) plus the payload.
 * writeTo writes that range unchanged.
 */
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
		this.start = source.start;
		// Both records use the same array, so any change to those bytes is seen by both.
		this.bytes = source.bytes; // shared, not copied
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
		this.bytes = reader.bytes; // not copied
		// start is taken before the header is read, so the range written later includes the
		// header.
		this.start = reader.position;
		
		offset = reader.readUnsignedShort();
		size = reader.readInt();
		// Moves reader.position past the payload; the bytes themselves are not copied.
		reader.position += size;
		// The header is 2 + 4 bytes. Example: a 10-byte payload gives size 16.
		size += 6; // include the header bytes
	}

	public void writeTo(DataOutputStream dos) throws IOException
	{
		dos.write(bytes, start, size);
	}
	
}
