/*
 * Condition node with two children, addressed as index 0 (left) and index 1 (right). init passes
 * the context down to both children. mergeTypeCode combines the type codes of two operands into
 * the type code of the result.
 */
package com.fenvedex;

public abstract class BinaryNode extends Condition
{
	public Condition left, right;	

	public BinaryNode(NamedValue value)
	{
		super(value);
	}	

	public BinaryNode(int opcode, String text, int position)
	{
		super(opcode, text, position);
	}	
	
	public void init(Context context)
	{
		this.context = context;
		// Both children must be set before init; a null child throws NullPointerException here.
		left.init(context);
		right.init(context);
	} // init()
	
	public int getChildCount()
	{
		// The count depends on which slots are filled: a set right child gives 2 even when left is
		// null.
		return (right != null ? 2 : (left != null ? 1 : 0));
	}

	public Condition getChild(int index)
	{
		// Any index other than 0 returns right.
		return (index == 0 ? left : right);
	}	

	public void insertChild(int index, Condition condition)
	{
		if (index == 0)
		{
			this.left = condition;
		}	
		else
		{	
			this.right = condition;
		}	
	}	
	
	public boolean allowsNull(boolean compressed) {
		return true;
	}	
	
	// Result type code of a binary operation: the larger
	// of both type codes, or -1 if not supported.
	public static int mergeTypeCode(int leftCode, int rightCode)
	{
		int resultCode = Math.max(leftCode, rightCode);
		if (resultCode >= 10)
			return -1;
		// Example: codes 6 and 8 give max 8, which becomes 9 because one side is 6; codes 3 and 12
		// give -1.
		if (resultCode == 8 && (leftCode == 6 || leftCode == 7 || rightCode == 6 || rightCode == 7))
			resultCode = 9;
		return resultCode;
	}
}
