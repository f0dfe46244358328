package com.caltavel.ui.swing;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.ScrollPaneConstants;
import javax.swing.border.AbstractBorder;

/**
 * The scroll pane corner button icon.
 * 
 */
public class KScrollPaneCornerButtonIcon extends KAbstractButtonIcon
{
  private Dimension size = new Dimension();
  /**
   * Null when the one-argument constructor is used. In that case no border is painted.
   */
  private AbstractBorder border;
  /**
   * Compared with the ScrollPaneConstants corner keys. It must not be null, because paint calls
   * equals on it.
   */
  private String location;

  public KScrollPaneCornerButtonIcon(String corner)
  {
    location = corner;
  }

  public KScrollPaneCornerButtonIcon(String corner, AbstractBorder iconBorder)
  {
    this.location = corner;
    border = iconBorder;
  }

  /**
   * Set the size of the icon.
   * 
   * @param iconSize
   *          the icon's size.
   */
  public void setIconSize(Dimension iconSize)
  {
    size = iconSize;
  }

  /**
   * Returns the size of the icon.
   * 
   * @return Dimension
   */
  public Dimension getIconSize()
  {
    return size;
  }

  /**
   * Returns the width of the button icon.
   * 
   * @return int the width.
   */
  public int getIconWidth()
  {
    return size.width;
  }

  /**
   * Returns the height of the button icon.
   * 
   * @return int the height.
   */
  public int getIconHeight()
  {
    return size.height;
  }

  /**
   * Paint the pressed button icon.
   * 
   * @param c
   *          the button for which the icon is to be drawn.
   * @param g
   *          the graphics context to be used for drawing.
   * @param x
   *          the x offset for drawing the icon within the button.
   * @param y
   *          the y offset for drawing the icon within the button.
   */
  public void paintPressedIcon(Component c, Graphics g, int x, int y)
  {
    paintEnabledIcon(c, g, x, y);
  }

  /**
   * Paint the button icon for the selected state.
   * 
   * @param c
   *          the button for which the icon is to be drawn.
   * @param g
   *          the graphics context to be used for drawing.
   * @param x
   *          the x offset for drawing the icon within the button.
   * @param y
   *          the y offset for drawing the icon within the button.
   */
  public void paintSelectedIcon(Component c, Graphics g, int x, int y)
  {
    paintEnabledIcon(c, g, x, y);
  }

  /**
   * Paint the enabled button icon.
   * 
   * @param c
   *          the button for which the icon is to be drawn.
   * @param g
   *          the graphics context to be used for drawing.
   * @param x
   *          the x offset for drawing the icon within the button.
   * @param y
   *          the y offset for drawing the icon within the button.
   */
  public void paintEnabledIcon(Component c, Graphics g, int x, int y)
  {
    // Every state paints the same way.
    paint(c, g, x, y);
  }

  /**
   * Paint the disabled button icon.
   * 
   * @param c
   *          the button for which the icon is to be drawn.
   * @param g
   *          the graphics context to be used for drawing.
   * @param x
   *          the x offset for drawing the icon within the button.
   * @param y
   *          the y offset for drawing the icon within the button.
   */
  public void paintDisabledIcon(Component c, Graphics g, int x, int y)
  {
    paintEnabledIcon(c, g, x, y);
  }

  /**
   * Paint the rollover button icon.
   * 
   * @param c
   *          the button for which the icon is to be drawn.
   * @param g
   *          the graphics context to be used for drawing.
   * @param x
   *          the x offset for drawing the icon within the button.
   * @param y
   *          the y offset for drawing the icon within the button.
   */
  public void paintRolloverIcon(Component c, Graphics g, int x, int y)
  {
    paintEnabledIcon(c, g, x, y);
  }

  /**
   * Paint the rollover selected button icon.
   * 
   * @param c
   *          the button for which the icon is to be drawn.
   * @param g
   *          the graphics context to be used for drawing.
   * @param x
   *          the x offset for drawing the icon within the button.
   * @param y
   *          the y offset for drawing the icon within the button.
   */
  public void paintRolloverSelectedIcon(Component c, Graphics g, int x, int y)
  {
    paintSelectedIcon(c, g, x, y);
  }

  public void paint(Component c, Graphics g, int x, int y)
  {
    int w = c.getWidth();
    int h = c.getHeight();
    // Painting uses the component origin and the component's full size rather than x,y and the
    // icon size.
    x = 0;
    y = 0;
    Graphics2D g2d = (Graphics2D) g;
    if ((location.equals(ScrollPaneConstants.UPPER_RIGHT_CORNER)))
    {
      // The upper-right corner is painted like a table header: a full gradient, then a highlight
      // over the top half less one row. Example height 20: highlight rows 0 to 8.
      g2d.setPaint(KGradientFactory.getTableHeaderCellGradient(c.getHeight()));
      g2d.fillRect(0, 0, c.getWidth(), c.getHeight());
      g2d.setPaint(KGradientFactory.getTableHeaderCellHighlightGradient(c.getHeight()));
      g2d.fillRect(0, 0, c.getWidth(), c.getHeight() / 2 - 1);
      // Moving the origin to -1,-1 while growing by 1 keeps the right and bottom edges in place
      // and pushes the border's top and left edges one pixel outside. Example w=20: the right edge
      // stays at 19.
      x--;
      y--;
      w++;
      h++;
    }
    else
    {
      // Other corners paint a background only when the component is opaque, and are otherwise left
      // transparent.
      if (c.isOpaque())
      {
        KBackground.paint(g, c);
      }
    }
    if (border != null)
    {
      border.paintBorder(c, g, x, y, w, h);
    }
  }

}
