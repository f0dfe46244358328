/*
 * Keeps changes whose author's ID or public ID is in a sorted list, then hands the survivors to
 * the next filter unless none remain.
 */
package com.caltavel.concept.change.filters;

import com.caltavel.concept.change.Change;
import com.caltavel.concept.change.ChangeFilter;

import java.util.Arrays;
import java.util.List;

public class ModifiedByFilter implements ChangeFilter {

	String[] modifiedBys;
	ChangeFilter filter;
	
	public ModifiedByFilter(String modifiedBy, ChangeFilter filter) {
		this.modifiedBys = new String[]{modifiedBy};
		this.filter = filter;
	}
	
	public ModifiedByFilter(String[] modifiedBys, ChangeFilter filter) {
		this.modifiedBys = modifiedBys;
		this.filter = filter;
		// binarySearch needs a sorted array; this sorts the caller's array in place.
		Arrays.sort(this.modifiedBys);
	}
	
	/* (non-Javadoc)
	 * @see com.caltavel.concept.change.ChangeFilter#doFilter(java.util.List)
	 */
	public List doFilter(List changes) {
		
		Change[] changeArray = new Change[changes.size()];
		changes.toArray(changeArray);
		// The input list is emptied and refilled with matches, so the caller's own list comes back
		// mutated and must support clear and add.
		changes.clear();		
		int size = changeArray.length;
		for (int i = 0; i < size; i++ ) {
			Change change = changeArray[i];
			String id = change.getModifiedBy().getID();
			String publicId = change.getModifiedBy().getPublicID();
			if (Arrays.binarySearch(modifiedBys, id) >= 0 ||
					Arrays.binarySearch(modifiedBys, publicId) >= 0) {
				changes.add(change);
			}
		}
		
		if (changes.isEmpty() || filter == null)
			return changes;
		else
			return filter.doFilter(changes);
	}

}
