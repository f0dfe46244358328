package com.caltavel.util;

import java.lang.reflect.Array;

/**
 * Builds a hash code field by field: each call folds one more value into the
 * running result, so that equal values give equal results.
 */
public final class HashCodeUtility
{
  /**
   * Each fold multiplies the running result by 37. Overflow wraps silently, which does no harm to
   * a hash.
   */
  private static final int ODD_PRIME = 37;

  private HashCodeUtility()
  {
  }

  /**
   * The seed is the result so far: seed 17 with value 5 gives 37 * 17 + 5 = 634.
   */
  public static int hashCode( int seed, int value )
  {
    return ODD_PRIME * seed + value;
  }

  public static int hashCode( int seed, long value )
  {
    // The high and low 32 bits are XORed so both halves count. For example, 1L << 32 folds to 1.
    return ODD_PRIME * seed + (int)( value ^ ( value >>> 32 ) );
  }

  /**
   * Folds in an object; null counts as 0, and an array is folded element by
   * element, so arrays with equal contents hash alike.
   */
  public static int hashCode( int seed, Object value )
  {
    int result = seed;
    if( value == null )
      result = hashCode( result, 0 );
    else if( !value.getClass().isArray() )
      result = hashCode( result, value.hashCode() );
    else
    {
      int length = Array.getLength( value );
      for( int i = 0; i < length; i++ )
        result = hashCode( result, Array.get( value, i ) );
    }
    return result;
  }
}
