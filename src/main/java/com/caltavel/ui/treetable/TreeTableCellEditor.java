package com.caltavel.ui.treetable;

import java.awt.Component;
import java.awt.Rectangle;

import javax.swing.DefaultCellEditor;
import javax.swing.Icon;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreePath;

/**
 * Editor of the hierarchical column: a text field placed right of the node's indent and icon, so
 * the tree's handles and icon stay in view while the node's text is edited. Editing starts on a
 * double click.
 */
public class TreeTableCellEditor extends DefaultCellEditor {

    private TreeTableCellRenderer renderer;

    public TreeTableCellEditor(TreeTableCellRenderer renderer) {
        super(new TreeTableTextField());
        this.renderer = renderer;
    }

    public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row,
            int column) {
        Component component = super.getTableCellEditorComponent(table, value, isSelected, row, column);
        int offset = 0;
        Rectangle bounds = renderer.getRowBounds(row);
        if (bounds != null) {
            offset = bounds.x;
            TreeCellRenderer tcr = renderer.getCellRenderer();
            TreePath path = renderer.getPathForRow(row);
            if (tcr instanceof DefaultTreeCellRenderer && path != null) {
                DefaultTreeCellRenderer dtcr = (DefaultTreeCellRenderer) tcr;
                Object node = path.getLastPathComponent();
                Icon icon;
                if (renderer.getModel().isLeaf(node)) {
                    icon = dtcr.getLeafIcon();
                } else if (renderer.isExpanded(row)) {
                    icon = dtcr.getOpenIcon();
                } else {
                    icon = dtcr.getClosedIcon();
                }
                if (icon != null) {
                    offset += dtcr.getIconTextGap() + icon.getIconWidth();
                }
            }
        }
        ((TreeTableTextField) getComponent()).offset = offset;
        return component;
    }

    /** A text field that keeps left of its bounds free for the tree's indent and icon. */
    static class TreeTableTextField extends JTextField {
        int offset;

        public void setBounds(int x, int y, int w, int h) {
            int newX = Math.max(x, offset);
            super.setBounds(newX, y, w - (newX - x), h);
        }
    }
}
