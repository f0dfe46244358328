/*
 * Builds a three-tab panel (Send, Received, Pending) from views created by the sidebar's
 * PeopleView. The Send tab enables Invite only while the selected online user can be invited, lets
 * a double click press Invite, and offers an email prompt for people who are not online. Events
 * from the received-invitations view drive the dialogs. An incoming invitation opens
 * InvitationArrived and passes accept or reject to the view. An answered invitation shows a
 * confirmation, and a sent invitation is re-fired from this panel as an "invited" property change.
 * The indices 0, 1 and 2 used by the show methods follow the order in which the tabs are added.
 */
package com.caltavel;

import com.caltavel.invitation.Invitation;
import com.caltavel.invitation.event.InvitationEvent;
import com.caltavel.invitation.event.InvitationEventListener;
import com.caltavel.ui.KSimpleTabbedPane;
import com.caltavel.ui.util.Resources;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import org.apache.log4j.Logger;

public class InvitationsView extends JPanel
{

	private static transient Logger LOG = Logger.getLogger(InvitationsView.class);

	private ProjectView projectView;
	private ProjectSidebar sidebar;

	private JPanel onlineUsersPane;
	private JPanel receivedInvitesPane;
	private JPanel sentInvitesPane;

	private KSimpleTabbedPane tabs;

	private JTextArea inviteMsg;
	private PeopleView.OnlineUsersView onlineUsersView;
	private PeopleView.RecivedInvitationsView recivedInvitationsView;
	private PeopleView.SentInvitationsView sentInvitationsView;

	private String offLineUserBtnVisibleMsg = "To invite a person to be a Caltavel Buddy, please select from the following list of people online or invite an offline person.";
	private String offLineUserBtnNotVisibleMsg = "To invite a person to be a Caltavel Buddy, please select from the following list of people online.";

	/**
	 * Optional parent for the offline-person prompt; when it is null, promptForId uses the project
	 * view's container.
	 */
	private Component offlineUserDialogParent;

	public InvitationsView(ProjectView projectView)
	{
		this.projectView = projectView;

		this.sidebar = projectView.getProjectSidebar();

		this.setLayout(new BorderLayout());

		tabs = new KSimpleTabbedPane();
		add(tabs, BorderLayout.CENTER);

		// *************************************************************
		// Create Online Users View
		onlineUsersPane = new JPanel(new BorderLayout());
		onlineUsersPane.setBorder(BorderFactory.createEmptyBorder(10, 5, 5, 5));
		// The cast requires the PeopleView factory to return an OnlineUsersView.
		this.onlineUsersView = (PeopleView.OnlineUsersView) sidebar.getPeopleView().createOnlineUsersView(
				"People Online");
		onlineUsersView.showScrollBars(true);
		onlineUsersView.setTableBackground(null);
		onlineUsersView.setUseDefaultTableBackground(true);
		onlineUsersView.setTitlePaneOpaque(false);

		JButton inviteOfflineUserBtn = new JButton(new AbstractAction(
				"For Offline Person...", null)
		{

			public void actionPerformed(ActionEvent e)
			{
				inviteOfflinePerson();
			}
		});

		// The message text follows the offline button's visibility, so hiding the button also
		// removes the mention of offline invitations.
		inviteOfflineUserBtn.addComponentListener(new ComponentAdapter()
		{
			public void componentHidden(ComponentEvent e)
			{
				inviteMsg.setText(offLineUserBtnNotVisibleMsg);
			}

			public void componentShown(ComponentEvent e)
			{
				inviteMsg.setText(offLineUserBtnVisibleMsg);
			}
		});

		inviteOfflineUserBtn.setToolTipText("Use this to invite a person that is not in the People Online list above");

		// After a click the button stays enabled only if inviteSelectedUser returned false. A
		// later selection change enables it again according to canInviteSelectedUser.
		final JButton inviteBtn = new JButton(new AbstractAction("Invite")
		{

			public void actionPerformed(ActionEvent e)
			{
				((JButton) e.getSource()).setEnabled(!inviteOnlinePerson());
			}
		});

		// Invite stays disabled until the first settled selection event enables it.
		inviteBtn.setEnabled(false);

		JPanel buttonPane = new JPanel();
		buttonPane
				.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
		buttonPane.setLayout(new BoxLayout(buttonPane, BoxLayout.X_AXIS));
		buttonPane.add(inviteOfflineUserBtn);
		buttonPane.add(Box.createHorizontalGlue());
		buttonPane.add(inviteBtn);

		onlineUsersView.getPeopleTable().getSelectionModel()
				.addListSelectionListener(new ListSelectionListener()
				{
					public void valueChanged(ListSelectionEvent e)
					{
						// Events fired while a selection is still being dragged are skipped, so
						// Invite is updated once per final selection.
						if (!e.getValueIsAdjusting())
						{
							boolean canInviteSelectedUser = onlineUsersView
									.canInviteSelectedUser();
							LOG.debug("canInviteSelectedUser: "
									+ canInviteSelectedUser);
							// With no selected row getSelectedRow() is -1, so the user is only
							// logged when a row is selected and debug logging is on.
							if (LOG.isDebugEnabled()
									&& onlineUsersView.getPeopleTable()
											.getSelectedRow() >= 0)
							{
								LOG.debug("User: "
										+ onlineUsersView.getPeopleTable()
												.getValueAt(
														onlineUsersView
																.getPeopleTable()
																.getSelectedRow(),
														0));
							}

							inviteBtn
									.setEnabled(canInviteSelectedUser);
						}
					}
				});
		onlineUsersView.getPeopleTable().addMouseListener(new MouseAdapter()
		{

			public void mouseClicked(MouseEvent e)
			{
				// doClick goes through the Invite button, so a double click on a row that cannot
				// be invited leaves Invite disabled and triggers no action.
				if (e.getClickCount() == 2)
				{
					inviteBtn.doClick();
				}
			}

		});
		onlineUsersPane.add(buttonPane, BorderLayout.SOUTH);

		// The visibility listener above reads this field when an event arrives, so the text area
		// only has to exist before the button is first shown or hidden.
		inviteMsg = new JTextArea(offLineUserBtnVisibleMsg);
		inviteMsg.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
		inviteMsg.setWrapStyleWord(true);
		inviteMsg.setLineWrap(true);
		inviteMsg.setOpaque(false);
		inviteMsg.setFocusable(false);
		inviteMsg.setEditable(false);
		onlineUsersPane.add(inviteMsg, BorderLayout.NORTH);
		onlineUsersPane.add(onlineUsersView, BorderLayout.CENTER);

		// *************************************************************
		// Create Received Invites View
		receivedInvitesPane = new JPanel(new BorderLayout());
		receivedInvitesPane
				.setBorder(BorderFactory.createEmptyBorder(10, 5, 5, 5));
		recivedInvitationsView = (PeopleView.RecivedInvitationsView) sidebar.getPeopleView()
				.createRecivedInvitationsView(
						"The following invitations from other Caltavel users, for you to become their Buddy, are awaiting your response.");
		recivedInvitationsView.showScrollBars(true);
		recivedInvitationsView.setTableBackground(null);
		recivedInvitationsView.setUseDefaultTableBackground(true);
		recivedInvitationsView.setTitlePaneOpaque(false);
		recivedInvitationsView
				.addInvitationEventListener(new InvitationEventListener()
				{
					public void invitationEvent(InvitationEvent e)
					{
						// 101: invitation received
						if (e.getType() == 101)
						{
							PeopleView.RecivedInvitationsView view = recivedInvitationsView;

							final Invitation invitation = e.getInvitation();

							String name = invitation.getInviter()
									.getFormattedName();

							InvitationArrived ia = new InvitationArrived();
							// Blocks in the modal dialog until the user presses a button and
							// returns that button's code.
							int result = ia
									.showDialog(
											sidebar,
											"The following invitations that were sent to other Caltavel users have not yet been acted upon.",
											name);

							// Only accept and reject are passed to the view. Ignore, or closing
							// the dialog, leaves the invitation waiting in the received list.
							if (result == InvitationArrived.ACCEPT_INVITATION)
							{
								view.accept(invitation);
								Confirmation
										.confirmMessage(
												"Congratulations",
												"You can now share Documents, Idea Pages, Tasks and Notes with your Caltavel Buddy.  "
														+ "Just add your Buddies to a Document or Idea Page.");
							}
							else if (result == InvitationArrived.REJECT_INVITATION)
							{
								view.reject(invitation);
							}
						}
						// 103: invitation answered
						else if (e.getType() == 103)
						{
							Invitation invitation = e.getInvitation();
							String name = invitation.getInvitee()
									.getFormattedName();
							// Only the two answer values tested below produce a message; any other
							// answer shows nothing.
							int answer = invitation.getAnswer();
							String msg = null;
							if (answer == 10001)
							{
								msg = name
										+ " has accepted your invitation to become a Caltavel Buddy.  You can now share Documents, Ideas, Tasks and Notes with your Caltavel Buddy.";
							}
							else if (answer == 10002)
							{
								msg = name
										+ " has declined your invitation to be a Caltavel Buddy, which means you will not be able to share anything with this person.  You can try sending another invitation to this person in the future.";
							}
							if (msg != null)
							{
								Confirmation.confirmMessage("Invitation Answered", msg);
							}
						}
						// 100: invitation sent
						else if (e.getType() == 100)
						{
							// A null old value makes every sent invitation reach listeners on this
							// panel, even when the same invitation is fired again.
							firePropertyChange("invited", null, e.getInvitation());
						}
					}
				});
		JTextArea receivedInviteMsg = new JTextArea(
				"A list of unanswered invitations from others to become a Caltavel Buddy.");
		receivedInviteMsg.setBorder(BorderFactory
				.createEmptyBorder(5, 5, 5, 5));
		receivedInviteMsg.setWrapStyleWord(true);
		receivedInviteMsg.setLineWrap(true);
		receivedInviteMsg.setOpaque(false);
		receivedInviteMsg.setFocusable(false);
		receivedInviteMsg.setEditable(false);
		receivedInvitesPane.add(receivedInviteMsg, BorderLayout.NORTH);
		receivedInvitesPane.add(recivedInvitationsView, BorderLayout.CENTER);

		// *************************************************************
		// Create Sent Invites View
		sentInvitesPane = new JPanel(new BorderLayout());
		sentInvitesPane.setBorder(BorderFactory.createEmptyBorder(10, 5, 5, 5));
		sentInvitationsView = (PeopleView.SentInvitationsView) sidebar.getPeopleView()
				.createSentInvitationsView("Sent Invitations");
		sentInvitationsView.showScrollBars(true);
		sentInvitationsView.setTableBackground(null);
		sentInvitationsView.setUseDefaultTableBackground(true);
		sentInvitationsView.setTitlePaneOpaque(false);
		JTextArea sentInviteMsg = new JTextArea(
				"A list of sent invitations to become a Caltavel Buddy.");
		sentInviteMsg.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
		sentInviteMsg.setWrapStyleWord(true);
		sentInviteMsg.setLineWrap(true);
		sentInviteMsg.setOpaque(false);
		sentInviteMsg.setFocusable(false);
		sentInviteMsg.setEditable(false);
		sentInvitesPane.add(sentInviteMsg, BorderLayout.NORTH);
		sentInvitesPane.add(sentInvitationsView, BorderLayout.CENTER);

		// Add Tabs
		tabs.addTab(
				"Send",
				null,
				onlineUsersPane,
				"Send an invitation to a user to become your Caltavel Buddy");
		tabs.addTab(
				"Received",
				null,
				receivedInvitesPane,
				"Answer an invitation to a user to become your Caltavel Buddy");
		tabs.addTab("Pending", null, sentInvitesPane,
				"View the invitations sent to become a Caltavel Buddy");

		// The panel opens on the Send tab.
		tabs.tabTo(0);

	}

	public JPanel getSendInviationsView()
	{
		return onlineUsersPane;
	}

	public JPanel getReceivedInviationsView()
	{
		return receivedInvitesPane;
	}

	public JPanel getSentInviationsView()
	{
		return sentInvitesPane;
	}

	public void showSendInvitations()
	{
		tabs.tabTo(0);
	}

	public void showReceivedInvitations()
	{
		tabs.tabTo(1);
	}

	public void showSentInvitations()
	{
		tabs.tabTo(2);
	}

	protected void inviteOfflinePerson()
	{
		// A null id, whether from cancelling or from an invalid address, invites no one.
		String id = promptForId();
		if (id != null)
		{
			onlineUsersView.inviteOfflinePerson(id);
		}
	}

	protected boolean inviteOnlinePerson()
	{
		// The Invite button uses this result to decide whether it stays enabled.
		return onlineUsersView.inviteSelectedUser();
	}

	public void setOfflineUserDialogParent(Component component)
	{
		this.offlineUserDialogParent = component;
	}

	protected String promptForId()
	{
		// With null selection values the option pane shows a free text field, and it returns null
		// when the user cancels.
		String result = (String) JOptionPane.showInputDialog(
				offlineUserDialogParent == null ? projectView.getContainer()
						: offlineUserDialogParent,
				"Enter the person's email address", "Invite Offline Person",
				JOptionPane.PLAIN_MESSAGE, Resources.getInstance()
						.getIconResource("caltavel.gif"), null,
				null);
		if (result != null)
		{
			// An invalid address is reported to the user and turned into null, so the caller does
			// nothing.
			if (!RegistrationDialog.isValidEmailAddress(result))
			{
				Confirmation.confirmMessage("", "Incorrect email address");
				result = null;
			}
		}
		return result;
	}
}
