/*
 * Builds a title bar for a KTitledPanel: a BorderLayout panel at the panel's north edge, with
 * west, center and east slots that each hold one component. installUI creates the bar, puts a
 * caption label built from the panel's title, font and foreground in the center slot, then
 * registers a property listener that copies later title, font and foreground changes onto the
 * center component. uninstallUI removes the listener and the bar and clears every reference.
 * Subclasses shape the bar through createTopPanel.
 */
package com.caltavel.ui.laf;

import com.caltavel.ui.KTitledPanel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Font;
import java.awt.Graphics;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.text.JTextComponent;

public abstract class BasicTitledPanelUI extends TitledPanelUI{

	/**
	 * Set by installUI and cleared by uninstallUI; the other methods assume it is non-null.
	 */
	protected KTitledPanel titledPanel;
	protected PropertyChangeListener titleChangeListener;

	protected JPanel topPanel;

	protected JComponent left, right, center;

	/**
	 * The code requires a KTitledPanel; the order matters because topPanel must exist before
	 * addCenterComponent adds to it and before the listener can reach center.
	 */
	public void installUI(JComponent c){
		if (c instanceof KTitledPanel){
			titledPanel = (KTitledPanel)c;
		}

		topPanel = createAndConfigureTopPanel(titledPanel);

		titledPanel.setLayout(new BorderLayout());
		titledPanel.add(topPanel, BorderLayout.NORTH);
	
		addCenterComponent(createAndConfigureCaption(titledPanel));
		
		installListeners(titledPanel);
	}

	/**
	 * Changes the panel's own font and foreground, which the installed listener then copies to the
	 * center component; a null color falls back to blue.
	 */
	protected void setLabelFont(String name, int style, int size, Color color){
		titledPanel.setFont(new Font(name, style, size));
		titledPanel.setForeground(color != null ? color : Color.blue);
	}

	/**
	 * Whatever createTopPanel returns gets a BorderLayout here, replacing any layout a subclass
	 * set, because the add methods rely on its WEST, CENTER and EAST regions.
	 */
	protected JPanel createAndConfigureTopPanel(KTitledPanel titledPanel){
		JPanel topPanel = createTopPanel(titledPanel);
		topPanel.setLayout(new BorderLayout());
		return topPanel;
	}
	
	/**
	 * Captures the title, font and foreground as they are at install time; later changes arrive
	 * through the listener.
	 */
	protected JLabel createAndConfigureCaption(KTitledPanel titledPanel){
		JLabel captionLabel = new JLabel(titledPanel.getTitle());
		captionLabel.setFont(titledPanel.getFont());
		captionLabel.setForeground(titledPanel.getForeground());
		return captionLabel; 	
	}

	/**
	 * Relies on installUI having run on this delegate; the listener must be removed before
	 * titledPanel is cleared, since uninstallListeners reads that field.
	 */
	public void uninstallUI(JComponent c){
		if (c instanceof KTitledPanel){

		}
		uninstallListeners(titledPanel);
		topPanel.removeAll();
		titledPanel.remove(topPanel);
		topPanel = null;
		titledPanel = null;
		left = null;
		right = null;
		center = null;
	}

	protected void installListeners(JComponent c){
		titleChangeListener = new PropertyChangeListener(){
			public void propertyChange(PropertyChangeEvent e) {
				// Events that arrive while no center component is set are dropped.
				if (center == null) return;
				if (e.getPropertyName().equals("title")){
					// Only a JLabel or text component in the center shows the title; any other
					// component type ignores title changes.
					if (center instanceof JLabel)
						((JLabel)center).setText((String)e.getNewValue());
					else if (center instanceof JTextComponent)
						((JTextComponent)center).setText((String)e.getNewValue());
				} else if (e.getPropertyName().equals("foreground")) {
					center.setForeground((Color)e.getNewValue());
				} else if (e.getPropertyName().equals("font")){
					center.setFont((Font)e.getNewValue());
				}


			}
		};

		// Registered for every property name; the handler filters by name itself.
		c.addPropertyChangeListener(titleChangeListener);
	}

	/**
	 * Uses the titledPanel field, not the argument, so it must run before that field is cleared.
	 */
	protected void uninstallListeners(KTitledPanel panel){
		titledPanel.removePropertyChangeListener(titleChangeListener);
	}

	public void paint(Graphics g, JComponent c){
		super.paint(g,c);
	}

	/**
	 * The previous component in the slot is removed before the new one is added, and null just
	 * empties the slot; replacing center also changes which component the listener updates.
	 */
	public void addCenterComponent(JComponent component){
		if (center != null){
			topPanel.remove(center);
		}
		center = component;
		if (center != null){
			topPanel.add(component, BorderLayout.CENTER);
		}
	}

	/**
	 * Same replace-or-clear rule as addCenterComponent, for the EAST slot.
	 */
	public  void addRightComponent(JComponent component){
		if (right != null){
			topPanel.remove(right);
		}
		right = component;
		if (right != null){
			topPanel.add(component, BorderLayout.EAST);
		}
	}

	/**
	 * Same replace-or-clear rule, for the WEST slot.
	 */
	public void addLeftComponent(JComponent component){
		if (left != null){
			topPanel.remove(left);
		}
		left = component;
		if (left != null){
			topPanel.add(component, BorderLayout.WEST);
		}
	}

	/**
	 * Returns null before installUI or after uninstallUI.
	 */
	public Container getTitleBar(){
		return topPanel;
	}

	protected JPanel createTopPanel(KTitledPanel pane){
		return new JPanel();
	}


}
