/*
 * Records instructions as runs of ints in intArgs. Each run holds the distance the output buffer
 * advanced since the previous instruction, then the opcode, then zero to three arguments.
 * ObjectIdentity operands are collected separately in ops. writeState and readState serialize, in
 * the same order, the op count and pointers, the output bytes and the int records.
 */
package com.fenvedex;

import java.util.Arrays;

public abstract class InstructionBuffer
{
	
	public int count;
	
	protected ObjectIdentity[] ops = new ObjectIdentity[4];
	protected DataBuffer output;
	protected int[] intArgs = new int[256];
	protected int intCount;
	/**
	 * Output position at the previous instruction, used to compute each instruction's delta.
	 */
	protected int lastPosition;
	
	protected InstructionBuffer(DataBuffer output)
	{
		super();
		this.output = output;
	}	
	
	protected void clear()
	{
		// Clears only the used slots, so no old references are kept after reuse.
		Arrays.fill(ops, 0, count, null);
		count = 0;
		output.setPosition(0);
		intCount = 0;
		lastPosition = 0;
	}	

	public final ObjectIdentity[] getOps()
	{
		return ops;
	}	
	
	public void emit(int opcode)
	{
		emitHeader(opcode, 2);
	}	
	
	public void emit(int opcode, int arg1)
	{
		emitHeader(opcode, 3);
		intArgs[intCount++] = arg1;
	}	
	
	public void emit(int opcode, int arg1, int arg2)
	{
		emitHeader(opcode, 4);
		intArgs[intCount++] = arg1;
		intArgs[intCount++] = arg2;
	}	
	
	public void emit(int opcode, int arg1, int arg2, int arg3)
	{
		emitHeader(opcode, 5);
		intArgs[intCount++] = arg1;
		intArgs[intCount++] = arg2;
		intArgs[intCount++] = arg3;
	}	
	
	private void emitHeader(int opcode, int size)
	{
		int[] intArgs = this.intArgs; // use local variable (optimization)
		
		// Checked once for the two header ints plus all arguments, so the argument writes in emit
		// need no check of their own.
		if ((intCount + size) >= intArgs.length)
		{
			this.intArgs = intArgs = ArrayUtil.growInts(intArgs);
		}		
		
		// Example: if the previous instruction was at position 10 and the output is now at 25, 15
		// is stored.
		intArgs[intCount++] = output.getPosition() - lastPosition;
		lastPosition = output.getPosition();
		intArgs[intCount++] = opcode;	
	}	
	
	public void addOp(ObjectIdentity data)
	{
		if (count >= ops.length)
		{		
			ops = ArrayUtil.growOps(ops);
		}	
		ops[count++] = data;
	}	
	
	void writeState(DataBuffer buffer)
	{
		buffer.writeSize(count);
		buffer.writeObjectPointers(ops, count);
		
		buffer.writeSize(output.getPosition());
		buffer.writeBytes(output.getBuffer(), 0, output.getPosition());
		
		buffer.writeSize(intCount); 
		buffer.writeIntArray(intArgs, intCount);
	}	
	
	public void writeOps(DataBuffer buffer)
	{
		// Reads into the existing ops array. The stored count must equal the current count,
		// otherwise an internal exception is thrown.
		int size = buffer.readSize(); // must match the current count
		if (size != count)
		{		
			throw Logger.newInternalException();
		}	
		buffer.readObjectPointers(ops, size);
	}	
	
	void readState(DataBuffer buffer)
	{
		count = buffer.readSize();
		// The result is assigned because readObjectPointers may return a different array.
		ops = buffer.readObjectPointers(ops, count);	
		
		int size = buffer.readSize();
		// The output switches to the array that was read, and its position is set to the byte
		// count.
		output.useArray(buffer.readBytes(output.getBuffer(), size));
		output.setPosition(size);
			
		intCount = buffer.readSize();
		intArgs = buffer.readIntArray(intArgs, intCount);
	}	
	
	public void writeOpsOnly(DataBuffer buffer)
	{
		// Write only the operations, preceded by their count.
		
		buffer.writeSize(count);
		buffer.writeObjectPointers(ops, count);
	}	
	
}
