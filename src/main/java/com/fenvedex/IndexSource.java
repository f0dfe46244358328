/*
 * Gives a class name and that class's metadata as a ResultSet.
 */
package com.fenvedex;

public interface IndexSource
{
	public String getClassName();

	public ResultSet getMetadata();
}
