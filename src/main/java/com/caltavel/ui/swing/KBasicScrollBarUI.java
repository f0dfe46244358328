/*
 * Paints a Swing scroll bar with a gradient-filled track, a rounded thumb and 15-pixel arrow
 * buttons, and can reserve room at the left of a horizontal bar for extra components supplied
 * through the "HLEndCaps" client property. installUI fixes the orientation flag and the bar
 * thickness. The first paint builds every gradient from the bar's thickness, then each paint
 * decides whether the arrow buttons show before the base class calls paintTrack and paintThumb,
 * which read that decision. A listener on the arrow buttons records which button is held, and the
 * track ends are drawn pressed from those two flags. End caps are placed in layoutHScrollbar,
 * painted after the base paint, and fed mouse events from the bar by one listener per cap.
 */
package com.caltavel.ui.swing;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JScrollBar;
import javax.swing.UIManager;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicScrollBarUI;

/**
 * Scroll bar UI delegate.
 */

public class KBasicScrollBarUI extends BasicScrollBarUI {
    
    /**
     * Gradients for the 5-pixel strips at each end of the track; the highlight variants cover
     * about half the cross width of a strip.
     */
    private GradientPaint kTrackEnabledGradient;
    private GradientPaint kTrackEnabledHighlightGradient;
    
    /**
     * Variants used for the end whose arrow button is held down.
     */
    private GradientPaint kTrackPressedGradient;
    private GradientPaint kTrackPressedHighlightGradient;
    
    /**
     * Track fills: the enabled one while the arrow buttons show, the disabled one when the whole
     * range is visible and the buttons are hidden.
     */
    private GradientPaint kTrackEnabledBackgroundGradient;
    private GradientPaint kTrackDisabledBackgroundGradient;
    
    private GradientPaint kThumbGradient;
    private GradientPaint kThumbHighlightGradient;
    
    /**
     * Set only by ScrollBarButtonListener: kArrowButtonPressed is true while either arrow button
     * is down, and kIncreaseButtonPressed tells whether the last pressed or released button was
     * the increase one.
     */
    private boolean kIncreaseButtonPressed = false;
    private boolean kArrowButtonPressed = false;    
    
    /**
     * Written in paint before the base paint runs, and read by paintTrack and paintTackBackground
     * during it.
     */
    private boolean kScrollBarButtonsAreVisible;
    /**
     * True until setGradients runs, so paint builds the gradients once, on the first paint.
     */
    private boolean kSetGradients = true;
    private boolean kVertical = false;
    
    /**
     * Bar thickness when the gradients were built (width if vertical, height if horizontal);
     * paintThumb draws nothing below 10.
     */
    private int distance;
    private int scrollBarWidth;
    /**
     * Built on first use and reused if the base class creates the buttons again.
     */
    private KArrowButtonIcon decrArrowButtonIcon;
    private KArrowButtonIcon incrArrowButtonIcon;
	
    public static ComponentUI createUI(JComponent c) {
        return new KBasicScrollBarUI();
    }
    
	public void installUI(JComponent c) {
		super.installUI(c);
        // Orientation is read only here, so kVertical does not follow a later setOrientation.
        if(scrollbar.getOrientation() == JScrollBar.VERTICAL) {
            kVertical = true;
        }
		// The client property must be the String "true"; a Boolean does not match.
		if ("true".equals(c.getClientProperty("ScrollBar.small"))) {
            scrollBarWidth = 11;
        } else {
    	    // UIManager.getInt gives 0 when the key is absent, so a missing or non-positive
    	    // look-and-feel width falls back to 16.
    	    scrollBarWidth = UIManager.getInt("ScrollBar.width");
            if (scrollBarWidth <= 0)
                scrollBarWidth = 16;
        }
	}

    /**
     * Thickness from installUI across, 48 pixels along the bar, e.g. 16 by 48 for a default
     * vertical bar.
     */
    public Dimension getPreferredSize(JComponent c) {
        return (scrollbar.getOrientation() == JScrollBar.VERTICAL) ? 
                new Dimension(scrollBarWidth, 48) : new Dimension(48, scrollBarWidth);
    }

    /**
     * Sizes every gradient by the bar's current thickness and orientation; since it clears
     * kSetGradients, paint calls it only once, so later resizes keep the first sizes.
     */
    public void setGradients() {
        if(kVertical) {
            distance = scrollbar.getWidth();
        } else {
            distance = scrollbar.getHeight();
        }
        kTrackEnabledGradient = KGradientFactory.getScrollBarArrowGradient(distance, kVertical);
        kTrackEnabledHighlightGradient = KGradientFactory.getScrollBarArrowHighlightGradient(distance, kVertical);
        
        kTrackPressedGradient = KGradientFactory.getScrollBarArrowPressedGradient(distance, kVertical);
        kTrackPressedHighlightGradient = KGradientFactory.getScrollBarArrowPressedHighlightGradient(distance, kVertical);
        
        kTrackEnabledBackgroundGradient = KGradientFactory.getScrollBarTrackGradient(distance, kVertical);
        kTrackDisabledBackgroundGradient = KGradientFactory.getScrollBarTrackDisabledGradient(distance, kVertical);
        
        kThumbGradient = KGradientFactory.getScrollBarThumbGradient(distance, kVertical);
        kThumbHighlightGradient = KGradientFactory.getScrollBarThumbHighlightGradient(distance, kVertical);
        
        kSetGradients = false;
    }
    
    public void paint(Graphics g, JComponent c) {
        Tools.paintUIClassName("KBasicScrollBarUI");        
        if(kSetGradients)
            setGradients();
        // Maximum equal to the extent means the whole range is visible (e.g. maximum 100, extent
        // 100, minimum 0), so both arrows are hidden and the track covers the whole bar.
        if(scrollbar.getMaximum() == scrollbar.getModel().getExtent()) {
            decrButton.setVisible(false);
            incrButton.setVisible(false);
            kScrollBarButtonsAreVisible = false;
        } else {
            decrButton.setVisible(true);
            incrButton.setVisible(true); 
            kScrollBarButtonsAreVisible = true;
        }        
        // The visibility flag must be set before this call, because the base paint calls
        // paintTrack and paintThumb, which read it.
        super.paint(Tools.getConfiguredGraphics2D(g), c);
        // Caps are painted after the bar so they sit over the left border area reserved in
        // layoutHScrollbar; each gets a copy of g translated to its x and clipped to its size,
        // disposed even if the cap throws.
        if(HLEndCaps != null) {
            for (int i = 0; i < HLEndCaps.length; i++) {
                Component cap = HLEndCaps[i];
                Graphics capGraphics = g.create(cap.getX(), 0, cap.getWidth(), cap.getHeight());
                try {
                    cap.paint(capGraphics);
                } finally {
                    capGraphics.dispose();
                }
            }
        }
    }
    
    /**
     * Paints the rounded thumb with its gradient, highlight and border.
     * Nothing is painted when the scroll bar is thinner than 10 pixels.
     */
    protected void paintThumb(Graphics g, JComponent c, Rectangle thumbBounds) {
        if(distance < 10)
            return;
        
        int x = (int) thumbBounds.getX(), y = (int) thumbBounds.getY(), 
            w = (int) thumbBounds.getWidth() - 1, h = (int) thumbBounds.getHeight() - 1;
        Graphics2D g2d = (Graphics2D) g;
        
        /* Draw first background border */
        g2d.setPaint(KColor.SCROLLBAR_THUMB_LINE_COLOR_TWO);
        g2d.setStroke(new BasicStroke(2.0f)); 
        
        // For a vertical thumb 16 wide, w is 15 and the shapes are 12 wide with 12-pixel corner
        // arcs, so the ends are full semicircles; horizontal uses h the same way.
        if(kVertical)
            g2d.drawRoundRect(x + 2, y + 1, w - 3, h - 2, w - 3, w - 3);
        else 
            g2d.drawRoundRect(x + 1, y + 2, w - 2, h - 3, h - 3, h - 3);
        
        // The 2-pixel outline drawn just above is filled over here, leaving only its outer edge as
        // a rim.
        g2d.setPaint(KColor.SCROLLBAR_THUMB_LINE_COLOR);
        if(kVertical)
            g2d.fillRoundRect(x + 2, y + 1, w - 3, h - 2, w - 3, w - 3);
        else 
            g2d.fillRoundRect(x + 1, y + 2, w - 2, h - 3, h - 3, h - 3);

        /* Draw actual thumb with gradient */
        g2d.setPaint(kThumbGradient);
        // The gradient body starts one pixel nearer the origin across the bar than the rim, so
        // part of the rim stays visible on the far side.
        if(kVertical)
            g2d.fillRoundRect(x + 1, y + 1, w - 3, h - 2, w - 3, w - 3);
        else 
            g2d.fillRoundRect(x + 1, y + 1, w - 2, h - 3, h - 3, h - 3);

        /* Draw highlight */
        g2d.setPaint(kThumbHighlightGradient);
        
        // The highlight covers about the near half across the bar and is inset along it; with w 15
        // it is (15 - 6) / 2 = 4 pixels wide and h - 7 long, with 16-pixel corners.
        if(kVertical)
            g2d.fillRoundRect(x + 2, y + 4, (w - 6) / 2, h - 7, 16, 16);
        else 
            g2d.fillRoundRect(x + 4, y + 2, w - 7, (h - 6) / 2, 16, 16);
        
        /* Draw border */
        g2d.setPaint(KColor.SCROLLBAR_THUMB_LINE_COLOR_ONE);
        // The 1-pixel border traces the body's outline last so none of the fills cover it.
        g2d.setStroke(new BasicStroke(1.0f)); 
            if(kVertical)
                g2d.drawRoundRect(x + 1, y + 1, w - 3, h - 2, w - 3, w - 3);
            else 
                g2d.drawRoundRect(x + 1, y + 1, w - 2, h - 3, h - 3, h - 3);
    }
    
    /**
     * Paints the track. While the arrow buttons are visible, the track
     * bounds are used and the arrow ends are painted as well; otherwise
     * the whole component is filled with the disabled gradient.
     */
    protected void paintTrack(Graphics g, JComponent c, Rectangle trackBounds) {
        int x, y, w, h;
        
        if(kScrollBarButtonsAreVisible) {
            x = (int) trackBounds.getX();
            y = (int) trackBounds.getY();
            w = (int) trackBounds.getWidth();
            h = (int) trackBounds.getHeight();
        } else {
            // Without buttons the whole component is filled, covering the area where the hidden
            // buttons sit.
            x =  0;
            y = 0;
            w =  c.getWidth();
            h = c.getHeight();
        }
            
        Graphics2D g2d = (Graphics2D) g;
        
        // Order matters: the 5-pixel end strips go down first, the rounded background covers them
        // except at its corners, then the end arcs are drawn over the background.
        if(kScrollBarButtonsAreVisible) {
            paintTrackArrowButtonEventVisualAction(g2d, x, y, h, w, kVertical);
            paintTackBackground(g2d, x, y, h, w, kVertical, kTrackEnabledBackgroundGradient);
            paintTrackArrowButtonArc(g2d, x, y, h, w, kVertical);
            paintTackBorder(g2d, x, y, h, w, kVertical, KColor.SCROLLBAR_BORDER_COLOR_ONE);
        } else {
            paintTackBackground(g2d, x, y, h, w, kVertical, kTrackDisabledBackgroundGradient);
            paintTackBorder(g2d, x, y, h, w, kVertical, KColor.SCROLLBAR_BORDER_DISABLED_COLOR);
        }
    }
    
    private void paintTackBackground(Graphics2D g2d, int x, int y, int h, int w, boolean vertical, GradientPaint gradient) {
        g2d.setPaint(gradient);
        // With buttons visible the background is a rounded rectangle with 15-pixel corner arcs,
        // otherwise a plain rectangle; both start one pixel before the track along the bar and are
        // one pixel longer.
        if(kScrollBarButtonsAreVisible) {
            if(kVertical) {
                g2d.fillRoundRect(x, y - 1, w, h + 1, 15, 15);
            } else {
                g2d.fillRoundRect(x - 1, y, w + 1, h, 15, 15);
            }
        } else {
            if (vertical)
                g2d.fillRect(x, y - 1, w, h + 1);
            else
                g2d.fillRect(x - 1, y, w + 1, h);
        }
    }
    
    private void paintTackBorder(Graphics2D g2d, int x, int y, int h, int w, boolean vertical, Color color) {
    }
    
    private void paintTrackArrowButtonEventVisualAction(Graphics2D g2d, int x, int y, int h, int w, boolean vertical) {
        // The start strip is pressed only when an arrow is held and it is not the increase button;
        // decrease held gives kArrowButtonPressed true and kIncreaseButtonPressed false, choosing
        // kTrackPressedGradient.
        if(getIncreaseButtonPressed() || !kArrowButtonPressed) {
            g2d.setPaint(kTrackEnabledGradient);
        } else {
            g2d.setPaint(kTrackPressedGradient);
        }
        
        if (vertical)
            g2d.fillRect(x, y, w, 5);
        else
            g2d.fillRect(x, y, 5, h);
        
        if(getIncreaseButtonPressed() || !kArrowButtonPressed) {
            g2d.setPaint(kTrackEnabledHighlightGradient);
        } else {
            g2d.setPaint(kTrackPressedHighlightGradient);
        }
        
        // The highlight spans half the cross size less one; a vertical track 16 wide gets a
        // 7-pixel highlight on its 16-pixel strip.
        if (vertical)
            g2d.fillRect(x, y, w / 2 - 1, 5);
        else
            g2d.fillRect(x, y, 5, h / 2 - 1);
            
        // The far-end strip mirrors the start and is pressed only while the increase button is
        // held.
        if(getIncreaseButtonPressed() && kArrowButtonPressed) {
            g2d.setPaint(kTrackPressedGradient);
        } else {
            g2d.setPaint(kTrackEnabledGradient);
        }
        if (vertical) {
            g2d.fillRect(x, y + h - 5, w, 5);
        } else {
            g2d.fillRect(x + w - 5, y, 5, h);
        }
        
        if(getIncreaseButtonPressed() && kArrowButtonPressed) {
            g2d.setPaint(kTrackPressedHighlightGradient);
        } else {
            g2d.setPaint(kTrackEnabledHighlightGradient);
        }
        if (vertical) {
            g2d.fillRect(x, y + h - 5 , w / 2 - 1, 5);
        } else {
            g2d.fillRect(x + w - 5, y, 5, h / 2 - 1);
        }
    }
	
    private void paintTrackArrowButtonArc(Graphics2D g2d, int x, int y, int h, int w, boolean vertical) {
        // The start arc takes the pressed line color in the same case as the start strip;
        // vertically it is the upper half (0 to 180 degrees) of an ellipse w + 1 wide and w - 1
        // tall, horizontally the left half (90 to 270 degrees).
        if(getIncreaseButtonPressed() || !kArrowButtonPressed) {
            g2d.setColor(KColor.SCROLLBAR_BORDER_COLOR_THREE);
            g2d.setStroke(new BasicStroke(1));
            
            if (vertical)
                g2d.drawArc(x - 1, y, w + 1, w - 1, 0, 180);
            else
                g2d.drawArc(x, y - 1, h - 1, h + 1, 90, 180);
        } else {
            g2d.setColor(KColor.SCROLLBAR_ARROW_PRESSED_LINE_COLOR_ONE);
            g2d.setStroke(new BasicStroke(1));
            
            if (vertical)
                g2d.drawArc(x - 1, y, w + 1, w - 1, 0, 180);
            else
                g2d.drawArc(x, y - 1, h - 1, h + 1, 90, 180);
        }
        // The far-end arc is the opposite half of the same ellipse, placed at y + h - w or x + w -
        // h so it meets the track's far edge.
        if(getIncreaseButtonPressed() && kArrowButtonPressed) {
            g2d.setColor(KColor.SCROLLBAR_ARROW_PRESSED_LINE_COLOR_ONE);
            g2d.setStroke(new BasicStroke(1));
            
            if (vertical)
                g2d.drawArc(x - 1, y + h - w, w + 1, w - 1, 0, -180);
            else
                g2d.drawArc(x + w - h, y - 1, h - 1, h + 1, 90, -180);
        } else {
            g2d.setColor(KColor.SCROLLBAR_BORDER_COLOR_THREE);
            g2d.setStroke(new BasicStroke(1));
            
            if (vertical)
                g2d.drawArc(x - 1, y + h - w, w + 1, w - 1, 0, -180);
            else
                g2d.drawArc(x + w - h, y - 1, h - 1, h + 1, 90, -180);
        }
    }
        
    protected JButton createIncreaseButton(int orientation) {
	    // Both buttons are 15 by 15, and the border is chosen from the button's own orientation.
	    if(incrArrowButtonIcon == null)
            incrArrowButtonIcon =  new KArrowButtonIcon(new KArrowIcon(new Dimension(6, 6), orientation, 0), 
                                              new KScrollBarButtonIcon(orientation));
        KArrowButton b = new KArrowButton(incrArrowButtonIcon, new Dimension(15, 15));
        if (b.isVertical()) {
            b.setBorder(KBorderFactory.getVerticalScrollBarArrowButtonBorder());
        } else {
            b.setBorder(KBorderFactory.getHorizontalScrollBarArrowButtonBorder());
        }
        return b;
    }

    /**
     * Creates a scroll bar button used to decrease the value.
     */
    protected JButton createDecreaseButton(int orientation) {
	    // Same as createIncreaseButton but with its own cached icon, so the two buttons never
	    // share an icon instance.
	    if(decrArrowButtonIcon == null)
            decrArrowButtonIcon =  new KArrowButtonIcon(new KArrowIcon(new Dimension(6, 6), orientation, 0), 
                                              new KScrollBarButtonIcon(orientation));
        KArrowButton b = new KArrowButton(decrArrowButtonIcon, new Dimension(15, 15));
        if (b.isVertical()) {
            b.setBorder(KBorderFactory.getVerticalScrollBarArrowButtonBorder());
        } else {
            b.setBorder(KBorderFactory.getHorizontalScrollBarArrowButtonBorder());
        }
        return b;
    }
     
    private void setIncreaseButtonPressed(boolean b) {
        kIncreaseButtonPressed = b;
    }

    private boolean getIncreaseButtonPressed() {
        return kIncreaseButtonPressed;
    }
        
    /**
     * The base class attaches this listener to the arrow buttons; its handlers cast the event
     * source to KArrowButton, so both create methods must return that type.
     */
    protected ArrowButtonListener createArrowButtonListener() {
        return new ScrollBarButtonListener();
    }
    
    private class ScrollBarButtonListener extends BasicScrollBarUI.ArrowButtonListener {
        // Mouse listener for scroll bar buttons.
        public void mousePressed(MouseEvent e) {
            super.mousePressed(e);
            // After the base handler starts scrolling, the flag is set and
            // _setIncreaseButtonPressed records which button and repaints so the held end is drawn
            // pressed.
            kArrowButtonPressed = true;
            _setIncreaseButtonPressed((KArrowButton) e.getComponent());
        }
        /**
         * Handle a mouse release event on either arrow.
         *
         * @param   e   the mouse released event
         */
        public void mouseReleased(MouseEvent e) {
            super.mouseReleased(e);
            // Every pressed case also requires kArrowButtonPressed, so clearing it draws both ends
            // unpressed again once the bar repaints.
            kArrowButtonPressed = false;
            _setIncreaseButtonPressed((KArrowButton) e.getComponent());
        }

        public void _setIncreaseButtonPressed(KArrowButton b) {
            setIncreaseButtonPressed(b.isIncreaseButton());
            scrollbar.repaint();
        }
    }
    
    /**
     * Components placed at the left end of a horizontal bar, taken from the "HLEndCaps" client
     * property on the first layout that finds it; null until then.
     */
    Component[] HLEndCaps;
    /** Override base-class method, to make-space for the end-caps */
    protected void layoutHScrollbar(JScrollBar sb) {
        try {
            Component[] endcaps = (Component[]) sb.getClientProperty("HLEndCaps");
            // Without the property the default layout runs and nothing else changes.
            if (endcaps == null) {
                super.layoutHScrollbar(sb);
                return;
            }
            // Caps and their listeners are set up only once; a later change to the client property
            // is not picked up, since the stored array is kept.
            if (HLEndCaps == null) {
                HLEndCaps = endcaps;
                for ( int i=0; i<HLEndCaps.length; i++ ) {
                    // Listeners go on the bar, which receives the mouse events over the caps; each
                    // listener forwards only events inside its own cap.
                    sb.addMouseListener(new ScrollBarEndCabMouseListener(HLEndCaps[i]));
                }
            }
            // A left empty border as wide as all the caps makes the base layout place buttons,
            // track and thumb after them; caps 20 and 30 wide give a 50-pixel border.
            sb.setBorder(BorderFactory.createEmptyBorder(0,getHLEndCapsWidth(),0,0));
            super.layoutHScrollbar(sb);
            // Caps are laid left to right from x 0 at their preferred widths, so widths 20 and 30
            // give x 0 and x 20.
            int x = 0;
            for ( int i=0; i<HLEndCaps.length; i++ ) {
                System.out.println("------- X = "+x);
                HLEndCaps[i].setBounds(
                    x,
                    sb.getY(),
                    HLEndCaps[i].getPreferredSize().width,
                    sb.getHeight()
                );
                x += HLEndCaps[i].getPreferredSize().width;
            }
        } catch (Exception e) {
            e.printStackTrace();
            super.layoutHScrollbar(sb);
        }
    }
    
    /**
     * HLEndCaps must be non-null here; layoutHScrollbar assigns it before calling this.
     */
    protected int getHLEndCapsWidth() {
        int width = 0;
        for ( int i=0; i<HLEndCaps.length; i++ ) {
            width += HLEndCaps[i].getPreferredSize().width;
        }
        return width;
    }
    
    /**
     * Being a MouseListener only, it forwards presses, releases, clicks, enters and exits but no
     * motion or drag events.
     */
    protected class ScrollBarEndCabMouseListener extends MouseAdapter {
        private Component c;
        public ScrollBarEndCabMouseListener(Component c) {
            this.c = c;
        }
        public void mousePressed(MouseEvent e) {
            forwardEvent(e);
        };
        public void mouseReleased(MouseEvent e) {
            forwardEvent(e);
        };
        public void mouseClicked(MouseEvent e) {
            forwardEvent(e);
        };
        public void mouseEntered(MouseEvent e) {
            forwardEvent(e);
        };
        public void mouseExited(MouseEvent e) {
            forwardEvent(e);
        };
        protected void forwardEvent(MouseEvent e) {
            System.out.println(e.getPoint());
            System.out.println(c.getBounds());
            System.out.println("Clicked on component:"+c);
            // Only x is tested and both edges count, so a point on the shared edge of adjacent
            // caps reaches both; a cap at x 20 and 30 wide takes x 20 to 50, and x 35 arrives as
            // 15.
            if ((e.getPoint().x >= c.getX()) && (e.getPoint().x <= (c.getX()+c.getWidth()))) {
                System.out.println("Clicked on component:"+c);
                // The copy moves x into the cap's own coordinates; the caps span the bar's height.
                MouseEvent event = new MouseEvent(
                    c,
                    e.getID(),
                    e.getWhen(),
                    e.getModifiers(),
                    e.getX() - c.getX(),
                    e.getY(),
                    e.getClickCount(),
                    e.isPopupTrigger(),
                    e.getButton()
                );
                // Dispatched synchronously, so the cap's own listeners see the copy with the cap
                // as its source.
                c.dispatchEvent(event);
            }
        }
    }
}
