/*
 * Lays end-cap items side by side in one JPanel, painting each through its EndCapComponentUI in a
 * rectangle at y = 0, starting at x = 0 and moving right by each item's width. Mouse events on the
 * panel are routed by x position to the item under the pointer. That item's own MouseListener gets
 * the event if it has one; the panel then records the item and repaints. Items can only be added,
 * and each add recomputes the panel's preferred size from all items.
 */
package com.caltavel.ui;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JPanel;

import org.apache.log4j.Logger;

public class HorizontalScrollBarEndCapController
{
    @SuppressWarnings("unused")
    private static transient Logger LOG = Logger.getLogger(HorizontalScrollBarEndCapController.class);
    
    private Container container;
    /**
     * This order is both the left-to-right paint order and the order used for hit testing.
     */
    private List endCapItems = new ArrayList();
       
    public HorizontalScrollBarEndCapController()
    {
        container = new EndCapContainer();
    }
    
    public Container getContainer()
    {
        return container;
    }
    
    public void add(EndCapItem item)
    {
        endCapItems.add(item);
        
        container.setPreferredSize(getEndCapItemsCombinedArea());
    }
    
    protected MouseListener getMouseDelegateAtPoint(Point p)
    {
        // Adds widths until the running total passes p.x, and y is never tested. With widths 16
        // and 20, x = 10 hits the first item, x = 16 the second, and x = 36 or more returns null.
        int totalWidth = 0;
        for(int i = 0; i < endCapItems.size(); i++)
        {
            totalWidth += ((EndCapItem)endCapItems.get(i)).getSize().width;
            if(p.x < totalWidth)
            {
                return ((EndCapItem)endCapItems.get(i)).getMouseDelegate();
            }
        }
        return null;
    }
    
    protected EndCapItem getEndCapItemAtPoint(Point p)
    {
        int totalWidth = 0;
        for(int i = 0; i < endCapItems.size(); i++)
        {
            totalWidth += ((EndCapItem)endCapItems.get(i)).getSize().width;
            if(p.x < totalWidth)
            {
                return ((EndCapItem)endCapItems.get(i));
            }
        }
        return null;
    }
    
    /**
     * Width is the sum of item widths and height the tallest item: sizes 16x12 and 20x14 give
     * 36x14. With no items the result is 0x0.
     */
    protected Dimension getEndCapItemsCombinedArea()
    {
        int totalWidth = 0;
        int maxHeight = 0;
        
        for(int i = 0; i < endCapItems.size(); i++)
        {
            totalWidth += ((EndCapItem)endCapItems.get(i)).getSize().width;
            maxHeight = maxHeight > ((EndCapItem)endCapItems.get(i)).getSize().height ? maxHeight : ((EndCapItem)endCapItems.get(i)).getSize().height;
        }
        
        return new Dimension(totalWidth, maxHeight);
    }

    public interface EndCapComponentUI
    {
        public void paint(Graphics g, Rectangle r);
    }

    private class EndCapContainer extends JPanel
    {
        public EndCapContainer()
        {
            super();
            addMouseListener(new EndCapContainerMouseEventDelegate());
        }
        
        public void paint(Graphics g)
        {
            super.paint(g);
            int xPos = 0;
            int yPos = 0;
            for(int i=0; i< endCapItems.size(); i++)
            {
                EndCapItem endCapItem = (EndCapItem)endCapItems.get(i);
                endCapItem.getUI().paint(g, new Rectangle(xPos, yPos, endCapItem.getSize().width, endCapItem.getSize().height));
                xPos += endCapItem.getSize().width;
            }
            // Cleared after every paint, so mouseEventItem holds the item from the latest mouse
            // event only until the repaint it requested has run.
            mouseEventItem = null;
        }
    }

    private EndCapItem mouseEventItem = null;
    
    private class EndCapContainerMouseEventDelegate extends MouseAdapter
    {
        public void mouseClicked(MouseEvent e)
        {
            // Each handler forwards first, then records the item and repaints. An item whose
            // delegate is null is still recorded.
            MouseListener delegate = getMouseDelegateAtPoint(e.getPoint());
            if(delegate != null)
            {
                delegate.mouseClicked(e);
            }
            mouseEventItem = getEndCapItemAtPoint(e.getPoint());
            getContainer().repaint();        
        }
        public void mouseEntered(MouseEvent e)
        {
            MouseListener delegate = getMouseDelegateAtPoint(e.getPoint());
            if(delegate != null)
            {
                delegate.mouseEntered(e);
            }
            mouseEventItem = getEndCapItemAtPoint(e.getPoint());
            getContainer().repaint();
        }
        public void mouseExited(MouseEvent e)
        {
            MouseListener delegate = getMouseDelegateAtPoint(e.getPoint());
            if(delegate != null)
            {
                delegate.mouseExited(e);
            }
            mouseEventItem = getEndCapItemAtPoint(e.getPoint());
            getContainer().repaint();   
        }
        public void mousePressed(MouseEvent e)
        {
            MouseListener delegate = getMouseDelegateAtPoint(e.getPoint());
            if(delegate != null)
            {
                delegate.mousePressed(e);
            }
            mouseEventItem = getEndCapItemAtPoint(e.getPoint());
            getContainer().repaint();
        }
        public void mouseReleased(MouseEvent e)
        {
            MouseListener delegate = getMouseDelegateAtPoint(e.getPoint());
            if(delegate != null)
            {
                delegate.mouseReleased(e);
            }
            mouseEventItem = getEndCapItemAtPoint(e.getPoint());
            getContainer().repaint();
        }
    }

    /**
     * getSize is read on every hit test and paint, so a size change shows there at once, but it
     * reaches the preferred size only on the next add.
     */
    public interface EndCapItem
    {
        public MouseListener getMouseDelegate();
        public EndCapComponentUI getUI();
        public Dimension getSize();
    }
}
