package com.caltavel.ui.swing;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;

/**
 * The button icon used in the NotificationToolBar
 * 
 */
public class KNotificationButtonIcon extends KAbstractToolBarCenterIcon
{
  private Dimension size;

  /**
   * Creates the button icon.
   * 
   * @param iconSize
   *          - the icon size.
   */
  public KNotificationButtonIcon(Dimension iconSize)
  {
    size = iconSize;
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
   * Whether the icon is opaque.
   * 
   * @return boolean
   */
  public boolean isIconOpaque()
  {
    return false;
  }

  // Paints the icon. This method does not offset the drawing by the button edge distance, so
  // its up to the caller to adjust the placement.
  public void paint(Graphics g, int x, int y, int w, int h, Color lineColor, Color shadowLineColor)
  {
    Graphics2D g2d = (Graphics2D) g;
    
    // Offset from the outside bounderies of the icon determined by the caller
    int margin = 2;
    
    // Calculate some directional offsets used to paint the icon.
    int middle = w / 2;
    // Triangle: the apex is at the horizontal middle on row margin, and the base runs from x+8 to
    // w-8 on row h-3. Example with x=0, w=30, h=15: apex (15,2), base (8,12) to (22,12).
    int leftX = x + 8;
    int topY = margin;
    int height = h - margin - 1;
    int rightX = w - 8;

    // Draw the shadow first
    g2d.setColor(shadowLineColor);
    g2d.setStroke(new BasicStroke(1f));
    // The shadow is the same triangle shifted 1 px right and down. It is drawn first so the main
    // lines cover it where they overlap.
    g2d.drawLine(middle + 1, topY + 1, leftX + 1, height + 1);
    g2d.drawLine(leftX + 1, height + 1, rightX + 1, height + 1);
    g2d.drawLine(rightX + 1, height + 1, middle + 1, topY + 1);

    // Then draw the main part of the icon
    g2d.setColor(lineColor);
    g2d.setStroke(new BasicStroke(1f));
    g2d.drawLine(middle, topY, leftX, height);
    g2d.drawLine(leftX, height, rightX, height);
    g2d.drawLine(rightX, height, middle, topY);

  }

}
