/*
 * UI delegate for sticky-note nodes on a Piccolo canvas; a note either shows a small fixed icon
 * shape or grows to fit its text. installUI turns off resizing and, for KSticky nodes, sets
 * default colours, 10-pixel padding and a text offset, then attaches listeners. A double click
 * inside the shape flips text visibility. That change to "isTextVisible" runs animateText, which
 * hides the text and shrinks the note, or grows it and shows the text. A "bgColors" change
 * recolours the text. The shape is built once and shared by all notes, since every component gets
 * the same delegate.
 */
package com.caltavel.ui.laf;

import com.caltavel.ui.KComponent;
import com.caltavel.ui.KComposite;
import com.caltavel.ui.KSticky;

import edu.umd.cs.piccolo.event.PBasicInputEventHandler;
import edu.umd.cs.piccolo.event.PInputEvent;
import edu.umd.cs.piccolo.util.PBounds;

import java.awt.Color;
import java.awt.Insets;
import java.awt.Shape;
import java.awt.geom.GeneralPath;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

public class StickyUI extends PlainUI 
{
    protected static StickyUI compositeUI = new StickyUI();
    private GeneralPath shape;
    PBounds oldBounds;

    public static ComponentUI createComponentUI(KComponent c) 
    {
        return compositeUI;
    }

    public void installUI(KComponent c) 
    {
        super.installUI(c);
        c.setIsResizeable(false);
		
        if (c instanceof KSticky) 
        {
            KComposite kc = (KComposite) c;
            kc.setBackgroundColor(KSticky.DEFAULT_BG_COLOR);
            kc.setBorderColor(KSticky.DEFAULT_BORDER_COLOR);
            kc.setPadding(new Insets(10,10,10,10));
            kc.getStyledText().setOffset(10,10);
            kc.setIsShapePropertiesModifiable(true);
        }
        installListeners(c);	
    }
	
    public void installListeners(KComponent c) 
    {
        c.addInputEventListener(new InputEventListener());
        // installListeners needs a KSticky; any other component fails this cast with
        // ClassCastException.
        c.addPropertyChangeListener("isTextVisible", new AnimationController((KSticky) c));
        c.addPropertyChangeListener("bgColors", new PropertyChangeListener() 
            {	
                public void propertyChange(PropertyChangeEvent e) 
                {
                    Object source = e.getSource();
                    
                    if (source instanceof KComposite) 
                    {
                        KComposite kc = (KComposite) source;
                        
                        Color bgColor = kc.getBackgroundColor();
                        // Pure white or pure black backgrounds are swapped for light gray. The
                        // colour is then given to the text with alpha 200, so white becomes (192,
                        // 192, 192, 200).
                        if (bgColor.getRed() == 255 && bgColor.getGreen() == 255 && bgColor.getBlue() == 255) 
                        {
                            bgColor = Color.LIGHT_GRAY ;
                        }
		        
                        if(bgColor.getRed() == 0 && bgColor.getGreen() == 0 && bgColor.getBlue() == 0)
                        {
                            bgColor = Color.LIGHT_GRAY;
                        }
                        
                        kc.getStyledText().setPaint(new Color(bgColor.getRed(),bgColor.getGreen(),
                                                              bgColor.getBlue(), 200));
                    }
                }
            });
        c.addPropertyChangeListener("borderColor",  new PropertyChangeListener() 
            {	
                public void propertyChange(PropertyChangeEvent e) 
                {
                    Object source = e.getSource();
                    if (source instanceof KComposite) 
                    {
                        KComposite kc = (KComposite) source;
                        Color borderColor = kc.getBorderColor();
                    }
                }
            });
    }

    public Shape getShape(KComponent component) 
    {
        // Built on the first request and then reused, because the shape does not depend on the
        // component.
        if (shape == null) 
        {
            createShape();
        }
        return shape;
    }
	
    public GeneralPath createShape() 
    {
        shape = new GeneralPath();
        // With all four values at 15 (and 15/2 = 7), the first subpath is a tilted square through
        // (0,8), (22,0), (30,22) and (8,30). The second repeats it with the last two corners one
        // pixel in and is left open.
        int x = 15;
        int y = x;
        int width = x;
        int height = x;
		
        shape.moveTo(x-width,y-height/2);
        shape.lineTo(x+width/2,y-height);
        shape.lineTo(x+width,y+height/2);
        shape.lineTo(x-width/2,y+height);
        shape.closePath();
	
        shape.moveTo(x-width,y-height/2);
        shape.lineTo(x+width/2,y-height);
        shape.lineTo(x+width-1,y+height/2-1);
        shape.lineTo(x-width/2-1,y+height-1);
        shape.lineTo(x-width,y-height/2);
	
        return shape;
    }
	
    class AnimationController implements PropertyChangeListener 
    {
        private KSticky c;
		
        public AnimationController(KSticky c) 
        {
            this.c =c;
        }
		
        public void propertyChange(PropertyChangeEvent e) 
        {
            animateText(c);
        }	
    }
	
    class InputEventListener extends PBasicInputEventHandler 
    {
        public void mouseClicked(PInputEvent e) 
        {
            // Even click counts (2, 4, ...) toggle the note, and only when the click falls inside
            // the shape in the node's own coordinates.
            if (e.getClickCount()%2 == 0) 
            {
                if (e.getPickedNode() instanceof KSticky) 
                {
                    KSticky c = (KSticky) e.getPickedNode();
                    if (getShape(c).contains(e.getPositionRelativeTo(e.getPickedNode()))) 
                    {
                        c.setTextVisible(!c.isTextVisible());
                    }
                }
            }
        }
    }
    
    protected void animateText(KSticky c) 
    {
        // Bounds come from the shared shape, so a collapsed note takes that shape's box, roughly
        // 0,0 to 30,30.
        double x = getShape(c).getBounds().x;
        double y = getShape(c).getBounds().y;
        double w = getShape(c).getBounds().width;
        double h = getShape(c).getBounds().height;
        
        // When hiding, the text is hidden before the node shrinks. When showing, the node first
        // grows to the text size plus 20 (10 pixels of padding on each side), then the text
        // becomes visible and pickable.
        if (!c.isTextVisible()) 
        {
            c.getStyledText().setVisible(false);
            c.getStyledText().setPickable(false);			
            c.setBounds(x,y,w,h);
        } 
        else 
        {
            c.setBounds(x,y,c.getStyledTextBounds().width + 20,c.getStyledTextBounds().height + 20);
            c.getStyledText().setVisible(true);
            c.getStyledText().setPickable(true);
        }
    }
}
