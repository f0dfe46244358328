/*
 * Shared constants: selection flags, refresh bits meant to be OR-ed together, and note texts shown
 * for delete operations.
 */
package com.fenvedex;

public interface EditableTree
{
	int FLAG_NONE = 0;
	int FLAG_FIRST = 1;
	int FLAG_SECOND = 2;

	int REFRESH_CLASSES	= 1;
	int REFRESH_QUERY	= 2;
	int REFRESH_THREADS	= 4;

	/**
	 * DEFAULT_FLAGS is 1|2|4 = 7, and refreshAll adds 8 and 16 to give 31.
	 */
	int DEFAULT_FLAGS	= REFRESH_CLASSES | REFRESH_QUERY | REFRESH_THREADS;

	int REFRESH_TITLE	 		= 8;
	int REFRESH_VIEWS	 		= 16;

	int refreshAll = REFRESH_CLASSES | REFRESH_QUERY | REFRESH_THREADS | REFRESH_TITLE | REFRESH_VIEWS;

	String DELETE_REFERENCE_NOTE =
			"\n\nThis operation is mainly for deleting references - not objects." +
			"\nImmediate physical deletion is done only when direct references" +
			"\nfrom an Extent or from query results are deleted." +
			"\nOn other cases references are set to null, and objects are deleted" +
			"\nif they become unreachable - by next Garbage Collection run.";

	String DELETE_OBJECT_NOTE =
			"\n\nThis operation does not delete objects from the database." +
			"\nObjects that their class is deleted continue to be valid.";

}
