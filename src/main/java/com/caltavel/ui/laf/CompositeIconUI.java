/*
 * Look-and-feel delegate for KCompositeIcon nodes: a fixed-size, connectable shape with an icon
 * centered at the top and a caption beneath it. On each doLayout property event a per-component
 * listener truncates the caption, centers the icon and moves the text under it, skipping the work
 * while the bounds are unchanged. getShape rebuilds an outline made of a narrow tab around the
 * icon over a wider rounded body. One shared instance serves all components, so its cached path is
 * shared too.
 */
package com.caltavel.ui.laf;

import com.caltavel.ui.KComponent;
import com.caltavel.ui.KComposite;
import com.caltavel.ui.KCompositeIcon;
import com.caltavel.ui.KIcon;
import com.caltavel.ui.util.Utilities;

import edu.umd.cs.piccolo.util.PBounds;

import java.awt.Component;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Insets;
import java.awt.Shape;
import java.awt.geom.GeneralPath;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import org.apache.log4j.Logger;

public class CompositeIconUI extends PlainUI {
	private static transient Logger LOG = org.apache.log4j.Logger.getLogger(CompositeIconUI.class);
	/**
	 * A bare lightweight Component used only to obtain FontMetrics for a font without a displayed
	 * component.
	 */
	private static Component FONT_METRICS_COMPONENT = new Component(){};

	/**
	 * Returned for every component; its shape is rebuilt on each getShape call, so a returned path
	 * holds only until the next call.
	 */
	protected static CompositeIconUI compositeUI = new CompositeIconUI();
	private GeneralPath shape;

	public static ComponentUI createComponentUI(KComponent o){
		return compositeUI;
	}

	/**
	 * super.installUI applies PlainUI's transparent, unconnectable defaults first; the settings
	 * below then override padding, connectability and text alignment.
	 */
	public void installUI(KComponent p){
		super.installUI(p);
		p.setIsResizeable(false);
		if (p instanceof KComposite){
			KComposite c = (KComposite)p;
			c.setPadding(new Insets(3,5,30,5));
			c.setIsConnectable(true);
			c.setTextAlignment(KComposite.ALIGN_CENTER);
			c.setIsShapePropertiesModifiable(false);
			c.setIsTextPropertiesModifiable(true);
		}
		installListeners(p);
	}

	public void installListeners(KComponent p){
		p.addPropertyChangeListener("doLayout", new PropertyChangeListener(){
			// Each component gets its own listener and so its own lastBounds; the layout work is
			// skipped while the bounds equal those last recorded.
			private PBounds lastBounds;
			public void propertyChange(PropertyChangeEvent e) {
				KCompositeIcon c = (KCompositeIcon)e.getSource();
				Insets padding = c.getPadding();

				if (lastBounds == null || !lastBounds.equals(c.getBounds())){
					String text = c.getText();
					Font f = c.getFont();
					FontMetrics fm = FONT_METRICS_COMPONENT.getFontMetrics(f);
						
						// While the text is being edited the caption is not truncated or replaced,
						// but the icon and text are still repositioned.
						if (!c.isEditing()){
							text = Utilities.truncateString(text, 200, 2, fm);
							c.getStyledText().setText(text);
							c.updateBounds();
						}

					int iconY = 0;
					int iconHeight = 0;
					if (c.getIconNode() != null){
						// Centers the icon horizontally, e.g. width 100 and a 32-wide icon give x
						// = 34, with its top at the top padding of 3.
						int x = (int)(c.getWidth()-c.getIconNode().getWidth())/2;
						c.getIconNode().setLocation(x, padding.top);
						iconY  = (int)c.getIconNode().getY();
						iconHeight = (int)c.getIconNode().getHeight();
					}
					// Keeps the text's x and moves its top to the icon's bottom edge; with no icon
					// the text goes to y 0.
					c.getStyledText().setLocation((int)c.getStyledText().getX(), iconY + iconHeight);
				}
				// Bounds are not recorded during editing, so the first layout afterwards compares
				// against bounds from before editing began.
				if (!c.isEditing()){
					lastBounds = c.getBounds();
				}
			}
		});
	}

	public Shape getShape(KComponent c){
		setShapeBounds(c);	
		return shape;
	}

	/**
	 * Requires a KCompositeIcon with a non-null icon node.
	 */
	protected void setShapeBounds(KComponent p){
		KCompositeIcon c = (KCompositeIcon)p;

		Insets padding = new Insets(0,0,5,0);

		if (shape == null)
			shape = new GeneralPath();
		
		KIcon icon = c.getIconNode();
		c.getStyledText();

		shape.reset();
		// Corner radius is half the height left under the icon, e.g. height 80 with a 40-high icon
		// gives 20.
		int radius = (int)(c.getHeight()-icon.getHeight()) / 2;

		// The path starts 5 pixels left of the icon and 3 above the component's y, drops to
		// icon-height level, then runs out and around the full width before coming back 5 pixels
		// right of the icon.
		int topLX = (int)icon.getX()-5;
		int topLY = (int)c.getY()-3;
		shape.moveTo(topLX, topLY);

		int midLY = (int)icon.getHeight(); 
		shape.lineTo(topLX, midLY);

		int midLX = (int)c.getX();
		shape.lineTo(midLX+radius, midLY);
		// Both control points sit on the corner point, so each curveTo rounds a corner spanning
		// radius pixels on each side.
		shape.curveTo(midLX, midLY, midLX, midLY, midLX, midLY + radius);

		int bottomLX = (int)c.getX();
		// The body extends 5 pixels below the component height.
		int bottomLY = (int)c.getHeight()+5;
		shape.lineTo(bottomLX, bottomLY-radius);
		shape.curveTo(bottomLX, bottomLY, bottomLX, bottomLY, bottomLX + radius, bottomLY);

		int bottomRX = (int)c.getWidth();
		int bottomRY = (int)c.getHeight()+5;
		shape.lineTo(bottomRX - radius, bottomRY);
		shape.curveTo(bottomRX, bottomRY, bottomRX, bottomRY, bottomRX, bottomRY - radius);

		int midRX = (int)c.getWidth();
		int midRY = (int)icon.getHeight();
		shape.lineTo(midRX , midRY + radius);
		shape.curveTo(midRX, midRY, midRX, midRY, midRX-radius, midRY);

		int topRX = (int)(icon.getX()+icon.getWidth())+5;
		int topRY = (int)c.getY()-3;
		shape.lineTo(topRX, midRY);
		shape.lineTo(topRX, topRY);

		shape.closePath();

	} 


}
