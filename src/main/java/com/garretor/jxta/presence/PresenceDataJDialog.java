/*
 * Shows a form that edits one PresenceData record through seven text fields: setData copies the
 * record's values into the fields, and getData writes the trimmed field text back into that same
 * object and returns it. OK closes the dialog only when the trimmed email text has at least six
 * characters, and sets ok to true first. Cancel sets ok to false and hides the dialog. A caller
 * shows the dialog, then reads isOk() to choose whether to use getData(); getData needs a record
 * from setData or the two-argument data constructor first.
 */
package com.garretor.jxta.presence;

import java.awt.Frame;
import java.awt.Toolkit;

import javax.swing.JDialog;

public class PresenceDataJDialog extends JDialog {

	/**
	 * The record last passed to setData; getData changes this same instance in place rather than
	 * building a new one.
	 */
	PresenceData data;
	/**
	 * Starts false; set true only by an accepted OK and false by Cancel. Closing the window leaves
	 * it as it was.
	 */
	private boolean ok;

	/**
	 * Always modal. initComponents must run before setData, because setData writes into text
	 * fields that initComponents creates.
	 */
	public PresenceDataJDialog(Frame parent, PresenceData dd) {
		super(parent, true);
		initComponents();
		setData(dd);
	}
	
	/** Creates the dialog without any presence data */
	public PresenceDataJDialog(Frame parent, boolean modal) {
		super(parent, modal);
		initComponents();
	}

	/**
	 * Throws NullPointerException if no record was ever set, as after the (Frame, boolean)
	 * constructor. Each value is trimmed, so "  Paris " is stored as "Paris".
	 */
	public PresenceData getData() {
		data.setCity(cityTextField.getText().trim());
		data.setCountry(countryTextField.getText().trim());
		data.setEmail(emailTextField.getText().trim());
		data.setOther(otherTextField.getText().trim());
		data.setState(stateTextField.getText().trim());
		data.setName(userNameTextField.getText().trim());
		data.setZip(zipTextField.getText().trim());
		return data;
	}

	/**
	 * dd must not be null. Values go into the fields untrimmed; trimming happens only on the way
	 * back out in getData.
	 */
	public void setData(PresenceData dd) {
		data = dd;
		cityTextField.setText(dd.getCity());
		countryTextField.setText(dd.getCountry());
		emailTextField.setText(dd.getEmail());
		otherTextField.setText(dd.getOther());
		stateTextField.setText(dd.getState());
		userNameTextField.setText(dd.getName());
		zipTextField.setText(dd.getZip());
	}

	/** Builds the form's components and lays them out. */
	private void initComponents() {
		listPanel = new javax.swing.JPanel();
		okButton = new javax.swing.JButton();
		cancelButton = new javax.swing.JButton();
		detailPanel = new javax.swing.JPanel();
		jPanel3 = new javax.swing.JPanel();
		userNameTextField = new javax.swing.JTextField();
		jPanel4 = new javax.swing.JPanel();
		emailTextField = new javax.swing.JTextField();
		jPanel5 = new javax.swing.JPanel();
		otherTextField = new javax.swing.JTextField();
		jPanel6 = new javax.swing.JPanel();
		cityTextField = new javax.swing.JTextField();
		jPanel7 = new javax.swing.JPanel();
		stateTextField = new javax.swing.JTextField();
		jPanel8 = new javax.swing.JPanel();
		countryTextField = new javax.swing.JTextField();
		jPanel9 = new javax.swing.JPanel();
		zipTextField = new javax.swing.JTextField();

		// Closing through the window frame disposes the dialog without calling either button
		// handler, so ok keeps its previous value.
		setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
		okButton.setLabel("OK");
		okButton.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				okButtonActionPerformed(evt);
			}
		});

		listPanel.add(okButton);

		cancelButton.setLabel("Cancel");
		cancelButton.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				cancelButtonActionPerformed(evt);
			}
		});

		listPanel.add(cancelButton);

		getContentPane().add(listPanel, java.awt.BorderLayout.SOUTH);

		// Seven titled panels fill the 4 by 2 grid in the order added (user name, email, other,
		// city, state, country, zip), leaving the last cell empty.
		detailPanel.setLayout(new java.awt.GridLayout(4, 2));

		// Each field sits centred with 5 pixels of horizontal and 10 of vertical gap; the titled
		// border is drawn around this panel.
		jPanel3.setLayout(new java.awt.FlowLayout(java.awt.FlowLayout.CENTER, 5, 10));

		jPanel3.setBorder(new javax.swing.border.TitledBorder("User Name"));
		// FlowLayout sizes a child by its preferred size, which here comes from the 25 columns
		// rather than the minimum and maximum sizes set next.
		userNameTextField.setColumns(25);
		userNameTextField.setMaximumSize(new java.awt.Dimension(308, 22));
		userNameTextField.setMinimumSize(new java.awt.Dimension(308, 22));
		jPanel3.add(userNameTextField);

		detailPanel.add(jPanel3);

		jPanel4.setLayout(new java.awt.FlowLayout(java.awt.FlowLayout.CENTER, 5, 10));

		jPanel4.setBorder(new javax.swing.border.TitledBorder("Email"));
		emailTextField.setColumns(25);
		emailTextField.setMaximumSize(new java.awt.Dimension(308, 22));
		emailTextField.setMinimumSize(new java.awt.Dimension(308, 22));
		jPanel4.add(emailTextField);

		detailPanel.add(jPanel4);

		jPanel5.setLayout(new java.awt.FlowLayout(java.awt.FlowLayout.CENTER, 5, 10));

		jPanel5.setBorder(new javax.swing.border.TitledBorder("Other Information"));
		otherTextField.setColumns(25);
		otherTextField.setMaximumSize(new java.awt.Dimension(308, 22));
		otherTextField.setMinimumSize(new java.awt.Dimension(308, 22));
		jPanel5.add(otherTextField);

		detailPanel.add(jPanel5);

		jPanel6.setLayout(new java.awt.FlowLayout(java.awt.FlowLayout.CENTER, 5, 10));

		jPanel6.setBorder(new javax.swing.border.TitledBorder("City"));
		cityTextField.setColumns(25);
		cityTextField.setMaximumSize(new java.awt.Dimension(308, 22));
		cityTextField.setMinimumSize(new java.awt.Dimension(308, 22));
		jPanel6.add(cityTextField);

		detailPanel.add(jPanel6);

		jPanel7.setLayout(new java.awt.FlowLayout(java.awt.FlowLayout.CENTER, 5, 10));

		jPanel7.setBorder(new javax.swing.border.TitledBorder("State/Provence"));
		stateTextField.setColumns(25);
		stateTextField.setMaximumSize(new java.awt.Dimension(308, 22));
		stateTextField.setMinimumSize(new java.awt.Dimension(308, 22));
		jPanel7.add(stateTextField);

		detailPanel.add(jPanel7);

		jPanel8.setLayout(new java.awt.FlowLayout(java.awt.FlowLayout.CENTER, 5, 10));

		jPanel8.setBorder(new javax.swing.border.TitledBorder("Country"));
		countryTextField.setColumns(25);
		countryTextField.setMaximumSize(new java.awt.Dimension(308, 22));
		countryTextField.setMinimumSize(new java.awt.Dimension(308, 22));
		jPanel8.add(countryTextField);

		detailPanel.add(jPanel8);

		jPanel9.setLayout(new java.awt.FlowLayout(java.awt.FlowLayout.CENTER, 5, 10));

		jPanel9.setBorder(new javax.swing.border.TitledBorder("Zip or Postal Code"));
		zipTextField.setColumns(25);
		zipTextField.setMaximumSize(new java.awt.Dimension(308, 22));
		zipTextField.setMinimumSize(new java.awt.Dimension(308, 22));
		jPanel9.add(zipTextField);

		detailPanel.add(jPanel9);

		getContentPane().add(detailPanel, java.awt.BorderLayout.CENTER);

		// Sizes the dialog to the preferred sizes of the grid and button row.
		pack();
	}

	private void cancelButtonActionPerformed(java.awt.event.ActionEvent evt) {
		setOk(false);
		setVisible(false);
	}

	private void okButtonActionPerformed(java.awt.event.ActionEvent evt) {
		if ( emailTextField.getText().trim().length() >= 6) {
			setOk(true);
			setVisible(false);
		} else {
			System.out.println("Invalid email address='"+emailTextField.getText().trim()+"'");
			(Toolkit.getDefaultToolkit()).beep();
		}
	}
	  
	/**
	 * Opens an empty dialog on the event thread; with no record set, getData would fail here.
	 */
	public static void main(String args[]) {
		java.awt.EventQueue.invokeLater(new Runnable() {
			public void run() {
				new PresenceDataJDialog(new javax.swing.JFrame(), true).setVisible(true);
			}
		});
	}
	
	private javax.swing.JButton cancelButton;
	private javax.swing.JTextField cityTextField;
	private javax.swing.JTextField countryTextField;
	private javax.swing.JPanel detailPanel;
	private javax.swing.JTextField emailTextField;
	private javax.swing.JPanel jPanel3;
	private javax.swing.JPanel jPanel4;
	private javax.swing.JPanel jPanel5;
	private javax.swing.JPanel jPanel6;
	private javax.swing.JPanel jPanel7;
	private javax.swing.JPanel jPanel8;
	private javax.swing.JPanel jPanel9;
	private javax.swing.JPanel listPanel;
	private javax.swing.JButton okButton;
	private javax.swing.JTextField otherTextField;
	private javax.swing.JTextField stateTextField;
	private javax.swing.JTextField userNameTextField;
	private javax.swing.JTextField zipTextField;

	public boolean isOk() {
		return ok;
	}

	public void setOk(boolean ok) {
		this.ok = ok;
	}

}
