/*
 * Steps the navigation controller backward, with its enabled state driven only by that controller
 * and by canvas loading. setEnabled is overridden to do nothing, so outside callers cannot change
 * the state; this class calls super.setEnabled instead. During a load the action stays disabled
 * and property changes are ignored. When the load finishes, it again follows canGoBackward and
 * isEnabled.
 */
package com.caltavel.ui.actions;

import com.caltavel.NavigationController;
import com.caltavel.event.CanvasLoadEvent;
import com.caltavel.event.CanvasLoadListener;

import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.AbstractAction;
import javax.swing.Icon;

public class BackwardAction extends AbstractAction implements
		PropertyChangeListener, CanvasLoadListener {
	private NavigationController nav;

	/**
	 * True between loadStarted and loadFinished.
	 */
	private boolean loading;

	public BackwardAction(String name, Icon icon, NavigationController nav) {
		super(name, icon);
		this.nav = nav;
		super.setEnabled(false);
		nav.addPropertyChangeListener("backward", this);
		nav.addPropertyChangeListener("enabled", this);
	}

	public void actionPerformed(ActionEvent e) {
		nav.backward();
	}

	public void setEnabled(boolean enabled) {
		// override: enable controlled elsewhere
	}

	public void propertyChange(PropertyChangeEvent e) {
		// Skipped during a load so a navigation change cannot re-enable the action mid-load.
		// loadFinished recomputes the state afterwards.
		if (!loading)
			super.setEnabled(nav.canGoBackward() && nav.isEnabled());
	}

	public void loadStarted(CanvasLoadEvent e) {
		loading = true;
		super.setEnabled(false);
	}

	public void loading(CanvasLoadEvent e) {
	}

	public void loadFinished(CanvasLoadEvent e) {
		loading = false;
		super.setEnabled(nav.canGoBackward() && nav.isEnabled());
	}
}
