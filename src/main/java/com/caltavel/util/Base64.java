/*
 * Converts byte arrays and serializable objects to and from Base64 text, and gives null instead of
 * throwing when decoding, serialization or reading fails. encodeObject serializes one object and
 * encodes the bytes through encodeBytes. decodeToObject reverses this: it decodes with decode,
 * then reads a single object, checking it against an ObjectInputFilter when one is passed.
 */
package com.caltavel.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * Base64 text for the data elements of property lists, over java.util.Base64.
 * Decoding errors give null, as PropertyList expects.
 */
public final class Base64
{
  private Base64()
  {
  }

  public static String encodeBytes( byte[] bytes )
  {
    // Uses the standard alphabet with padding and no line breaks.
    return java.util.Base64.getEncoder().encodeToString( bytes );
  }

  public static byte[] decode( String s )
  {
    try
    {
      // The MIME decoder skips characters outside the alphabet, such as line breaks in wrapped
      // text; a null s throws NullPointerException here, which the catch does not take.
      return java.util.Base64.getMimeDecoder().decode( s.trim() );
    }
    catch( IllegalArgumentException e )
    {
      // Malformed text, such as bad padding, gives null.
      return null;
    }
  }

  public static String encodeObject( Serializable object )
  {
    try
    {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      ObjectOutputStream out = new ObjectOutputStream( bytes );
      out.writeObject( object );
      // Closing flushes the stream's buffered bytes before toByteArray reads them.
      out.close();
      return encodeBytes( bytes.toByteArray() );
    }
    catch( IOException e )
    {
      return null;
    }
  }

  public static Object decodeToObject( String s )
  {
    return decodeToObject( s, null );
  }

  /** As decodeToObject, with the stream taking only the classes that filter allows, where one is given. */
  public static Object decodeToObject( String s, ObjectInputFilter filter )
  {
    byte[] bytes = decode( s );
    if( bytes == null )
      return null;
    try
    {
      ObjectInputStream in = new ObjectInputStream( new ByteArrayInputStream( bytes ) );
      // The filter has to be set before the first read, since the stream refuses a new filter once
      // reading has begun.
      if( filter != null )
        in.setObjectInputFilter( filter );
      try
      {
        return in.readObject();
      }
      finally
      {
        in.close();
      }
    }
    catch( IOException e )
    {
      // A class that the filter rejects arrives here as an InvalidClassException, so it also gives
      // null.
      return null;
    }
    catch( ClassNotFoundException e )
    {
      return null;
    }
  }
}
