package com.caltavel.ui.swing;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;

/**
 * Used to set the painting of a button icon that is a simple image.
 * 
 */
public class KImageButtonIcon extends KAbstractButtonIcon
{
  /**
   * The reported icon size. The image's own size is separate and is only used to decide whether to
   * scale.
   */
  private Dimension size;
  private Image image;
  private boolean scaleToFit;

  /**
   * Creates the button icon.
   * 
   * @param iconSize
   *          the default size of the icon.
   * @param image
   *          the image to use.
   */
  public KImageButtonIcon(Dimension iconSize, Image image)
  {
    size = iconSize;
    this.image = image;
    setIconOpaque(false);
  }

  /**
   * Set the image.
   */
  public void setImage(Image image)
  {
    this.image = image;
  }

  /**
   * Returns the image.
   */
  public Image getImage()
  {
    return image;
  }

  /**
   * Set whether or not the image should be scaled to fit the size of the button.
   */
  public void setScaleToFit(boolean b)
  {
    scaleToFit = b;
  }
  
  /**
   * Returns whether or not the image should be scaled to fit the size of the button.
   */
  public boolean getScaleToFit()
  {
    return scaleToFit;
  }
  
  /**
   * Sets the size of the button icon.
   * 
   * @param iconSize
   *          the size.
   */
  public void setIconSize(Dimension iconSize)
  {
    size = iconSize;
  }

  /**
   * Returns the size of the button icon.
   * 
   * @return Dimension the button icon size.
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
   * Paint the background into which the button icon will be drawn, using KBackground.
   * 
   * @param c
   *          - the button.
   * @param g
   *          the graphics context to be used for drawing.
   */
  public void paintBackground(Component c, Graphics g)
  {
    KBackground.paint(g, c);
  }

  /**
   * Paint the pressed button icon.
   * 
   * @param c
   *          - the button for which the icon is to be drawn.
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
   * Paint the enabled button icon.
   * 
   * @param c
   *          - the button for which the icon is to be drawn.
   * @param g
   *          the graphics context to be used for drawing.
   * @param x
   *          the x offset for drawing the icon within the button.
   * @param y
   *          the y offset for drawing the icon within the button.
   */
  public void paintEnabledIcon(Component c, Graphics g, int x, int y)
  {
    // Pressed, disabled, selected and rollover states all end up here, so the image looks the same
    // in every button state. The cast requires a Graphics2D context.
    paint((Graphics2D) g, x, y, getIconWidth(), getIconHeight());
  }

  /**
   * Paint the disabled button icon.
   * 
   * @param c
   *          - the button for which the icon is to be drawn.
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
   * Paint the button icon for the selected state.
   * 
   * @param c
   *          - the button for which the icon is to be drawn.
   * @param g
   *          the graphics context to be used for drawing.
   * @param x
   *          the x offset for drawing the icon within the button.
   * @param y
   *          the y offset for drawing the icon within the button.
   */
  public void paintSelectedIcon(Component c, Graphics g, int x, int y)
  {
    paintPressedIcon(c, g, x, y);
  }

  /**
   * Paint the rollover button icon.
   * 
   * @param c
   *          - the button for which the icon is to be drawn.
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
   *          - the button for which the icon is to be drawn.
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

  private void paint(Graphics2D g2d, int x, int y, int w, int h)
  {
    // With no image set, nothing is painted.
    if (getImage() != null)
    {
      // With a null observer these return -1 while the image's size is not yet known, so the
      // equal-size test below cannot match then.
      double iw = image.getWidth(null);
      double ih = image.getHeight(null);
      // The bounds always start at 0,0, so only the width and height tests in the next condition
      // can fail.
      Rectangle b = new Rectangle(0, 0, getIconSize().width, getIconSize().height);
      // The image is drawn unscaled at x,y when scaling is off or when the image is already
      // exactly the icon size.
      if (b.x == 0 && b.y == 0 && b.width == iw && b.height == ih || !scaleToFit)
      {
        g2d.drawImage(image, x, y, null);
      }
      else
      {
        // Example: a 16x16 icon with a 32x32 image scales by 0.5 on each axis, so the image fills
        // the icon.
        g2d.translate(x, y);
        g2d.scale(b.width / iw, b.height / ih);
        g2d.drawImage(image, 0, 0, null);
        // Reverses the scale and then the translate, the opposite order to how they were applied,
        // so later painting with g2d is not transformed.
        g2d.scale(iw / b.width, ih / b.height);
        g2d.translate(-x, -y);
      }
    }
  }

}
