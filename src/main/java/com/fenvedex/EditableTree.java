package com.fenvedex;

public interface EditableTree
{
	int FLAG_NONE = 0;
	int FLAG_FIRST = 1;
	int FLAG_SECOND = 2;

	int SCOPE_LOCAL		= 1;
	int SCOPE_REMOTE	= 2;
	int SCOPE_ALL		= 4;

	/**
	 * 1|2|4 gives 7.
	 */
	int DEFAULT_FLAGS	= SCOPE_LOCAL | SCOPE_REMOTE | SCOPE_ALL;

	int OPTION_EIGHT	 		= 8;
	int OPTION_SIXTEEN	 		= 16;

	/**
	 * 1|2|4|8|16 gives 31, every flag bit defined here.
	 */
	int refreshAll = SCOPE_LOCAL | SCOPE_REMOTE | SCOPE_ALL | OPTION_EIGHT | OPTION_SIXTEEN;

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
