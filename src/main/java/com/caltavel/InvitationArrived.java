/*
 * Asks the user to accept, reject or ignore an invitation from a named person and returns the
 * choice as an int code. showDialog puts this panel in a modal dialog that blocks until it is
 * disposed. The shared ButtonAction stores the chosen code in result and fires a "result" property
 * change. The listener added by showDialog answers that change by disposing the dialog, and
 * showDialog then returns result. Closing the dialog without a button returns the value result
 * already holds, which starts as IGNORE_INVITATION.
 */
package com.caltavel;

import com.caltavel.util.Utilities;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

public class InvitationArrived extends JPanel
{

	/**
	 * setName shows this text after the person's name.
	 */
	private String msg = "would like you to be a Caltavel Buddy.  If you accept, you will be able"
			+ " to share documents and Idea Pages, and work together on projects.";
	private String usersName = "";
	private JTextArea invitationMessage;

	private JPanel buttonPanel;
	private JButton acceptButton;
	private JButton rejectButton;
	private JButton ignoreButton;

	/**
	 * Starts at 0, which equals IGNORE_INVITATION.
	 */
	private int result;

	private AbstractAction buttonAction = new ButtonAction();

	public static final int IGNORE_INVITATION = 0;
	public static final int ACCEPT_INVITATION = 1;
	public static final int REJECT_INVITATION = 2;

	public static final String IGNORE_CMD = "ignore";
	public static final String ACCEPT_CMD = "accept";
	public static final String REJECT_CMD = "reject";

	public InvitationArrived()
	{
		initComponents();
	}

	private void initComponents()
	{
		invitationMessage = new JTextArea();
		buttonPanel = new JPanel();
		acceptButton = new JButton();
		rejectButton = new JButton();
		ignoreButton = new JButton();

		buttonPanel.setLayout(new BoxLayout(buttonPanel, BoxLayout.X_AXIS));
		buttonPanel.add(Box.createHorizontalGlue());

		// Children are placed by absolute bounds. The button panel ends at x 370 and y 145, which
		// fits inside the 405 by 155 preferred size.
		setLayout(null);
		
		invitationMessage.setLineWrap(true);
		invitationMessage.setWrapStyleWord(true);
		invitationMessage.setBorder(null);
		invitationMessage.setEnabled(true);
		invitationMessage.setEditable(false);
		invitationMessage.setOpaque(false);
		invitationMessage.setFocusable(false);
		add(invitationMessage);
		invitationMessage.setBounds(20, 20, 360, 60);

		// This FlowLayout replaces the BoxLayout set above, and the glue added earlier stays as
		// the panel's first child.
		buttonPanel.setLayout(new FlowLayout(FlowLayout.RIGHT));

		acceptButton.setText("Accept");
		acceptButton.setSelected(true);
		acceptButton.setToolTipText("If you accept this person's invitation, both of you will be able to freely add each other to your Idea Pages, documents and projects");
		acceptButton.addActionListener(buttonAction);
		acceptButton.setActionCommand(ACCEPT_CMD);

		rejectButton.setText("Reject");
		rejectButton.setToolTipText("If you reject this invitation, any type of direct communications with the invitee will be unavailable");
		rejectButton.addActionListener(buttonAction);
		rejectButton.setActionCommand(REJECT_CMD);

		ignoreButton.setText("Ignore");
		ignoreButton.setToolTipText("Places the invitations into your recived invitations list, and can be answered at a later time");
		ignoreButton.addActionListener(buttonAction);
		ignoreButton.setActionCommand(IGNORE_CMD);

		// On Mac OS X the order is reversed, so Accept sits rightmost; elsewhere Accept is
		// leftmost in the right-aligned row.
		if (!Utilities.isMacOSX())
		{			
			buttonPanel.add(acceptButton);
			buttonPanel.add(rejectButton);
			buttonPanel.add(ignoreButton);
		}
		else
		{
			buttonPanel.add(ignoreButton);
			buttonPanel.add(rejectButton);
			buttonPanel.add(acceptButton);
		}
		add(buttonPanel);
		buttonPanel.setBounds(25, 105, 345, 40);

		setPreferredSize(new Dimension(405, 155));

		acceptButton.requestFocus();

	}

	/**
	 * Set as the dialog's default button, so pressing Enter chooses Ignore.
	 */
	public JButton getDefaultOption()
	{
		return ignoreButton;
	}

	/**
	 * Overrides Component.setName so the message reads the name, a space, then msg.
	 */
	public void setName(String name)
	{
		usersName = name;
		invitationMessage.setText(usersName + " " + msg);
	}

	public int showDialog(Component parent, String title, String name)
	{
		// The parent's window is cast to Frame, so it must be a Frame or null.
		final JDialog dialog = new JDialog((Frame) SwingUtilities
				.windowForComponent(parent), title);

		setName(name);
		setBorder(BorderFactory.createEmptyBorder(15, 15, 15, 15));		
		dialog.setContentPane(this);
		dialog.getRootPane().setDefaultButton(getDefaultOption());
		dialog.pack();
		dialog.setLocationRelativeTo(null);
		dialog.setModal(true);
		dialog.setResizable(false);
		addPropertyChangeListener("result", new PropertyChangeListener()
		{
			public void propertyChange(PropertyChangeEvent e)
			{
				if ("result".equals(e.getPropertyName()))
				{
					dialog.dispose();
				}
			}
		});
		// Because the dialog is modal, this call returns only after the listener above disposes
		// it.
		dialog.show();
		return result;
	}

	protected class ButtonAction extends AbstractAction
	{
		public void actionPerformed(ActionEvent e)
		{
			String cmd = e.getActionCommand();

			if (IGNORE_CMD.equals(cmd))
			{
				result = IGNORE_INVITATION;
			}
			else if (ACCEPT_CMD.equals(cmd))
			{
				result = ACCEPT_INVITATION;
			}
			else if (REJECT_CMD.equals(cmd))
			{
				result = REJECT_INVITATION;
			}
			// With a null old value the change event always fires, so every click closes the
			// dialog, even when the same code repeats.
			InvitationArrived.this.firePropertyChange("result", null, new Integer(result));
		}
	}
}
