/*
 * Holds one recorded change: who made it, an operation code, a modifier string and a millisecond
 * timestamp. Ordering uses only the timestamp, while equality and hashing use all four fields. So
 * two changes at the same instant compare as 0 yet may still be unequal.
 */
package com.caltavel.concept.change;

import com.caltavel.user.Person;
import com.caltavel.util.HashCodeUtility;

public class SingleChange implements Change {

	private Person modifiedBy;
	private int operation;
	private String modifier;
	private long modifiedOn;

	public SingleChange(){}
	
	public SingleChange(Person modifiedBy, int operation, String modifier, long modifiedOn){
		this.modifiedBy = modifiedBy;
		this.operation = operation;
		this.modifier = modifier;
		this.modifiedOn = modifiedOn;
	}
	
	/**
	 * @return Returns the person that made this change.
	 */
	public Person getModifiedBy() {
		return modifiedBy;
	}
	
	/**
	 * @param modifiedBy The person that made this change.
	 */
	public void setModifiedBy(Person modifiedBy) {
		this.modifiedBy = modifiedBy;
	}
	
	/**
	 * @return Returns the operation.
	 */
	public int getOperation() {
		return operation;
	}
	
	/**
	 * @return Returns the modifier.
	 */
	public String getModifier() {
		return modifier;
	}
	
	/**
	 * @return Returns the modified_on.
	 */
	public long getModifiedOn() {
		return modifiedOn;
	}
	
	/* (non-Javadoc)
	 * @see java.lang.Comparable#compareTo(java.lang.Object)
	 */
	public int compareTo(Object o) {
		// Any Change implementation is accepted, not only SingleChange; other objects are rejected
		// with ClassCastException.
		if (!(o instanceof Change))
			throw new ClassCastException();
		Change c = (Change)o;
		long mine = this.getModifiedOn();
		long theirs = c.getModifiedOn();
		// The three-way test avoids subtracting two longs and narrowing to int, which could flip
		// the sign for timestamps far apart.
		return mine < theirs ? -1 : (mine == theirs ? 0 : 1);
	}
	
	/* (non-Javadoc)
	 * @see java.lang.Object#hashCode()
	 */
	public int hashCode() {
		int result = 0;
		result = HashCodeUtility.hashCode(result, modifiedBy);
		result = HashCodeUtility.hashCode(result, operation);
		result = HashCodeUtility.hashCode(result, modifier);
		result = HashCodeUtility.hashCode(result, modifiedOn);
		return result;
	}
	
	/* (non-Javadoc)
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	public boolean equals(Object obj) {
		if (!(obj instanceof Change))
			return false;
		
		Change c = (Change)obj;
		
		// Calls equals on this object's modifiedBy and modifier, so both must be set before
		// comparing; the no-argument constructor leaves them null.
		return 	modifiedBy.equals(c.getModifiedBy()) &&
					operation == c.getOperation() &&
					modifier.equals(c.getModifier()) &&
					modifiedOn == c.getModifiedOn();
	}
	
	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	public String toString() {
		return SingleChange.class.getName() + "[modifiedOn=" + modifiedOn + "; modifiedBy=" + modifiedBy + "; operation=" + operation + "; modifier=" + modifier+"]";
	}
}
