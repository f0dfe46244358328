/*
 * Gives empty bodies for all three dialogue model callbacks, so a subclass overrides only the ones
 * it needs.
 */
package com.caltavel.ui.event;

public class DialogueModelAdapter implements DialogueModelListener {

	@Override
	public void dialogueModelChanged(DialogueModelEvent e) {}

	@Override
	public void dialogueModelAdded(DialogueModelEvent e) {}

	@Override
	public void dialogueModelRemoved(DialogueModelEvent e) {}
}
