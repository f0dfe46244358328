/*
 * Paints buttons as rounded pill shapes with a gradient body, a highlight band, a darker bottom
 * line and a rounded focus ring. Every button gets the one shared instance from createUI, which
 * also resizes the border and font from client properties. paint lays out text and icon into
 * static scratch rectangles and paints the background. It then draws either the pressed look or
 * the normal layers, followed by the icon, text and focus ring. The button being painted is kept
 * in a static field that the border helpers read, so those helpers depend on paint having set it
 * first.
 */
package com.caltavel.ui.swing;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.geom.GeneralPath;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.ButtonModel;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.SwingUtilities;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicGraphicsUtils;
import javax.swing.plaf.metal.MetalButtonUI;

public class KBasicButtonUI extends MetalButtonUI {
    /**
     * The single instance returned for every button, so any per-paint state lives in the static
     * fields below, not in the instance.
     */
    private static KBasicButtonUI kBasicButtonUI = new KBasicButtonUI();
    /**
     * Assigned at the start of each paint; drawBottomBorder and drawBorder read it instead of a
     * parameter, so they reflect whichever button paint handled last.
     */
    private static AbstractButton b;
    /**
     * Scratch rectangles reused across all paints and recomputed by each paint call.
     */
    private static Rectangle viewRect = new Rectangle();
    private static Rectangle textRect = new Rectangle();
    private static Rectangle iconRect = new Rectangle();


    /**
     * Client properties are compared to the string "true", so a Boolean value never matches. Small
     * buttons get a 4/10 empty border and size 10 font, medium ones 4/14 and size 11, applied to
     * the component each time createUI runs.
     */
    public static ComponentUI createUI(JComponent c) {
        if ("true".equals(c.getClientProperty("Button.small"))) {
            c.setBorder(BorderFactory.createEmptyBorder(4, 10, 4, 10));
            c.setFont(new Font(c.getFont().getName(), c.getFont().getStyle(), 10));
        } else if ("true".equals(c.getClientProperty("Button.medium"))) {
            c.setBorder(BorderFactory.createEmptyBorder(4, 14, 4, 14));
            c.setFont(new Font(c.getFont().getName(), c.getFont().getStyle(), 11));
        }

        return kBasicButtonUI;
    }
    
    
    public void paint(Graphics g, JComponent c) {
        b = (AbstractButton)c;
        ButtonModel model = b.getModel();
        FontMetrics fm = g.getFontMetrics();
        
        Insets i = c.getInsets();
        
        // The view area is the button minus its insets; for example, a 100-wide button with left
        // and right insets of 5 gives x 5 and width 90.
        viewRect.x = i.left;
        viewRect.y = i.top;
        viewRect.width = b.getWidth() - (i.right + viewRect.x);
        viewRect.height = b.getHeight() - (i.bottom + viewRect.y);
        
        // Cleared so that layoutCompoundLabel fills them fresh rather than leaving values from a
        // previous button.
        KBasicButtonUI.textRect.x = KBasicButtonUI.textRect.y = KBasicButtonUI.textRect.width = KBasicButtonUI.textRect.height = 0;
        KBasicButtonUI.iconRect.x = KBasicButtonUI.iconRect.y = KBasicButtonUI.iconRect.width = KBasicButtonUI.iconRect.height = 0;
        
        g.setFont(c.getFont());
        
        // layout the text and icon
        String text = SwingUtilities.layoutCompoundLabel(
                          c, fm, b.getText(), b.getIcon(),
                          b.getVerticalAlignment(),
                      b.getHorizontalAlignment(),
                      b.getVerticalTextPosition(),
                      b.getHorizontalTextPosition(),
                      viewRect,
                      iconRect,
                      textRect, (b.getText() == null ? 0 : b.getIconTextGap())
        );
        
        Graphics2D g2d = Tools.getConfiguredGraphics2D(g);
        
        paintBackground(g2d, c);
        
        // Plain buttons and buttons without text get no pill at all, so icon-only buttons show
        // only the background, icon and focus.
        if ((!"true".equals(c.getClientProperty("Button.plainButton"))) && (b.getText() != null && b.getText().length() > 0)) {
            // An enabled default button is drawn in the pressed look, the same as one that is both
            // armed and pressed.
            boolean isDefaultButton = (b instanceof JButton)?((JButton)b).isDefaultButton() : false;
            if ( (model.isArmed() && model.isPressed()) || (isDefaultButton && b.isEnabled()) ) {
                paintButtonPressed(g2d, b);
            } else {
                // Pill geometry is inset 3 left, 2 top, and shrunk by 6 and 5; an 80x25 button
                // gives the rectangle (3,2,74,20). The bottom border is drawn first, one pixel
                // lower, so the gradient covers all but its lower edge.
                int width = c.getWidth()-6;
                int height = c.getHeight()-5;
                int x = 3;
                int y = 2;
                
                drawBottomBorder(g2d, x, y, width, height, KColor.BUTTON_BORDER_COLOR);
                Rectangle rect = new Rectangle(x, y, width, height);
                Dimension size = new Dimension(height, height);
                KUtilities.drawGradient(g2d, KColor.BUTTON_COLOR_ONE, KColor.BUTTON_COLOR_TWO, rect, size, true);
                drawHighlight(g2d, x, y, width, height, KGradientFactory.getButtonHighlightGradient(height));
                drawBorder(g2d, x, y, width, height, c);
            }
        }
        
        // draw the icon
        if (b.getIcon() != null) {
            // Uses the icon position that layoutCompoundLabel computed.
            paintIcon(g, c, iconRect);
        }
        
        // draw the text
        if (text != null && !text.equals("")) {
            // The text passed here is the string returned by the layout, which may be clipped to
            // fit, not b.getText().
            paintText(g2d, b, textRect, text);
        }
        
        // draw the focus
        if (b.isFocusPainted() && b.hasFocus()) {
            paintFocus(g2d, b, viewRect, textRect, iconRect);
        }
    }
    
    
    /**
     * Non-opaque buttons get no background. With "Button.useBackground" set to "true" the
     * component colour fills the whole area; otherwise the shared KBackground gradient is used.
     */
    public void paintBackground(Graphics2D g2d, JComponent c) {
        if (c.isOpaque()) {
            if (!"true".equals(c.getClientProperty("Button.useBackground"))) {
                KBackground.paint(g2d, c);
            } else {
                g2d.setPaint(c.getBackground());
                g2d.fillRect(0, 0, c.getWidth(), c.getHeight());
            }
        }
    }
    
    
    /**
     * Calls paint directly, skipping the default background fill, since paintBackground already
     * covers opaque buttons.
     */
    public void update(Graphics g, JComponent c) {
        paint(g, c);
    }
    
    
    /**
     * Uses the same geometry as the normal pill in paint; an arc equal to the height makes both
     * ends semicircles.
     */
    protected void paintButtonPressed(Graphics g, AbstractButton b) {
        if ((!"true".equals(b.getClientProperty("Button.plainButton"))) && (b.getText().length() > 0)) {
            int width = b.getWidth()-6;
            int height = b.getHeight()-5;
            int x = 3;
            int y = 2;
            Graphics2D g2d = Tools.getConfiguredGraphics2D(g);
            
            if (b.isOpaque()) {
                KBackground.paint(g, b);
            }
            drawBottomBorder(g2d, x, y, width, height, KColor.BUTTON_BORDER_COLOR);
            g2d.setPaint(KGradientFactory.getButtonPressedGradient(height));
            g2d.fillRoundRect(x, y, width, height, height, height);
            drawHighlight(g2d, x, y, width, height, KGradientFactory.getButtonPressedHighlightGradient(height));
            drawBorder(g2d, x, y, width, height, b);
        }
    }


    /**
     * The ring sits one pixel outside the pill (2,1 versus 3,2) with a 2-pixel stroke; the
     * rectangle parameters are not used.
     */
    protected void paintFocus(Graphics g, AbstractButton b, Rectangle viewRect, Rectangle textRect, Rectangle iconRect) {
        if ((!"true".equals(b.getClientProperty("Button.plainButton"))) && (b.getText() != null && b.getText().length() > 0)) {
            int width = b.getWidth()-4;
            int height = b.getHeight()-3;
            int x = 2;
            int y = 1;
            Graphics2D g2d = Tools.getConfiguredGraphics2D(g);
            g2d.setStroke(new BasicStroke(2));
            g2d.setColor(KColor.FOCUS_BORDER_COLOR);
            g2d.drawRoundRect(x, y, width, height, height, height);
        }
    }


    /**
     * Enabled text is moved by getTextShiftOffset, while disabled text uses a darker shade of the
     * background colour and no shift.
     */
    protected void paintText(Graphics g, AbstractButton b, Rectangle textRect, String text) {
        Graphics2D g2d = Tools.setTextAntialiasGraphics(g);
        ButtonModel model = b.getModel();
        FontMetrics fm = g.getFontMetrics();
        int mnemonicIndex = b.getDisplayedMnemonicIndex();
        
        if (model.isEnabled()) {
            g2d.setColor(b.getForeground());
            BasicGraphicsUtils.drawStringUnderlineCharAt(g2d, text, mnemonicIndex, textRect.x + getTextShiftOffset(), 
            	textRect.y + fm.getAscent() + getTextShiftOffset());
        } else {
            g2d.setColor(b.getBackground().darker());
            BasicGraphicsUtils.drawStringUnderlineCharAt(g2d, text, mnemonicIndex, textRect.x, textRect.y + fm.getAscent());
        }
    }


    /**
     * Shown only when the static button paints its border and has text; it draws the outline one
     * pixel lower in BUTTON_BORDER_COLOR_ONE.
     */
    private void drawBottomBorder(Graphics2D g2d, int x, int y, int width, int height, Color c) {
        g2d = Tools.getConfiguredGraphics2D(g2d);
        if (b.isBorderPainted() && (b.getText().length() > 0)) {
            g2d.setStroke(new BasicStroke(1.0f));
            g2d.setColor(KColor.BUTTON_BORDER_COLOR_ONE);
            g2d.drawRoundRect(x, y+1, width, height, height, height);
        }        
    }


    /**
     * After the outline, a line runs along the bottom between the rounded ends. For x 3, width 74
     * and height 20 it goes from 12 to 68 at y 22, and is drawn brighter when the button is
     * disabled.
     */
    private void drawBorder(Graphics2D g2d, int x, int y, int width, int height, JComponent c) {
        g2d = Tools.getConfiguredGraphics2D(g2d);
        if (b.isBorderPainted() && (b.getText().length() > 0)) {
            g2d.setStroke(new BasicStroke(1.0f));
            g2d.setColor(KColor.COMPONENT_BORDER_COLOR);
            g2d.drawRoundRect(x, y, width ,height, height, height);
            
            if (c.isEnabled()) {
                g2d.setColor(KColor.BUTTON_BORDER_COLOR_TWO);
            } else {
                g2d.setColor(KColor.brighter(KColor.BUTTON_BORDER_COLOR_TWO));
            }
                        
            g2d.drawLine(x + height/2-1, y + height, x+width-height/2+1, y + height);
        }
    }


    /**
     * The band covers the top half of the pill. For x 3, width 74 and height 20, h is 9: the edge
     * starts at (13,2), runs to (65,2), curves down to (71,11) and back to (10,11), then curves up
     * to (20,2); fill closes the path.
     */
    private void drawHighlight(Graphics2D g2d, int x, int y, int width, int height, 
        GradientPaint gradient) {
        g2d = Tools.getConfiguredGraphics2D(g2d);
        
        int h = (height/2)-1;
        g2d.setPaint(gradient);
        GeneralPath oddShape = new GeneralPath();
        x += 10;
        oddShape.moveTo(x, y);
        x += width - 22;
        oddShape.lineTo(x, y);

        oddShape.curveTo(x + h, y, x+12, y + h, x+6, y + h);
        y += h;
        x -= width-19;
        oddShape.lineTo(x, y);
        y -= h;
        oddShape.curveTo(x - 6, y + h,  x-8, y, x+10, y);
        
        g2d.fill(oddShape);
    }
}
