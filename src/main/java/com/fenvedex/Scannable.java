/*
 * Declares sixteen int constants, KIND_ONE through KIND_SIXTEEN, holding the values 1 to 16 in
 * order, and no methods. Implementing classes can use these names without qualification.
 */
package com.fenvedex;

public interface Scannable {

    public static final int KIND_ONE       = 1;
    public static final int KIND_TWO       = 2;
    public static final int KIND_THREE     = 3;
    public static final int KIND_FOUR      = 4;
    public static final int KIND_FIVE      = 5;
    public static final int KIND_SIX       = 6;
    public static final int KIND_SEVEN     = 7;
    public static final int KIND_EIGHT     = 8;
    public static final int KIND_NINE      = 9;
    public static final int KIND_TEN       = 10;
    public static final int KIND_ELEVEN    = 11;
    public static final int KIND_TWELVE    = 12;
    public static final int KIND_THIRTEEN  = 13;
    public static final int KIND_FOURTEEN  = 14;
    public static final int KIND_FIFTEEN   = 15;
    public static final int KIND_SIXTEEN   = 16;

}
