/*
 * Base for the pages shown inside a ColorChooser. installChooserPanel binds the page to one
 * chooser, builds and fills its controls, then follows that chooser's color model.
 * uninstallChooserPanel stops following the model and unbinds the page. Model changes refresh the
 * page only while it is on screen, and other changes just set the dirty flag.
 */
package com.caltavel.ui.colorchooser;

import javax.swing.Icon;
import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public abstract class ColorChooserPanel extends JPanel {
	private ChangeListener colorListener;
	private ColorChooser chooser;	
	/**
	 * Set by ModelListener when a change arrives while the panel is not showing, and cleared after
	 * a refresh.
	 */
	private boolean dirty = true;
	
	protected abstract void buildChooser();
	
	public abstract void updateChooser();
	
	public abstract String getDisplayName();
	
	public abstract Icon getToolbarIcon();

	public void uninstallChooserPanel(ColorChooser chooser) {
		getColorSelectionModel().removeChangeListener(colorListener);
		this.chooser = null;
	}

	public void installChooserPanel(ColorChooser chooser) {
		// A panel can be bound to only one chooser at a time, so it must be uninstalled before it
		// is installed again.
		if (this.chooser != null) {
			throw new RuntimeException("This chooser panel is already installed");
		}
		
		this.chooser = chooser;
		buildChooser();
		updateChooser();

		colorListener = new ModelListener();
		getColorSelectionModel().addChangeListener(colorListener);
	}
	
	/**
	 * Throws NullPointerException if called while no chooser is installed.
	 */
	public ColorModel getColorSelectionModel() {
		return chooser.getColorSelectionModel();
	}	
	

	class ModelListener implements ChangeListener {
		
		public void stateChanged(ChangeEvent e) {
			// A hidden panel skips the refresh and is only marked dirty.
			if (ColorChooserPanel.this.isShowing()) {
				updateChooser();	
				dirty = false;
			} else {
				dirty = true;
			}
		}
	}	
}
