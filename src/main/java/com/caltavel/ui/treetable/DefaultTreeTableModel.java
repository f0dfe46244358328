package com.caltavel.ui.treetable;

import javax.swing.tree.TreeNode;

/**
 * A tree table model of one column, the tree itself, whose cells show the nodes.
 */
public class DefaultTreeTableModel extends AbstractTreeTableModel {

    public DefaultTreeTableModel() {
        this(null);
    }

    public DefaultTreeTableModel(TreeNode root) {
        super(root);
    }

    public int getColumnCount() {
        return 1;
    }

    public Object getValueAt(Object node, int column) {
        return node;
    }
}
