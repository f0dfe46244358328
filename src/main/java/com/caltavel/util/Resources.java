/*
 * A single shared map from string keys to user-interface resources: colors, icons and one integer
 * padding value, all stored once by the private constructor. Callers get the map through
 * getInstance and read entries with typed getters, each of which casts whatever is stored under
 * the key. An unknown key gives null, and a key holding another type throws ClassCastException.
 * Icons are loaded through the class loader, with a placeholder image used when a path cannot be
 * found.
 */
package com.caltavel.util;

import java.awt.Color;
import java.awt.Font;
import java.net.URL;
import java.util.HashMap;
import java.util.ResourceBundle;

import javax.swing.ImageIcon;

import org.apache.log4j.Logger;

public class Resources extends HashMap
{
	private static transient Logger logger = Logger.getLogger( Resources.class );
  /**
   * Stays null until the first getInstance call, which creates the instance and stores it here.
   */
  public static Resources instance = null;
	
	private static final Color PURPLE = new Color(102, 102, 153);
  private static final Color LIGHT_YELLOW = new Color(255, 255, 204);

  private static final Color LIGHT_BLUE = new Color(224, 224, 235);
  private static final Color LIGHT_GREEN = new Color(120, 255, 120);

	private static final String IMAGE_PREFIX = "net/jxta/myjxta/resources/images/";
	
	private static final String IMAGE_NOT_FOUND = "net/jxta/myjxta/resources/images/imageNotFound.jpg";
  
	private static ResourceBundle strings = null;
	
	/**
	 * Being synchronized means two threads calling at the same time create only one instance, and
	 * every later call returns that same object.
	 */
	public static synchronized Resources getInstance()
	{
		if(instance == null)
			instance = new Resources();
	  return instance;	
	}
	
	/**
	 * The value is cast, not converted, so getIconResource("Dialog.Button") throws
	 * ClassCastException because that key holds a Color.
	 */
	public ImageIcon getIconResource( String resource )
	{
	  return (ImageIcon) get( resource );
	}
	
	public Color getColorResource( String resource )
	{
	  return (Color) get( resource );
	}

	public Font getFontResource( String resource )
	{
		return (Font) get( resource );
	}

	public String getStringResource( String resource ) 
	{
	  return (String) get( resource );
	}
	
	public Integer getIntResource( String resource ) 
	{
	  return (Integer) get( resource );
	}
	
	public static ResourceBundle getStrings() 
	{
	  return strings;
	}
	
	/**
	 * Private, so only getInstance builds the map; the inherited public put can still change
	 * entries afterwards.
	 */
	private Resources()
	{
    put( "Application.Background", Resources.PURPLE );
    put( "Application.Foreground", Color.WHITE );
    put( "Application.TableHeader", Resources.LIGHT_YELLOW );
    put( "Dialog.Background", Resources.LIGHT_BLUE );
    put( "Dialog.Button", Resources.LIGHT_GREEN );		  
    put( "TabPane.Selected", Color.BLACK );
    put( "TabPane.Unselected", Color.GREEN ); 
    // Each icon path is IMAGE_PREFIX plus a file name, so "icon.gif" is looked up at the prefix
    // followed by icon.gif.
    put( "Application.Icon", getIcon( Resources.IMAGE_PREFIX + "icon.gif" ) );
    put( "TreeTable.PeerPresent", getIcon( Resources.IMAGE_PREFIX + "peer.png" ));
    put( "TreeTable.PeerAbsent", getIcon( Resources.IMAGE_PREFIX + "peer.png" ));
    put( "TreeTable.PeerGroupJoined", getIcon( Resources.IMAGE_PREFIX + "group.png" ));
    put( "TreeTable.PeerGroup", getIcon( Resources.IMAGE_PREFIX + "group.png" ));
    put( "TreeTable.GroupContainer", getIcon( Resources.IMAGE_PREFIX + "group.png" ));
    put( "TreeTable.Share", getIcon( Resources.IMAGE_PREFIX + "share.png" ));
    put( "Dialog.Secure", getIcon( Resources.IMAGE_PREFIX + "secure.png" ));
		put( "Dialog.UnSecure", getIcon( Resources.IMAGE_PREFIX + "unsecure.png" ));
    // Stored as a boxed Integer so that getIntResource can cast it back.
    put( "TreeTable.padding", new Integer( 1 ));
	}
	
	/**
	 * Resolves the path with this class's loader and falls back to the IMAGE_NOT_FOUND image when
	 * the resource is absent.
	 */
	private static ImageIcon getIcon(String resource)
	{
		ClassLoader cl = Resources.class.getClassLoader();
		URL r = cl.getResource(resource);
		return new ImageIcon(r != null ? r    : cl.getResource(IMAGE_NOT_FOUND));
	}
 
}
