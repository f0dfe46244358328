/*
 * Callback that is given a ConceptSelectionEvent when a concept selection changes.
 */
package com.caltavel.ui.event;

public interface ConceptSelectionListener 
{
	public void selectionChanged(ConceptSelectionEvent evt);

}
