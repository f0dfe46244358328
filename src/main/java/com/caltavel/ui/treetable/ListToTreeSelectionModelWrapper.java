package com.caltavel.ui.treetable;

import javax.swing.JTree;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.tree.DefaultTreeSelectionModel;
import javax.swing.tree.TreePath;

/**
 * One selection for the table and its tree: the tree's selection model, whose list selection
 * model the table uses. Rows selected in the table select the paths of those rows in the tree.
 */
public class ListToTreeSelectionModelWrapper extends DefaultTreeSelectionModel {

    private JTree tree;
    /** True while the list selection is being changed from here, so it is not read back. */
    protected boolean updatingListSelectionModel;

    public ListToTreeSelectionModelWrapper(JTree tree) {
        this.tree = tree;
        getListSelectionModel().addListSelectionListener(new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent e) {
                updateSelectedPathsFromSelectedRows();
            }
        });
    }

    public ListSelectionModel getListSelectionModel() {
        return listSelectionModel;
    }

    public void resetRowSelection() {
        if (!updatingListSelectionModel) {
            updatingListSelectionModel = true;
            try {
                super.resetRowSelection();
            } finally {
                updatingListSelectionModel = false;
            }
        }
    }

    protected void updateSelectedPathsFromSelectedRows() {
        if (updatingListSelectionModel) {
            return;
        }
        updatingListSelectionModel = true;
        try {
            int min = listSelectionModel.getMinSelectionIndex();
            int max = listSelectionModel.getMaxSelectionIndex();
            clearSelection();
            if (min != -1 && max != -1) {
                for (int row = min; row <= max; row++) {
                    if (listSelectionModel.isSelectedIndex(row)) {
                        TreePath path = tree.getPathForRow(row);
                        if (path != null) {
                            addSelectionPath(path);
                        }
                    }
                }
            }
        } finally {
            updatingListSelectionModel = false;
        }
    }
}
