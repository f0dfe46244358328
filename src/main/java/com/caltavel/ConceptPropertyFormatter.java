/*
 * Static helpers that turn a concept's fields into display text and colours, plus Comparable
 * wrappers for ordering by priority and status. Start, due and completion times are epoch
 * milliseconds, and 0 means unset. Status text and status rank follow the same precedence:
 * completion first, then due date, then start date.
 */
package com.caltavel;

import com.caltavel.concept.Concept;
import com.caltavel.concept.Document;
import com.caltavel.security.acl.Permissions;

import java.awt.Color;
import java.util.Date;

public class ConceptPropertyFormatter {
	
	/**
	 * The trailing spaces are part of the labels, and getStatusColor compares against these exact
	 * strings.
	 */
	public static final String STATUS_NONE_LABEL = "None ";
	public static final String STATUS_COMPLETE_LABEL = "Completed ";
	public static final String STATUS_LATE_LABEL = "Late ";
	public static final String STATUS_DUE_TODAY_LABEL = "Due Today ";
	public static final String STATUS_IN_PROGRESS_LABEL = "In Progress ";
	
	public static String getFormattedPriorityLevel(Concept concept){
		return concept.getPriorityLevelName();		
	}
	
	public static ComparablePriorityLevel createComparablePriorityLevel(Concept concept){
		return new ComparablePriorityLevel(concept.getPriorityLevel(), getFormattedPriorityLevel(concept));	
	}
	
	public static Color getPriorityLevelColor(Concept concept){
		return getPriorityLevelColor(concept.getPriorityLevel());
	}

	public static Color getPriorityLevelColor(int level){
		// Only level 2 maps to red; every other level is black.
		if(level == 0)
			return Color.BLACK;
		else if(level == 2)
			return Color.RED;
		else
			return Color.BLACK;
	}
	
	public static String getFormattedStatus(Concept concept){
		String status = STATUS_NONE_LABEL;
		Date now = new Date();
		Date start = new Date(concept.getStartDate());
		Date completion = new Date(concept.getCompletionDate());
		Date due = new Date(concept.getDueDate());
		
		// Example: with no completion and the due date 3 hours ahead, the gap is 10,800,000 ms,
		// which is within the 86,400,000 ms of one day, so the result is "Due Today ". A due date
		// 2 days ahead gives "In Progress ", and a past one gives "Late ".
		if(completion.getTime() != 0)
			status = STATUS_COMPLETE_LABEL;
		else if(due.getTime() != 0){
			if(now.getTime() > due.getTime())
				status = STATUS_LATE_LABEL;			
			else if(due.getTime() - now.getTime() <= 24 * 60 * 60 * 1000)
				status = STATUS_DUE_TODAY_LABEL;			
			else
				status = STATUS_IN_PROGRESS_LABEL;			
		}
		else if(start.getTime() != 0)
			status = STATUS_IN_PROGRESS_LABEL;		
		
		return status;
	}
	
	public static ComparableStatus createComparableStatus(Concept concept){
		return new ComparableStatus(concept, getFormattedStatus(concept));
	}
	
	/**
	 * Any text other than the four status labels, including STATUS_NONE_LABEL, falls through to
	 * black.
	 */
	public static Color getStatusColor(String label){
		String name = label;
		if(name.equals(STATUS_COMPLETE_LABEL))
			return Color.GRAY;
		else if(name.equals(STATUS_LATE_LABEL))
			return Color.RED;
		else if(name.equals(STATUS_DUE_TODAY_LABEL))
			return Color.MAGENTA;
		else if(name.equals(STATUS_IN_PROGRESS_LABEL))
			return Color.BLUE;		
		else
			return Color.BLACK;
	}
	
	public static String getFormattedSize(Concept concept){
		switch(concept.getType()){
		case 1001:
			return concept.getSize() + " ideas";
		case 1002:
			Document doc = (Document)concept;
			if(doc.isURL())
				return "Url";
			else
				return doc.getSize() / 1024 + " KB";
		case 1007:
			return concept.getSize() + " projects";
		case 1008:
			return concept.getSize() + " ideas";
		default:
			return "-";
		}
	}
	
	/**
	 * 0 means unset and shows "-"; formatted dates carry a trailing space.
	 */
	public static String getFormattedDate(long time){
		if(time != 0)
			return CustomDateFormat.getInstance().format(time) + " ";
		else
			return "-";
	}
	
	public static String getFormattedKind(Concept concept){
		return concept.typeToString();
	}
	
	private static final Permissions READ = Permissions.Read();
	private static final Permissions WRITE = Permissions.Write();
	private static final Permissions CONTROL = Permissions.Control();
	private static final Permissions OWNER = Permissions.Owner();
	
	/**
	 * Compares against the four predefined permission sets with equals; any other set is shown by
	 * its own name.
	 */
	public static String getFormattedPermissions(Permissions permissions){
		if(permissions.equals(READ))
			return "Observer";
		else if(permissions.equals(WRITE))
			return "Team Member";
		else if(permissions.equals(CONTROL))
			return "Team Leader";
		else if(permissions.equals(OWNER))
			return "Owner";
		else
			return permissions.getName();	
	}
	
	/**
	 * Pairs a numeric priority with its display name so that sorting uses the number while display
	 * uses the label.
	 */
	static class ComparablePriorityLevel implements Comparable{
		protected int priorityValue;
		protected String label;
		
		public ComparablePriorityLevel(int priorityValue, String label){
			this.priorityValue = priorityValue;
			this.label = label;
		}
		
		/**
		 * Any argument of another type throws ClassCastException here.
		 */
		public int compareTo(Object o){
			return compareTo((ComparablePriorityLevel)o);
		}
		
		/**
		 * Ascending by priorityValue, e.g. 0 sorts before 2.
		 */
		public int compareTo(ComparablePriorityLevel pLabel){
			if(pLabel.priorityValue > priorityValue)
				return -1;
			else if(pLabel.priorityValue < priorityValue)
				return 1;
			else
				return 0;
		}
		
		public String toString(){
			return label;
		}
	}
	
	/**
	 * Holds the concept itself rather than a fixed rank, so each comparison recomputes the status
	 * from the current time.
	 */
	static class ComparableStatus implements Comparable{
		protected Concept concept;
		protected String label;
		
		public ComparableStatus(Concept concept, String label){
			this.concept = concept;
			this.label = label;
		}
		
		public int compareTo(Object o){
			return compareTo((ComparableStatus)o);
		}
		
		/**
		 * -2 = complete
		 * -1 = in progress
		 * 0 = due today
		 * 1 = late
		 */
		private int rank(){
			Date now = new Date();
			Date start = new Date(concept.getStartDate());
			Date completion = new Date(concept.getCompletionDate());
			Date due = new Date(concept.getDueDate());
			
			if(completion.getTime() != 0)
				return -2;
			else if(due.getTime() != 0){
				if(now.getTime() > due.getTime())
					return 1;			
				// Uses the same one-day window as getFormattedStatus, so the rank agrees with the
				// displayed label.
				if(due.getTime() - now.getTime() <= 24 * 60 * 60 * 1000)
					return 0;			
				return -1;		// in progress
			}
			else if(start.getTime() != 0)
				return -1;		// in progress
			
			return -1;		// in progress
		}
		
		public int compareTo(ComparableStatus pLabel){
			// Complete sorts first and late sorts last; two calls made at different times can
			// order the same pair differently.
			return Integer.compare(rank(), pLabel.rank());
		}
		
		public String toString(){
			return label;
		}
	}

}
