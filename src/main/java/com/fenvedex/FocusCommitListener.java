/*
 * Commits the given cell editor's pending edit through stopCellEditing whenever its component
 * loses keyboard focus.
 */
package com.fenvedex;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

class FocusCommitListener extends FocusAdapter {
    private final CellEditor cellEditor;

    FocusCommitListener(final CellEditor cellEditor) {
        this.cellEditor = cellEditor;
    }

    public void focusLost(final FocusEvent e) { 
        cellEditor.stopCellEditing(); 
    }


}
