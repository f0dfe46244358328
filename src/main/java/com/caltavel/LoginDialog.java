/*
 * Modal dialog that shows a message with an icon and asks for a name and/or a password, with an
 * auto-login check box alongside the password field. A null label leaves that field out, and its
 * getter then returns an empty name, a null password or false. The Login button is also the Enter
 * default; it runs checkForm and closes the dialog only when the check passes, clearing the
 * canceled flag. Cancel and the window's close button dispose the dialog with canceled still true.
 * checkName and checkPassword accept everything and are protected, so a subclass can override
 * them.
 */
package com.caltavel;

import com.caltavel.ui.HorizontalFlowLayout;
import com.caltavel.ui.VerticalFlowLayout;
import com.caltavel.ui.util.Resources;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.WindowConstants;

public class LoginDialog extends JDialog implements ActionListener {
	
	/**
	 * Starts true and is cleared only by a passing Login, so any other way of closing reports the
	 * dialog as canceled.
	 */
	private boolean canceled = true;

	private JTextField nameTxtFld;
	private JPasswordField passwordTxtFld;
	private JCheckBox autoLoginCkBox;
	private JButton cancelButton;
	private JButton finishedButton;
	
	public LoginDialog(String nameFldLabel, String nameFldValue, String passFldLabel, 
			String loginCkBoxLabel, String msg, String title) 	{
		
		JPanel contentPane = new JPanel();
		contentPane.setLayout(new VerticalFlowLayout());
		contentPane.setBorder(BorderFactory.createEmptyBorder(15, 15, 15, 15));
		
		contentPane.add(createMessagePanel(msg));
		contentPane.add(Box.createVerticalStrut(0));

		if (nameFldLabel != null)	{
			nameTxtFld = new JTextField(25);
			contentPane.add(createEntryPanel(nameFldLabel, nameTxtFld));
			// The initial name is applied only when a name field exists.
			nameTxtFld.setText(nameFldValue);
		}
		if (passFldLabel != null)	{
			passwordTxtFld = new JPasswordField(25);
			contentPane.add(createEntryPanel(passFldLabel, passwordTxtFld));
			// Created only together with the password field, so getAutoLogin reports false when no
			// password was requested; the box starts checked.
			autoLoginCkBox = new JCheckBox(loginCkBoxLabel);
			autoLoginCkBox.setSelected(true);
			contentPane.add(autoLoginCkBox);
		}
		contentPane.add(Box.createVerticalStrut(15));

		JPanel buttonPanel = new JPanel(new HorizontalFlowLayout(4));
		
		cancelButton = new JButton("Cancel");
		cancelButton.setActionCommand("cancel");
		cancelButton.addActionListener(this);

		finishedButton = new JButton("Login");
		finishedButton.setActionCommand("login");
		finishedButton.addActionListener(this);
		
		buttonPanel.add(cancelButton);
		buttonPanel.add(finishedButton);

		contentPane.add(buttonPanel);

		contentPane.setSize(new Dimension(200, 125));
		setContentPane(contentPane);

		// pack sizes the dialog from the children's preferred sizes, so it must follow the last
		// add; setLocationRelativeTo(null) then centres the packed dialog on screen.
		pack();
		
		setLocationRelativeTo(null);
		setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
		setTitle(title);
		// Because the dialog is modal, setVisible(true) blocks the caller until it is disposed,
		// after which canceled and the getters can be read.
		setModal(true);

		// Sets the enter-pressed action on the buttons.
		getRootPane().setDefaultButton(finishedButton);
		// Sets the default focused component.
		if ((nameTxtFld != null) && (nameFldValue == null)) {
			// Focus goes to the name field only when that field exists and no name was supplied;
			// otherwise it goes to the password field if there is one.
			nameTxtFld.grabFocus();
		} else if (passwordTxtFld != null) {
			passwordTxtFld.grabFocus();
		}		
	}
	
	public boolean canceled() {
		return canceled;
	}

	/**
	 * Overrides Component.getName, so for this dialog it returns the entered name, or "" without a
	 * name field, instead of the component name.
	 */
	public String getName() {
		return nameTxtFld == null ? "" : nameTxtFld.getText();
	}

	/**
	 * Returns the field's char array unchanged, or null when no password field was created.
	 */
	public char[] getPassword()	{
		return passwordTxtFld == null ? null : passwordTxtFld.getPassword();
	}

	public boolean getAutoLogin()	{
		return autoLoginCkBox == null ? false : autoLoginCkBox.isSelected();	
	}
	
	/**
	 * Checks the name and then the password, stopping at the first failure. Focus moves to the
	 * failing field and the dialog stays open.
	 */
	protected boolean checkForm() 	{
		if (nameTxtFld != null) {
			if (!checkName(nameTxtFld.getText())) {
				nameTxtFld.grabFocus();	
				return false;
			}
		}
		if (passwordTxtFld != null) {
			if (!checkPassword(passwordTxtFld.getPassword())) {
				passwordTxtFld.grabFocus();	
				return false;
			}
		}
		return true;
	}

	protected boolean checkName(String name)	{
		return true;
	}
	
	protected boolean checkPassword(char[] password)	{
		return true;
	}
	
	public void actionPerformed(ActionEvent e) {
		String cmd = e.getActionCommand();
		if (cmd.equals("cancel")) {
			dispose();
		}
		else if (cmd.equals("login")) {
			if (checkForm()) {
				canceled = false;
				dispose();
			}
		}
	}

	protected JPanel createEntryPanel(String label, JTextField field)	{
		JPanel panel = new JPanel(new BorderLayout());
		panel.setBorder(BorderFactory.createEmptyBorder(5, 0, 5, 0));
		
		JLabel lbl = new JLabel(label);
		// A fixed 75-pixel preferred width lines up the labels across entry panels; BorderLayout
		// stretches the height to the row.
		lbl.setPreferredSize(new Dimension(75, 0));
		lbl.setFont(new Font(lbl.getFont().getName(), Font.PLAIN, 12));
		panel.add(lbl, BorderLayout.WEST);
		panel.add(field, BorderLayout.CENTER);
		return panel;
	}

	protected JPanel createMessagePanel(String msg)	{
		JPanel panel = new JPanel(new BorderLayout());
		panel.setBorder(BorderFactory.createEmptyBorder(5, 0, 5, 0));
		
		JLabel flowerLbl = new JLabel(Resources.getInstance().getIconResource("caltavel.gif"));
		flowerLbl.setVerticalAlignment(SwingConstants.TOP);
		panel.add(flowerLbl, BorderLayout.WEST);

		// A non-editable, non-focusable, transparent text area with word wrapping shows multi-line
		// messages on the panel's background.
		JTextArea msgText = new JTextArea(msg);
		msgText.setFocusable(false);
		msgText.setAlignmentY(0.5f);
		msgText.setOpaque(false);
		msgText.setEditable(false);
		msgText.setBorder(BorderFactory.createEmptyBorder(0, 5, 0, 0));
		msgText.setWrapStyleWord(true);
		msgText.setLineWrap(true);
		panel.add(msgText, BorderLayout.CENTER);
		return panel;
	}

}
