/*
 * Swing panel that edits two certificate stores, a client keystore and a server truststore, each
 * shown as a path chooser plus a text field. The constructor builds the widgets and fills them
 * from the AppContext singleton. saveSettings writes the same four values back, so the panel keeps
 * no state beyond its widgets, and the caller decides when to save.
 */
package com.fenvedex;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.TitledBorder;

/**
 * Keystore settings component.
 */
public class KeystoreSettingsPanel extends JPanel{

	/**
	 * Holds the keystore password text, which is read from and written to AppContext's db name
	 * property.
	 */
	JTextField keystorePasswordField;
	/**
	 * Holds the truststore password text, which maps to AppContext's secondary name property.
	 */
	JTextField truststorePasswordField;
	PathPanel keystorePathField;
	PathPanel truststorePathField;

	/** Creates new KeystoreSettingsPanel */
	public KeystoreSettingsPanel() {
		// Must run first: the four fields stay null until initComponents creates them.
		initComponents();
		AppContext instance = AppContext.getInstance();
		keystorePathField.setTitle("Keystore Path:");
		keystorePathField.setFilter(null);
		// The keystore pair maps to getDbPath and getDbName, the truststore pair to
		// getSecondaryPath and getSecondaryName; saveSettings uses the same mapping in reverse.
		keystorePathField.setPath(instance.getDbPath());
		keystorePasswordField.setText(instance.getDbName());
		truststorePathField.setTitle("Truststore Path:");
		truststorePathField.setFilter(null);
		truststorePathField.setPath(instance.getSecondaryPath());
		truststorePasswordField.setText(instance.getSecondaryName());
	}
	
	/**
	 * Saves the settings in the class <code>Formatter</code>
	 */
	void saveSettings() {
		// Copies the current widget contents into AppContext without checks, overwriting earlier
		// values even when a field is empty.
		AppContext instance = AppContext.getInstance();
		instance.setDbPath(keystorePathField.getPath());
		instance.setDbName(keystorePasswordField.getText());
		instance.setSecondaryPath(truststorePathField.getPath());
		instance.setSecondaryName(truststorePasswordField.getText());
	}

	private void initComponents() {
		JPanel keystorePanel = new JPanel();
		keystorePathField = new PathPanel();
		JLabel keystoreLabel = new JLabel();
		keystorePasswordField = new JTextField();
		JPanel truststorePanel = new JPanel();
		truststorePathField = new PathPanel();
		JLabel truststoreLabel = new JLabel();
		truststorePasswordField = new JTextField();
		GridBagConstraints gridBagConstraints;

		// The outer grid is one column: the keystore section sits above the truststore section.
		setLayout(new GridBagLayout());

		keystorePanel.setLayout(new GridBagLayout());

		keystorePanel.setBorder(new TitledBorder("Client Keystore"));
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 0;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.insets = new Insets(8, 8, 8, 8);
		keystorePanel.add(keystorePathField, gridBagConstraints);

		keystoreLabel.setText("Keystore Password:");
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 1;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.insets = new Insets(0, 8, 2, 8);
		gridBagConstraints.anchor = GridBagConstraints.WEST;
		keystorePanel.add(keystoreLabel, gridBagConstraints);

		// Width 4 is only a size hint: fill HORIZONTAL with weightx 1.0 stretches the field across
		// its cell, while 22 sets its preferred height.
		keystorePasswordField.setPreferredSize(new Dimension(4, 22));
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 2;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.insets = new Insets(0, 8, 8, 8);
		gridBagConstraints.weightx = 1.0;
		keystorePanel.add(keystorePasswordField, gridBagConstraints);

		// gridx and gridy stay RELATIVE here, which places this first component at row 0, column
		// 0.
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.insets = new Insets(8, 8, 0, 8);
		gridBagConstraints.weightx = 1.0;
		add(keystorePanel, gridBagConstraints);

		truststorePanel.setLayout(new GridBagLayout());

		truststorePanel.setBorder(new TitledBorder("Server Truststore"));
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 0;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.insets = new Insets(8, 8, 8, 8);
		truststorePanel.add(truststorePathField, gridBagConstraints);

		truststoreLabel.setText("Truststore Password:");
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 1;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.insets = new Insets(8, 8, 2, 8);
		gridBagConstraints.anchor = GridBagConstraints.NORTH;
		truststorePanel.add(truststoreLabel, gridBagConstraints);

		truststorePasswordField.setPreferredSize(new Dimension(4, 22));
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 2;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.insets = new Insets(0, 8, 8, 8);
		gridBagConstraints.anchor = GridBagConstraints.NORTH;
		gridBagConstraints.weightx = 1.0;
		// weighty 1.0 hands extra vertical space to this row, and anchor NORTH keeps the field at
		// the top of its cell.
		gridBagConstraints.weighty = 1.0;
		truststorePanel.add(truststorePasswordField, gridBagConstraints);

		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 1;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.insets = new Insets(12, 8, 8, 8);
		gridBagConstraints.anchor = GridBagConstraints.NORTH;
		gridBagConstraints.weightx = 1.0;
		// The same weighty on the truststore section gives it all spare height of the outer panel,
		// and NORTH keeps both sections packed at the top when the window grows.
		gridBagConstraints.weighty = 1.0;
		add(truststorePanel, gridBagConstraints);
	}
}
