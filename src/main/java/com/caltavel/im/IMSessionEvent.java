package com.caltavel.im;

import com.caltavel.util.PropertyList;

import java.util.EventObject;

/**
 * Represents an event on an IMSession
 * 
 * 
 */
public class IMSessionEvent extends EventObject {

	// The properties
	private PropertyList props;

	/**
	 * Constructor.
	 * 
	 * @param source
	 */
	public IMSessionEvent(Object source, PropertyList props) {
		super(source);
		// The list is kept as passed in, so later changes to it show through getProperties.
		this.props = props;
	}

	/**
	 * The properties for this event
	 * 
	 * @return
	 */
	public PropertyList getProperties() {
		return props;
	}

}
