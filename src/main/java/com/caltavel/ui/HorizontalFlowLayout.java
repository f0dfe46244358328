/*
 * Measures and places the container's visible children in a single row: layoutSize adds up their
 * widths, the gaps and the container's insets, taking the tallest child as the height, and
 * layoutContainer walks the same children in the same order to set their bounds. Invisible
 * children take neither space nor a gap.
 */
package com.caltavel.ui;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.io.Serializable;

/**
 * Lays the visible components out in one row, left to right, each at its preferred width and as
 * high as the container, with hgap between them. The row does not wrap.
 */
public class HorizontalFlowLayout implements LayoutManager, Serializable {

    private int hgap;

    /** 5 pixels between components. */
    public HorizontalFlowLayout() {
        this(5);
    }

    public HorizontalFlowLayout(int hgap) {
        this.hgap = hgap;
    }

    /**
     * Nothing is recorded here, because the children are read from the container on each call, so
     * names and removals need no handling.
     */
    public void addLayoutComponent(String name, Component comp) {
    }

    public void removeLayoutComponent(Component comp) {
    }

    public Dimension preferredLayoutSize(Container parent) {
        return layoutSize(parent, true);
    }

    public Dimension minimumLayoutSize(Container parent) {
        return layoutSize(parent, false);
    }

    private Dimension layoutSize(Container parent, boolean preferred) {
        synchronized (parent.getTreeLock()) {
            int width = 0;
            int height = 0;
            int count = 0;
            for (int i = 0; i < parent.getComponentCount(); i++) {
                Component c = parent.getComponent(i);
                if (!c.isVisible()) {
                    continue;
                }
                Dimension d = preferred ? c.getPreferredSize() : c.getMinimumSize();
                width += d.width;
                height = Math.max(height, d.height);
                count++;
            }
            // Gaps fall only between children: widths 10, 20 and 30 with hgap 5 give 60 + 2 × 5 =
            // 70 before the insets.
            if (count > 1) {
                width += (count - 1) * hgap;
            }
            Insets insets = parent.getInsets();
            return new Dimension(width + insets.left + insets.right, height + insets.top + insets.bottom);
        }
    }

    public void layoutContainer(Container parent) {
        synchronized (parent.getTreeLock()) {
            Insets insets = parent.getInsets();
            int height = parent.getHeight() - insets.top - insets.bottom;
            int x = insets.left;
            for (int i = 0; i < parent.getComponentCount(); i++) {
                Component c = parent.getComponent(i);
                if (!c.isVisible()) {
                    continue;
                }
                int w = c.getPreferredSize().width;
                // Widths stay at the preferred size even when the container is narrower, so later
                // children may run past its right edge.
                c.setBounds(x, insets.top, w, height);
                x += w + hgap;
            }
        }
    }
}
