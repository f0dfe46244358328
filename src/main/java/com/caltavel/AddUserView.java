/*
 * Builds the panel and dialogs used to share projects with people. The panel holds a tab pane with
 * hidden headers, containing a buddies table and a team-members view. Selecting buddies enables an
 * add button, which asks for confirmation, hands the chosen people to the sidebar's people view to
 * add to the selected projects, and fires an addedUsers property change. A listener on the people
 * view's canvasSelectionChanged event enables the panel only while every selected item has a
 * location. showDialog lazily builds a reusable Share Project dialog around a users combo box.
 * showDialogOLD builds one around this panel instead, and both use the same dialog field.
 */
package com.caltavel;

import com.caltavel.concept.Child;
import com.caltavel.concept.Concept;
import com.caltavel.ui.KSimpleTabbedPane;
import com.caltavel.ui.swing.AutomaticCompletion;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import org.apache.log4j.Logger;

public class AddUserView extends JPanel {
	private static transient Logger LOG = Logger.getLogger(AddUserView.class);

	private ProjectView projectView;
	private ProjectSidebar sidebar;
	private JPanel buddiesPane;
	private JPanel teamMembersPane;
	private KSimpleTabbedPane tabs;
	private PeopleView.BuddiesView buddiesView;
	private PeopleView.TeamMembersView teamMembersView;
	private JDialog dialog;
	
	public AddUserView(final ProjectView pv){
		projectView = pv;
		sidebar = projectView.getProjectSidebar();
		setLayout(new BorderLayout());
		
		tabs = new KSimpleTabbedPane();
		add(tabs,BorderLayout.CENTER);
		
		buddiesPane = new JPanel(new BorderLayout());
		buddiesPane.setBorder(BorderFactory.createEmptyBorder(10, 5, 5, 5));
		buddiesView = (PeopleView.BuddiesView)sidebar.getPeopleView().createBuddiesView("Buddies");
		// Multiple-interval selection lets one click add several buddies; the add button's label
		// and state follow the selected row count.
		buddiesView.getPeopleTable().setSelectionMode(javax.swing.ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		buddiesView.showScrollBars(true);
		buddiesView.setTableBackground(null);
		buddiesView.setUseDefaultTableBackground(true);
		buddiesView.setTitlePaneOpaque(false);
		buddiesView.setDataServices(pv.getApplication().getDataServices());
		buddiesPane.add(buddiesView, BorderLayout.CENTER);
		
		final JButton addBuddiesBtn = new JButton(new AbstractAction("Add Team Member", null){
			public void actionPerformed(ActionEvent e) {
				java.util.List users = null;
				// Work proceeds only when the confirmation returns 0; any other result adds
				// nothing and fires no event.
				if (Confirmation.confirmMessage("Add Team Member", "Are you sure you want to add the selected users to selected items and everything inside those items?",
						Confirmation.YES_NO_OPTIONS, Confirmation.YES_OPTION, Confirmation.NO_OPTION) == 0) {
					int[] rows = buddiesView.getPeopleTable().getSelectedRows();
					users = new ArrayList();
					for (int i = 0; i < rows.length; i++) {
						// Column 0 of each selected row holds a PersonNode that wraps the person
						// to add.
						PeopleView.BuddyUsersTable.PersonNode node = (PeopleView.BuddyUsersTable.PersonNode)buddiesView.getPeopleTable().getValueAt(rows[i], 0);
						users.add(node.getPerson());
					}
					sidebar.getPeopleView().addUsersToSelectedProjects(users);
					// The auto-close listener registered in showDialogOLD hides the dialog on this
					// event.
					firePropertyChange("addedUsers", null, users);
				}
			}
		});
		addBuddiesBtn.setEnabled(false);
		buddiesView.getPeopleTable().getSelectionModel().addListSelectionListener(new ListSelectionListener(){
			public void valueChanged(ListSelectionEvent e) {
				// Intermediate events during a drag selection are skipped, so the button updates
				// once per settled selection.
				if (!e.getValueIsAdjusting()) {
					int[] rows = buddiesView.getPeopleTable().getSelectedRows();
					if (rows.length == 0)
						addBuddiesBtn.setEnabled(false);
					else {
						addBuddiesBtn.setEnabled(true);
						if (rows.length == 1)
							addBuddiesBtn.setText("Add Person");
						else
							addBuddiesBtn.setText("Add People");
					}	
				}
			}
		});		
		
		
		// Availability is recomputed on every canvas selection change. For example, selecting two
		// items where the second has a null or empty location list disables the panel, table and
		// button, and an empty selection disables them too.
		sidebar.getPeopleView().addPropertyChangeListener("canvasSelectionChanged", new PropertyChangeListener(){
			public void propertyChange(PropertyChangeEvent e) {
				java.util.List selection = (java.util.List)e.getNewValue();
				// Enabled only when every selected item has at least one location
				Boolean newValue = new Boolean(selection.size() > 0);
				for (int i = 0; i < selection.size(); i++) {
					Concept concept = (Concept)selection.get(i);
					// A child reference is judged by the concept it wraps, as in
					// AddUserController.
					if (concept.getType() == 1004)
						concept = ((Child)concept).getConcept();
					if (concept.getLocations() == null || concept.getLocations().size() == 0) {
						newValue = new Boolean(false);
						break;
					}
				}

				// The button state is rebuilt from the table's current rows because its own
				// selection listener fires only when the selection changes, not when the panel
				// becomes usable again.
				setEnabled(newValue.booleanValue());
				if (newValue.booleanValue())
					addBuddiesBtn.setEnabled(buddiesView.getPeopleTable().getSelectedRows().length > 0);
				else
					addBuddiesBtn.setEnabled(false);
				buddiesView.getPeopleTable().setEnabled(newValue.booleanValue());
				// Passing null as the old value makes the event fire even when the state has not
				// changed.
				firePropertyChange("enabled", null, newValue);
			}
		});
		
		JPanel buddiesButtonPane = new JPanel();
		buddiesButtonPane.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
		buddiesButtonPane.setLayout(new BoxLayout(buddiesButtonPane, BoxLayout.X_AXIS));
		
		AbstractAction addNewBuddyAction = new AbstractAction("New Buddy...", null) {
			public void actionPerformed(ActionEvent e) {
				((ProjectView.Menubar)projectView.getMenuBar()).inviteUserMenuItem.getActionListeners()[0].actionPerformed(e);
			}
		};
		
		buddiesButtonPane.add(new JButton(addNewBuddyAction));
		buddiesButtonPane.add(Box.createHorizontalGlue());
		buddiesButtonPane.add(addBuddiesBtn);
		buddiesPane.add(buddiesButtonPane, BorderLayout.SOUTH);
		
		teamMembersPane = new JPanel(new BorderLayout());
		teamMembersPane.setBorder(BorderFactory.createEmptyBorder(10, 5, 5, 5));
		teamMembersView = (PeopleView.TeamMembersView)sidebar.getPeopleView().createTeamMembersView("Team Members");
		teamMembersView.showScrollBars(true);
		teamMembersView.setTableBackground(null);
		teamMembersView.setUseDefaultTableBackground(true);
		teamMembersView.setTitlePaneOpaque(false);
		
		tabs.addTab("Buddies", null, buddiesPane, "Adds a buddy to the selected items");
		tabs.addTab("Team Members", null, teamMembersView, "Lists the members of the selected project(s).");
		tabs.setShowTabs(false);
		
		firePropertyChange("enabled", null, new Boolean(false));
		buddiesView.updateView();
	}
	
	/**
	 * The target projects are kept by the sidebar's people view, not by this panel.
	 */
	public void setProjectsToAddUsersTo(java.util.List projects) {
		sidebar.getPeopleView().setProjectsToAddUsersTo(projects);
	}
	
	public void showDialog(Component parent, boolean modal, Component setLocationRelativeToComponent, boolean autoClose) {
		// The window containing parent must be a Frame, or the cast throws ClassCastException.
		showDialog((Frame)SwingUtilities.windowForComponent(parent), modal, setLocationRelativeToComponent, autoClose);
	}

	/**
	 * Created only by showDialog, together with its dialog, and reused on every later call.
	 */
	UsersComboBoxView usersComboBoxView = null;
	
	public void showDialog(Frame parent, boolean modal, Component setLocationRelativeToComponent, final boolean autoClose) {
		// The dialog is built once; later calls only reposition it, reset the modal flag and clear
		// the input.
		if (dialog == null) {
			dialog = new JDialog(parent, "Share Project");
			dialog.getContentPane().setLayout(new BorderLayout());

			usersComboBoxView = new UsersComboBoxView("Email Address", new PeopleListModel(projectView.getApplication().getUserServices()), new AutomaticCompletion(), 
					new UsersComboBoxView.ShareProjectWithUserAction("Add To Project", null, projectView));
			usersComboBoxView.setBorder(BorderFactory.createEmptyBorder(5, 10, 5, 10));
			dialog.getContentPane().add(usersComboBoxView, BorderLayout.NORTH);
			
			JPanel buttonPane = new JPanel();
			buttonPane.setBorder(BorderFactory.createEmptyBorder(0, 10, 15, 10));
			buttonPane.setLayout(new BoxLayout(buttonPane, BoxLayout.X_AXIS));
			buttonPane.add(Box.createHorizontalGlue());
			JButton closeBtn = new JButton(new AbstractAction("Close", null){
				public void actionPerformed(ActionEvent e) {
					dialog.hide();
				}				
			});
			buttonPane.add(closeBtn);
			dialog.getContentPane().add(buttonPane, BorderLayout.SOUTH);
			dialog.getRootPane().setDefaultButton(closeBtn);
			
			// pack sizes the dialog once to its content. The on-screen centring is replaced below
			// by the per-call placement.
			dialog.pack();
			dialog.setLocationRelativeTo(null);
		}
		
		dialog.setLocationRelativeTo(setLocationRelativeToComponent);
		dialog.setModal(modal);
		// Clearing on every show drops whatever address was typed the previous time.
		usersComboBoxView.clear();
		usersComboBoxView.setDefaultFocus();
		
		// When modal is true, show blocks the caller until Close hides the dialog.
		dialog.show();
	}

	public void showDialogOLD(Frame parent, boolean modal, Component setLocationRelativeToComponent, final boolean autoClose) {
		if (dialog == null) {
			dialog = new JDialog(parent, "Share Project");
			dialog.getContentPane().setLayout(new BorderLayout());
			// Puts this panel itself inside the dialog; a Swing component has one parent, so the
			// panel leaves any container it was in.
			dialog.getContentPane().add(this, BorderLayout.CENTER);
			((JComponent)dialog.getContentPane()).setBorder(BorderFactory.createEmptyBorder(15, 15, 15, 15));

			JPanel buttonPane = new JPanel();
			buttonPane.setBorder(BorderFactory.createEmptyBorder(15, 0, 0, 0));
			buttonPane.setLayout(new BoxLayout(buttonPane, BoxLayout.X_AXIS));
			buttonPane.add(Box.createHorizontalGlue());
			JButton closeBtn = new JButton(new AbstractAction("Close", null){
				public void actionPerformed(ActionEvent e) {
					dialog.hide();
				}				
			});
			buttonPane.add(closeBtn);
			dialog.getContentPane().add(buttonPane, BorderLayout.SOUTH);
			dialog.getRootPane().setDefaultButton(closeBtn);
			
			dialog.pack();
			dialog.setLocationRelativeTo(null);
			
			// Registered only when the dialog is first built, so the autoClose value of that first
			// call applies to every later show.
			addPropertyChangeListener("addedUsers", new PropertyChangeListener(){
				public void propertyChange(PropertyChangeEvent e) {
					if (autoClose)
						dialog.hide();
				}
			});
		}
		
		dialog.setLocationRelativeTo(setLocationRelativeToComponent);
		dialog.setModal(modal);
		
		dialog.show();
	}

}
