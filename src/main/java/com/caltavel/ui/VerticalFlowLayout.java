package com.caltavel.ui;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.io.Serializable;

/**
 * Lays the visible components out in one column, top to bottom, each at its preferred height and
 * as wide as the container (less hgap on each side), with vgap between them. Where the container
 * is taller than the column, the column sits at the top, middle or bottom as the alignment says.
 */
public class VerticalFlowLayout implements LayoutManager, Serializable {

    /**
     * Any align value other than CENTER or BOTTOM lays out as TOP.
     */
    public static final int TOP = 0;
    public static final int CENTER = 1;
    public static final int BOTTOM = 2;

    private int align;
    private int hgap;
    private int vgap;

    /** Top aligned, no side gap, 5 pixels between components. */
    public VerticalFlowLayout() {
        this(TOP, 0, 5);
    }

    public VerticalFlowLayout(int align) {
        this(align, 0, 5);
    }

    /** Top aligned, with the given side gap and gap between components. */
    public VerticalFlowLayout(int hgap, int vgap) {
        this(TOP, hgap, vgap);
    }

    public VerticalFlowLayout(int align, int hgap, int vgap) {
        this.align = align;
        this.hgap = hgap;
        this.vgap = vgap;
    }

    /**
     * Components are read from the container on each layout, so nothing is tracked here.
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
        // Holds the AWT tree lock so the component list cannot change while it is measured.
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
                width = Math.max(width, d.width);
                height += d.height;
                count++;
            }
            // Gaps go only between components. Example: heights 20, 30 and 10 with vgap 5 give 60
            // + 2 * 5 = 70.
            if (count > 1) {
                height += (count - 1) * vgap;
            }
            Insets insets = parent.getInsets();
            // hgap is added on both sides, but no vgap goes above the first or below the last
            // component.
            return new Dimension(width + 2 * hgap + insets.left + insets.right,
                    height + insets.top + insets.bottom);
        }
    }

    public void layoutContainer(Container parent) {
        synchronized (parent.getTreeLock()) {
            Insets insets = parent.getInsets();
            int width = parent.getWidth() - insets.left - insets.right - 2 * hgap;
            int available = parent.getHeight() - insets.top - insets.bottom;
            // Components are always placed at preferred height, so the preferred column height is
            // used even when the container is smaller.
            int used = preferredLayoutSize(parent).height - insets.top - insets.bottom;
            int y = insets.top;
            // A column taller than the space starts at the top and runs off the bottom. Example:
            // available 100, used 70 with CENTER gives y += 15.
            if (available > used) {
                if (align == CENTER) {
                    y += (available - used) / 2;
                } else if (align == BOTTOM) {
                    y += available - used;
                }
            }
            for (int i = 0; i < parent.getComponentCount(); i++) {
                Component c = parent.getComponent(i);
                if (!c.isVisible()) {
                    continue;
                }
                int h = c.getPreferredSize().height;
                c.setBounds(insets.left + hgap, y, width, h);
                y += h + vgap;
            }
        }
    }
}
