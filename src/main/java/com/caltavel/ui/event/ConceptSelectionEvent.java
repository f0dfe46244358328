/*
 * Carries the selection model whose selection changed, plus a flag for whether the change is still
 * adjusting; listeners read the model back for current state.
 */
package com.caltavel.ui.event;

import com.caltavel.ui.ConceptSelectionModel;

public class ConceptSelectionEvent 
{
	private ConceptSelectionModel source;
	private boolean isValueAdjusting;
	
	public ConceptSelectionEvent(ConceptSelectionModel source, boolean isValueAdjusting){
		this.source = source;
		this.isValueAdjusting = isValueAdjusting;

	}
	
	public boolean isValueAdjusting() {
		return isValueAdjusting;
	}

	public ConceptSelectionModel getSelectionModel() {
		return source;
	}

	/**
	 * Asks the model for its selection count, so a null source makes this throw.
	 */
	public String toString()	{
		return super.toString() + " [isValueAdjusting=" + isValueAdjusting
		+ ", selectionCount=" + getSelectionModel().getSelectionCount() + "]";
	}

}
