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


  /**
   * The class name of a value type code: 1 byte, 2 char, 3 short, 4 int, 5 long, 6 float,
   * 7 double, 8 BigInteger, 9 BigDecimal, 10 String, 11 Date, 12 boolean; any other code gives
   * java.lang.Object.
   */
  public static String toClassName(int code) {
    switch (code) {
    case 1: return "byte";
    case 2: return "char";
    case 3: return "short";
    case 4: return "int";
    case 5: return "long";
    case 6: return "float";
    case 7: return "double";
    case 8: return "java.math.BigInteger";
    case 9: return "java.math.BigDecimal";
    case 10: return "java.lang.String";
    case 11: return "java.util.Date";
    case 12: return "boolean";
    default: return "java.lang.Object";
    }
  }

}
