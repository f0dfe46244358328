package com.caltavel.ui.swing;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.geom.GeneralPath;

/**
 * Used to set the painting of a radio button.
 * 
 */
public class KRadioButtonIcon extends KAbstractButtonIcon
{
  /**
   * The size of the radio button icon in pixels.
   */
  private Dimension size = new Dimension();

  /**
   * Creates the radio button icon.
   * 
   * @param iconSize
   *          - the default icon size.
   */
  public KRadioButtonIcon(Dimension iconSize)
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
    // Drawn 1 px higher than y. The pressed gradients span the icon height plus 4 and plus 10 so
    // their color range extends past the circle.
    paint((Graphics2D) g, x, y - 1, getIconWidth(), getIconHeight(), KColor.RADIO_BUTTON_BORDER_COLOR_ONE, KColor.RADIO_BUTTON_BORDER_COLOR_TWO, KGradientFactory.getButtonPressedGradient(getIconHeight() + 4), KGradientFactory.getButtonPressedHighlightGradient(getIconHeight() + 10));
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
    paint((Graphics2D) g, x, y - 1, getIconWidth(), getIconHeight(), KColor.RADIO_BUTTON_BORDER_COLOR_ONE, KColor.RADIO_BUTTON_BORDER_COLOR_TWO, KGradientFactory.getButtonPressedGradient(getIconHeight() + 4), KGradientFactory.getButtonPressedHighlightGradient(getIconHeight() + 10));
    // The selected look is the pressed look with a center dot. The dot is drawn after the circle
    // so it stays on top.
    drawSelectedIcon((Graphics2D) g, x, y - 1, getIconWidth());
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
    // Unlike the pressed state, the highlight gradient here spans exactly the icon height.
    paint((Graphics2D) g, x, y - 1, getIconWidth(), getIconHeight(), KColor.RADIO_BUTTON_BORDER_COLOR_ONE, KColor.RADIO_BUTTON_BORDER_COLOR_TWO, KGradientFactory.getButtonGradient(getIconHeight() + 4), KGradientFactory.getButtonHighlightGradient(getIconHeight()));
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
    // Disabled, rollover and enabled icons look identical.
    paintEnabledIcon(c, g, x, y);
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
   * The order matters: the background fill covers the inner part of the borders, and the highlight
   * goes over the fill.
   */
  public static void paint(Graphics2D g2d, int x, int y, int width, int height, Color borderColorOne, Color borderColorTwo, GradientPaint backgroundGradient, GradientPaint highlightGradient)
  {

    drawBorder(g2d, x, y, width, height, borderColorOne, borderColorTwo);
    drawBackground(g2d, x, y, width, height, backgroundGradient);
    drawHighlight(g2d, x, y, width, height, highlightGradient);
  }

  /**
   * Either color may be null to skip that ring. The 2 px ring is shifted 1 px down and drawn
   * first, so it shows as a lower edge beneath the 1 px ring at the true bounds.
   */
  private static void drawBorder(Graphics2D g2d, int x, int y, int width, int height, Color c1, Color c2)
  {
    if (c1 != null)
    {
      g2d.setStroke(new BasicStroke(2f));
      g2d.setColor(c1);
      g2d.drawOval(x, y + 1, width, height);
    }
    if (c2 != null)
    {
      g2d.setStroke(new BasicStroke(1f));
      g2d.setColor(c2);
      g2d.drawOval(x, y, width, height);
    }
  }

  /**
   * Draws the background of the button icon.
   * 
   * @param g2d
   *          - the graphics context to be used for drawing.
   * @param x
   *          - the x offset for drawing the icon within the button.
   * @param y
   *          - the y offset for drawing the icon within the button.
   * @param width
   *          - the width of the button.
   * @param height
   *          - the height of the button.
   * @param gradient
   *          - the background gradient.
   */
  private static void drawBackground(Graphics2D g2d, int x, int y, int width, int height, GradientPaint gradient)
  {
    g2d.setPaint(gradient);
    g2d.fillOval(x, y, width, height);
  }

  /**
   * Draws the gradient highlight of the icon.
   * 
   * @param g2d
   *          - the graphics context to be used for drawing.
   * @param x
   *          - the x offset for drawing the icon within the button.
   * @param y
   *          - the y offset for drawing the icon within the button.
   * @param width
   *          - the width of the button.
   * @param height
   *          - the height of the button.
   * @param gradient
   *          - the gradient.
   */
  private static void drawHighlight(Graphics2D g2d, int x, int y, int width, int height, GradientPaint gradient)
  {
    g2d.setPaint(gradient);
    GeneralPath oddShape = new GeneralPath();
    // The highlight covers the top half of the circle, inset 3 px at the sides. Its vertical
    // extent is taken from width, so it assumes a square icon. Example width 14: it starts at
    // (7,1) and its bottom edge ends near row 6.
    oddShape.moveTo(x + width / 2, y + 1);
    oddShape.curveTo(x + 3, y + 1, x + 3, y + width / 2 - 1, x + 3, y + width / 2 - 3);
    oddShape.curveTo(x + width / 4, y + width / 2 - 1, x + width / 2, y + width / 2 - 1, x + width / 2, y + width / 2 - 1);
    oddShape.curveTo(x + width / 2 + width / 4, y + width / 2 - 1, x + width - 3, y + width / 2 - 3, x + width - 3, y + width / 2 - 3);
    oddShape.curveTo(x + width - 3, y + width / 2 - 3, x + width - 3, y + 1, x + width / 2, y + 1);
    g2d.fill(oddShape);
    // Filling and then drawing the outline also colors the shape's edge pixels.
    g2d.draw(oddShape);
  }

  /**
   * Draws an icon indicating that the radio button is selected.
   * 
   * @param g2d
   *          - the graphics context to be used for drawing.
   * @param x
   *          - the x offset for drawing the icon within the button.
   * @param y
   *          - the y offset for drawing the icon within the button.
   * @param width
   *          - the width of the button.
   */
  private static void drawSelectedIcon(Graphics2D g2d, int x, int y, int width)
  {
    // A 4x4 dot centered using width for both axes, which assumes a square icon. Example width 14:
    // mid 7, dot at x+5, y+5.
    int mid = width / 2;
    g2d.setColor(KColor.RADIO_BUTTON_SELECTED_INDICATOR_COLOR);
    g2d.fillOval(x + mid - 2, y + mid - 2, 4, 4);
  }
}
