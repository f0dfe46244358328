/*
 * Keeps changes whose modifier string matches any of the given patterns under a single match mode.
 * Survivors pass to the next filter unless none remain, and the list is emptied and refilled in
 * place.
 */
package com.caltavel.concept.change.filters;

import com.caltavel.concept.change.Change;
import com.caltavel.concept.change.ChangeFilter;

import java.util.Arrays;
import java.util.List;

public class ModifierFilter implements ChangeFilter {

	public static final int EXACT = 0;
	public static final int CONTAINS = 1;
	public static final int STARTS_WITH = 2;
	public static final int ENDS_WITH = 3;
	
	private String[] modifiers;
	private int matchType;
	private ChangeFilter filter;
	
	public ModifierFilter(String modifier, int matchType, ChangeFilter filter) {
		this.modifiers = new String[]{modifier};
		this.matchType = matchType;
		this.filter = filter;
	}
	
	public ModifierFilter(String[] modifiers, int matchType, ChangeFilter filter) {
		this.modifiers = modifiers;
		this.matchType = matchType;
		this.filter = filter;
		Arrays.sort(this.modifiers);
	}
	
	/* (non-Javadoc)
	 * @see com.caltavel.concept.change.ChangeFilter#doFilter(java.util.List)
	 */
	public List doFilter(List changes) {
		
		Change[] changeArray = new Change[changes.size()];
		changes.toArray(changeArray);
		changes.clear();		
		int size = changeArray.length;
		for (int i = 0; i < size; i++) {
			Change change = changeArray[i];
			String modifier = change.getModifier();
			int sizeBefore = changes.size();
			// The size check stops the pattern loop once a change has been added, so each change
			// is kept at most once even if several patterns match.
			for (int j = 0; j < modifiers.length && changes.size() == sizeBefore; j++) {
				switch (matchType) {
					case EXACT:
						// Only EXACT ignores case: EXACT with "projectmodel" keeps the modifier
						// "ProjectModel", while STARTS_WITH with "project" does not.
						if (modifier.equalsIgnoreCase(modifiers[j]))
							changes.add(change);
						break;
					case CONTAINS:
						if (modifier.indexOf(modifiers[j]) >= 0)
							changes.add(change);
						break;
					case STARTS_WITH:
						if (modifier.startsWith(modifiers[j]))
								changes.add(change);
						break;
					case ENDS_WITH:
						if (modifier.endsWith(modifiers[j]))
							changes.add(change);
						break;
					// An unknown match type adds nothing, so every change is dropped.
					default: ;
				}
			}
		}
		
		if (changes.isEmpty() || filter == null)
			return changes;
		else
			return filter.doFilter(changes);
	}

}
