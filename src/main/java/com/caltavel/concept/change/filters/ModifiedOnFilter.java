/*
 * Keeps changes whose timestamp stands in a chosen relation (equal, before, after, or strictly
 * between) to target times built with Calendar. Survivors pass to the next filter unless none
 * remain. Targets are truncated to whole seconds, and the list is emptied and refilled in place.
 */
package com.caltavel.concept.change.filters;

import com.caltavel.concept.change.Change;
import com.caltavel.concept.change.ChangeFilter;

import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

public class ModifiedOnFilter implements ChangeFilter {
	
	public static final int EQUALS = 0;
	public static final int LESS_THEN = 1;	
	public static final int GREATER_THEN = 2;
	public static final int BETWEEN = 3;
	
	private  int condition;
	private  Calendar[] modifiedOn;
	/**
	 * A reused scratch calendar: each change's timestamp is loaded into it before comparing, so
	 * one instance is shared by all calls.
	 */
	private Calendar changeModifiedOn = Calendar.getInstance();
	ChangeFilter filter;
	
	public ModifiedOnFilter( int year, int month, int date, int condition, ChangeFilter filter) {
		this(year, month, date, 0, 0, 0, condition, filter);
	}
	
	public ModifiedOnFilter(int year, int month, int date, int hour, int minute, int second, int condition, ChangeFilter filter) {
		Calendar cal = Calendar.getInstance();
		// The month follows Calendar's zero-based numbering, so 0 is January.
		cal.set(year, month, date, hour, minute, second);	
		cal.set(Calendar.MILLISECOND, 0);
		this.modifiedOn = new Calendar[]{cal};
		this.condition = condition;
		this.filter = filter;
	}
	
	public ModifiedOnFilter(Object[] dates, int condition, ChangeFilter filter) {
		int size = dates.length;
		this.modifiedOn = new Calendar[size];
		for ( int i = 0; i < size; i++) {
			int[] date = (int[])dates[i];
			Calendar cal = Calendar.getInstance();
			cal.set(getValue(date, 0), getValue(date, 1), getValue(date, 2),
						getValue(date, 3), getValue(date, 4), getValue(date, 5));
			cal.set(Calendar.MILLISECOND, 0);
			modifiedOn[i] = cal;
		}
		// Array targets allow only EQUALS or, with two or more dates, BETWEEN; any other condition
		// falls back to EQUALS.
		if (size < 2)
			this.condition = EQUALS;
		else
			this.condition = condition == BETWEEN ? condition : EQUALS;
		this.filter = filter;
		// Calendars sort by time, which both binarySearch and the BETWEEN bounds rely on.
		Arrays.sort(this.modifiedOn);
	}
	
	private int getValue(int[] dateparts, int index) {
		// Missing parts default to 0, so {year, month, day} means midnight.
		if (index >= dateparts.length)
			return 0;
		else
			return dateparts[index];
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
			long modified = change.getModifiedOn();
			changeModifiedOn.setTimeInMillis(modified);
			switch (condition) {
				case EQUALS:
					// Matches only to the exact millisecond: a change 500 ms after a target second
					// is not kept.
					if (Arrays.binarySearch(modifiedOn, changeModifiedOn) >= 0)
						changes.add(change);
					break;
				case LESS_THEN:
					for (int j = 0; j < modifiedOn.length; j++) {
						Calendar cal = modifiedOn[j];
						if (cal.after(changeModifiedOn))
							changes.add(change);
					}
					break;
				case GREATER_THEN:
					for (int j = 0; j < modifiedOn.length; j++) {
						Calendar cal = modifiedOn[j];
						if (cal.before(changeModifiedOn))
							changes.add(change);
					}
					break;
				case BETWEEN:
					if (modifiedOn.length < 2) // something is wrong with the dates to compare
						break;
					// After sorting, the earliest two targets bound the range, exclusive at both
					// ends; any further dates are ignored.
					Calendar afterCal = modifiedOn[0];
					Calendar beforeCal  = modifiedOn[1];
					if (afterCal.before(changeModifiedOn) && beforeCal.after(changeModifiedOn))
						changes.add(change);
					break;
				default: ;
			}				
		}
		
		if (changes.isEmpty() || filter == null)
			return changes;
		else 
			return filter.doFilter(changes);
	}

}
