/*
 * Abstract EventObject base requiring subclasses to implement a boolean convertToMsg check.
 */
package com.caltavel.util;

import java.util.EventObject;

public abstract class EMEventObject extends EventObject
{

	public EMEventObject (Object source)
	{
		super (source);
	}

	public abstract boolean convertToMsg ();
}
