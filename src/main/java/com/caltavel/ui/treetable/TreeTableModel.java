package com.caltavel.ui.treetable;

import javax.swing.tree.TreeModel;

/**
 * A tree whose nodes have values in columns: the model of a KTreeTable. The hierarchical column
 * (the one whose class is AbstractTreeTableModel.hierarchicalColumnClass) shows the tree itself.
 */
public interface TreeTableModel extends TreeModel {

    public int getColumnCount();

    public String getColumnName(int column);

    public Class getColumnClass(int column);

    public Object getValueAt(Object node, int column);

    public boolean isCellEditable(Object node, int column);

    public void setValueAt(Object value, Object node, int column);
}
