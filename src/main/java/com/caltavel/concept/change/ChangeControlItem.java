/*
 * Contract for objects that record changes and return those a filter selects.
 */
package com.caltavel.concept.change;

public interface ChangeControlItem {
	
	void logChange(Change change);
	Change[] queryChanges(ChangeFilter filter);
}
