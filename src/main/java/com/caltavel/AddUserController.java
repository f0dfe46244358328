/*
 * Adds a list of users to a list of concepts in small steps driven by a Swing timer, so a modal
 * progress dialog keeps repainting while the work runs. addUser builds an AddUserTask and a
 * ProgressDialog. Once the dialog opens, it creates the shared timer, which calls the task every
 * 100 ms. Each tick either handles one concept for the current user or, after the last concept,
 * advances the progress bar and moves to the next user. setTask must run before the dialog opens,
 * or the dialog disposes itself at once.
 */
package com.caltavel;

import com.caltavel.concept.Child;
import com.caltavel.concept.Concept;
import com.caltavel.controllers.ConceptController;
import com.caltavel.security.acl.Permissions;
import com.caltavel.user.User;
import com.caltavel.util.Utilities;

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

public class AddUserController {
	/**
	 * Both fields are shared with the inner classes: the task reads progressDialog, and the
	 * dialog's window listener sets timer, which the task later stops.
	 */
	private ProgressDialog progressDialog;
	private Timer timer;
	
	public void addUser(List users, List concepts, ConceptController controller, Permissions permissions, boolean addToAllInclosedItems, boolean addToPublicItemsOnly) {
		AddUserTask addUserTask = new AddUserTask(users, concepts, controller, permissions, addToAllInclosedItems, addToPublicItemsOnly);
		// The bar is indeterminate only for a single user; otherwise it runs from 0 to
		// users.size(), one step per finished user. show() on this modal dialog blocks until the
		// task disposes it.
		progressDialog = new ProgressDialog("Add User", "Adding User", users.size() == 1, 0, users.size());
		progressDialog.setTask(addUserTask);
		progressDialog.show();
	}
	
	class AddUserTask implements ActionListener {
		private List users;
		private List concepts;
		private ConceptController controller;
		private Permissions permissions;
		private boolean addToAllInclosedItems;
		private boolean addToPublicItemsOnly;
		/**
		 * These indexes form a cursor over users by concepts, and each user takes
		 * concepts.size()+1 ticks. For example, 2 users and 3 concepts take 4+4 ticks plus one
		 * ending tick, 9 ticks or about 900 ms.
		 */
		private int userIndex = 0, conceptIndex = 0;
		
		public AddUserTask(List users, List concepts, ConceptController controller, Permissions permissions, boolean addToAllInclosedItems, boolean addToPublicItemsOnly) {
			this.users = users;
			this.concepts = concepts;
			this.controller = controller;
			this.permissions = permissions;
			this.addToAllInclosedItems = addToAllInclosedItems;
			this.addToPublicItemsOnly = addToPublicItemsOnly;
		}
		
		// Each timer tick handles one user/concept pair, then advances to the next user
		public void actionPerformed(ActionEvent e) {
			if (userIndex < users.size()) {
				User user = (User)users.get(userIndex);
				progressDialog.setLabel("Adding user " + (users.size() == 1 ? ": " : (userIndex + 1) + " of " + users.size() + ": ") + user.getFormattedName());
				
				if (conceptIndex < concepts.size()) {
					Concept concept = (Concept)concepts.get(conceptIndex);
					// A child reference stands for the concept it wraps
					if (concept.getType() == 1004)
						concept = ((Child)concept).getConcept();
					controller.setConcept(concept);
					// Permission is checked per concept after setConcept. A refusal only shows a
					// message, and the cursor still moves to the next concept.
					if (controller.getConceptModel().canAddUsersTo(concept))
						controller.addUser(user, permissions, addToAllInclosedItems, addToPublicItemsOnly);
					else
						Confirmation.confirmMessage("Unauthorized", "You do not have the authorization to add a person to the project \"" + Utilities.truncateString(concept.getTitle(), 50) + "\"");
					conceptIndex++;
				}
				else {
					// This branch runs on the extra tick after the last concept: it counts the
					// user as done and restarts the concept cursor.
					progressDialog.incrementProgress(1);
					userIndex++;
					conceptIndex = 0;
				}
				
			}
			else {
				timer.stop();
				progressDialog.dispose();
			}
		}
	}

	class ProgressDialog extends JDialog {
		private JProgressBar pbar = new JProgressBar();
		private JLabel label;
		private ActionListener task;
		private boolean indeterminate;
		
		public ProgressDialog(String title, String label, boolean isIndeterminate, int min, int max) {
			pbar.setMinimum(min);
			pbar.setMaximum(max);
			this.label = new JLabel(label);
			indeterminate = isIndeterminate;
			
			setTitle(title);
			setResizable(false);
			setModal(true);
			// The window's close button is ignored, so only the task's dispose ends the dialog.
			setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
			
			JPanel pane = new JPanel(new BorderLayout());
			pane.setBorder(BorderFactory.createEmptyBorder(15, 15, 15, 15));
			pane.add(pbar, BorderLayout.SOUTH);
			pane.add(this.label, BorderLayout.NORTH);
			
			setContentPane(pane);
			
			setSize(300, 100);
			setLocationRelativeTo(null);
			
			// The timer starts only once the modal window is open, so the first tick runs with the
			// dialog already visible.
			addWindowListener(new WindowAdapter(){
				public void windowOpened(WindowEvent e) {
					if (task != null) {
						pbar.setIndeterminate(indeterminate);
						timer = new Timer(100, task);
						timer.start();
					}
					else
						dispose();
				}
			});
		}
		
		public void setTask(ActionListener task) {
			this.task = task;
		}
		
		public JProgressBar getProgressBar() {
			return pbar;
		}
		
		public void incrementProgress(int value) {
			pbar.setValue(pbar.getValue() + value);
		}
		
		public void setLabel(String text) {
			label.setText(text);
		}
	}
}
