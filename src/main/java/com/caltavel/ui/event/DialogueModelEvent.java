/*
 * Event that names the row, and optionally the field, of a dialogue model that changed.
 */
package com.caltavel.ui.event;

import java.util.EventObject;

public class DialogueModelEvent extends EventObject
{
	private int row;
	private int fld;
	
	public DialogueModelEvent(Object source, int row)
	{
		// A row-only event stores field -1.
		this(source, row, -1);
	}
	
	public DialogueModelEvent(Object source, int row, int fld)
	{
		super(source);
		this.row = row;
		this.fld = fld;
	}
	
	public int getRow()
	{
		return row;
	}
	
	public int getField()
	{
		return fld;
	}
}
