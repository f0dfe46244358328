package com.caltavel.ui.swing;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.geom.GeneralPath;

import javax.swing.SwingConstants;

/**
 * Set the icon for scroll bar buttons.
 * 
 */
public class KScrollBarButtonIcon extends KAbstractButtonIcon
{
  /**
   * The number of pixels by which the highlight's edge slants in at the arrow end.
   */
  private final static int INDENT = 3;

  // Which way the arrow is to point
  private int kDirection;

  // The size of the left/right (horizontal) or up/down (vertical) space in the scroll bar control in
  // pixels. I.e., the size of the area of the scroll bar that the scroll bar buttons will reside in.
  private int kDistance;

  // Whether the arrows are vertically or horizontally oriented, with the various directions
  // as values.
  private boolean kVertical = false;

  // Test so that the distance is calculated only once
  private boolean isDistanceSet = false;

  // The size of the icon returned as part of the icon interface.
  private Dimension size = new Dimension();

  /**
   * Create the scroll bar button icon.
   * 
   * @param direction
   *          - (int values as per Swing's SwingConstants) SwingConstants.NORTH: vertical up; SwingConstants.SOUTH: vertical down; SwingConstants.EAST: horizontal east;
   *          SwingConstants.WEST: horizontal west.
   */
  public KScrollBarButtonIcon(int direction)
  {
    kDirection = direction;

    // Any direction other than NORTH or SOUTH is treated as horizontal.
    kVertical = ((kDirection == SwingConstants.NORTH) || (kDirection == SwingConstants.SOUTH));
  }
  
  /**
   * Whether the icon is opaque.
   * 
   * @return boolean
   */
  public boolean isIconOpaque()
  {
    return false;
  }

  /**
   * Sets the size of the button icon.
   * 
   * @param iconSize
   *          - the size.
   */
  public void setIconSize(Dimension iconSize)
  {
    size = iconSize;
  }

  /**
   * Returns the size of the button icon.
   * 
   * @return Dimension - the button icon size.
   */
  public Dimension getIconSize()
  {
    return size;
  }

  /**
   * Returns the width of the button icon.
   * 
   * @return int - the width.
   */
  public int getIconWidth()
  {
    return size.width;
  }

  /**
   * Returns the height of the button icon.
   * 
   * @return int - the height.
   */
  public int getIconHeight()
  {
    return size.height;
  }

  /**
   * Paint the pressed button icon.
   * 
   * @param c
   *          - the button for which the icon is to be drawn.
   * @param g
   *          - the graphics context to be used for drawing.
   * @param x
   *          - the x offset for drawing the icon within the button.
   * @param y
   *          - the y offset for drawing the icon within the button.
   */
  public void paintPressedIcon(Component c, Graphics g, int x, int y)
  {
    // The distance is measured on the first paint, when the button has a size. It is not updated
    // if the button is later resized.
    if (!isDistanceSet) setDistance(c);
    paintIcon(c, g, x, y, KGradientFactory.getScrollBarArrowPressedGradient(kDistance, kVertical), KGradientFactory.getScrollBarArrowPressedHighlightGradient(kDistance, kVertical));
  }

  /**
   * Paint the enabled button icon.
   * 
   * @param c
   *          - the button for which the icon is to be drawn.
   * @param g
   *          - the graphics context to be used for drawing.
   * @param x
   *          - the x offset for drawing the icon within the button.
   * @param y
   *          - the y offset for drawing the icon within the button.
   */
  public void paintEnabledIcon(Component c, Graphics g, int x, int y)
  {
    if (!isDistanceSet) setDistance(c);
    paintIcon(c, g, x, y, KGradientFactory.getScrollBarArrowGradient(kDistance, kVertical), KGradientFactory.getScrollBarArrowHighlightGradient(kDistance, kVertical));
  }

  /**
   * Paint the disabled button icon.
   * 
   * @param c
   *          - the button for which the icon is to be drawn.
   * @param g
   *          - the graphics context to be used for drawing.
   * @param x
   *          - the x offset for drawing the icon within the button.
   * @param y
   *          - the y offset for drawing the icon within the button.
   */
  public void paintDisabledIcon(Component c, Graphics g, int x, int y)
  {
    if (!isDistanceSet) setDistance(c);
    paintIcon(c, g, x, y, KGradientFactory.getScrollBarArrowDisabledGradient(kDistance, kVertical), KGradientFactory.getScrollBarArrowDisabledHighlightGradient(kDistance, kVertical));
  }

  /**
   * Paint the button icon for the selected state.
   * 
   * @param c
   *          - the button for which the icon is to be drawn.
   * @param g
   *          - the graphics context to be used for drawing.
   * @param x
   *          - the x offset for drawing the icon within the button.
   * @param y
   *          - the y offset for drawing the icon within the button.
   */
  public void paintSelectedIcon(Component c, Graphics g, int x, int y)
  {
    // Selected and rollover-selected states both use the pressed gradients.
    paintPressedIcon(c, g, x, y);
  }

  /**
   * Paint the rollover button icon.
   * 
   * @param c
   *          - the button for which the icon is to be drawn.
   * @param g
   *          - the graphics context to be used for drawing.
   * @param x
   *          - the x offset for drawing the icon within the button.
   * @param y
   *          - the y offset for drawing the icon within the button.
   */
  public void paintRolloverIcon(Component c, Graphics g, int x, int y)
  {
    paintEnabledIcon(c, g, x, y);
  }

  /**
   * Paint the rollover selected button icon.
   * 
   * @param c
   *          - the button for which the icon is to be drawn.
   * @param g
   *          - the graphics context to be used for drawing.
   * @param x
   *          - the x offset for drawing the icon within the button.
   * @param y
   *          - the y offset for drawing the icon within the button.
   */
  public void paintRolloverSelectedIcon(Component c, Graphics g, int x, int y)
  {
    paintSelectedIcon(c, g, x, y);
  }

  /**
   * Whether the button is vertically oriented.
   * 
   * @return boolean - true if the button is.
   */
  public boolean isVertical()
  {
    return kVertical;
  }

  /**
   * Set the distance between of space between the paired up/left or down/right scroll bar buttons.
   * 
   * @param c
   *          - the button.
   */
  public void setDistance(Component c)
  {
    // The cross-axis size of the bar: width for a vertical bar, height for a horizontal one. The
    // gradients are built to span this distance.
    if (kVertical)
    {
      kDistance = c.getWidth();
    }
    else
    {
      kDistance = c.getHeight();
    }
    isDistanceSet = true;
  }

  /**
   * Returns the arrow direction.
   * 
   * @return int - (int values as per Swing's SwingConstants) SwingConstants.NORTH: vertical up; SwingConstants.SOUTH: vertical down; SwingConstants.EAST: horizontal east;
   *         SwingConstants.WEST: horizontal west.
   */
  public int getDirection()
  {
    return kDirection;
  }

  /**
   * Paint the icon.
   * 
   * @param c
   *          - the button.
   * @param g
   *          - the graphics context.
   * @param x
   *          - the x coordinate within the graphics context where the icon is to be painted.
   * @param y
   *          - the y coordinate within the graphics context where the icon is to be painted.
   * @param backgroundGradient
   *          - the background gradient.
   * @param highlightGradient
   *          - the highlight gradient.
   */
  public void paintIcon(Component c, Graphics g, int x, int y, GradientPaint backgroundGradient, GradientPaint highlightGradient)
  {
    //  Paint the background
    int width = c.getWidth();
    // Fills the whole button, not the icon size. The incoming x,y are replaced by 0, so painting
    // starts at the component origin.
    int height = c.getHeight();
    x = 0;
    y = 0;
    Graphics2D g2d = (Graphics2D)g;
    g2d.setPaint(backgroundGradient);
    g2d.fillRect(x, y, width, height);

    paintHighlight(g2d, x, y, width, height, highlightGradient);
  }

  public void paintHighlight(Graphics g, int x, int y, int width, int height, GradientPaint highlightGradient)
  {
    Graphics2D g2d = (Graphics2D) g;
    // Half the cross-axis, so the highlight covers the left half of a vertical button or the top
    // half of a horizontal one.
    int middle = kVertical ? width/2 : height/2; 
    g2d.setPaint(highlightGradient);
    
    GeneralPath oddShape = new GeneralPath();
    if (kDirection == SwingConstants.NORTH)
    {
      // Starts 1 px outside the edge so the first row is covered, and slants in by INDENT toward
      // the middle. Example width 15: middle 7, points (0,-1), (7,3), (7,h), (0,h).
      oddShape.moveTo(x       , y - 1);
      oddShape.lineTo(x + middle, y + INDENT);
      oddShape.lineTo(x + middle, y + height);
      oddShape.lineTo(x       , y + height);      
    } 
    else if (kDirection == SwingConstants.SOUTH)
    {
      oddShape.moveTo(x       , y - 1);
      oddShape.lineTo(x + middle, y - 1);
      oddShape.lineTo(x + middle, y + height - INDENT);
      oddShape.lineTo(x       , y + height);      
    }
    else if (kDirection == SwingConstants.EAST)
    {
      oddShape.moveTo(x - 1    , y);
      oddShape.lineTo(x - 1    , y + middle);
      oddShape.lineTo(x + width - INDENT, y + middle);
      oddShape.lineTo(x + width, y);      
    }
    else if (kDirection == SwingConstants.WEST)
    {
      oddShape.moveTo(x - 1    , y);
      oddShape.lineTo(x + INDENT, y + middle);     
      oddShape.lineTo(x + width, y + middle);
      oddShape.lineTo(x + width, y);      
    }
    // For a direction outside the four handled, the path is empty and nothing is filled.
    g2d.fill(oddShape);
  }

}
