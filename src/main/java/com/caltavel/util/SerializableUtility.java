/*
 * Writes and reads collections and arrays over ObjectOutput and ObjectInput in a simple framed
 * layout: each block starts with a long version and then an int. For a collection, that int is a
 * presence flag followed by the concrete class name and a nested array block; for an array, it is
 * the element count followed by the elements. Reads must mirror writes in order and kind, and a
 * static flag shared by all callers limits version logging to the first read.
 */
package com.caltavel.util;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Arrays;
import java.util.Collection;

import org.apache.log4j.Logger;

public final class SerializableUtility
{
  private static transient Logger logger = Logger.getLogger( SerializableUtility.class );

  public static final long serialVersionUID = 1L;  
  
  /**
   * Set to true by readVersion after the first read, so later reads skip the debug log.
   */
  public static boolean out;

  /**
   * An ArrayList of "a" and "b" is written as: version, 1, "java.util.ArrayList", then version, 2,
   * "a", "b", so the version appears twice.
   */
  public static void writeCollection( ObjectOutput out, Collection collection ) throws IOException
  {
    out.writeLong( serialVersionUID );
    if( collection == null )
    {
      out.writeInt( 0 );
      return;
    }
    out.writeInt( 1 );
    out.writeUTF( collection.getClass().getName() );
    writeArray( out, collection.toArray() );
  }

  /**
   * A null array is written as count 0, so readArray gives back an empty array, not null.
   */
  public static void writeArray( ObjectOutput out, Object[] objs ) throws IOException
  {
    out.writeLong( serialVersionUID );
    if( objs == null )
    {
      out.writeInt( 0 );
      return;
    }
    out.writeInt( objs.length );
    int size = objs.length;
    for( int i = 0; i < size; i++ )
      out.writeObject( objs[i] );
  }

  /**
   * Elements are written as primitive doubles, so this block must be read with readDoubleArray,
   * not readArray.
   */
  public static void writeArray( ObjectOutput out, double[] objs ) throws IOException
  {
    out.writeLong( serialVersionUID );
    if( objs == null )
    {
      out.writeInt( 0 );
      return;
    }
    out.writeInt( objs.length );
    int size = objs.length;
    for( int i = 0; i < size; i++ )
      out.writeDouble( objs[i] );
  }

  /**
   * Rebuilds the collection from the stored class name through its no-arg constructor; a flag of 0
   * returns null without reading an array block.
   */
  public static Collection readCollection( ObjectInput in ) throws IOException, ClassNotFoundException, InstantiationException, IllegalAccessException
  {
    readVersion( in );
    if( in.readInt() > 0 )
    {
      Class cls = Class.forName( in.readUTF() );
      Collection col = (Collection) cls.newInstance();
      // Elements are added in written order, but the order is kept only if the collection type
      // preserves it.
      col.addAll( Arrays.asList( readArray( in ) ) );
      return col;
    }
    else
    {
      return null;
    }
  }

  public static Object[] readArray( ObjectInput in ) throws IOException, ClassNotFoundException
  {
    readVersion( in );
    int size = in.readInt();
    Object[] objs = new Object[size];
    for( int i = 0; i < size; i++ )
      objs[i] = in.readObject();

    return objs;
  }

  public static double[] readDoubleArray( ObjectInput in ) throws IOException, ClassNotFoundException
  {
    readVersion( in );
    int size = in.readInt();
    double[] objs = new double[size];
    for( int i = 0; i < size; i++ )
      objs[i] = in.readDouble();

    return objs;
  }

  /**
   * Expects a block written by the Object[] writeArray; any non-String element throws
   * ClassCastException.
   */
  public static String[] readStringArray( ObjectInput in ) throws IOException, ClassNotFoundException
  {
    readVersion( in );
    int size = in.readInt();
    String[] objs = new String[size];
    for( int i = 0; i < size; i++ )
      objs[i] = (String) in.readObject();

    return objs;
  }

  // Reads the stream's format version; it is logged only the first time.
  private static long readVersion( ObjectInput in ) throws IOException, ClassNotFoundException
  {
	long version = in.readLong();
	
	if ( !out )
	{
	  logger.debug( "SerializableUtility version = " + version );
	  out = true;
	}

    return version;
  }
}
