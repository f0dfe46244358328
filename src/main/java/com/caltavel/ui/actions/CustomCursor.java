/*
 * Builds a cursor from a named icon resource with its hotspot at the image centre, or returns
 * null.
 */
package com.caltavel.ui.actions;

import com.caltavel.ui.util.Resources;

import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Toolkit;

import javax.swing.ImageIcon;

public class CustomCursor {
	public static Cursor createCustomCursor(String imageName)
	{    	
		ImageIcon icon = null;
		
		Toolkit tk = Toolkit.getDefaultToolkit();
		 Dimension d = tk.getBestCursorSize(32,32);
		 int colors = tk.getMaximumCursorColors();
		 // A best size of 0x0 or zero cursor colours means the toolkit cannot show custom cursors,
		 // so no icon is loaded.
		 if (d.equals(new Dimension(0,0)) || colors == 0){                
			 return null;
		 }
		 
		 icon = Resources.getInstance().getIconResource(imageName);
		 
		 if(icon != null)
		 {
			
		    try {
		    	
		         // The hotspot is the icon's centre by integer division: a 32x31 icon gives (16,
		         // 15).
		         return tk.createCustomCursor(icon.getImage(),
		                                        new Point(icon.getIconWidth()/2,
		                                        			icon.getIconHeight()/2), "");
		      } catch (Exception exc) {
		         // Any failure is reported on standard error, and the method then falls through to
		         // return null.
		         System.err.println("Unable to create custom cursor.");
		      }
		 }
		 
		 return null;
	}
}
