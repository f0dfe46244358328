/*
 * AWT layout manager that stacks visible children from top to bottom. Each child gets the full
 * inner width and its preferred height, with a fixed gap after it. A child taller than the space
 * left is cut to that space. With stretchLast, the last child fills whatever height remains. Size
 * computation uses minimum or preferred child sizes, taking the widest child and summing heights.
 * Both layout and sizing hold the container's tree lock. INSTANCE uses no gap and no stretching.
 */
package com.fenvedex;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager;

public class StackLayout implements LayoutManager {
    
    static StackLayout INSTANCE = new StackLayout();
    
    private int gap;
    private boolean stretchLast;
    
    public StackLayout(boolean stretchLast) {
        this.stretchLast = stretchLast;
    }
    
    public StackLayout() {
    }
    
    public StackLayout(int gap) {
        this.gap = gap;
    }
    
    public void layoutContainer(Container parent) {
        synchronized(parent.getTreeLock()) {
            Insets insets = parent.getInsets();
            int x = insets.left;
            int width = parent.getBounds().width - (insets.left + insets.right);
            int top = insets.top;
            // bottom is the inner bottom edge in container coordinates, so bottom - top is always
            // the height still free.
            int bottom = parent.getBounds().height - (insets.top + insets.bottom) + top;
            int nComps = parent.getComponentCount();
            for (int index = 0; index < nComps; index++) {
                Component c = parent.getComponent(index);
                if (c.isVisible()) {
                    int height = c.getPreferredSize().height;
                    // For example, with inner height 100, top at 70 and a preferred height of 50,
                    // the child gets 30. Stretching tests the last index, not the last visible
                    // child, so a hidden last child means none is stretched.
                    if (height > bottom - top || (stretchLast && index == nComps - 1)) height = bottom - top;
                    c.setBounds(x, top, width, height);
                    top += (height + gap);
                }
            }
        }
    }
    
    public Dimension minimumLayoutSize(Container parent) {
        return computeSize(parent, 1);
    }
    
    public Dimension preferredLayoutSize(Container parent) {
        return computeSize(parent, 2);
    }
    
    private Dimension computeSize(Container parent, int type) {
        synchronized (parent.getTreeLock()) {
            Insets insets = parent.getInsets();
            int width = 0;
            int height = insets.top + insets.bottom;
            int nComps = parent.getComponentCount();
            for (int index = 0; index < nComps; index++) {
                Component c = parent.getComponent(index);
                if (c.isVisible()) {
                    // Type 1 uses minimum sizes and type 2 preferred sizes.
                    Dimension d = (type == 1 ? c.getMinimumSize() : c.getPreferredSize());
                    width = Math.max(width, d.width);
                    height += d.height;
                }
            }
            // Gaps are counted for every child, hidden ones included: three children with gap 5
            // add 10 even if one is hidden.
            if (nComps > 1) height += gap * (nComps - 1);
            width += insets.left + insets.right;
            return new Dimension(width, height);
        }
    }
    
    /**
     * Both methods are no-ops, because layout reads the children straight from the container.
     */
    public void addLayoutComponent(String name, Component comp) {
    }
    
    public void removeLayoutComponent(Component comp) {
    }
}
