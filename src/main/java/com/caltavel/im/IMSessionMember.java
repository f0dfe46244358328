package com.caltavel.im;

import com.caltavel.util.PropertyList;

/**
 * Represents information about a member belonging to the IMSession.
 * 
 * 
 */
public class IMSessionMember {

	// Cache the message properties
	private PropertyList msgProps = new PropertyList(false);

	// This user's ID
	private String id;

	// This user's availability
	private String availability;

	/**
	 * Constructor
	 */
	public IMSessionMember() {
		// Leaves both ID and availability null.
		this(null);
	}

	/**
	 * Constructor
	 * 
	 * @param id
	 */
	public IMSessionMember(String id) {
		this(id, null);
	}

	/**
	 * Constructor
	 * 
	 * @param id
	 * @param availability
	 */
	public IMSessionMember(String id, String availability) {
		this.id = id;
		this.availability = availability;
	}

	/**
	 * Get the properties for this object.
	 * 
	 * @return
	 */
	public PropertyList getProperties() {
		// The one cached list is cleared and refilled on every call, so a list returned earlier
		// changes with it.
		msgProps.clear();
		msgProps.put("id", getID());
		msgProps.put("availability", getAvailability());
		return msgProps;
	}

	/**
	 * Set the properties for this object.
	 * 
	 * @param props
	 */
	public void setProperties(PropertyList props) {
		this.id = props.get("id", "");
		this.availability = props.get("availability", "");
	}

	/**
	 * Get the ID of this member (same as users public id)
	 * 
	 * @return
	 */
	public String getID() {
		return id;
	}

	/**
	 * The availability of this member.
	 * 
	 * @return
	 */
	public String getAvailability() {
		return availability;
	}

	/**
	 * Set the availability of this member.
	 * 
	 * @param availability
	 */
	public void setAvailability(String availability) {
		this.availability = availability;
	}

	/**
	 * The string representation of this object.
	 * 
	 * @return the ID
	 */
	public String toString() {
		// Returns the ID, which equals relies on when two members are compared.
		return id;
	}

	/**
	 * The equal definition.
	 */
	public boolean equals(Object obj) {
		// Compares the ID with the other object's toString, so a plain String holding the ID
		// matches; a null ID throws here.
		if (obj != null)
			return id.equals(obj.toString());
		return false;
	}
}
