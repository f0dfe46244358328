/*
 * Keeps changes whose operation code is in a sorted set, then passes the survivors to the next
 * filter unless none remain. The list is emptied and refilled in place, and the same list object
 * is returned when the chain ends here.
 */
package com.caltavel.concept.change.filters;

import com.caltavel.concept.change.Change;
import com.caltavel.concept.change.ChangeFilter;

import java.util.Arrays;
import java.util.List;

public class OperationFilter implements ChangeFilter {

	int[] operations;	
	ChangeFilter filter;
	
	public OperationFilter(int operation, ChangeFilter filter) {
		this.operations = new int[]{operation};
		this.filter = filter;
	}
	
	public OperationFilter(int[] operations, ChangeFilter filter) {
		this.operations = operations;
		this.filter = filter;
		// Sorted in place for binarySearch, e.g. {3, 1} becomes {1, 3}; a change with operation 2
		// is then dropped.
		Arrays.sort(this.operations);
	}
	
	/* (non-Javadoc)
	 * @see com.caltavel.concept.change.ChangeFilter#doFilter(java.util.List)
	 */
	public List doFilter(List changes) {
		
		Change[] changeArray = new Change[changes.size()];
		changes.toArray(changeArray);
		changes.clear();		
		int size = changeArray.length;
		for (int i = 0; i < size; i++ ) {
			Change change = changeArray[i];
			int operation = change.getOperation();
			if (Arrays.binarySearch(operations, operation) >= 0) {
				changes.add(change);
			}
		}
		
		if (changes.isEmpty() || filter == null)
			return changes;
		else
			return filter.doFilter(changes);
	}
}
