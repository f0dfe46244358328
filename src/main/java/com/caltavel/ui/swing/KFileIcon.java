/*
 * Paints a small page-shaped Swing icon whose top-right corner is folded down. The reported size
 * is the stored drawing size plus the margins, and paintIcon subtracts the margins again to get
 * its drawing area, so setSize and setMargins both change the next paint and size query. Painting
 * is layered in order: gray outline, darker bottom shadow, gradient fill, gray shadow triangles,
 * white fold flap, then shaded lines along the fold.
 */
package com.caltavel.ui.swing;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.geom.GeneralPath;
import java.io.Serializable;

import javax.swing.Icon;
import javax.swing.plaf.UIResource;

public class KFileIcon implements Icon, UIResource, Serializable {

  /**
   * Drawing area without margins; with the default one-pixel margins the icon reports 12 by 16.
   */
  private static final Dimension KFILEICONDEFAULTSIZE = new Dimension(10, 14);

  private Insets margin = new Insets(1, 1, 1, 1);
  /**
   * Copied, so setSize never alters the shared default.
   */
  private Dimension iconSize = new Dimension(KFILEICONDEFAULTSIZE);

  public KFileIcon() {
  }

  public KFileIcon(java.awt.Dimension size) {
    this.iconSize = size;
  }

  /**
   * Changes the existing Insets in place; the drawing area keeps its size, so the reported icon
   * size grows or shrinks with the margins.
   */
  public void setMargins(int t, int l, int b, int r) {
    margin.top = t;
    margin.left = l;
    margin.bottom = b;
    margin.right = r;
  }

  public void setSize(int w, int h) {
    iconSize.setSize(w, h);
  }

  public void paintIcon(Component c, java.awt.Graphics g, int x, int y) {

    final Graphics2D g2d = (Graphics2D) g;

    GeneralPath oddShape = new GeneralPath();

    int w = getIconWidth() - margin.left - margin.right;
    int h = getIconHeight() - margin.top - margin.bottom;

    x += margin.left;
    y += margin.top;

    // Fold depth is a third of the drawing width, rounded down; the default width 10 gives 3.
    int cornerSize = w / 3;

    // The right and bottom edges are moved by the icon's position, so cornerX, like cornerY,
    // is measured from x.
    w += x - margin.left;
    h += y - margin.top;
    // With the defaults painted at (0,0), x and y become 1, w becomes 10 and h 14, so cornerX is 7
    // and cornerY is 4; the shadow offsets are cornerSize / 2, here 1, giving 6 and 5.
    int cornerX = w - cornerSize;
    int cornerY = y + cornerSize;

    int cornerShadowX = cornerX - (cornerSize / 2);
    int cornerShadowY = cornerY + (cornerSize / 2);

    // draw the outer shape

    oddShape.moveTo(x, y);
    // The top edge stops one pixel past cornerX and the diagonal ends one pixel above cornerY,
    // cutting the corner off.
    oddShape.lineTo(cornerX + 1, y);
    oddShape.lineTo(w, cornerY - 1);
    oddShape.lineTo(w, h);
    oddShape.lineTo(x, h);
    oddShape.lineTo(x, y);

    g2d.setPaint(new Color(175, 175, 175));
    g2d.draw(oddShape);

    // Draw the shadow line

    g2d.setPaint(new Color(85, 85, 85));
    // Redraws the bottom edge darker, then its inner pixels darker still, to give a shadow.
    g2d.drawLine(x, h, w, h);

    g2d.setPaint(new Color(25, 25, 25));
    g2d.drawLine(x + 1, h, w - 1, h);

    // fill the main portion of the icon

    oddShape.reset();

    oddShape.moveTo(x, y);
    oddShape.lineTo(cornerX - 1, y);
    oddShape.lineTo(w, cornerY + 1);
    oddShape.lineTo(w, h);
    oddShape.lineTo(x, h);

    // Light gray at the top right fades to white five pixels above the bottom left.
    g2d.setPaint(new java.awt.GradientPaint(w, y, new Color(225, 225, 225), x, h - 5, Color.white));

    g2d.fill(oddShape);

    // Draw the folded corner

    oddShape.reset();

    oddShape.moveTo(cornerShadowX, y);
    oddShape.lineTo(cornerX - 1, cornerY + 1);
    oddShape.lineTo(cornerX, cornerY + 1);
    oddShape.lineTo(cornerX, y);
    oddShape.moveTo(cornerShadowX, y);

    g2d.setPaint(new Color(200, 200, 200));

    g2d.fill(oddShape);

    oddShape.reset();

    oddShape.moveTo(w, cornerShadowY);
    oddShape.lineTo(cornerX - 1, cornerY + 1);
    oddShape.lineTo(cornerX - 1, cornerY);
    oddShape.lineTo(w, cornerY);
    oddShape.moveTo(w, cornerShadowY);

    g2d.setPaint(new Color(200, 200, 200));
    g2d.fill(oddShape);

    // fill the folded portion with white

    oddShape.reset();

    // White triangle bounded by the fold's vertical edge, its horizontal edge and the cut
    // diagonal.
    oddShape.moveTo(cornerX, y);
    oddShape.lineTo(cornerX, cornerY);
    oddShape.lineTo(w, cornerY);
    oddShape.lineTo(cornerX, y);

    g2d.setPaint(Color.white);

    g2d.fill(oddShape);

    // draw the lines along the folded portion

    g2d.setPaint(new Color(175, 175, 175));

    g2d.drawLine(cornerX, y, cornerX, cornerY);
    g2d.drawLine(cornerX, cornerY, w, cornerY);

    // Darker single-pixel strokes mark the crease at (cornerX, cornerY) and the two ends of the
    // fold.
    g2d.setPaint(new Color(110, 110, 110));

    g2d.drawLine(cornerX, cornerY - 1, cornerX, cornerY);
    g2d.drawLine(cornerX, cornerY, cornerX + 1, cornerY);

    g2d.setPaint(new Color(90, 90, 90));

    g2d.drawLine(cornerX, y, cornerX, y + 1);
    g2d.drawLine(w, cornerY, w - 1, cornerY);

    g2d.setPaint(new Color(190, 190, 190));

    g2d.drawLine(cornerX - 1, y, cornerX - 1, cornerY - 2);
    g2d.drawLine(cornerX + 2, cornerY + 1, w, cornerY + 1);

    g2d.setPaint(new Color(190, 190, 190));

    g2d.drawLine(cornerX + 1, y, w, cornerY - 1);

    g2d.setPaint(new Color(225, 225, 225));

    g2d.drawLine(cornerX + 1, y + 1, w - 1, cornerY - 1);
  }

  public int getIconHeight() {
    return iconSize.height + margin.top + margin.bottom;
  }

  public int getIconWidth() {
    return iconSize.width + margin.left + margin.right;
  }
}
