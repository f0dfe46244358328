package com.caltavel.util;

import java.util.UUID;

/**
 * A new globally unique identifier; its string form is what GUIDFactory hands out.
 */
public class GenerateGUID
{
  private final String value;

  public GenerateGUID()
  {
    // Upper case, so the value matches the A-F only pattern that Utilities uses for Caltavel ids.
    value = UUID.randomUUID().toString().toUpperCase();
  }

  public String toString()
  {
    return value;
  }
}
