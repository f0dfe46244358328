package com.caltavel.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies a file's bytes to another file.
 */
public class Copier
{
  /**
   * Copies from into to, replacing what to held, and returns to.
   */
  public File copy( File from, File to ) throws IOException
  {
    InputStream in = new FileInputStream( from );
    try
    {
      // Opened only after the source opens, so a source that cannot be read leaves the target file
      // untouched.
      OutputStream out = new FileOutputStream( to );
      try
      {
        byte[] buf = new byte[4096];
        int len;
        // read returns -1 at end of stream, and any count of zero or less ends the loop.
        while( ( len = in.read( buf ) ) > 0 )
          out.write( buf, 0, len );
      }
      finally
      {
        out.close();
      }
    }
    finally
    {
      in.close();
    }
    return to;
  }
}
