/*
 * Renders table header cells through one shared instance that createTableCellRenderer returns.
 * Each cell's text comes from its value. paint first fills the whole cell with a gradient and then
 * paints a highlight over the upper half before the default label painting runs. The isSorted flag
 * picks the sorted variants of both gradients; because the instance is shared, the flag applies to
 * every header cell painted until it is changed.
 */
package com.caltavel.ui.swing;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;

public class KTableHeaderCellRenderer extends DefaultTableCellRenderer {
    /**
     * Created when the class loads and handed out to every caller, so the state set through
     * setSorted is shared.
     */
    private static KTableHeaderCellRenderer kTableHeaderCellRenderer = new KTableHeaderCellRenderer();

    private boolean isSorted;

    public KTableHeaderCellRenderer() {
        setBorder(KBorderFactory.createTableHeaderCellBorder());
    }

    public static TableCellRenderer createTableCellRenderer() {
        return kTableHeaderCellRenderer;
    }
    
    public void setSorted(boolean sorted) {
        isSorted = sorted;
    }
    
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int col) {
        // A null header value throws NullPointerException here; selection, focus, row and column
        // are ignored.
        setText(value.toString());
        return this;
    }

    public void paint(Graphics g) {
        final Graphics2D g2d = (Graphics2D) g;
        final int h = getHeight();
        final int w = getWidth();

        if (isSorted) {
            g2d.setPaint(KGradientFactory.getTableHeaderCellSelectedGradient(h));
        } else {
            g2d.setPaint(KGradientFactory.getTableHeaderCellGradient(h));
        }
        g2d.fillRect(0, 0, w, h);

        if (isSorted) {
            g2d.setPaint(KGradientFactory.getTableHeaderCellSelectedHighlightGradient(h));
        } else {
            g2d.setPaint(KGradientFactory.getTableHeaderCellHighlightGradient(h));
        }

        // The highlight ends one row above half height; h = 20 gives rows 0 to 8.
        g2d.fillRect(0, 0, w, (h/2) - 1);

        // Default painting runs after both fills so the label text and border are drawn on top of
        // the gradients.
        super.paint(g);
    }
}
