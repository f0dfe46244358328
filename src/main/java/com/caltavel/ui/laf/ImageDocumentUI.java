/*
 * Look-and-feel delegate for KDocument nodes, laid out like CompositeIconUI with an icon centered
 * at the top and truncated text below, but resizeable and editable. A per-component doLayout
 * listener truncates the text, centers the icon, moves the text under it and refreshes the bounds
 * whenever they differ from those of the last layout. getShape builds an outline of a tab around
 * the icon over a rounded body. All components share one instance and its cached path.
 */
package com.caltavel.ui.laf;

import com.caltavel.ui.KComponent;
import com.caltavel.ui.KComposite;
import com.caltavel.ui.KDocument;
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

public class ImageDocumentUI extends PlainUI {
	private static transient Logger LOG = org.apache.log4j.Logger.getLogger(ImageDocumentUI.class);
	private static Component FONT_METRICS_COMPONENT = new Component(){};

	protected static ImageDocumentUI compositeUI = new ImageDocumentUI();
	private GeneralPath shape;

	public static ComponentUI createComponentUI(KComponent o){
		return compositeUI;
	}

	/**
	 * PlainUI's transparent, unconnectable defaults are applied first and partly overridden here;
	 * shape properties stay unmodifiable from the superclass.
	 */
	public void installUI(KComponent p){
		super.installUI(p);
		p.setIsResizeable(true);
		if (p instanceof KComposite){
			KComposite c = (KComposite)p;
			c.setPadding(new Insets(3,5,30,5));
			c.setIsConnectable(true);
			c.setTextAlignment(KComposite.ALIGN_CENTER);
			c.setIsTextPropertiesModifiable(true);
			c.setIsEditable(true);
		}
		installListeners(p);
	}

	public void installListeners(KComponent p){
		p.addPropertyChangeListener("doLayout", new PropertyChangeListener(){
			private PBounds lastBounds;
			public void propertyChange(PropertyChangeEvent e) {
				LOG.debug("DO LAYOUT");
				KDocument c = (KDocument)e.getSource();
				Insets padding = c.getPadding();

				// The work runs only when the bounds changed since the last event; the first event
				// always runs it.
				if (lastBounds == null || !lastBounds.equals(c.getBounds())){
					String text = c.getText();
					Font f = c.getFont();
					FontMetrics fm = FONT_METRICS_COMPONENT.getFontMetrics(f);

						// Unlike CompositeIconUI, truncation also runs during editing; the styled
						// text shows the truncated form of getText().
						String truncatedText = Utilities.truncateString(text, 200, 2, fm);
						c.getStyledText().setText(truncatedText);
						c.updateBounds();

					int iconY = 0;
					int iconHeight = 0;
					if (c.getIconNode() != null){
						LOG.debug("WIDTH = " + c.getText() + " : " + c.getWidth());
						// Centers the icon, e.g. width 120 and a 48-wide icon give x = 36, with
						// its top at the top padding of 3.
						int x = (int)(c.getWidth()-c.getIconNode().getWidth())/2;
						c.getIconNode().setLocation(x, padding.top);
						iconY  = (int)c.getIconNode().getY();
						iconHeight = (int)c.getIconNode().getHeight();
					}
					c.getStyledText().setLocation((int)c.getStyledText().getX(), iconY + iconHeight);
					// Bounds are refreshed again after moving the text, and those refreshed bounds
					// become lastBounds, so a later event with unchanged bounds skips the work.
					c.updateBounds();
					
				}
				// Recorded even during editing, unlike CompositeIconUI.
				lastBounds = c.getBounds();
			}
		});
	}

	public Shape getShape(KComponent c){
		setShapeBounds(c);	
		return shape;
	}

	protected void setShapeBounds(KComponent p){
		KDocument c = (KDocument)p;

		// Only left and right are used: the outline runs 5 pixels left and 3 pixels right of the
		// icon.
		Insets padding = new Insets(3,5,3,3);

		if (shape == null)
			shape = new GeneralPath();
		
		KIcon icon = c.getIconNode();
		c.getStyledText();

		shape.reset();
		// Corner radius is half the height left under the icon, e.g. height 90 with a 50-high icon
		// gives 20.
		int radius = (int)(c.getHeight()-icon.getHeight()) / 2;

		
		int topLX = (int)icon.getX()-padding.left;
		// Unlike CompositeIconUI, the outline starts at the component's y and ends at its height,
		// with no extra 3 above or 5 below.
		int topLY = (int)c.getY();
		shape.moveTo(topLX, topLY);

		int midLY = (int)icon.getHeight(); 
		shape.lineTo(topLX, midLY);

		int midLX = (int)c.getX();
		shape.lineTo(midLX+radius, midLY);
		// Both control points sit on the corner point, so each curveTo rounds a corner spanning
		// radius pixels on each side.
		shape.curveTo(midLX, midLY, midLX, midLY, midLX, midLY + radius);

		int bottomLX = (int)c.getX();
		int bottomLY = (int)c.getHeight();
		shape.lineTo(bottomLX, bottomLY-radius);
		shape.curveTo(bottomLX, bottomLY, bottomLX, bottomLY, bottomLX + radius, bottomLY);

		int bottomRX = (int)c.getWidth();
		int bottomRY = (int)c.getHeight();
		shape.lineTo(bottomRX - radius, bottomRY);
		shape.curveTo(bottomRX, bottomRY, bottomRX, bottomRY, bottomRX, bottomRY - radius);

		int midRX = (int)c.getWidth();
		int midRY = (int)icon.getHeight();
		shape.lineTo(midRX , midRY + radius);
		shape.curveTo(midRX, midRY, midRX, midRY, midRX-radius, midRY);

		int topRX = (int)(icon.getX()+icon.getWidth())+padding.right;
		int topRY = (int)c.getY();
		shape.lineTo(topRX, midRY);
		shape.lineTo(topRX, topRY);

		shape.closePath();

	} 


}
