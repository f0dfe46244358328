/*
 * Shared delegate that draws a KComponent as an ellipse filling its bounds, using CompositeUI's
 * fill and border painting; install and uninstall do nothing.
 */
package com.caltavel.ui.laf;

import com.caltavel.ui.KComponent;

import java.awt.Shape;
import java.awt.geom.Ellipse2D;

public class EllipseUI extends CompositeUI{
	
	protected static EllipseUI compositeUI = new EllipseUI();
	/**
	 * One frame reused for all components and reset to the current bounds on each getShape call.
	 */
	private Ellipse2D shape = new Ellipse2D.Double();
	
	public static ComponentUI createComponentUI(KComponent o){
		return compositeUI;
	}
	
	public Shape getShape(KComponent c){
		setShapeBounds(c);
		return shape;
	}
	public void installUI(KComponent c){}
	public void uninstallUI(KComponent c){}
	
	protected void setShapeBounds(KComponent c){
		shape.setFrame(c.getBounds());
	}
}
