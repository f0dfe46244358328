package com.caltavel.ui;

import edu.umd.cs.piccolo.PNode;
import edu.umd.cs.piccolo.util.PBounds;
import edu.umd.cs.piccolo.util.PPaintContext;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;

import javax.swing.Icon;
import javax.swing.ImageIcon;

import org.apache.log4j.Logger;

/**
 * Piccolo node that draws a Swing Icon at its own bounds, scaling it when the bounds differ from
 * the icon's natural size.
 */
public class KIcon extends PNode
{
	private static transient Logger LOG = Logger.getLogger(KIcon.class);

	/** Piccolo 1.2 takes a property code first (0: not passed on to the parent). */
	protected void firePropertyChange(String propertyName, Object oldValue, Object newValue) {
		firePropertyChange(0, propertyName, oldValue, newValue);
	}
    
    /** The property name that identifies a change of this KIcon's icon (see below). 
     * @see #getIcon
     * @see #setIcon
    */
    public static final String PROPERTY_ICON = "icon";	

	/**
	 * The image that is displayed to represent this pnode.
	 */
	private Icon icon;
	
	/** KIcon component used to abstract away Swing component painting. */
	private static KIconComponentWrapper kIconComponentWrapper = new KIconComponentWrapper();

	/**
	 * Create a new icon pnode with the given icon. 
	 * @param icon  The icon to be rendered by this pnode.
	 */
	public KIcon(Icon icon) {
		// Goes through setIcon so the bounds start at the icon's natural size and listeners get
		// the first PROPERTY_ICON change.
		setIcon(icon);
	}
	
	public Icon getIcon() {
	
		return icon;
	}
	
	public void setIcon(Icon icon) {
	
		Icon old = this.icon;
		
		this.icon = icon;
	
		// A null icon keeps the previous bounds; paint then draws nothing.
		if (icon != null)
		{
			setBounds(0, 0, icon.getIconWidth(), icon.getIconHeight());
		}
		
		// The old value is read before assignment so listeners receive both the previous and the
		// new icon.
		firePropertyChange(PROPERTY_ICON, old, icon);
	}
	
	public void setLocation(int x, int y)
	{
		// Keeps the icon's natural width and height, so this needs a non-null icon.
		setBounds(x, y, icon.getIconWidth(), icon.getIconHeight());			
	}
	
	/**
	 * Needs an ImageIcon: the image is replaced by a scaled copy and the node keeps its current x
	 * and y.
	 */
	public void setSize(int w, int h)
	{
        ((ImageIcon)icon).setImage(
        	((ImageIcon) icon).getImage().getScaledInstance(
	            w,
	            h,
	            Image.SCALE_DEFAULT));
   		setBounds((int)this.getX(), (int)this.getY(), w, h);
	}
	
	//****************************************************************
	// Rendering - Methods for rendering the pnode.
	//****************************************************************
	
	/**
	 * Paint this pnode.
	 * @param paintContext The paint context to use for painting this pnode.
	 */
	protected void paint(PPaintContext paintContext) { 
		Icon icon = getIcon();
		
		if (icon != null)
		{
			int iw = icon.getIconWidth();
			int ih = icon.getIconHeight();
			PBounds b = getBoundsReference();
			Graphics2D g2 = paintContext.getGraphics();
	
			// When the bounds sit at the origin and match the icon size, no transform is needed.
			if (b.x == 0 && b.y == 0 && b.width == iw && b.height == ih) {
				drawIcon(g2, icon);
			} else {
				// Translate, then scale. The inverse is applied in the reverse order to restore
				// the graphics state. For example, 40x20 bounds on a 20x10 icon scale by 2 and
				// then by 0.5.
				g2.translate(b.x, b.y);
				g2.scale(b.width / iw, b.height / ih);
				drawIcon(g2, icon);
				g2.scale(iw / b.width, ih / b.height);
				g2.translate(-b.x, -b.y);
			}
		}
	}
	
	protected void drawIcon(Graphics2D g2, Icon icon) {
		if (icon instanceof ImageIcon)
		{
			ImageIcon i = (ImageIcon) icon;
			g2.drawImage(i.getImage(), 0, 0, null);
		}
		else
		{
			// One wrapper is shared by every KIcon, so it is pointed at this node right before
			// each paint.
			kIconComponentWrapper.setKIcon(this);
			icon.paintIcon(kIconComponentWrapper, g2, 0, 0);
		}
	}
	
	/**
	 * Instances of this class are used to abstract out the Swing icon painting interface.
	 * Since Piccolo nodes (PNode) are not Swing Components, they cannot be directly
	 * painted via the Icon interface. This class extends Component and satisfies most of
	 * the requirements needed to provide a Component implementation to pass to the
	 * Icon.paintIcon subroutine.
	 * 
	 * Instances of this class should be allocated and reused to avoid object creation
	 * at render time. Setting the kIcon instance to have this class paint the appropriate
	 * KIcon. getSize() and getBounds() will return the frame of the KIcon. All other
	 * methods have their default Component implementation.
	 * 
	 * Because rendering is done from a single thread, a single instance of this class
	 * can be allocated to handle the painting of every KIcon.
	 * 
	 */
	static class KIconComponentWrapper extends Component {
	
		/**
		 * Constructor.
		 */
		public KIconComponentWrapper() {}
		/**
		 * Constructor.
		 * @param kIcon
		 */
		public KIconComponentWrapper(KIcon kIcon) {
			this.kIcon = kIcon;
		}
		
		private KIcon kIcon;
		
		private Dimension size = new Dimension();
		public Dimension getSize() {
			// The same Dimension object is reused and returned on every call.
			size.setSize((int) kIcon.getBounds().getWidth(), (int) kIcon.getBounds().getHeight());
			return size;
		}
		
		private Rectangle bounds = new Rectangle();
		public Rectangle getBounds() {
			bounds.setFrame(kIcon.getBounds());
			return bounds;
		}
		
		/**
		 * Sets the kIcon to have this class paint.
		 * @param kIcon The KIcon that will be painted.
		 */
		public void setKIcon(KIcon kIcon) {
			this.kIcon = kIcon;
		}
	}
}
