package com.caltavel.concept.change;

import com.caltavel.user.Person;

/**
 * Ordering comes from the raw Comparable; SingleChange orders by modification time only.
 */
public interface Change extends Comparable {
	
	/**
	 * The Person that made this change
	 */
	Person getModifiedBy();

	/**
	 * The Operation value for this change
	 */
	int getOperation();

	/**
	 * The Modifier info for this change (reflects the Model that was modified)
	 */
	String getModifier();

	/**
	 * The Modified On info for this change
	 */
	long getModifiedOn();

	/**
	 * Like Change instances will have the same hashcode
	 */
	int hashCode();
	
	/**
	 * Like Change instances are equal
	 */
	boolean equals(Object obj);
}
