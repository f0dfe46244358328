/*
 * A JButton for a main toolbar that draws its background and icon through an inner UI class, can
 * hide and restore its text and icon, and can open a popup menu instead of acting as a button.
 * init saves the text and icon, installs the UI and adds a click listener that flips the locked
 * flag. paint draws the button and then a small triangle marker, storing the triangle in the shape
 * field. processMouseEvent uses that shape from the last paint to decide whether a click opens the
 * popup. The locked flag and selectedPaint pick the fill the inner UI uses for a selected button.
 */
package com.caltavel.ui.swing;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Dimension;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.GeneralPath;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPopupMenu;
import javax.swing.SwingConstants;

public class MainToolBarButton
    extends JButton
    implements ToolBarComponent
{

    /**
     * Used for its width when padding the right border and reset when text or icon visibility
     * changes; the triangle drawn in paint is the visible marker.
     */
    private final KArrowIcon arrowIcon = new KArrowIcon(new Dimension(8,7), SwingConstants.SOUTH, 3, new Color(90,90,90));

    private JPopupMenu popup;

    /**
     * Saved copies that showText and showIcon restore after hiding.
     */
    private String text;

    private Icon icon;

    private boolean popupIsEnabled;

    private boolean allowMutipleEvents;

    private boolean locked;

    private MouseAdapter multiEventMouseController;

    private Paint selectedPaint;

    /**
     * Value written to the model's selected state when the popup opens.
     */
    private boolean selectButtonWhenPopupIsSelected = true;

    private boolean alwaysShowMenuOnClick = false;

	public MainToolBarButton(String text, Icon icon)
	{
		super(text, icon);
		init();
	}

	public MainToolBarButton(Action action)
	{
	    super(action);
	    init();
	}

    private void init()
    {
        text = getText();
        icon = getIcon();

        // The disabled icon is the normal one; the dimmed look comes from the translucent
        // composite in paintIcon.
        setDisabledIcon(getIcon());

        setUI(createToolbarUI());
        setVerticalTextPosition(SwingConstants.BOTTOM);
        setHorizontalTextPosition(SwingConstants.CENTER);
        setBorder(BorderFactory.createEmptyBorder(5,5,5,5));

        // a single click unlocks the button, a double click locks it
        multiEventMouseController = new MouseAdapter() {
			 public void mouseClicked(MouseEvent e)
			 {
				 // A double click first delivers a count-1 event, so locked goes false and then
				 // true; counts above 2 change nothing.
				 if (e.getClickCount() == 1)
				 {
				     locked = false;
					 repaint();
				 }
				 else if (e.getClickCount() == 2)
				 {
				     locked = true;
					 repaint();
				 }
			}
        };

        // The flag starts false, so this call actually adds the listener; a second true would not
        // add it again.
        setAllowMutipleEvents(true);

    }


	public void setAlwaysShowMenuOnClick(boolean alwaysShowMenuOnClick) {
       this.alwaysShowMenuOnClick = alwaysShowMenuOnClick;
	}

	public void setIsLocked(boolean locked)
	{
	    this.locked = locked;
	    repaint();
	}

	public void showText(boolean bol)
	{
	    // Two hides in a row store the already empty text, so a later showText(true) sets empty
	    // text; showIcon behaves the same with a null icon.
	    if (!bol)
	    {
	        text = getText();
	        setText("");
	    }
	    else
	    {
	        setText(text);
	    }

	    arrowIcon.reset();
	}

	public void showIcon(boolean bol)
	{
	    if (!bol)
	    {
	        icon = getIcon();
	        setIcon(null);
	    }
	    else
	    {
	        setIcon(icon);
	    }

	    arrowIcon.reset();
	}

	/**
	 * Changes only the saved icon; the visible icon changes on the next showIcon(true).
	 */
	public void setLocalIcon(Icon icon)
	{
		this.icon = icon;
	}

	public void setPopupEnabled(boolean b)
	{
		popupIsEnabled = b;
		if (b)
		{
		    // The right inset grows by half the arrow icon's width: if it reports 8, the right
		    // inset becomes 9.
		    setBorder(BorderFactory.createEmptyBorder(5,5,5,5+arrowIcon.getIconWidth()/2));
		}
		else
		{
		    setBorder(BorderFactory.createEmptyBorder(5,5,5,5));
		}
	}

	public boolean popupIsEnabled()
	{
	    return popupIsEnabled;
	}

	public void setPopupMenu(JPopupMenu menu) {
		popup = menu;
	}

    /**
     * Stroking the triangle 8 px wide gives a hit band about 4 px either side of its edges.
     */
    Stroke stroke = new BasicStroke(8.0f);

    protected void processMouseEvent(MouseEvent e) {

        if (popupIsEnabled && isEnabled()) {


            // clicks near the popup arrow open the menu instead of pressing the button
            Shape shape = stroke.createStrokedShape(getShape());
            // Events inside the band, or every event when alwaysShowMenuOnClick is set, skip
            // super, so listeners, the lock listener included, never see them; setPopupMenu must
            // have been called first.
            if (!shape.contains(e.getPoint()) && (!alwaysShowMenuOnClick)) {
	            super.processMouseEvent(e);
  	        }
  	        else {
                // Any BUTTON1 event reaching here, whatever its type, marks the model and shows
                // the popup at the mouse point.
                if (e.getButton() == e.BUTTON1) {
                   getModel().setSelected(selectButtonWhenPopupIsSelected);
                    popup.show(e.getComponent(), e.getX(), e.getY());
                }
          }
      }
      else {
            super.processMouseEvent(e);
        }

    }

	public void setSelectButtonWhenPopupIsSelected(boolean bol)
	{
		selectButtonWhenPopupIsSelected = bol;
	}

    public void setAllowMutipleEvents(boolean b)
    {
        // Comparing first keeps the listener from being added or removed twice.
        if (allowMutipleEvents != b)
        {
            allowMutipleEvents = b;
            if (allowMutipleEvents)
            {
                addMouseListener(multiEventMouseController);
            }
            else
            {
                removeMouseListener(multiEventMouseController);
            }
        }
    }

    public boolean allowMutipleEvents()
    {
        return allowMutipleEvents;
    }

    public boolean isLocked()
    {
        return locked;
    }

    public void setSelectedPaint(Paint paint)
    {
    	selectedPaint = paint;
    }


 	private Color arrowColor = new Color(90,90,90);

    private Color disenabledArrowColor = KColor.brighter(arrowColor,0.993);


    private GeneralPath shape;

    public GeneralPath getShape() {
        return shape;
    }

    public GeneralPath createShape(int[] vertex1,int[] vertex2,int[] vertex3) {

      // One GeneralPath is reused; callers holding the returned object see it change on the next
      // call.
      if (shape!=null)
          shape.reset();
      else
         shape = new GeneralPath();

      shape.moveTo(vertex1[0],vertex1[1]);
      shape.lineTo(vertex2[0],vertex2[1]);
      shape.lineTo(vertex3[0],vertex3[1]);
      shape.closePath();

      return shape;
    }

    public void paint(Graphics g)
    {
        // The button paints first, so the triangle lands on top of it; antialiasing is on only
        // while the triangle is drawn.
        super.paint(g);
        Graphics2D g2d = (Graphics2D)g;

        if (popupIsEnabled)
        {
            Tools.setAntialiasOnGraphcis(g2d,true);
        }

        if (popupIsEnabled)
        {
            if (getIcon() != null)
            {
                if (isEnabled())
                {

                    g2d.setPaint(arrowColor);
                }
                else
                {
                    g2d.setPaint(disenabledArrowColor);
                }


                if (getText() != null && getText().length() > 0) {
                    // The triangle is raised by the font height to sit above the text: width 60,
                    // height 50, font height 14 give vertices (47,23), (55,23), (51,31).
                    g2d.fill(createShape(new int[]{getWidth()-13,getHeight()-13-g2d.getFontMetrics().getHeight()},new int[]{getWidth()-5,getHeight()-13-g2d.getFontMetrics().getHeight()},new int[]{getWidth()-9,getHeight()-5-g2d.getFontMetrics().getHeight()} ));
                }
                else {
                    // With an icon and no text, the same size 60x50 gives (47,37), (55,37),
                    // (51,45).
                    g2d.fill(createShape(new int[] {getWidth()-13,getHeight()-13},new int[]{getWidth()-5,getHeight()-13},new int[]{getWidth()-9,getHeight()-5} ));
                }
            }
            else
            {
                // With no icon the triangle sits centred at the right edge: height 25 gives t 9
                // and an apex at y 16, 7 px below the top edge.
                int t = (getHeight()-7)/2;
                g2d.fill(createShape(new int[] {getWidth()-8,t},new int[]{getWidth(),t},new int[]{getWidth()-4,getHeight()-t} ));
          }

          Tools.setAntialiasOnGraphcis(g2d,false);
      }
  }

    /**
     * Called once from init; a subclass can return its own UI here.
     */
    protected KMainToolBarButtonUI createToolbarUI()
    {
        return new MainToolBarButtonUI();
    }

    class MainToolBarButtonUI
    extends KMainToolBarButtonUI
    {

        private Color selectedBorder = KColor.COMPONENT_BORDER_COLOR;

                private Color selectedHighlightBorder = new Color(200,200,200,200);

                private GradientPaint notEnabledPaint = new GradientPaint(0, 0, new Color(255,255,255,225), 0, 15, new Color(230,230,230,225) );

                private GradientPaint selectedEnabledPaint = new GradientPaint(0, 0,  new Color(255,255,255,225), 0, 15, new Color(240,114,5,200) );

                private GradientPaint multiEventPaint = new GradientPaint(0, 0, new Color(255,255,255,225), 0, 15, new Color(200,200,200,200) );


        protected void paintBackground(Graphics g, AbstractButton b)
        {
            super.paintBackground(g,b);

            // Only selected, opaque buttons get the extra fill; enabled and unlocked uses
            // selectedPaint or the default gradient, locked uses the grey one, disabled the pale
            // one.
            if (b.isSelected() && b.isOpaque())
            {
                Graphics2D g2d = (Graphics2D)g;

                if(b.isEnabled())
                {
                    if (!locked)
                    {
                    	// Each gradient runs from y 0 to 15 without repeating, so rows below 15 px
                    	// take its end colour.
                    	g2d.setPaint(selectedPaint == null ? selectedEnabledPaint : selectedPaint);
                    }
                    else
                    {
                        g2d.setPaint(multiEventPaint);
                    }
                }
                else
                {
                    g2d.setPaint(notEnabledPaint);
                }

                g2d.fillRect(0,0,b.getWidth(),b.getHeight());

                g2d.setPaint(selectedHighlightBorder);

                if (b.isEnabled())
                {
                    g2d.setPaint(selectedBorder);

                }
                else
                {
                    g2d.setPaint(selectedBorder.brighter());
                }

            }
        }

        protected void paintIcon(Graphics g, JComponent c, Rectangle iconRect)
        {
           Graphics2D g2d = (Graphics2D)g;

           // a disabled button paints its icon partly transparent
           if (!MainToolBarButton.this.isEnabled()){
              Composite current = g2d.getComposite();
              float currentAlaph = 1;
              if (current instanceof AlphaComposite){
                  currentAlaph  = ((AlphaComposite)current).getAlpha();
               }
              // The new alpha multiplies any existing one: an alpha of 0.5 already in place
              // becomes 0.325.
              AlphaComposite newComposite = AlphaComposite.getInstance(AlphaComposite.SRC_OVER,0.65f*currentAlaph );
              g2d.setComposite(newComposite);
           }

           super.paintIcon(g2d,c,iconRect);
        }

    }
}
