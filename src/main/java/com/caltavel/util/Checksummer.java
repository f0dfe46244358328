package com.caltavel.util;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.CRC32;
import java.util.zip.CheckedInputStream;

/**
 * Computes the CRC32 checksums that the version manifests carry for each file.
 */
public final class Checksummer
{
  private static Checksummer instance = null;

  private Checksummer()
  {
  }

  /**
   * Synchronized so that only one instance is ever created.
   */
  public static synchronized Checksummer getInstance()
  {
    if( instance == null )
      instance = new Checksummer();
    return instance;
  }

  public long getCRC32Value( File file ) throws IOException
  {
    // The stream opened here is closed by the overload below.
    return getCRC32Value( new FileInputStream( file ) );
  }

  /**
   * Reads the stream to its end and closes it.
   */
  public long getCRC32Value( InputStream in ) throws IOException
  {
    CheckedInputStream cin = new CheckedInputStream( new BufferedInputStream( in ), new CRC32() );
    try
    {
      byte[] buf = new byte[4096];
      // The bytes read are discarded. The CRC is updated as they pass through.
      while( cin.read( buf ) >= 0 )
        ;
      // Only the low 32 bits are used. An empty stream gives 0.
      return cin.getChecksum().getValue();
    }
    finally
    {
      cin.close();
    }
  }
}
