/*
 * Supplies a shared error message constant to classes implementing this interface.
 */
package com.fenvedex;

public interface ErrorMessages
{
	public static final String
	BAD_FORMAT_MESSAGE = "Bad class file format.";
}
