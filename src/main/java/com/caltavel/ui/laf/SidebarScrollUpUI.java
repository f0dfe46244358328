/*
 * Swing delegate for a titled panel's scroll-up header that repaints its title bar with hover and
 * press feedback. createTopPanel replaces the inherited top panel's UI with the inner TitleUI. The
 * mouse callbacks set the mouseOver and mousePressed flags that TitleUI reads, then repaint that
 * panel, so createTopPanel must have run before any mouse event arrives. Listeners go on the
 * center label rather than the panel.
 */
package com.caltavel.ui.laf;

import com.caltavel.ui.KTitledPanel;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.geom.RoundRectangle2D;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.plaf.PanelUI;

public class SidebarScrollUpUI extends BasicScrollUpUI {

    protected JPanel titlePanel;
    protected boolean mouseOver;
    protected boolean mousePressed;

    public SidebarScrollUpUI() {
        super();
    }

    public void installUI(JComponent c) {
        super.installUI(c);
        // center is cast to JLabel, and a 50-pixel gap is placed between its icon and text.
        JLabel label = (JLabel) center;
        label.setIconTextGap(50);
    }

    public void addMouseListener(MouseListener l)
    {
       center.addMouseListener(l);// Mouse listeners can just been added to the label!
    }

    public void mouseClicked(MouseEvent event) {}

    public void mouseEntered(MouseEvent event) {
        mouseOver = true;
        titlePanel.repaint();
    }

    public void mouseExited(MouseEvent event) {
        mouseOver = false;
        titlePanel.repaint();
    }

    public void mousePressed(MouseEvent event) {
        mousePressed = true;
        titlePanel.repaint();
    }

    public void mouseReleased(MouseEvent event) {
        mousePressed = false;
        titlePanel.repaint();
    }

    protected JPanel createTopPanel(KTitledPanel pane)
    {
        titlePanel = super.createTopPanel(pane);
        titlePanel.setUI(new TitleUI());
        return titlePanel;
    }


    /**
     * Paints the title bar with a gradient fill chosen by mouse state, a gray outline and a white
     * highlight line near the top.
     */
    class TitleUI extends PanelUI
    {
        RoundRectangle2D.Double shape = new RoundRectangle2D.Double();
        Paint border = Color.GRAY;
        Paint background = Color.LIGHT_GRAY;
        Paint over_border = Color.GRAY;
        Paint over_background = Color.WHITE;

        public void paint(Graphics g, JComponent c) 
        {
            Graphics2D g2d = (Graphics2D) g;

            super.paint(g, c);

            // One pixel is taken off the width and height so the outline drawn on the last row and
            // column stays inside the component.
            shape.setRoundRect(c.getBounds().getX(), c.getBounds().getY(),
                               c.getBounds().getWidth()-1, c.getBounds().getHeight()-1, 0, 0);
                
            // Not hovered gives a light gray gradient (250 to 200); hovered and pressed gives an
            // orange-tinted gradient; hovered alone gives a darker gray (250 to 175). A press
            // without hover shows the default look. Each gradient runs from the top to the full
            // height.
            if (!mouseOver) 
            {
                background = new GradientPaint(0, 0, new Color(250, 250, 250), 0, c.getBounds().height, new Color(200, 200, 200));
                g2d.setPaint(background);
            } 
            else if (mousePressed) 
            {		
                g2d.setPaint(new GradientPaint(0,0,new Color(255,248,242), 0, c.getBounds().height, new Color(229,141,57)));
            }
            else 
            {
                over_background = new GradientPaint(0, 0, new Color(250, 250, 250), 0, c.getBounds().height, new Color(175, 175, 175));
                g2d.setPaint(over_background);
            }
            g2d.fill(shape);

            // Both border paints are gray, so the outline looks the same in both states.
            if (!mouseOver) 
            {
                g2d.setPaint(border);
            } 
            else 
            {
                g2d.setPaint(over_border);
            }
            g2d.draw(shape);

            g2d.setPaint(Color.WHITE);
            // A white line at y 1, running from x 1 to width - 2, sits just inside the outline as
            // a top highlight.
            g2d.drawLine(1,1, c.getWidth()-2, 1);
        }   
    }
}
