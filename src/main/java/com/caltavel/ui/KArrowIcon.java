package com.caltavel.ui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.RenderingHints;

import javax.swing.AbstractButton;
import javax.swing.Icon;
import javax.swing.JTree;
import javax.swing.SwingConstants;
import javax.swing.plaf.UIResource;

/**
 * The class supports some basic icon to be used as toggle buttons and buttons
 * in the plain java.swing.
 */
public class KArrowIcon implements Icon, UIResource, SwingConstants {
	// Location that paints relative to the given x, y without a computed offset
	public static final int FREESTYLE = 9;

	/**
	 * Holds the triangle's size and, once setRectLocation has run, its top-left position inside
	 * the component.
	 */
	private Rectangle kRect = new Rectangle(); // the bounds of the triangle
	private int kDirection = NORTH;
	private int kLocation = 0;
	/**
	 * Set from the width for vertical directions and from the height for WEST and EAST; nothing in
	 * this class reads it after that.
	 */
	private int kDistance = 0; // the distance in pixels from the border

	/**
	 * Cleared by the first setRectLocation call, so the position is worked out only once and does
	 * not follow later resizes of the component.
	 */
	private boolean kSetLocation = true; // whether the location still has to
														// be computed

	private int kYOffset = 0; // y offset from center
	private int kXOffset = 0; // x offset from center

	private Insets kInsets = new Insets(0, 0, 0, 0);
	
	private Color backgroundColor = Color.black;	
	
  /**
   * The reported icon size stays the size given to the constructor, even after setSize changes the
   * triangle.
   */
  private Dimension iconSize;

	/**
	 * Constructs the Icon Object.
	 */
	public KArrowIcon(Dimension size, int direction, int location) {
		super();
    this.iconSize = size;
    kLocation = location;
		kRect.setSize(size);
		setDirection(direction);
	}

	/**
	 * Constructs the Icon Object.
	 */
	public KArrowIcon(Dimension size, int direction, int location,
			Color background) {
		this(size, direction, location);
		backgroundColor = background;
	}

  public int getIconWidth() {
    return iconSize.width;
  }

  public int getIconHeight() {
    return iconSize.height;
  }

	/**
	 * Set the size of the icon. The size specifies the size of the triangle.
	 * 
	 * @param size the size of the triangle
	 */
	public void setSize(Dimension size) {
		kRect.setSize(size);
		setDistance();
	}

	/**
	 * Set the direction of the arrow orientation.
	 * 
	 * @param direction the direction of the arrow
	 */
	public void setDirection(int direction) {
		kDirection = direction;
		setDistance();
	}

	/**
	 * @return Returns the current arrow orientation
	 */
	public int getDirection() {
		return kDirection;
	}

	/**
	 * Calculates the distance that border and arrow symbol should have.
	 */
	private void setDistance() {
		// Any direction other than WEST or EAST, including diagonals, is treated as vertical here.
		if (kDirection != WEST && kDirection != EAST) {
			kDistance = (int) kRect.getWidth();
		}
		else {
			kDistance = (int) kRect.getHeight();
		}
	}

	/**
	 * Sets the the amount of the vertical offset that should be calculated to
	 * painting the icon
	 * 
	 * @param value the vertical offset value
	 */
	public void setYOffset(int value) {
		kYOffset = value;
	}

	/**
	 * Sets the the amount of the horizontal offset that should be calculated to
	 * painting the icon
	 * 
	 * @param value the horizontal offset value
	 */
	public void setXOffset(int value) {
		kXOffset = value;
	}

	public void setInsets(int top, int left, int bottom, int right) {
		kInsets.top = top;
		kInsets.left = left;
		kInsets.bottom = bottom;
		kInsets.right = right;
	}

	public void setInsets(Insets insets) {
		kInsets = insets;
	}

	/**
	 * Determines the position of the triangle
	 */
	public void setRectLocation(int w, int h, Insets insets) {
		// Example: with w=20 and a 6-wide triangle, CENTER puts x at (20-6)/2 = 7, and integer
		// division drops odd halves.
		if (kLocation == CENTER) {
			kRect.setLocation((int) ((w - kRect.getWidth()) / 2),
					(int) ((h - kRect.getHeight()) / 2));
		}
		else {
			if (kLocation == NORTH) {
				kRect.setLocation((int) ((w - kRect.getWidth()) / 2),
						insets.top);
			}
			else if (kLocation == SOUTH) {
				kRect.setLocation((int) ((w - kRect.getWidth()) / 2),
						(int) (h - kRect.getHeight() - insets.bottom));
			}
			else if (kLocation == WEST) {
				kRect.setLocation(insets.left,
						(int) ((h - kRect.getHeight()) / 2));
			}
			else if (kLocation == EAST) {
				kRect.setLocation(
						(int) (w - kRect.getWidth() - insets.right),
						(int) ((h - kRect.getHeight()) / 2));
			}
			else if (kLocation == NORTH_EAST) {
				kRect.setLocation((int) (w - kRect.getWidth() - insets.right),
						insets.top);
			}
			else if (kLocation == NORTH_WEST) {
				kRect.setLocation(insets.left, insets.top);
			}
			else if (kLocation == SOUTH_EAST) {
				// Any value not listed, including FREESTYLE, leaves the position as it was.
				kRect.setLocation(
						(int) (w - kRect.getWidth() - insets.right),
						(int) (h - kRect.getHeight() - insets.bottom));
			}
			else if (kLocation == SOUTH_WEST) {
				kRect.setLocation(insets.left,
						(int) (h - kRect.getHeight() - insets.bottom));
			}
		}
		kSetLocation = false;
	}

	/**
	 * Paints the specified icon. If the condition should be set that certain
	 * icons have to be rendered without knowing the context beforehands
	 * ({@link #FREESTYLE}) then the offset of the location is ignored. In this
	 * case the location x = 0, y = 0 is the starting position.
	 */
	public void paintIcon(Component c, Graphics g, int x, int y) {
		if (c instanceof JTree) {
			// Once this icon is painted inside a JTree it stays FREESTYLE for every later paint,
			// including paints into buttons.
			kLocation = FREESTYLE;
		}
		paintIcon(c, g, x, y, backgroundColor);
	}	

	public void paintIcon(Component c, Graphics g, int x, int y,
			Color color) {
		if (kSetLocation && kLocation != FREESTYLE) {
			setRectLocation(c.getWidth(), c.getHeight(), kInsets);
		}
		paintIcon(g, x, y, color);
	}

	public void paintIcon(AbstractButton b, Graphics g, int x,
			int y) {
		paintIcon(b, g, x, y, backgroundColor);
	}

	public void paintIcon(AbstractButton b, Graphics g, int x,
			int y, Color color) {
		// Buttons use their own margin in place of kInsets.
		if (kSetLocation && kLocation != FREESTYLE) {			
			setRectLocation(b.getWidth(), b.getHeight(), b.getMargin());
		}
		paintIcon(g, x, y, color);
	}

	private void paintIcon(Graphics g, int x, int y, Color color) {
		// This cast throws if the Graphics passed in is not a Graphics2D.
		Graphics2D g2d = (Graphics2D) g;
		// Smooth
	    g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
	    							RenderingHints.VALUE_ANTIALIAS_ON);
	    
		int w = (int) kRect.getWidth();
		int h = (int) kRect.getHeight();

		 // For FREESTYLE the caller's x and y are the triangle's top-left, and the computed
		 // position is ignored.
		 if (kLocation != FREESTYLE) {
		 x += (int) kRect.getX();
		 y += (int) kRect.getY();
		 }
		
		y += kYOffset;
		x += kXOffset;
		
		// create the triangle to fill
		Polygon p = new Polygon();

		// Every direction other than NORTH, EAST and SOUTH, including the diagonals, draws a
		// WEST-pointing triangle.
		if( kDirection == NORTH ) {
			p.addPoint( x + w/2, y );
			p.addPoint( x, y + h );
			p.addPoint( x + w, y + h );
		}
		else if( kDirection == EAST ) {
			p.addPoint( x + w, y + h/2 );
			p.addPoint( x, y );
			p.addPoint( x, y + h );
		}
		else if( kDirection == SOUTH ) {
			p.addPoint( x + w/2, y + h );
			p.addPoint( x, y );
			p.addPoint( x + w, y );
		}
		else {
			p.addPoint( x, y + h/2 );
			p.addPoint( x + w, y );
			p.addPoint( x + w, y + h );
		}

		g2d.setColor(color);
		g2d.fillPolygon(p);
	}
}
