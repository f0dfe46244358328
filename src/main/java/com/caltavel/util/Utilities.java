package com.caltavel.util;

import java.awt.event.MouseEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;

/**
 * Small helpers the views share: the operating system, strings cut to fit,
 * document links, ids and the storage peers kept in the user's property list.
 */
public class Utilities
{
  private static transient Logger LOG = Logger.getLogger( Utilities.class );

  /**
   * A Caltavel id is a GUID as GenerateGUID writes it: 8-4-4-4-12 hex digits.
   */
  private static final Pattern CALTAVEL_ID = Pattern.compile( "[0-9A-F]{8}-[0-9A-F]{4}-[0-9A-F]{4}-[0-9A-F]{4}-[0-9A-F]{12}" );

  /**
   * Group lengths of the id template. They add up to 32, the digit count that
   * formatStringUsingCaltavelIDTemplate requires.
   */
  private static final int[] CALTAVEL_ID_GROUPS = { 8, 4, 4, 4, 12 };

  private static final Pattern EMAIL = Pattern.compile( "[^@\\s]+@[^@\\s]+\\.[^@\\s.]+" );

  private static final String JXTA_ID_PREFIX = "urn:jxta:";

  protected Utilities()
  {
  }

  public static boolean isMacOSX()
  {
    return Env.isOS( Env.MAC_OSX );
  }

  /**
   * The popup click: the right button, or a control-click on a Mac.
   */
  public static boolean isRightClick( MouseEvent e )
  {
    return e.isPopupTrigger() || SwingUtilities.isRightMouseButton( e ) || ( isMacOSX() && e.isControlDown() );
  }

  public static String truncateString( String s, int max )
  {
    return truncateString( s, max, true );
  }

  /**
   * Keeps the first max characters; with ellipsis, "..." marks the cut.
   */
  public static String truncateString( String s, int max, boolean ellipsis )
  {
    // A null string comes back null. With the ellipsis the result is max plus three characters:
    // "abcdef" at max 3 gives "abc...".
    if( s == null || s.length() <= max )
      return s;
    return s.substring( 0, Math.max( max, 0 ) ) + ( ellipsis ? "..." : "" );
  }

  /**
   * Keeps the beginning and the end, max characters together, with "..." between them.
   */
  public static String truncateStringInMiddle( String s, int max )
  {
    if( s == null || s.length() <= max )
      return s;
    // Odd budgets favour the tail: "abcdefghij" at max 5 keeps "ab" and "hij" and gives
    // "ab...hij". A negative max keeps nothing and gives "...".
    int head = Math.max( max, 0 ) / 2;
    int tail = Math.max( max, 0 ) - head;
    return s.substring( 0, head ) + "..." + s.substring( s.length() - tail );
  }

  /**
   * A document path ending in Env.LINK_FILE_EXT is a link file whose first line is the
   * path of the real file; any other path is the file itself.
   */
  public static File resolveLink( String path )
  {
    if( path != null && path.endsWith( Env.LINK_FILE_EXT ) )
    {
      try
      {
        BufferedReader in = new BufferedReader( new FileReader( path ) );
        try
        {
          String target = in.readLine();
          // A blank first line, or a read failure, falls back to the link file itself.
          if( target != null && target.trim().length() > 0 )
            return new File( target.trim() );
        }
        finally
        {
          // close runs even when the target is returned from inside the try.
          in.close();
        }
      }
      catch( IOException e )
      {
        LOG.error( "Unable to read the link [" + path + "]", e );
      }
    }
    return new File( path );
  }

  /**
   * The path in the form document paths are stored and queried in.
   */
  public static String normalizePath( String path )
  {
    return FileHelper.createRegExSafeFilePath( path );
  }

  public static int recursiveDelete( File goner )
  {
    return FileHelper.recursiveDelete( goner );
  }

  /**
   * Brings an entered id to the Caltavel id template: separators and spaces are
   * dropped, letters upper-cased, and 32 hex digits regrouped 8-4-4-4-12. Anything
   * else comes back trimmed, so that isCaltavelID refuses it.
   */
  public static String formatStringUsingCaltavelIDTemplate( String s )
  {
    // A null input gives an empty string, not null.
    if( s == null )
      return "";
    // "1234abcd1234abcd1234abcd1234abcd" becomes "1234ABCD-1234-ABCD-1234-ABCD1234ABCD".
    String digits = s.replaceAll( "[\\s-]", "" ).toUpperCase();
    if( !digits.matches( "[0-9A-F]{32}" ) )
      return s.trim();
    StringBuffer b = new StringBuffer();
    int pos = 0;
    for( int i = 0; i < CALTAVEL_ID_GROUPS.length; i++ )
    {
      if( i > 0 )
        b.append( '-' );
      b.append( digits.substring( pos, pos + CALTAVEL_ID_GROUPS[i] ) );
      pos += CALTAVEL_ID_GROUPS[i];
    }
    return b.toString();
  }

  public static String formatCaltavelIDForAccountInformationRequest( String id )
  {
    return formatStringUsingCaltavelIDTemplate( id );
  }

  public static boolean isCaltavelID( String id )
  {
    // The match must be exact, so lower-case hex or surrounding spaces fail. Format entered text
    // first.
    return id != null && CALTAVEL_ID.matcher( id ).matches();
  }

  public static boolean isEmailValid( String email )
  {
    // The address is trimmed only for the test. Callers still hold the untrimmed text.
    return email != null && EMAIL.matcher( email.trim() ).matches();
  }

  /**
   * A person's public id is the e-mail address it was created with.
   */
  public static boolean isPublicID( String id )
  {
    return isEmailValid( id );
  }

  /**
   * A presence announced by a rendezvous carries the peer's JXTA id as its id.
   */
  public static boolean isPeerRendezvousService( String id )
  {
    // The prefix test is case-sensitive.
    return id != null && id.startsWith( JXTA_ID_PREFIX );
  }

  /**
   * A peer that offers a service rather than a person has no public id (e-mail) in
   * its presence.
   */
  public static boolean isPeerService( String email )
  {
    // A null id counts as a service, since isPublicID(null) is false.
    return !isPublicID( email );
  }

  /**
   * The storage peer addresses kept in the user's property list, first one in use.
   */
  public static List getStoragePeers()
  {
    // Returns a copy, or an empty list when the key is absent. Changes to it are not stored until
    // they are put back.
    return new ArrayList( PropertyList.forUser().get( Env.STORAGE_PEERS_KEY, new ArrayList() ) );
  }

  /**
   * Puts the address first in the user's storage peers.
   */
  public static void addPrivateStoragePeer( String address )
  {
    List peers = getStoragePeers();
    // Removing first keeps one entry per address, so an address already listed moves to the front
    // instead of appearing twice.
    peers.remove( address );
    peers.add( 0, address );
    // The list is written back because getStoragePeers hands out a copy.
    PropertyList.forUser().put( Env.STORAGE_PEERS_KEY, peers );
  }
}
