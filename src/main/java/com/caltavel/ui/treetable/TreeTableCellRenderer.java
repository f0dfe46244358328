package com.caltavel.ui.treetable;

import java.awt.Component;
import java.awt.Graphics;

import javax.swing.JTable;
import javax.swing.JTree;
import javax.swing.table.TableCellRenderer;
import javax.swing.tree.TreeModel;

/**
 * The tree of a tree table, used as the renderer of its hierarchical column: for each row the
 * whole tree is painted, moved up so that only that row's node shows in the cell.
 */
public class TreeTableCellRenderer extends JTree implements TableCellRenderer {

    /** The row being painted. */
    protected int visibleRow;
    protected JTable table;

    public TreeTableCellRenderer(TreeModel model) {
        super(model);
    }

    /** The table the tree paints for. */
    public void bind(JTable table) {
        this.table = table;
    }

    public JTable getTable() {
        return table;
    }

    /** The tree is as tall as the table, whatever cell it is placed in. */
    public void setBounds(int x, int y, int w, int h) {
        super.setBounds(x, 0, w, table != null ? table.getHeight() : h);
    }

    /**
     * The tree's rows are taller than the table's by the row margin on each side (see KTreeTable);
     * the painting is shifted so that the row's node sits in the middle of its cell.
     */
    public void paint(Graphics g) {
        int margin = table != null ? table.getRowMargin() : 0;
        g.translate(0, -visibleRow * getRowHeight() - margin);
        super.paint(g);
    }

    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
            boolean hasFocus, int row, int column) {
        setBackground(isSelected ? table.getSelectionBackground() : table.getBackground());
        setForeground(isSelected ? table.getSelectionForeground() : table.getForeground());
        visibleRow = row;
        return this;
    }
}
