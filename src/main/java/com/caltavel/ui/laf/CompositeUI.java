/*
 * Base painting for KComposite shapes: fills the outline a subclass supplies with a solid or
 * vertical gradient background, then strokes it with the component's border stroke and color.
 */
package com.caltavel.ui.laf;

import com.caltavel.ui.KComponent;
import com.caltavel.ui.KComposite;

import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Paint;

public abstract class CompositeUI extends ComponentUI{
                                 
	public void paint(Graphics g, KComponent component){
		KComposite c = (KComposite)component;
		// Works on a copy of the Graphics, so the paint and stroke set here do not reach the
		// caller's context.
		Graphics2D g2 = (Graphics2D)g.create();

		g2.setPaint(getBackgroundPaint(c));
		// getShape is called again for the border, so subclasses that rebuild a cached shape do so
		// twice per paint.
		g2.fill(getShape(c));
		
		g2.setStroke(c.getBorderStroke());
		g2.setPaint(c.getBorderColor());
		g2.draw(getShape(c));
	}
	
	protected Paint getBackgroundPaint(KComposite c){
		Paint bgPaint = null;
		if (c.hasGradient()){
			int x = (int)(c.getX());
			int y = (int)(c.getY());
			// The gradient runs top to bottom from getBackgroundColor() at y to
			// getBackgroundColor(1) at y plus height, e.g. y 10 and height 50 end at y 60.
			bgPaint = new GradientPaint(x, y, c.getBackgroundColor(), x, y+(int)c.getHeight(), c.getBackgroundColor(1));
		} else {
			bgPaint = c.getBackgroundColor();
		}
		return bgPaint;
	}
}
