/*
 * Removes one or more users from a list of concepts, one step per Swing timer tick, while a modal
 * progress dialog is shown. removeUser builds the task and the dialog. Opening the dialog fires
 * windowOpened, which starts a 100 ms timer with the task as its listener. The task and the dialog
 * share this controller's progressDialog and timer fields. The task's last tick stops the timer
 * and disposes the dialog.
 */
package com.caltavel;

import com.caltavel.concept.Child;
import com.caltavel.concept.Concept;
import com.caltavel.concept.Project;
import com.caltavel.controllers.ConceptController;
import com.caltavel.user.User;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.Timer;

public class RemoveUserController
{
	private ProgressDialog progressDialog;
	private Timer timer;


	public void removeUser( List users, List concepts, ConceptController controller,
		boolean addToAllInclosedItems, boolean addToPublicItemsOnly)
	{
		RemoveUserTask addUserTask =
			new RemoveUserTask( users, concepts, controller, addToAllInclosedItems, addToPublicItemsOnly);
		// With a single user the bar is indeterminate. Otherwise it runs from 0 to the number of
		// users and advances once per finished user.
		progressDialog = new ProgressDialog(
			"Remove User", "Removing User", users.size() == 1, 0, users.size());
		progressDialog.setTask(addUserTask);
		// The dialog is modal, so show blocks the caller until the task's last tick disposes it.
		progressDialog.show();
	}


	class RemoveUserTask implements ActionListener
	{
		private List users;
		private List concepts;   // all contained items
		private ConceptController controller;
		private boolean addToAllInclosedItems;
		private boolean addToPublicItemsOnly;

		private int userIndex = 0;      // user being removed
		private int conceptIndex = 0;   // concept being removed from

		public RemoveUserTask( List users, List concepts, ConceptController controller,
			boolean addToAllInclosedItems, boolean addToPublicItemsOnly)
		{
			this.users = users;
			this.concepts = concepts;
			this.controller = controller;
			this.addToAllInclosedItems = addToAllInclosedItems;
			this.addToPublicItemsOnly = addToPublicItemsOnly;
		}


		/**
		 * Each tick handles one user and concept pair, then moves on. Example with 2 users and 3
		 * concepts: ticks 1 to 3 cover the concepts for user 1, tick 4 advances the bar and resets
		 * conceptIndex, ticks 5 to 8 do the same for user 2, and tick 9 stops the timer.
		 */
		public void actionPerformed( ActionEvent e)
		{
			if( userIndex < users.size())
			{
				User user = (User) users.get(userIndex);
				progressDialog.setLabel("Removing user " + (users.size() == 1 ? ": " :(userIndex + 1) + " of " +
					users.size() + ": ") + user.getFormattedName());
				if( conceptIndex < concepts.size())
				{
					Concept concept = (Concept) concepts.get(conceptIndex);
					if( concept.getType() == 1004)
					{
						concept = ((Child)concept).getConcept();
					}
					controller.setConcept(concept);
					// Projects use the caller's two flags, while concepts of types 1006 and 1002
					// always pass false and true. Other types are skipped. An owner is never
					// removed: a message is shown for that concept, and the loop moves on to the
					// next one.
					if( !concept.isOwner(user.getID()))
					{
						if( concept instanceof Project)
						{
							controller.removeUser(user, addToAllInclosedItems, addToPublicItemsOnly);
						}
						else if( concept.getType() == 1006)
						{
							controller.removeUser(user, false, true);
						}
						else if( concept.getType() == 1002)
						{
							controller.removeUser(user, false, true);
						}
					}
					else {
						Confirmation.confirmGenericMessage(
							"Unable to remove Owner",
							"You can't remove the owner from the project. You have to transfer ownership " +
							"to another user before you can remove this person from the project.");
					}
					conceptIndex++;
				}
				else
				{
					progressDialog.incrementProgress(1);
					userIndex++;
					conceptIndex = 0;
				}
			}
			else
			{
				timer.stop();
				progressDialog.dispose();
			}
		}
	}


	class ProgressDialog extends JDialog
	{
		private JProgressBar pbar = new JProgressBar();
		private JLabel label;
		private ActionListener task;
		boolean indeterminate;

		public ProgressDialog( String title, String label, boolean isIndeterminate, int min, int max)
		{
			pbar.setMinimum(min);
			pbar.setMaximum(max);
			this.label = new JLabel( label);
			indeterminate = isIndeterminate;
			setTitle(title);
			setResizable(false);
			setModal(true);
			// The close button does nothing, so only the task's final tick can close the dialog.
			setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
			JPanel pane = new JPanel( new BorderLayout());
			pane.setBorder(BorderFactory.createEmptyBorder(15,15,15,15));
			pane.add( pbar, BorderLayout.SOUTH);
			pane.add( this.label, BorderLayout.NORTH);
			setContentPane( pane);
			setSize(300, 100);
			setLocationRelativeTo(null);
			addWindowListener( new WindowAdapter()
			{
				public void windowOpened( WindowEvent e)
				{
					// The timer is created only once the window opens, so no step runs before the
					// dialog is visible. A dialog opened without a task disposes itself.
					if( task != null)
					{
						pbar.setIndeterminate( indeterminate);
						timer = new Timer( 100, task);
						timer.start();
					}
					else
					{
						dispose();
					}
				}
			});
		}

		public void setTask( ActionListener task)
		{
			this.task = task;
		}

		public JProgressBar getProgressBar()
		{
			return pbar;
		}

		public void incrementProgress( int value)
		{
			pbar.setValue( pbar.getValue() + value);
		}

		public void setLabel( String text)
		{
			label.setText( text);
		}
	}

}
