/*
 * Menu item built from an ActionItem: it copies the action's label, icon, mnemonic and accelerator
 * and passes clicks to the action. Change events alternately show the action's status text in the
 * explorer navigator and reset it, and refresh copies the action's enabled state.
 */
package com.fenvedex;

import java.awt.Insets;

import javax.swing.JMenuItem;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public final class Margins extends JMenuItem implements ChangeListener {
	public static final Insets DEFAULT_MARGIN = new Insets(2, -10, 2, 4);
	private ActionItem source;
	private boolean selected;

	public Margins(ActionItem source) {
		super(source.getLabel());
		setMargin(DEFAULT_MARGIN);
		setIcon(source.getIcon());
		setMnemonic(source.getMnemonic());
		setAccelerator(source.getAccelerator());
		this.source = source;
		addActionListener(source);
		addChangeListener(this);
	}

	public void stateChanged(ChangeEvent e) {
		if (ExplorerWindow.instance != null) {
			Navigator navigator = ExplorerWindow.instance.getNavigator();
			if (selected) {
				navigator.reset();
			} else {
				navigator.setText(source.getStatusText());
			}
			// The flag flips on every change event that arrives while the window exists, so text
			// and reset alternate event by event.
			selected = !selected;
		}
	}

	void refresh() {
		setEnabled(source.isEnabled());
	}
}
