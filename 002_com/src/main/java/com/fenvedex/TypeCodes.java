package com.fenvedex;

/**
 * Integer codes 0 to 9. The values themselves are the contract, so they must not be renumbered.
 */
public interface TypeCodes {

  public static final int TYPE_0 = 0;

  public static final int TYPE_1 = 1;

  public static final int TYPE_2 = 2;

  public static final int TYPE_3 = 3;

  public static final int TYPE_4 = 4;

  public static final int TYPE_5 = 5;

  public static final int TYPE_6 = 6;

  public static final int TYPE_7 = 7;

  public static final int TYPE_8 = 8;

  public static final int TYPE_9 = 9;

}
