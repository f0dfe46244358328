/*
 * Swing delegate for a properties pane that stacks one row per property key in a vertical flow
 * layout. After the initial rows are built it listens for "addProperty" and "removeProperty"
 * property changes to add or remove rows later. Here addComponent returns null and adds nothing,
 * and updateView is empty; both are protected hooks that subclasses can override. The helper
 * factories build 12-point labels, buttons, text areas and labelled PropertyComponent rows for
 * those hooks. The listener relies on the propertiesPane field that installUI sets.
 */
package com.caltavel.ui.laf;

import com.caltavel.ui.KPropertiesPane;
import com.caltavel.ui.VerticalFlowLayout;
import com.caltavel.ui.swing.KBasicPanelUI;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Insets;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.SpringLayout;
import javax.swing.SwingConstants;

public class PropertiesPaneUI extends KBasicPanelUI {
	/**
	 * Kept so removeListeners can detach the same listener object that installListeners attached.
	 */
	private PropertyChangeListener propertyChangeController;
	protected KPropertiesPane propertiesPane;

	public void installUI(JComponent c) {
		super.installUI(c);

		propertiesPane = (KPropertiesPane) c;
		propertiesPane.setLayout(new VerticalFlowLayout());

		List propertyKeys = propertiesPane.getPropertyKeys();
		// Each key is cast to String, so any other type in the list throws ClassCastException; the
		// row that addComponent returns is not used here.
		for (int i = 0; i < propertyKeys.size(); i++) {
			System.out.println("ADD COMPONENT");
			addComponent((String) propertyKeys.get(i));
		}

		installListeners(c);
	}

	public void uninstallUI(JComponent c) {
		super.uninstallUI(c);
		removeListeners(c);
	}

	protected void installListeners(JComponent c) {
		propertyChangeController = new PropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent e) {
				String propertyName = e.getPropertyName();
				// The event's new value carries the property key. "addProperty" builds a row and
				// refreshes the view, while "removeProperty" passes the key to the pane's
				// remove(String). Any other property name is ignored.
				if (propertyName.equals("addProperty")){
					addComponent((String) e.getNewValue());
					updateView();
				} else if (propertyName.equals("removeProperty")){
					propertiesPane.remove((String) e.getNewValue());
				}
			}
		};

		c.addPropertyChangeListener(propertyChangeController);
	}

	protected void removeListeners(JComponent c) {
		c.removePropertyChangeListener(propertyChangeController);
	}

	public void paint(Graphics g, JComponent c) {
		super.paint(g, c);
	}

	protected void updateView(){}

	protected Component addComponent(String propertyKey){
		return null;
	}

	/**
	 * Builds a flat button: 12-point, left-aligned, transparent, with a 3-pixel left inset and the
	 * "Button.plainButton" client property set. An icon, when given, is placed to the right of the
	 * text.
	 */
	protected JButton createPlainButton(String text, Icon icon, String actionCmd) {
		JButton button = new JButton(text);
		setComponentsFont(button, null, -1, 12);
		button.putClientProperty("Button.plainButton", "true");
		button.setHorizontalAlignment(SwingConstants.LEFT);
		button.setOpaque(false);
		button.setActionCommand(actionCmd);
		button.setBorder(BorderFactory.createEmptyBorder(0,3,0,0));
		if (icon != null) {
			button.setIcon(icon);
			button.setHorizontalTextPosition(JLabel.LEFT);
		}
		return button;
	}

	protected JLabel createLabel(String text, Icon icon) {
		return createLabel(text, icon, SwingConstants.LEFT);
	}
	
	protected JLabel createLabel(String text, Icon icon, int hAlignment) {
		JLabel label = new JLabel(text, hAlignment);
		setComponentsFont(label, null, -1, 12);
		label.setOpaque(false);
		label.setBorder(BorderFactory.createEmptyBorder(0,0,0,0));

		if (icon != null) {
			label.setIcon(icon);
			label.setHorizontalTextPosition(JLabel.LEFT);
		}
		return label;
	}

	/**
	 * Builds a read-only, transparent text area three rows tall that wraps at word boundaries and
	 * has no margin or border.
	 */
	protected JTextArea createTextArea(String text) {
		JTextArea textArea = new JTextArea(text);
		textArea.setRows(3);
		setComponentsFont(textArea, null, -1, 12);
		textArea.setOpaque(false);
		textArea.setEditable(false);
		textArea.setMargin(new Insets(0,0,0,0));
		textArea.setBorder(BorderFactory.createEmptyBorder(0,0,0,0));
		textArea.setLineWrap(true);
		textArea.setWrapStyleWord(true);
		return textArea;
	}

	/**
	 * A null name, a negative style or a size of zero or less keeps that part of the component's
	 * current font, so that font is read for each part that is kept. For example, (null, -1, 12)
	 * keeps the family and style and sets the size to 12.
	 */
	protected void setComponentsFont(Component c, String name, int style, int size) {
		c.setFont(new Font(name == null ? c.getFont().getName() : name,
				(style < 0) ? c.getFont().getStyle() : style,
						(size <= 0) ? c.getFont().getSize() : size));
	}

	protected JComponent createPropertyComponent(String name, Component component, int indent, int height) {
		return new PropertyComponent(name, component, indent, height);
	}

	protected JComponent createPropertyComponent(String name, Component component, int indent) {
		return new PropertyComponent(name, component, indent, 20);
	}
	
	protected JComponent createPropertyComponent(String name, Component component) {
		// Defaults to an indent of 85 and a row height of 20.
		return createPropertyComponent(name, component, 85, 20);
	}

	/**
	 * One row: the name in a right-aligned label whose right edge is 125 pixels from the row's
	 * left edge, and the component 5 pixels to its right. Both sit 2 pixels below the top, and the
	 * row's preferred size is 415 pixels wide by the given height.
	 */
	class PropertyComponent extends JPanel {
		protected String name;
		protected Component component;

		public PropertyComponent(String name, Component component, int indent, int height) {
			this.name = name;
			this.component = component;

			setOpaque(false);
			SpringLayout layout = new SpringLayout();
			setLayout(layout);

			JLabel label = new JLabel(name, JLabel.RIGHT);
			setComponentsFont(label, null, -1, 12);
			label.setVerticalTextPosition(JLabel.TOP);
			add(label);
			add(component);
			setPreferredSize(new Dimension(415, height));

			layout.putConstraint(SpringLayout.EAST, label, 125, SpringLayout.WEST, this);
			layout.putConstraint(SpringLayout.NORTH, label, 2, SpringLayout.NORTH, this);

			layout.putConstraint(SpringLayout.WEST, component, 5, SpringLayout.EAST, label);
			layout.putConstraint(SpringLayout.NORTH, component, 2, SpringLayout.NORTH, this);
			layout.putConstraint(SpringLayout.EAST, this, 5, SpringLayout.EAST, component);
		}

		/**
		 * Enabling or disabling the row applies to the wrapped component as well as the panel; the
		 * label is not changed.
		 */
		public void setEnabled(boolean enabled){
			component.setEnabled(enabled);
			super.setEnabled(enabled);
		}
	}
}
