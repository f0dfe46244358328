package com.caltavel.ui.actions;

import com.caltavel.ui.KCanvas;

import java.awt.Cursor;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Icon;

/**
 * Action that sets the tool of the KCanvas to the selector (removes any draw
 * components and sets the pointer to pointer).
 * 
 */
public class SelectAction extends AbstractAction {

    private KCanvas canvas;

    public SelectAction(String text, Icon icon, KCanvas canvas) {
        super(text, icon);
        this.canvas = canvas;
    }

    /**
     * Both steps are needed: restoring the listeners drops any drawing tool, and the cursor goes
     * back to the plain pointer.
     */
    public void actionPerformed(ActionEvent e) {
        canvas.restoreDefaultInputListeners();
        canvas.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
    }
}
