/*
 * Deletes the canvas nodes currently selected by delegating to the canvas selection handler.
 */
package com.caltavel.ui.actions;

import com.caltavel.ui.KCanvas;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Icon;

/**
 * No code here changes its enabled state.
 */
public class DeleteAction extends AbstractAction {

	private KCanvas canvas;

	public DeleteAction(String name, Icon icon, KCanvas canvas) {
		super(name, icon);
		this.canvas = canvas;
	}

	public void actionPerformed(ActionEvent e) {
		canvas.getSelectionHandler().deleteSelectedNodes();
	}
}
