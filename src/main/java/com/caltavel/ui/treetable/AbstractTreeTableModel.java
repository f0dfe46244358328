package com.caltavel.ui.treetable;

import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;

/**
 * Base of the tree table models: a DefaultTreeModel over TreeNodes, whose first column is the
 * hierarchical one, whose hierarchical cells are editable (that is how the tree gets its clicks)
 * and whose other cells are read only.
 */
public abstract class AbstractTreeTableModel extends DefaultTreeModel implements TreeTableModel {

    /** The column class that marks the column the tree is drawn in. */
    public static final Class hierarchicalColumnClass = TreeTableModel.class;

    public AbstractTreeTableModel(TreeNode root) {
        super(root);
    }

    public Class getColumnClass(int column) {
        return column == 0 ? hierarchicalColumnClass : Object.class;
    }

    /** "A", "B", "C", ... as a spreadsheet names its columns. */
    public String getColumnName(int column) {
        StringBuffer name = new StringBuffer();
        for (int c = column; c >= 0; c = c / 26 - 1) {
            name.insert(0, (char) ('A' + c % 26));
        }
        return name.toString();
    }

    public boolean isCellEditable(Object node, int column) {
        return getColumnClass(column) == hierarchicalColumnClass;
    }

    public void setValueAt(Object value, Object node, int column) {
    }
}
