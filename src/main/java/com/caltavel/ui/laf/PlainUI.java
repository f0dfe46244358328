/*
 * Default composite delegate: an invisible rectangle over the component's bounds. installUI gives
 * a KComposite padding, no connections or data transfer, a zero-width stroke, a fully transparent
 * border and both background colors, and locks shape properties; subclasses call it first and
 * override some of these.
 */
package com.caltavel.ui.laf;

import com.caltavel.ui.KComponent;
import com.caltavel.ui.KComposite;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Insets;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.Rectangle2D;

public class PlainUI extends CompositeUI{

	protected static PlainUI compositeUI = new PlainUI();
	/**
	 * Shared by all components through the singleton and reset to the current bounds on each
	 * getShape call.
	 */
	protected Rectangle2D shape = new Rectangle2D.Double();
	
	/**
	 * White with alpha 0, so it paints nothing.
	 */
	protected static final Color TRANSPARENT_COLOR = new Color(1f,1f,1f,0f);
	protected static final Stroke ZERO_STROKE = new BasicStroke(0f);
	protected static final Insets PLAIN_INSET = new Insets(5, 16, 5, 16);
	
	public static ComponentUI createComponentUI(KComponent c){
		return compositeUI;
	}
	
	public void installUI(KComponent c){
		if (c instanceof KComposite){
			KComposite p = (KComposite)c;
			p.setPadding(PLAIN_INSET);
			p.setacceptsDataTransfers(false);
			p.setIsConnectable(false);
			p.setGradient(false);
			p.setBorderStroke(ZERO_STROKE);
			p.setBorderColor(TRANSPARENT_COLOR);
			p.setBackgroundColor(TRANSPARENT_COLOR);
			p.setBackgroundColor(1, TRANSPARENT_COLOR);
			p.setIsShapePropertiesModifiable(false);
		}
	}
	
	public void uninstallUI(KComponent c){
		
	}
	
	public Shape getShape(KComponent c){
		setShapeBounds(c);
		return shape;
	}
	
	protected void setShapeBounds(KComponent c){
		shape.setFrame(c.getBounds());
	}
	
}
