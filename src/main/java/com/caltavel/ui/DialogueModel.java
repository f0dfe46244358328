/*
 * Declares a table of string cells behind a dialogue, addressed by row and field, that can be
 * read, written, grown by value and shrunk by row, and that takes DialogueModelListener
 * registrations for change notices.
 */
package com.caltavel.ui;

import com.caltavel.ui.event.DialogueModelListener;

/**
 * <p>
 * Description: caltavel concept -- provides support for dialogues.
 * </p>
 *******************************************************************************
 */

public interface DialogueModel
{
	public int getRowCount();
	
    public void addDialogueModelListener(DialogueModelListener l);

    public void removeDialogueModelListener(DialogueModelListener l);

    public boolean isEditable(int row);
    
    public void addValue(Object value);

    public void addValue(int fld, Object value);

    public void removeValue(int row);

    public String getValueAt(int row, int fld);

    public void setValueAt(String value, int row, int fld);
}
