/*
 * Toggles the inspector window: each action event hides it if the controller reports it visible,
 * and shows it otherwise.
 */
package com.caltavel.ui.actions;

import com.caltavel.InspectorWindowController;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Icon;

/**
 * Toggles the visibility of the inspector window.
 */
public class InspectorAction extends AbstractAction {
    InspectorWindowController inspectorWindowController;

    /**
     * @param text
     * @param icon
     * @param inspectorWindowController
     */
    public InspectorAction(String text, Icon icon, InspectorWindowController inspectorWindowController) {
        super(text, icon);
        this.inspectorWindowController = inspectorWindowController;
    }

    /**
     * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
     */
    public void actionPerformed(ActionEvent e) {
        // Visibility is read from the inspector on every press, so the toggle follows changes made
        // elsewhere rather than keeping its own flag.
        if (inspectorWindowController.getInspector().isVisible()) {
            inspectorWindowController.hideInspector();
        } else {
            inspectorWindowController.showInspector();
        }
    }
}
