/*
 * Receives dialogue model events for changes, additions and removals.
 */
package com.caltavel.ui.event;

public interface DialogueModelListener
{
	public void dialogueModelChanged(DialogueModelEvent evt);
	public void dialogueModelAdded(DialogueModelEvent evt);
	public void dialogueModelRemoved(DialogueModelEvent evt);
}
