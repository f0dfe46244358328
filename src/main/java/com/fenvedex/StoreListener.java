/*
 * Serializes a change set, a decoder state and an op table into one length-prefixed buffer, and
 * writes that buffer to the stream only on commit.
 */
package com.fenvedex;

import java.io.IOException;
import java.io.OutputStream;

public class StoreListener
{

	private OutputStream output;
	private DataBuffer buffer				= new DataBuffer(4096);

	public StoreListener(OutputStream output)
	{
		this.output					= output;
	}

	public void close()
	{
		try
		{	output.close();
		}
		catch (IOException x)
		{
		}
	}

	public void writeSections(
		ChangeSet changeSet, PacketDecoder loadOp, OpTable opTable)
	{
		DataBuffer buf		= this.buffer;
		// The first 4 bytes are reserved for the length. For example, sections ending at 104 store
		// 100. The buffer is reused, and each call overwrites it from the start.
		buf.setPosition(4);

		changeSet.writeState(buf);
		loadOp.writeState(buf);
		opTable.writeTo(buf);

		// length prefix at the start of the buffer
		int length			= buf.getPosition();
		buf.setPosition(0);
		buf.writeInt(length - 4);
		buf.setPosition(length);
	}

	public void flushIfRequested(boolean isCommit)
	{
		// write sections to stream & flush, if requested
		if (isCommit)
		{	try
			{	output.write(buffer.getBuffer(), 0, buffer.getPosition());
				output.flush();
			}
			catch (IOException x)
			{	close();
				// The stream is closed before the failure is raised, so this listener cannot write
				// again.
				throw Logger.newDataStoreException("UpdateTracker ERROR");
			}
		}
	}

}
