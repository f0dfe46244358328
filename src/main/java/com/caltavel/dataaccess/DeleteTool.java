package com.caltavel.dataaccess;

import com.caltavel.concept.Concept;

/**
 * DefaultDataAccess binds itself to this tool through setDataAccess when it is constructed.
 */
public abstract class DeleteTool extends DataAccessTool {
	
	/**
	 * Delete all trash.
	 */
	public abstract void trash();
	
	/**
	 * Delete a trash location containing concept
	 * @param concept - the concept whose trash location needs to be deleted
	 */
	public abstract void trashItem(Concept concept);

	/**
	 * Used to virtually "scrub" data from the database..
	 */
	public abstract void item(Concept c);
}
