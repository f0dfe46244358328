/*
 * Shared delegate for line components: painting strokes the component's own shape, and a dragEvent
 * listener lets the user drag either end of a KLine. On the startDrag event the listener asks the
 * line which end is nearest the pointer and remembers it; each later drag event moves that end to
 * the pointer, measured in the line's own coordinates.
 */
package com.caltavel.ui.laf;

import com.caltavel.ui.KComponent;
import com.caltavel.ui.KComposite;
import com.caltavel.ui.KLine;

import edu.umd.cs.piccolo.event.PInputEvent;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.Point2D;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import org.apache.log4j.Logger;

public class LineUI extends CompositeUI{
	private static transient Logger LOG = org.apache.log4j.Logger.getLogger(LineUI.class);
	
	protected static LineUI componentUI = new LineUI();
	
	public static ComponentUI createComponentUI(KComponent c){
		return componentUI;
	}
	
	private void installListeners(KComponent c){
		c.addPropertyChangeListener("dragEvent", new PropertyChangeListener(){
			// Per-component state kept across the events of one drag; it starts at 0, and any
			// value other than 1 or 2 moves neither end.
			int pointIdentifier;
			
			public void propertyChange(PropertyChangeEvent e) {
				PInputEvent evt = (PInputEvent)e.getNewValue();
				KLine line = (KLine)e.getSource();
			    // The pointer position in the line's frame, truncated to int when it is stored.
			    Point2D p = evt.getPositionRelativeTo(line);
				// The old value carries the drag phase, so it must be non-null for every
				// dragEvent.
				if (e.getOldValue().equals("startDrag")){
			    	pointIdentifier = line.identifyNearestPoint(p);
				}
				// 2 moves the end point, 1 moves the start point
				if (pointIdentifier == 2){
					line.setLine(line.getX1(), line.getY1(),(int)p.getX(), (int)p.getY());
				} else if (pointIdentifier == 1){
					line.setLine((int)p.getX(), (int)p.getY(), line.getX2(), line.getY2());
				}
			}
		});
	}

	/**
	 * Uses the component's own shape rather than a cached frame.
	 */
	public Shape getShape(KComponent c){
		return c.getShape();
	}
	public void installUI(KComponent c){
		installListeners(c);
	}

	public void uninstallUI(KComponent c){
		
	}

	/**
	 * Draws on the caller's Graphics directly, so the paint and stroke set here stay on it; only
	 * the outline is drawn, and nothing at all when the stroke or color is missing.
	 */
	public void paint(Graphics g, KComponent c){
        Graphics2D g2d = (Graphics2D)g;
        if (c instanceof KComposite){
        	KComposite line = (KComposite)c;
        	if (line.getBorderStroke() != null  &&  line.getBorderColor() != null){
        		g2d.setPaint(line.getBorderColor());
        		g2d.setStroke(line.getBorderStroke());
        		g2d.draw(line.getShape());
        	}
        }  else if (c.getStroke() != null && c.getStrokePaint() != null){
        	g2d.setPaint(c.getStrokePaint());
        	g2d.setStroke(c.getStroke());
        	g2d.draw(c.getShape());
        }
	}

	
}
