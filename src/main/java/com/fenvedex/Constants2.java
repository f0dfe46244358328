/*
 * Shared integer constants; interface fields are implicitly public static final, so the ones
 * written without modifiers are the same kind as the rest. Values repeat across groups, for
 * example TYPE_ONE, MODE_ONE, STATE_ONE and FLAG_BIT_A are all 1, so a value alone does not tell
 * which group it came from.
 */
package com.fenvedex;

public interface Constants2
{
	int MAX_PAGE_SIZE = 508;
	
	public static final int TYPE_ONE = 1;
	public static final int TYPE_TWO = 2;
	public static final int TYPE_THREE = 3;
	
	/**
	 * The FLAG_BIT values are distinct powers of two, so they can be combined with OR and tested
	 * with AND; for example 1 | 4 gives 5.
	 */
	public static final int FLAG_BIT_A = 1;
	public static final int FLAG_BIT_B = 2;
	public static final int FLAG_BIT_C = 4;
	
	public static final int MODE_ONE = 1;
	public static final int MODE_TWO = 2;
	public static final int MODE_THREE = 3;
	
	public static final int NONE = 0;
	public static final int STATE_ONE = 1;
	public static final int ERROR_TWO = -2;
	
	int NOT_FOUND = -1;

	int SIZE_23 = 23;
	int SIZE_24 = 24;
	int SIZE_25 = 25;
	int SIZE_31 = 31;
	int SIZE_32 = 32;
	int SIZE_33 = 33;
	int SIZE_35 = 35;
	
	int CODE_FIVE = 5;
	int CODE_SIX = 6;
	int CODE_SEVEN = 7;
	int CODE_NINE = 9;
	int CODE_FIFTEEN = 15;
	int CODE_NINETEEN = 19;
	int CODE_TEN = 10;
	int CODE_ELEVEN = 11;
	int CODE_TWELVE = 12;
	int CODE_THIRTEEN = 13;
	int CODE_FOURTEEN = 14;
	int CODE_SIXTEEN = 16;
	int CODE_SEVENTEEN = 17;
	int CODE_EIGHTEEN = 18;
	int CODE_TWENTY = 20;
	int CODE_TWENTY_ONE = 21;
	int CODE_TWENTY_TWO = 22;
	
	int TYPE_FORTY_EIGHT = 48;
	int TYPE_FORTY_NINE = 49;
	int TYPE_FIFTY = 50;
	int TYPE_FIFTY_ONE = 51;
	int TYPE_FIFTY_TWO = 52;
	int TYPE_FIFTY_THREE = 53;
	int TYPE_FIFTY_FOUR = 54;
	int TYPE_FIFTY_FIVE = 55;
	int TYPE_FIFTY_SIX = 56;
	int TYPE_FIFTY_SEVEN = 57;
	int TYPE_FIFTY_EIGHT = 58;
	
	int CODE_SIXTY_SIX = 66;
	int CODE_SIXTY_SEVEN = 67;
	int CODE_SIXTY_FOUR = 64;
	int CODE_SIXTY_FIVE = 65;
}
