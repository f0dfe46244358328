/*
 * Opens a shared ColorChooser for the swatch button that fired the action and pushes chosen colors
 * back through the abstract setColor(). Subclasses read isSilent() to tell a plain model change,
 * where it is true, from an explicit commit, where it is false. Commits come from setColor(Color),
 * from update, and from window closing or focus loss when isDirty is set. actionPerformed commits
 * any pending change before switching to the new button, seeds the model from that button's swatch
 * and shows the dialog.
 */
package com.caltavel.ui.colorchooser;

import com.caltavel.ui.swing.KColorSwatchIcon;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public abstract class ColorChooserController extends AbstractAction {
	protected KColorSwatchIcon icon;
	protected JComponent component;
	protected String action;
	protected ColorChooser colorChooser;
	/**
	 * True except inside an explicit commit; each place that sets it to false sets it back to true
	 * afterwards.
	 */
	protected boolean isSilent = true;
	protected boolean isDirty;
	
	/**
	 * Must run before actionPerformed or setColor, which both use colorChooser. Each call adds a
	 * new pair of listeners, so giving the same chooser twice makes setColor() run twice per model
	 * change.
	 */
	public void setColorChooser(ColorChooser newColorChooser) {
		colorChooser = newColorChooser;
		if (colorChooser != null) {
			colorChooser.getColorSelectionModel().addChangeListener(new ColorChangeListener());
			colorChooser.addWindowListener(new ColorChooserWindowListener());
		}
	}
	
	public void setComponent(JComponent newComponent) {
		component = newComponent;
	}
	
	public void setAction(String newAction) {
		action = newAction;
	}
	
	public void setColorSwatchIcon(KColorSwatchIcon newIcon) {
		icon = newIcon;
	}
	
	public void actionPerformed(ActionEvent event) {
		update();
		// The event source must be an AbstractButton whose icon is a KColorSwatchIcon, or a cast
		// throws ClassCastException.
		setAction(event.getActionCommand());
		AbstractButton button = (AbstractButton) event.getSource();
		setComponent(button);
		KColorSwatchIcon icon = (KColorSwatchIcon) button.getIcon();
		setColorSwatchIcon(icon);
		// A swatch with no color leaves the model at its last color.
		if (icon.getIconColor() != null) {
			colorChooser.getColorSelectionModel().setColor(icon.getIconColor());
		}
		colorChooser.show();
	}
	
	/**
	 * isSilent keeps the caller's value only while the model is updated, so a setColor() call made
	 * from the model's change listener during that update sees it. It is reset to true afterwards.
	 */
	public void setColor(Color newColor, boolean isSilent) {
		this.isSilent = isSilent;
		colorChooser.getColorSelectionModel().setColor(newColor);
		this.isSilent = true;
	}
	
	public void setColor(Color newColor) {
		setColor(newColor, false);
	}
	
	public boolean isSilent() {
		return isSilent;
	}

	protected abstract void setColor();
	
	public void update() {
		if (isDirty) {
			isSilent = false;
			setColor();
			isSilent = true;
		}
	}
	
	class ColorChangeListener implements ChangeListener {
		public void stateChanged(ChangeEvent event) {
			setColor();
		}
	}

	class ColorChooserWindowListener extends WindowAdapter {
		public void windowClosing(WindowEvent e) {
			if (isDirty) {
				isSilent = false;
				setColor();
				isSilent = true;
			}
		}
	}

	class ColorChooserWindowFocusListener extends FocusAdapter {
		/**
		 * Unlike update and windowClosing, this commits without checking isDirty.
		 */
		public void focusLost(FocusEvent event) {
			isSilent = false;
			setColor();
			isSilent = true;
		}
	}
}
