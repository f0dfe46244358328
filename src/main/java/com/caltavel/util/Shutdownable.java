/*
 * Declares one shutdown operation that reports its outcome as a boolean.
 */
package com.caltavel.util;

public interface Shutdownable
{
	public boolean shutdown();
}
