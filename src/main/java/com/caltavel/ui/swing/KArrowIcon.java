package com.caltavel.ui.swing;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.io.Serializable;

import javax.swing.AbstractButton;
import javax.swing.Icon;
import javax.swing.JTree;
import javax.swing.SwingConstants;
import javax.swing.plaf.UIResource;

/**
 * Simple Icon class that paints Colored arrow
 * the arrow can have 4 directions and the 
 * rectangle that the arrow is on can be placed 
 * in a customized location.
 */
public class KArrowIcon implements Icon, UIResource, Serializable, SwingConstants {
    
    /** Free style location */
	public static final int FREESTYLE = 9;
    
    /**
     * Holds the arrow's size and, once computed, its position inside the component. The triangle
     * is drawn to fill this box.
     */
    private Rectangle kRect = new Rectangle();
    private int kDirection = NORTH;
    private int kLocation = CENTER;
    private int kDistance = 0;
    /**
     * While true, the next paint through a component or button recomputes the box position.
     * setRectLocation clears it and reset() sets it again.
     */
    private boolean kSetLocation = true;
    
    private int kYOffset = 0;
    private int kXOffset = 0;
    
    private Insets kInsets = new Insets( 0, 0, 0, 0 );
    
    private Color backgroundColor = Color.black;
    
    private Dimension iconSize;
    
    
    /**
     * Constructs a ArrowIcon of the specified size
     * and direction.
     * @param size The size of the icon
     * @param direction The direction of the arrow
     * @param location The location of the icon
     */
    public KArrowIcon( Dimension size, int direction, int location ) {
        // getIconWidth and getIconHeight report this Dimension. setSize(Dimension) changes only
        // kRect, so the reported icon size stays what was given here.
        iconSize = size;
        kLocation = location;
        kRect.setSize( size );
        // Runs after kRect gets its size so that setDistance reads the real width and height.
        setDirection( direction );
    }
    
    
    public KArrowIcon( Dimension size, int direction, int location, Color background ) {
        this(size, direction, location);
        backgroundColor = background;
    }
    

    
    /** Gets the width of this icon.
     * @return The width of the icon in pixels.
     */
    public int getIconWidth() {
        return iconSize.width;
    }
    
    /** Gets the height of this icon.
     * @return The height of the icon in pixels.
     */
    public int getIconHeight() {
        return iconSize.height;
    }
    
    
    /**
     * Sets the Size of the icon.
     * @param size The Size of the Icon
     */
    public void setSize( Dimension size ) {
        kRect.setSize( size );
        setDistance();
    }
    
    /**
     * Sets the Direction of the icon
     * @param direction The Direction Of the icon
     */
    public void setDirection( int direction ) {
        kDirection = direction;
            setDistance();
    }
    
    /**
     * Gets the direction of the Icon
     * @return The direction (WEST, NORTH, SOUTH, EAST)
     */
    public int getDirection() {
        return kDirection;
    }
    
    /**
     * Keeps kDistance equal to the box side across the arrow: the height for WEST or EAST,
     * otherwise the width. Both setSize and setDirection call it.
     */
    private void setDistance() {
        if( kDirection == WEST || kDirection == EAST )
            kDistance = (int)kRect.getHeight();
        else
            kDistance = (int)kRect.getWidth();
    }
    
    /**
     * Sets the Y offset of the icon
     * @param offset The Y offset
     */
    public void setYOffset( int offset ) {
        kYOffset = offset;
    }
    
    /**
     * Sets the X Offset of the icon
     * @param offset The X offset
     */
    public void setXOffset( int offset ) {
        kXOffset = offset;
    }
    
    /**
     * Sets the insets of the icon
     * @param top Top of the Insets
     * @param left Left of the Insets
     * @param bottom Bottom of the Insets
     * @param right Right of the Insets
     */
    public void setInsets( int top, int left, int bottom, int right ) {
        kInsets.top = top;
        kInsets.left = left;
        kInsets.bottom = bottom;
        kInsets.right = right;
    }
    
    /**
     * Sets the insets of the icon
     * @param insets The Insets
     */    
    public void setInsets( Insets insets ) {
        // Stores this Insets object itself. Later changes to it apply the next time the location
        // is computed.
        kInsets = insets;
    }
    
//    Sets the rectangle location inside the given size according to the location setting
    public void setRectLocation( int w, int h, Insets insets ) {
        // Places kRect inside a w by h area. The arithmetic is in double and is truncated by the
        // cast, so CENTER with w=21 and an 8 wide box gives x=6. CENTER ignores the insets. Any
        // other location value, such as FREESTYLE, leaves the position as it was.
        if( kLocation == CENTER )
            kRect.setLocation( (int)((w - kRect.getWidth()) / 2), (int)((h - kRect.getHeight()) / 2) );
        else if( kLocation == NORTH )
            kRect.setLocation( (int)((w - kRect.getWidth()) / 2), insets.top );
        else if( kLocation == SOUTH )
            kRect.setLocation( (int)((w - kRect.getWidth()) / 2), (int)(h - kRect.getHeight() - insets.bottom) );
        else if( kLocation == WEST )
            kRect.setLocation( insets.left, (int)((h - kRect.getHeight()) / 2) );
        else if( kLocation == EAST )
            kRect.setLocation( (int)(w - kRect.getWidth() - insets.right), (int)((h - kRect.getHeight()) / 2 ));
        else if( kLocation == NORTH_EAST)
            kRect.setLocation( (int)(w - kRect.getWidth() - insets.right), insets.top);
        else if( kLocation == NORTH_WEST)
            kRect.setLocation( insets.left, insets.top);
        else if( kLocation == SOUTH_EAST)
            kRect.setLocation( (int)(w - kRect.getWidth() - insets.right), (int)(h - kRect.getHeight() - insets.bottom) );
        else if( kLocation == SOUTH_WEST)
            kRect.setLocation( insets.left, (int)(h - kRect.getHeight() - insets.bottom));
        
        // The position is computed once. Later paints reuse it, even after the component is
        // resized, until reset() is called.
        kSetLocation = false;
    }
    
    
    /**
     * Makes the next paint recompute the location of the rectangle.
     */
    public void reset() {
        kSetLocation = true;
    }
    
    
    /**
     * Paints out the Icon
     * @param c The Source of the Component
     * @param g The Graphics object
     * @param x The Initial X Position that related to it's parent
     * @param y The Initial Y Position that related to it's parent
     */    
    public void paintIcon( Component c, Graphics g, int x, int y ) {
        
        // Once painted for a JTree, the icon stays FREESTYLE for good. From then on x and y are
        // used directly and the box position is ignored.
        if (c instanceof JTree) {
            kLocation = FREESTYLE;    
        }
        
        paintIcon(c, g, x, y, backgroundColor);
    }
    
    
    public void paintIcon(Component c, Graphics g, int x, int y, Color color) {
    // if the location has not been computed yet and is not free style,
    // compute it from the component size.
        if( kSetLocation && kLocation != FREESTYLE )
            setRectLocation( c.getWidth(), c.getHeight(), kInsets );
        
        // A disabled component always gets a gray arrow, whatever colour was passed in.
        paintIcon(g, x, y, (c.isEnabled()) ? color : Color.GRAY);
    }
    
    
    /**
     * Paints out the Icon for the AbstractButton
     * @param b The AbstractButton
     * @param g The Graphics object
     * @param x The Initial X Position that related to it's parent
     * @param y The Initial Y Position that related to it's parent
     */    
    public void paintIcon( AbstractButton b, Graphics g, int x, int y ) {
        paintIcon(b, g, x, y, backgroundColor);
    }
    
    
    public void paintIcon( AbstractButton b, Graphics g, int x, int y, Color color ) {
        // if the location has not been computed yet and is not free style,
        // compute it from the button size and margin.
        if( kSetLocation && kLocation != FREESTYLE )
            setRectLocation( b.getWidth(), b.getHeight(), b.getMargin() );
        paintIcon(g, x, y, (b.isEnabled()) ? color : Color.GRAY);
    }
    
    
    
    /**
     * Fills a triangle in the w by h box. For NORTH with w=10, h=6 at (0,0) the points are (5,0),
     * (0,6) and (10,6). Any direction other than NORTH, EAST or SOUTH draws a west arrow.
     */
    private void paintIcon(Graphics g, int x, int y, Color color) {
        Graphics2D g2d = Tools.setAntialiasOnGraphcis(g, true);
        
        // now, it's time to really paint the icon
        int w = (int)kRect.getWidth();
        int h = (int)kRect.getHeight();
        
        // In FREESTYLE mode the caller's x and y are the box corner as given.
        if( kLocation != FREESTYLE ) {
            x += (int)kRect.getX();
            y += (int)kRect.getY();
        }
        // adjust the location according to the offset
        y += kYOffset;
        x += kXOffset;
        Polygon polygon = new Polygon();
        
        if( kDirection == NORTH ) {
            polygon.addPoint( x + w / 2, y );
            polygon.addPoint( x, y + h );
            polygon.addPoint( x + w, y + h );
        }
        
        else if( kDirection == EAST ) {
            polygon.addPoint( x + w, y + h /2 );
            polygon.addPoint( x, y );
            polygon.addPoint( x, y + h );
        }
        
        else if( kDirection == SOUTH ) {
            polygon.addPoint( x + w / 2, y + h );
            polygon.addPoint( x, y );
            polygon.addPoint( x + w, y );
        }
        
        
        else {
            polygon.addPoint( x, y + h /2 );
            polygon.addPoint( x + w, y );
            polygon.addPoint( x + w, y + h );
        }
        g2d.setColor( color );
        g2d.fillPolygon( polygon );
        
        
        // go and turn off the antialias stuff
        g2d = Tools.setAntialiasOnGraphcis(g, false);
    }
    
    
}
