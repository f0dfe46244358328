/*
 * Paints a small page icon with a folded top-right corner using Java2D: an outline, a
 * gradient-filled body, two shadow triangles and a white fold with shaded edges. The icon's size
 * is its content size plus margins, and paintIcon removes the margins again before drawing. Later
 * steps paint over earlier ones, so the order of the drawing calls fixes what stays visible.
 */
package com.caltavel.ui;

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
	 * Content size without margins.
	 */
	private static final Dimension KFILEICONDEFAULTSIZE = new Dimension(10, 14);
	private Insets margin = new Insets(1, 1, 1, 1);
	/**
	 * Copied so that setSize on one icon does not change the shared constant.
	 */
	private Dimension iconSize = new Dimension(KFILEICONDEFAULTSIZE); 
	
	public KFileIcon() {
		
	}
	
	public KFileIcon(Dimension size) {
		// The given Dimension is kept, not copied, so setSize changes that same object.
		this.iconSize = size;
	}
	
	/**
	 * Arguments go top, left, bottom, right, unlike the Insets constructor order.
	 */
	public void setMargins(int t, int l, int b, int r) {
		this.margin.top = t;
		this.margin.left = l;
		this.margin.bottom = b;
		this.margin.right = r;
	}
	
	public void setSize(int w, int h) {
		this.iconSize.setSize(w, h);
	}
	
	public void paintIcon(Component c, Graphics g, int x, int y) {
		Graphics2D g2d = (Graphics2D) g;
		GeneralPath oddShape = new GeneralPath();
		int w = getIconWidth() - this.margin.left - this.margin.right;
		int h = getIconHeight() - this.margin.top - this.margin.bottom;
		x += this.margin.left;
		y += this.margin.top;
		int cornerSize = w/3;
		// From here w and h are the right and bottom coordinates, not sizes: with the defaults and
		// x = y = 0, x = 1, y = 1, w = 10, h = 14, cornerSize = 3, cornerX = 7, cornerY = 4, and
		// the shadow point is 6, 5.
		w += x - this.margin.left;
		h += y - this.margin.top;
		int cornerX = w - cornerSize;
		int cornerY = y + cornerSize;
		int cornerShadowX = cornerX - cornerSize/2;
		int cornerShadowY = cornerY + cornerSize/2;
		
		// The outline follows the diagonal cut of the corner; the bottom edge is then redrawn in
		// darker greys as a shadow.
		oddShape.moveTo(x, y); oddShape.lineTo(cornerX+1, y); oddShape.lineTo(w, cornerY-1); oddShape.lineTo(w, h);
		oddShape.lineTo(x, h); oddShape.lineTo(x, y);
		g2d.setPaint(new Color(175, 175, 175)); g2d.draw(oddShape);
		g2d.setPaint(new Color(85, 85, 85));
		g2d.drawLine(x, h, w, h);
		g2d.setPaint(new Color(25, 25, 25));
		g2d.drawLine(x+1, h, w-1, h);

		oddShape.reset();
		oddShape.moveTo(x, y); oddShape.lineTo(cornerX-1, y); oddShape.lineTo(w, cornerY+1); oddShape.lineTo(w, h);
		oddShape.lineTo(x, h);
		// The gradient runs from light grey at the top right to white near the bottom left.
		g2d.setPaint(new GradientPaint(w, y, new Color(225, 225, 225), x, h-5, Color.white));
		g2d.fill(oddShape);
		
		oddShape.reset();
		// Two grey triangles beside the fold act as its shadow.
		oddShape.moveTo(cornerShadowX, y); oddShape.lineTo(cornerX-1, cornerY+1); oddShape.lineTo(cornerX, cornerY+1); oddShape.lineTo(cornerX, y);
		oddShape.moveTo(cornerShadowX, y);
		g2d.setPaint(new Color(200, 200, 200));
		g2d.fill(oddShape);
		
		oddShape.reset();
		oddShape.moveTo(w, cornerShadowY); oddShape.lineTo(cornerX-1, cornerY+1); oddShape.lineTo(cornerX-1, cornerY); oddShape.lineTo(w, cornerY);
		oddShape.moveTo(w, cornerShadowY);
		g2d.setPaint(new Color(200, 200, 200));
		g2d.fill(oddShape);
		
		oddShape.reset();
		// The fold is a white triangle whose edges and corner pixels are drawn in several greys.
		oddShape.moveTo(cornerX, y); oddShape.lineTo(cornerX, cornerY); oddShape.lineTo(w, cornerY); oddShape.lineTo(cornerX, y);
		g2d.setPaint(Color.white);
		g2d.fill(oddShape);
		g2d.setPaint(new Color(175, 175, 175));
		g2d.drawLine(cornerX, y, cornerX, cornerY);
		g2d.drawLine(cornerX, cornerY, w, cornerY);
		g2d.setPaint(new Color(110, 110, 110));
		g2d.drawLine(cornerX, cornerY-1, cornerX, cornerY);
		g2d.drawLine(cornerX, cornerY, cornerX+1, cornerY);
		g2d.setPaint(new Color(90, 90, 90));
		g2d.drawLine(cornerX, y, cornerX, y+1);
		g2d.drawLine(w,cornerY,  w-1, cornerY);
		g2d.setPaint(new Color(190, 190, 190));
		g2d.drawLine(cornerX-1, y, cornerX-1, cornerY-2);
		g2d.drawLine(cornerX+2, cornerY+1, w, cornerY+1);
		g2d.setPaint(new Color(190, 190, 190));
		g2d.drawLine(cornerX+1, y, w, cornerY-1);
		g2d.setPaint(new Color(225, 225, 225));
		g2d.drawLine(cornerX+1, y+1, w-1, cornerY-1);
	
	}

	public int getIconHeight() {
		return this.iconSize.height + this.margin.top + this.margin.bottom;
	}

	public int getIconWidth() {
		return this.iconSize.width + this.margin.left + this.margin.right;
	}
	
}
