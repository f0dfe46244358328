/*
 * Builds a Swing panel of people lists: the team of the selected projects, buddies, online peers,
 * and sent and received invitations. Each list is a PeopleTablePane that wraps a PeopleTable. The
 * table's PeopleTableModel holds one PresenceNode per row, and renderers turn each node's presence
 * string into a coloured dot. Controllers and the presence manager are injected through setters,
 * which fire property changes. Listeners registered in the constructor and factories pass those
 * changes on to the tables. A canvas selection enters through selectionChanged, is filtered by
 * permission, copied into the shared SELECTED_PROJECTS_LIST, and broadcast as
 * "canvasSelectionChanged" so team tables rebuild from the projects' ACL entries. Drops of
 * PERSON_FLAVOR data, or calls to addUsersToSelectedProjects, add people to those projects on a
 * background thread.
 */
package com.caltavel;

import com.garretor.jxta.presence.PresenceData;
import com.caltavel.concept.Child;
import com.caltavel.concept.Concept;
import com.caltavel.concept.Project;
import com.caltavel.controllers.ConceptController;
import com.caltavel.controllers.InvitationController;
import com.caltavel.controllers.PersonController;
import com.caltavel.controllers.ProjectController;
import com.caltavel.dataaccess.event.DataAccessEvent;
import com.caltavel.dataaccess.event.DataAccessEventListener;
import com.caltavel.datatransfer.DefaultDropTargetListener;
import com.caltavel.datatransfer.KTransferHandler;
import com.caltavel.datatransfer.PersonTransfer;
import com.caltavel.event.ConceptUpdateEvent;
import com.caltavel.event.ModelUpdateEvent;
import com.caltavel.invitation.Invitation;
import com.caltavel.invitation.InvitationFactory;
import com.caltavel.invitation.event.InvitationEvent;
import com.caltavel.invitation.event.InvitationEventListener;
import com.caltavel.models.InvitationModel;
import com.caltavel.presence.PresenceManager;
import com.caltavel.presence.event.PresenceEvent;
import com.caltavel.presence.event.PresenceListener;
import com.caltavel.security.Principal;
import com.caltavel.security.acl.Acl;
import com.caltavel.security.acl.AclEntry;
import com.caltavel.security.acl.AclPerson;
import com.caltavel.security.acl.AclUser;
import com.caltavel.security.acl.Permissions;
import com.caltavel.ui.ConceptSelectionModel;
import com.caltavel.ui.VerticalFlowLayout;
import com.caltavel.ui.event.ConceptSelectionEvent;
import com.caltavel.ui.event.ConceptSelectionListener;
import com.caltavel.ui.swing.KBasicPanelUI;
import com.caltavel.ui.swing.KColor;
import com.caltavel.ui.swing.KUtilities;
import com.caltavel.ui.swing.Tools;
import com.caltavel.ui.util.Resources;
import com.caltavel.user.Person;
import com.caltavel.user.User;
import com.caltavel.user.UserFactory;
import com.caltavel.util.PropertyList;
import com.caltavel.util.Utilities;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.AbstractCellEditor;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.Scrollable;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.TransferHandler;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.MouseInputAdapter;
import javax.swing.plaf.LabelUI;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;

import org.apache.log4j.Logger;

/**
 * Also acts as a ConceptSelectionListener: selectionChanged converts canvas selections into the
 * "canvasSelectionChanged" property that the team tables listen to.
 */
public class PeopleView extends JPanel implements Scrollable, ConceptSelectionListener {

	private static transient Logger					LOG						= Logger.getLogger(PeopleView.class);
	/**
	 * Shared list reused by selectionChanged and by every TeamMembersView selection listener; each
	 * clears and refills it in place. ProjectUsersTable.setProjects keeps the reference it is
	 * given rather than copying, so a table may hold this very list and see it change.
	 */
	private List									SELECTED_PROJECTS_LIST	= new ArrayList();
	private ProjectController						projectController;
	private InvitationController						invitationController;
	private PersonController						personController;
	private UserServices							userServices;
	private ListSelectionGroup						listSelectionGroup;
	private PresenceManager							presenceManager;
	private PeopleTablePane							onlineUsersPane;
	private PeopleTablePane							projectUsersPane;
	private PeopleTablePane							buddyUsersPane;
	private PeopleTablePane							sentInvitationsUsersPane;
	private PeopleTablePane							receivedInvitationsUsersPane;
	private ProjectUsersTable						projectUsersTable;

	/**
	 * Only the team pane is built and added here. The other panes are created on demand by the
	 * create*View factories, which callers place themselves.
	 */
	public PeopleView() {
		setLayout(new VerticalFlowLayout());
		// Client property read by the look and feel, paired with the explicit white background set
		// next.
		putClientProperty("Panel.useBackground", "true");
		setBackground(Color.WHITE);
		listSelectionGroup = new ListSelectionGroup();

		projectUsersTable = new ProjectUsersTable();
		projectUsersTable.setDefaultRenderer(Object.class, new ProjectUsersTableCellCellRenderer());

		// Moves the team table's presence listener from the old manager to the new one each time
		// setPresenceController fires this property, so updates never come from a replaced
		// manager.
		addPropertyChangeListener("presenceManager", new PropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent e) {
				PresenceManager oldPresenceManger = (PresenceManager) e.getOldValue();
				if (oldPresenceManger != null) oldPresenceManger.removePresenceListener(projectUsersTable.getPresenceListener());
				PresenceManager presenceManger = (PresenceManager) e.getNewValue();
				if (presenceManger != null) presenceManger.addPresenceListener(projectUsersTable.getPresenceListener());
			}
		});

		// A new canvas selection (already permission-filtered) replaces the team table's project
		// list and triggers an ACL rebuild.
		addPropertyChangeListener("canvasSelectionChanged", new PropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent e) {
				List selection = (List) e.getNewValue();
				projectUsersTable.setProjects(selection);
			}
		});

		// Keeps the team table's ProjectController in step with setProjectController, which also
		// swaps its model-observer registration.
		addPropertyChangeListener("projectController", new PropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent e) {
				ProjectController controller = (ProjectController) e.getNewValue();
				projectUsersTable.setProjectController(controller);
			}
		});

		projectUsersPane = new PeopleTablePane("Team Members", projectUsersTable);
		// Team rows are read-only, so the renderer never changes the permissions-button icon for
		// them (it only does so when the cell is editable).
		projectUsersPane.getPeopleTable().getPeopleTableModel().setEditable(false);
		// Registers the table's selection model in the group so a click on any pane title can
		// clear the selection across grouped tables.
		listSelectionGroup.addListSelectionModel(projectUsersPane.getPeopleTable().getSelectionModel(), projectUsersPane.getPeopleTable());
		add(projectUsersPane);
	}

	public void setUserServices(UserServices userServices) {
		this.userServices = userServices;
	}

	/**
	 * Copies whatever controller and presence manager are set at call time; later setter calls are
	 * not pushed into this view. The TeamMemberCanvasSelectionListener created here registers
	 * itself on this PeopleView, so canvas selections keep updating the new view.
	 */
	public PeopleTablePane createTeamMembersView(String title) {
		TeamMembersView view = new TeamMembersView(title);
		if (projectController != null) view.setProjectController(projectController);
		if (presenceManager != null) view.setPresenceManager(presenceManager);
		new TeamMemberCanvasSelectionListener(view, this);
		return view;
	}

	/**
	 * Unlike the one-argument overload, this view follows a ConceptSelectionModel directly rather
	 * than this PeopleView's "canvasSelectionChanged" events. It also receives the ProjectView
	 * that its selection listener reads the loaded project from, so all five arguments should be
	 * non-null.
	 */
	public PeopleTablePane createTeamMembersView(String title , ProjectController pc , PresenceManager pm , ConceptSelectionModel model, ProjectView projectView) {
		TeamMembersView view = new TeamMembersView(title);
		view.setProjectController(pc);
		view.setPresenceManager(pm);
		view.setConceptSelectionModel(model);
		view.setProjectView(projectView);
		return view;
	}
	
	/**
	 * Adapter whose constructor registers it on the given PeopleView; the caller does not need to
	 * keep a reference for it to keep working.
	 */
	protected class TeamMemberCanvasSelectionListener implements PropertyChangeListener {

		private TeamMembersView	view;

		public TeamMemberCanvasSelectionListener(TeamMembersView membersView, PeopleView peopleView) {
			view = membersView;
			peopleView.addPropertyChangeListener("canvasSelectionChanged", this);
		}

		/**
		 * The new value is the filtered SELECTED_PROJECTS_LIST fired by
		 * PeopleView.selectionChanged.
		 */
		public void propertyChange(PropertyChangeEvent e) {
			List selection = (List) e.getNewValue();
			view.setProjects(selection);
		}

	}
	
	/**
	 * Team pane with its own ProjectUsersTable and renderer, allowing multi-row selection, unlike
	 * the single selection that PeopleTable sets by default.
	 */
	protected class TeamMembersView extends PeopleTablePane implements Scrollable {

		private ProjectUsersTable projectUsersTable;
		private ProjectUsersTableCellCellRenderer	projectUsersTableCellCellRenderer;
		private ProjectView projectView;

		public TeamMembersView(String title) {
			super(title);
			projectUsersTable = new ProjectUsersTable();
			// Overrides the SINGLE_SELECTION set in the PeopleTable constructor so several team
			// members can be selected and removed together.
			projectUsersTable.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
			// The pane was built with a null table by super(title); setPeopleTable adds this one
			// to the centre and hides its header.
			setPeopleTable(projectUsersTable);
			projectUsersTable.getPeopleTableModel().setEditable(false);
			setBackground(new Color(153, 153, 153));
			projectUsersTableCellCellRenderer = new ProjectUsersTableCellCellRenderer();
			projectUsersTable.setDefaultRenderer(Object.class, projectUsersTableCellCellRenderer);
		}

		
		
		public void setProjectView(ProjectView projectView) {
			this.projectView = projectView;
		}



		public void setPresenceManager(PresenceManager presenceManager) {
			projectUsersTable.setPresenceManager(presenceManager);
		}

		public void setProjectController(ProjectController controller) {
			projectUsersTable.setProjectController(controller);
		}

		public Action getDeleteAction() {
			return projectUsersTable.getDeleteAction();
		}

		/**
		 * Passes the flag to the table and also to this pane's own renderer, because
		 * ProjectUsersTableCellCellRenderer keeps its own copy of the flag.
		 */
		public void setUseDefaultTableBackground(boolean useDefaultTableBackground) {
			super.setUseDefaultTableBackground(useDefaultTableBackground);
			projectUsersTableCellCellRenderer.setUseDefaultBackground(useDefaultTableBackground);
		}

		
		public void setProjects( List projects ) {
			projectUsersTable.setProjects(projects);
		}
		
		/**
		 * Each call adds another listener to the model; call it once per view to avoid duplicate
		 * updates.
		 */
		public void setConceptSelectionModel( ConceptSelectionModel model ) {
			model.addConceptSelectionListener(new CanvasSelectionListener());
		}

		class CanvasSelectionListener implements ConceptSelectionListener {

			/**
			 * Ignores intermediate events and acts once the selection settles. It then sets the
			 * title, drops the loaded root project under the conditions below, and pushes the
			 * result into the table.
			 */
			public void selectionChanged( ConceptSelectionEvent e ) {
				if( !e.isValueAdjusting() ) {					
					// Selected concepts that pass the selection model's relationship filter. The
					// list may be cleared below, which changes the list returned by the model.
					List selectedProjects = e.getSelectionModel().getSelected( e.getSelectionModel().getRelationshipSelectionFilter());
					int size = selectedProjects.size();
					if( size == 0 ) {
						setTitle("Project Team");
					} else if( size >= 1 ) {
						Concept c = (Concept)selectedProjects.get(0);
						// The title uses the title of the first concept's ACL location, passed to
						// Utilities.truncateString with a limit of 25 and true, then "'s Team" is
						// appended, so the team of a multi-selection is titled after its first
						// item.
						setTitle( Utilities.truncateString("Project "+((Concept)selectedProjects.get(0)).getLocationOfAcl().getTitle(),25,true)+"'s Team");
					} else {
						setTitle("Selected Items Project Team");
					}
					// Unless configured otherwise, the team of the loaded root project is not shown.
					if(!PropertyList.forUser().get("showRootAndRootBundleAcl", false)){
						// Requires projectView to have been set, which only the five-argument
						// createTeamMembersView does. For a loaded project of type 1007, the
						// selection is emptied only when it is exactly that loaded project.
						if(projectView.getLoadedProject().getType() == 1007 &&
						   selectedProjects.size() == 1 && 
						   selectedProjects.get(0).equals(projectView.getLoadedProject()) ) {
							selectedProjects.clear();
						}
						// For a loaded project of type 1009, every selection is emptied while the
						// property is false.
						if(projectView.getLoadedProject().getType() == 1009) {
							selectedProjects.clear();
						}
					}
					// Copied into the outer shared list; the table then keeps that shared list as
					// its project list.
					SELECTED_PROJECTS_LIST.clear();
					SELECTED_PROJECTS_LIST.addAll(selectedProjects);
					projectUsersTable.getProjects();
					setProjects( SELECTED_PROJECTS_LIST );
					// Lets listeners of this pane's "model" property react to the new team scope.
					// The old value is null, so the event fires even though the list object is the
					// same each time.
					firePropertyChange("model", null, SELECTED_PROJECTS_LIST);
				}
			}

		}

		/**
		 * The Scrollable methods below match those of PeopleView: the viewport width is followed,
		 * the height only when the pane has no children, and scrolling steps 12 pixels for both
		 * unit and block.
		 */
		public Dimension getPreferredScrollableViewportSize() {
			return getPreferredSize();
		}

		public int getScrollableBlockIncrement(Rectangle visibleRect, int orientation, int direction) {
			return 12;
		}

		public boolean getScrollableTracksViewportHeight() {
			return getComponentCount() == 0;
		}

		public boolean getScrollableTracksViewportWidth() {
			return true;
		}

		public int getScrollableUnitIncrement(Rectangle visibleRect, int orientation, int direction) {
			return 12;
		}

	}
	
	/**
	 * Copies the current invitation controller and presence manager; later changes to those
	 * PeopleView fields are not pushed into the view.
	 */
	public PeopleTablePane createSentInvitationsView(String title) {
		SentInvitationsView view = new SentInvitationsView(title);
		if (invitationController != null) view.setInvitationController(invitationController);
		if (presenceManager != null) view.setPresenceManager(presenceManager);
		return view;
	}
	
	/**
	 * Lists invitations the local user has sent, with the default PeopleTable renderer and no
	 * custom editor.
	 */
	protected class SentInvitationsView extends PeopleTablePane implements Scrollable {

		private InvitationsUsersTable	sentInvitationsUsersTable;

		public SentInvitationsView(String title) {
			super(title);
			// SENT_INVITATIONS makes the table read sent invitations and show the invitee of each.
			sentInvitationsUsersTable = new InvitationsUsersTable(InvitationsUsersTable.SENT_INVITATIONS);
			setPeopleTable(sentInvitationsUsersTable);
			setBackground(new Color(153, 153, 153));
		}

		public void setPresenceManager(PresenceManager presenceManager) {
			sentInvitationsUsersTable.setPresenceManager(presenceManager);
		}

		public void setInvitationController(InvitationController controller) {
			sentInvitationsUsersTable.setInvitationController(controller);
		}

		public void setUseDefaultTableBackground(boolean useDefaultTableBackground) {
			super.setUseDefaultTableBackground(useDefaultTableBackground);
		}

		public Dimension getPreferredScrollableViewportSize() {
			return getPreferredSize();
		}

		public int getScrollableBlockIncrement(Rectangle visibleRect, int orientation, int direction) {
			return 12;
		}

		public boolean getScrollableTracksViewportHeight() {
			return getComponentCount() == 0;
		}

		public boolean getScrollableTracksViewportWidth() {
			return true;
		}

		public int getScrollableUnitIncrement(Rectangle visibleRect, int orientation, int direction) {
			return 12;
		}

	}

	
	public PeopleTablePane createRecivedInvitationsView(String title) {
		RecivedInvitationsView view = new RecivedInvitationsView(title);
		if (invitationController != null) view.setInvitationController(invitationController);
		if (presenceManager != null) view.setPresenceManager(presenceManager);
		return view;
	}
	
	/**
	 * Lists invitations the local user has received, each row with Accept and Decline buttons
	 * provided by a custom renderer and editor.
	 */
	protected class RecivedInvitationsView extends PeopleTablePane implements Scrollable {

		private InvitationsUsersTable	receivedInvitationsUsersTable;
		private ReceivedInvitationTableCellRenderer receivedInvitationTableCellRenderer;
		private ReceivedInvitationTableCellEditor receivedInvitationTableCellEditor;
		private InvitationEventListener invitationAnswerController;

		public RecivedInvitationsView(String title) {
			super(title);
			receivedInvitationsUsersTable = new InvitationsUsersTable(InvitationsUsersTable.RECEIVED_INVITATIONS);
			setPeopleTable(receivedInvitationsUsersTable);
			setBackground(new Color(153, 153, 153));
			receivedInvitationTableCellRenderer = new ReceivedInvitationTableCellRenderer();
			// Shared answer handler used by the cell editor's buttons and by accept and reject
			// below. It takes the InvitationController from the event source, records the event
			// type as the answer, then sends the answer, so setAnswer must come before answer.
			invitationAnswerController = new InvitationEventListener(){
				public void invitationEvent(InvitationEvent e) {
					InvitationController controller = (InvitationController)e.getSource();
					Invitation invitation = e.getInvitation();
					String name = invitation.getInviter().getFormattedName();
					int result = -1;
					int answer = e.getType();
					controller.setAnswer(invitation, answer );
					controller.answer(invitation);
				}
			};
			// The editor receives the answer handler so its buttons forward the event built during
			// its hit test in isCellEditable.
			receivedInvitationTableCellEditor = new ReceivedInvitationTableCellEditor(invitationAnswerController);
			receivedInvitationsUsersTable.setDefaultRenderer(Object.class,receivedInvitationTableCellRenderer);
			// The received table keeps the model's default editable flag, so this editor is
			// consulted on clicks.
			receivedInvitationsUsersTable.setDefaultEditor(Object.class,receivedInvitationTableCellEditor);
		}

		public void accept(Invitation invitation){
			// Answers with type 10001 using the table's current controller as source; the handler
			// casts the source to InvitationController, so one must be set.
			invitationAnswerController.invitationEvent(new InvitationEvent(receivedInvitationsUsersTable.getController(),invitation,10001,false));
		}
		
		public void reject(Invitation invitation) {
			// Same path as accept, but with answer type 10002.
			invitationAnswerController.invitationEvent(new InvitationEvent(receivedInvitationsUsersTable.getController(),invitation,10002,false));
		}
		
		public void setPresenceManager(PresenceManager presenceManager) {
			receivedInvitationsUsersTable.setPresenceManager(presenceManager);
		}

		public void setInvitationController(InvitationController controller) {
			receivedInvitationsUsersTable.setInvitationController(controller);
		}

		public void setUseDefaultTableBackground(boolean useDefaultTableBackground) {
			super.setUseDefaultTableBackground(useDefaultTableBackground);
			receivedInvitationTableCellRenderer.setUseDefaultBackground(useDefaultTableBackground);
		}
		
		 /**
		  * Listeners added here are called by the table after each invitation event from its
		  * controller, once the table has rebuilt its rows.
		  */
		 public void addInvitationEventListener(InvitationEventListener l) {
			 receivedInvitationsUsersTable.addInvitationEventListener(l);
		 }

		public Dimension getPreferredScrollableViewportSize() {
			return getPreferredSize();
		}

		public int getScrollableBlockIncrement(Rectangle visibleRect, int orientation, int direction) {
			return 12;
		}

		public boolean getScrollableTracksViewportHeight() {
			return getComponentCount() == 0;
		}

		public boolean getScrollableTracksViewportWidth() {
			return true;
		}

		public int getScrollableUnitIncrement(Rectangle visibleRect, int orientation, int direction) {
			return 12;
		}

	}
	
	/**
	 * Copies the current invitation controller and presence manager into the new view.
	 */
	public PeopleTablePane createOnlineUsersView(String title) {
		OnlineUsersView view = new OnlineUsersView(title);
		if (invitationController != null) view.setInvitationController(invitationController);
		if (presenceManager != null) view.setPresenceManager(presenceManager);
		return view;
	}
	
	/**
	 * Lists online peers with an Invite button per row. Inviting, whether from the button, a
	 * selected row or an offline id, ends in the same confirmation listener.
	 */
	protected class OnlineUsersView extends PeopleTablePane implements Scrollable {

		OnlineUsersTable	onlineUsersTable;
		OnlineUserTableCellRenderer onlineUserTableCellRenderer;
		OnlineUserTableCellEditor onlineUserTableCellEditor;
		InvitationEventListener invitationEventListener;
		/**
		 * Set by the confirmation listener when the user confirms; inviteSelectedUser resets and
		 * returns it.
		 */
		boolean inviteResult;

		public OnlineUsersView(String title) {
			super(title);
			onlineUsersTable = new OnlineUsersTable();
			setPeopleTable(onlineUsersTable);
			setBackground(new Color(153, 153, 153));
			onlineUserTableCellRenderer = new OnlineUserTableCellRenderer();
			// Asks the user to confirm an invitation to the invitee's formatted name. Only result
			// 0 forwards it to the controller taken from the event source and records success; any
			// other result leaves inviteResult unchanged.
			invitationEventListener = new InvitationEventListener(){
				public void invitationEvent(InvitationEvent e) {
					InvitationController controller = (InvitationController)e.getSource();
					Invitation invitation = e.getInvitation();
					String name = invitation.getInvitee().getFormattedName();
					int result = Confirmation.confirmInvite(name);
					if (result == 0) {
						LOG.debug("Forwarding inviation to the InvitationController to be processed.");
						controller.invite(invitation);
						inviteResult = true;
					}
				}
			};
			onlineUserTableCellEditor = new OnlineUserTableCellEditor(invitationEventListener);
			onlineUsersTable.setDefaultRenderer(Object.class,onlineUserTableCellRenderer);
			onlineUsersTable.setDefaultEditor(Object.class,onlineUserTableCellEditor);
		}

		/**
		 * False when no row is selected; otherwise the selected node's controller decides.
		 */
		public boolean canInviteSelectedUser() {
			if (onlineUsersTable.getSelectedRow() >= 0) {
				return getSelectedUserData().canInvite();
			}
			return false;
		}
		
		/**
		 * Returns true only if the user confirmed, because the listener runs synchronously and
		 * sets inviteResult before the return. It uses PeopleView's own invitationController
		 * field, so that must be set, not just the table's controller.
		 */
		public boolean inviteSelectedUser() {
			inviteResult = false;
			if (onlineUsersTable.getSelectedRow() >= 0) {
				OnlineUsersTable.PresenceDataNode node = getSelectedUserData();
				// The invitee is a temporary person built from the presence name and email, with
				// its ID set to the presence ID so the invitation targets that peer.
				User invitee = UserFactory.createTemporaryPerson(node.getPresenceData().getName(), "", node.getPresenceData().getEmail());
				invitee.setID(node.getPresenceData().getID());
				Invitation invitation = InvitationFactory.createInvitation( invitationController.getInvitationModel().getLocalUser(),invitee );
				// Event type 100 is the same type the cell editor uses for invitations.
				InvitationEvent invitationEvent = new InvitationEvent(invitationController, invitation, 100, false);
				invitationEventListener.invitationEvent(invitationEvent);
			}
			return inviteResult;
		}
		
		/**
		 * Column 0 holds the whole PresenceDataNode, since PeopleTableModel has a single column.
		 */
		public OnlineUsersTable.PresenceDataNode getSelectedUserData() {
			if (onlineUsersTable.getSelectedRow() >= 0) {
				return 	(OnlineUsersTable.PresenceDataNode)onlineUsersTable.getValueAt(onlineUsersTable.getSelectedRow(),0);
			}
			return null;
		}
		
		public void setPresenceManager(PresenceManager presenceManager) {
			onlineUsersTable.setPresenceManager(presenceManager);
		}

		/**
		 * The renderer and editor need the controller to decide per row whether the Invite button
		 * shows; without it the button is hidden.
		 */
		public void setInvitationController(InvitationController controller){
			onlineUsersTable.setInvitationController(controller);
			onlineUserTableCellRenderer.setInvitationController(controller);
			onlineUserTableCellEditor.setInvitationController(controller);
		}
		
		public void setUseDefaultTableBackground(boolean useDefaultTableBackground) {
			super.setUseDefaultTableBackground(useDefaultTableBackground);
			onlineUserTableCellRenderer.setUseDefaultBackground(useDefaultTableBackground);
		}
		
		/**
		 * For a person who is not in the online list, the one id is used as name, email and ID.
		 * The controller comes from the table, so setInvitationController must have been called.
		 */
		public void inviteOfflinePerson(String id) {
			User invitee = UserFactory.createTemporaryPerson(id, "", id);
			invitee.setID(id);
			Invitation invitation = InvitationFactory.createInvitation( onlineUsersTable.getInvitationController().getInvitationModel().getLocalUser(),invitee );
			InvitationEvent invitationEvent = new InvitationEvent(onlineUsersTable.getInvitationController(), invitation, 100, false);
			invitationEventListener.invitationEvent(invitationEvent);
		}
		
		public Dimension getPreferredScrollableViewportSize() {
			return getPreferredSize();
		}

		public int getScrollableBlockIncrement(Rectangle visibleRect, int orientation, int direction) {
			return 12;
		}

		public boolean getScrollableTracksViewportHeight() {
			return getComponentCount() == 0;
		}

		public boolean getScrollableTracksViewportWidth() {
			return true;
		}

		public int getScrollableUnitIncrement(Rectangle visibleRect, int orientation, int direction) {
			return 12;
		}

	}
	
	/**
	 * The buddy table refuses to update without DataServices, so a view created before a
	 * ProjectController is set stays empty until setDataServices is called.
	 */
	public PeopleTablePane createBuddiesView(String title) {
		BuddiesView view = new BuddiesView(title);
		if (projectController != null) view.setDataServices(projectController.getConceptModel().getDataServices());
		if (presenceManager != null) view.setPresenceManager(presenceManager);
		return view;
	}
	
	/**
	 * Read-only list of the local user's buddies that can be dragged out as PersonTransfer data
	 * but accepts no drops.
	 */
	protected class BuddiesView extends PeopleTablePane implements Scrollable {

		private BuddyUsersTable buddyUsersTable;
		private BuddyDragController buddyDragController;

		public BuddiesView(String title) {
			super(title);
			buddyUsersTable = new BuddyUsersTable();
			buddyDragController = new BuddyDragController();
			// Listens to canvas selection on the outer PeopleView; the listener only reads the
			// selection and unwraps a single Child concept of type 1004.
			PeopleView.this.addPropertyChangeListener("canvasSelectionChanged", new PropertyChangeListener(){
				public void propertyChange(PropertyChangeEvent e){
					List selection = (List)e.getNewValue();
					if( selection.size() == 1 && projectController != null) {
						Concept selected=(Concept)selection.get(0);
						if( selected.getType() == 1004) {
							selected = ((Child)selected).getConcept();
						}
					}
					
				}
			});
			// The drag controller needs both press and motion events: it remembers the press point
			// and starts the drag on motion.
			buddyUsersTable.addMouseListener(buddyDragController);
			buddyUsersTable.addMouseMotionListener(buddyDragController);
			setPeopleTable(buddyUsersTable);
			buddyUsersTable.getPeopleTableModel().setEditable(false);
			setBackground(new Color(153, 153, 153));
		}

		public void updateView() {
			buddyUsersTable.updateView();
		}

		/**
		 * Rebuilds right away so presence dots reflect the new manager.
		 */
		public void setPresenceManager(PresenceManager presenceManager) {
			buddyUsersTable.setPresenceManager(presenceManager);
			buddyUsersTable.updateView();
		}

		/**
		 * Swaps the data-access listener to the new services and rebuilds, because updateView
		 * returns early while services are null.
		 */
		public void setDataServices(DataServices ds) {
			buddyUsersTable.setDataServices(ds);
			buddyUsersTable.updateView();
		}

		public Dimension getPreferredScrollableViewportSize() {
			return getPreferredSize();
		}

		public int getScrollableBlockIncrement(Rectangle visibleRect, int orientation, int direction) {
			return 12;
		}

		public boolean getScrollableTracksViewportHeight() {
			return getComponentCount() == 0;
		}

		public boolean getScrollableTracksViewportWidth() {
			return true;
		}

		public int getScrollableUnitIncrement(Rectangle visibleRect, int orientation, int direction) {
			return 12;
		}

	}
	
	/**
	 * Goes through the drop listener's importUsers, so users are added on a background thread
	 * exactly as if they had been dropped on the team table.
	 */
	public void addUsersToSelectedProjects(List users) {
		projectUsersTable.addUsers(users);
	}

	/**
	 * Replaces the team table's project scope and rebuilds its rows from the new projects' ACLs.
	 */
	public void setProjectsToAddUsersTo(List projects) {
		projectUsersTable.setProjects(projects);
	}
	
	 /*
     * Overriding so that the children contained within PeopleView also
     * inherit the MouseListeners added to PeopleView. 
     */
    public void addMouseListener(MouseListener listener) {
    	onlineUsersPane.getPeopleTable().addMouseListener(listener);
    	projectUsersPane.getPeopleTable().addMouseListener(listener);
    	buddyUsersPane.getPeopleTable().addMouseListener(listener);
    	sentInvitationsUsersPane.getPeopleTable().addMouseListener(listener);
    	receivedInvitationsUsersPane.getPeopleTable().addMouseListener(listener);
    }
    
    /**
     * Mirrors addMouseListener so a listener added through this view is removed from the same five
     * tables.
     */
    public void removeMouseListener(MouseListener listener) {
    	onlineUsersPane.getPeopleTable().removeMouseListener(listener);
    	projectUsersPane.getPeopleTable().removeMouseListener(listener);
    	buddyUsersPane.getPeopleTable().removeMouseListener(listener);
    	sentInvitationsUsersPane.getPeopleTable().removeMouseListener(listener);
    	receivedInvitationsUsersPane.getPeopleTable().removeMouseListener(listener);
    }

    public PresenceManager getPresenceManager() {
        return presenceManager;
    }

    /**
     * The constructor's "presenceManager" listener moves the team table's presence listener when
     * this fires; factories called after this use the new manager.
     */
    public void setPresenceController(PresenceManager presenceManager) {
		PresenceManager old = this.presenceManager;
        this.presenceManager = presenceManager;
		firePropertyChange("presenceManager", old, presenceManager);
    }

    public ListSelectionGroup getListSelectionGroup() {
        return listSelectionGroup;
    }


    /**
     * Team table: lists the ACL entries of the selected projects, one row per distinct principal.
     * It observes the project model, owns the Edit→Delete action that removes people, and accepts
     * person drops to add people.
     */
    public class ProjectUsersTable extends PeopleTable implements Observer, MenuBarControllerModel {

		private PresenceController		presenceController;
		private ProjectController	controller;
		/**
		 * Project list as given to setProjects; the reference is kept, not copied.
		 */
		private List					projects = new ArrayList();
		/**
		 * Scratch list rebuilt by updateView and copied into the table model; appyFilter checks it
		 * for duplicates while it is being built.
		 */
		private List					aclEntriesList = new ArrayList();
		private User						localUser;
		/**
		 * Left pointing at the ACL of the last project processed by updateView;
		 * AclEntryNode.isOwnerLocal reads it.
		 */
		private Acl							acl;
		private MenuBarModel				menuBarModel;
		private Action						deleteAction;
		private ProjectUsersTableTransferHandler projectUsersTableTransferHandler;
		private ConceptController conceptAclController;

		public ProjectUsersTable() {
			super();
			presenceController = new PresenceController();
			projectUsersTableTransferHandler = new ProjectUsersTableTransferHandler(this);
			setTransferHandler(projectUsersTableTransferHandler);
			getSelectionModel().addListSelectionListener( new TableSelectionListener());
			addKeyListener(new KeyController());
			// Called for its side effect of creating deleteAction before any selection event, so
			// TableSelectionListener and KeyController find it non-null.
			getMenuBarModel();
		}
		
		/*
		 * Adds the users to the current projects the same way a drop does.
		 */
		public void addUsers(List users) {
			projectUsersTableTransferHandler.getDropTargetListener().importUsers(users);
		}

		public Action getDeleteAction() {
			return deleteAction;
		}
		
		
		public PresenceListener getPresenceListener() {
			return presenceController;
		}

		public void setPresenceManager(PresenceManager presenceManager) {
			// Adds the presence listener to the given manager; a null manager would throw here.
			presenceManager.addPresenceListener(getPresenceListener());
		}

		public void setProjectController(ProjectController controller) {
			// Stops observing the old model before switching, so updates from a replaced
			// controller are not received.
			if (this.controller != null) this.controller.getModel().removeObserver(this);
			this.controller = controller;
			if (this.controller != null) {
				this.controller.getModel().addObserver(this);
				// The local user cached here is what isOwnerLocal compares ACL owners against.
				localUser = controller.getConceptModel().getLocalUser();
			} 
		}
		
		public ProjectController getProjectController() {
			return controller;
		}

		/**
		 * Assumes every event is a ConceptUpdateEvent; the cast throws for any other
		 * ModelUpdateEvent. Types 104, 204, 901 and 316 rebuild the rows, and 901 also empties the
		 * project list.
		 */
		public void update(ModelUpdateEvent e) {
			int type = e.getType();
			ConceptUpdateEvent event = (ConceptUpdateEvent) e;

			if (type == 104) {
				updateView();
			} else if (type == 204) {
				updateView();
			} else if (type == 901) {
				// Clears the current project list in place, which also empties a shared list the
				// table was given.
				projects.clear();
				updateView();
			} else if (type == 316) {
				int row = getEditingRow();
				// Make sure we aren't currently editing the table
				if (getCellEditor() != null) getCellEditor().stopCellEditing();
				updateView();
			}
		}

		public void setProjects(List projects) {
			this.projects = projects;
			updateView();
		}
		
		public List getProjects() {
			return projects;
		}

		/**
		 * For each project, a type 1004 Child is unwrapped to its concept, type 1003 concepts are
		 * skipped, and each ACL entry not yet listed becomes an AclEntryNode. Example: projects A
		 * and B both grant principal P, so P appears once, from A, in the order A's entries were
		 * returned.
		 */
		public void updateView() {
			aclEntriesList.clear();
			int size = projects.size();
			AclEntry[] aclEntries;
			for (int i = 0; i < size; i++) {
				Concept concept = (Concept)projects.get(i);
				if (concept.getType() == 1004) {
					concept = ((Child) concept).getConcept();
				}
				if (concept.getType() != 1003) {
					acl = concept.getAcl();
					if (acl != null) {
						aclEntries = acl.getEntries();
						for (int j = 0; j < aclEntries.length; j++) {
							AclEntry entry = appyFilter(aclEntries[j]);
							if( entry != null) {
								// Owner status is per ACL, looked up by the principal's ID in the
								// ACL of the project that produced the row.
								aclEntriesList.add(new AclEntryNode(entry, acl.isOwner(entry.getPrincipal().getID()), concept));
							}
						}
					}
				}
			}
			// The model copies the list, so clearing aclEntriesList on the next rebuild does not
			// disturb the displayed rows.
			getPeopleTableModel().setModel(aclEntriesList);
		}
		
		/*
		 * Returns null if an entry for the same principal is already in the list.
		 */
		public AclEntry appyFilter(AclEntry entry ) {
			// Linear scan, so a rebuild costs time quadratic in the number of entries; matching
			// uses AclEntryNode.equals, which compares principal IDs.
			for(int i =0; i < aclEntriesList.size(); i++) {
				AclEntryNode node = (AclEntryNode)aclEntriesList.get(i);
				if( node.equals(entry)) {
					return null;
				}
			}
			return entry;
		}

		/**
		 * Rebuilds the whole team list on any presence change so the dots stay current; the event
		 * type is not inspected.
		 */
		class PresenceController implements PresenceListener {
			public void presenceEvent(PresenceEvent e) {
				PresenceManager presenceManager = (PresenceManager) e.getSource();
				updateView();
			}
		}

		/**
		 * One team row: an ACL entry, whether its principal owns that ACL, and a presence string
		 * looked up on demand.
		 */
		protected class AclEntryNode extends PresenceNode {

			private AclEntry	aclEntry;
			private boolean	owner;
			private Concept	concept;
			
			
			public AclEntryNode(AclEntry aclEntry, boolean owner, Concept concept) {
				super();
				this.aclEntry = aclEntry;
				this.owner = owner;
			}
			
			public AclEntry getAclEntry() {
				return aclEntry;
			}
			
			public Concept getConcept() {
				return concept;
			}
			
			/**
			 * Assumes the principal is an AclUser; other principal kinds would fail the cast.
			 */
			public User getUser() {
				return ((AclUser)aclEntry.getPrincipal()).getUser();
			}
			
			/**
			 * Only PERSON principals get a status, read from PeopleView's presence manager by the
			 * person's ID. A missing status reads as "Offline" and other principal types as
			 * "Unknown".
			 */
			public String getPresence() {
				Principal principal = aclEntry.getPrincipal();
				if (principal.getType().equals("PERSON")) {
					Person person = (Person) ((AclPerson) principal).getUser();
					String presence = presenceManager.getStatus(person.getID());
					if (presence != null) {
						return presence;
					} else {
						return "Offline";
					}
				}
				return "Unknown";
			}
			
			public String getName() {
				return aclEntry.getPrincipal().getName();
			}
			
			public boolean isOwner() {
				return owner;
			}

			/**
			 * Compares the local user with the owner of the table's acl field, that is, the ACL of
			 * the last project updateView processed, not necessarily this row's project.
			 */
			public boolean isOwnerLocal() {
				// Checks whether the local user owns the ACL.
				if (localUser != null) {
					User owner = ((AclUser)acl.getOwner()).getUser();
					if (localUser.equals(owner)) return true; 
				}
				return false;
			}
			
			public String toString() {
				return getName();
			}
			
			/**
			 * Matches an AclEntry with the same principal ID, which is what appyFilter passes in;
			 * another AclEntryNode is equal only if it is the same object.
			 */
			public boolean equals( Object obj ) {
				if( obj == this) {
					return true;
				}
				if(obj instanceof AclEntry ) {
					AclEntry entry = (AclEntry)obj;
					return ((AclEntry)obj).getPrincipal().getID().equals(aclEntry.getPrincipal().getID());
				}
				return false;
			}
			
			
		}
		
		/**
		 * Lazy: the first call builds an Edit menu holding the Delete action, and later calls
		 * return the same model and action.
		 */
		public  MenuBarModel getMenuBarModel() {
			   if( menuBarModel == null ) {
				   menuBarModel = new MenuBarModel();
				   MenuModel editModel = new MenuModel("Edit");
				   deleteAction = new AbstractAction("Delete") {
					   	
					    // True if any project, after unwrapping a type 1004 Child, is of type 1001
					    // or 1008 and has at least one child.
					    public boolean showApplyToEnclosedDialog( List concepts) {
					    	for( int i =0; i < concepts.size(); i++) {
					    		Concept c = (Concept)concepts.get(i);
					    		if( c.getType()==1004) {
					    			c = ((Child)c).getConcept();
					    		}
					    		if( c.getType() == 1001 || c.getType() == 1008 ) {
					    			Project project = (Project)c;
					    			int childrenSize = project.getChildren().size();
					    			if( childrenSize > 0 ) {
					    				return true;
					    			}
					    		} 
					    	}
					    	return false;
					    }
					    
					    // Confirms, then collects the users of the selected rows and hands them,
					    // with the current project list, to RemoveUserController. Any confirmation
					    // result other than 0 aborts before anything is removed.
					    public void actionPerformed(ActionEvent e) {
							int[] selectedRows = getSelectedRows();
							if (selectedRows.length > 0) {
								// A fresh ConceptController is built from the table's
								// ProjectController for each delete.
								ConceptController conceptController = new ConceptController(controller);
								boolean yesToAll = false;
								boolean applyToEnclosed = true;
								boolean applyToSharedOnly = true;
								int result = Confirmation.confirmDelete("Remove the selected " + ((selectedRows.length> 1) ? "people" : "person") +
											" from the team? This is permanent.");
								if( result != 0 ) {
									return;
								}
								if (showApplyToEnclosedDialog(projects)) {
										applyToEnclosed=true;
								}
								List users = new ArrayList( selectedRows.length);
								for (int i = 0; i < selectedRows.length; i++) {
									// Rows are read through the model's single column, which holds
									// the AclEntryNode.
									AclEntryNode node = (AclEntryNode) getModel().getValueAt(selectedRows[i],0 );
									users.add( node.getUser());
								}
								RemoveUserController removeUserController = new RemoveUserController();
								removeUserController.removeUser( users, projects, conceptController, applyToEnclosed, applyToSharedOnly);
							}
						}
					};
					deleteAction.setEnabled(false);
					editModel.addMenuItemAction(deleteAction);
					menuBarModel.addMenuModel(editModel);
			   } 
			   return menuBarModel; 
		   }
		
		
		/**
		 * Enables Delete when at least one selected row is not an ACL owner and the local user
		 * owns at least one non-1003 project in scope. Example: a non-owner row is selected and
		 * the local user owns the second project, so Delete is enabled.
		 */
		protected class TableSelectionListener implements ListSelectionListener {
			public void valueChanged(ListSelectionEvent e) {
				if (!e.getValueIsAdjusting()){
						// Selection events can arrive before getMenuBarModel has created the
						// action.
						if( deleteAction == null ) {
							return;
						}
						// Disabled first, so any selection that fails the checks below leaves
						// Delete off.
						deleteAction.setEnabled(false);
						ListSelectionModel model = (ListSelectionModel) e.getSource();
						boolean isEmpty = model.isSelectionEmpty();
						
						if( !isEmpty ) {
							// Get all rows currently selected
							int[] selectedRows = getSelectedRows();
							if( selectedRows.length > 0) {
								for( int i =0; i < selectedRows.length; i++ ) {
									AclEntryNode node = (AclEntryNode) getModel().getValueAt(selectedRows[i],0 );
									if(!node.isOwner() ) {
										for(int j=0; j < projects.size(); j++) {
											Concept concept = (Concept)projects.get(j);
											if(concept.getType() == 1004) {
												concept = ((Child) concept).getConcept();
											}
											if(concept.getType() != 1003) {
												// Reads the local user from the outer userServices,
												// so setUserServices must have been called before
												// any selection is made.
												if( concept.isOwner(userServices.getLocalUser().getID()) 
													) {
												
													deleteAction.setEnabled(true);
													break;
												}
											}
										}
									}
								}
							}
						}
				}
			}
		}



		/**
		 * Accepts only PERSON_FLAVOR drops and adds the dropped people to projects via
		 * AddUsersThread; it exports nothing.
		 */
		protected class ProjectUsersTableTransferHandler extends KTransferHandler {

			protected JTable table;

			public ProjectUsersTableTransferHandler(JTable targetTable) {
				super(targetTable, new DefaultDropTargetListener() {
					
					public boolean acceptDrag(DropTargetDragEvent e) {
						return e.isDataFlavorSupported(PersonTransfer.PERSON_FLAVOR);
					}

					public boolean acceptDrop(DropTargetDropEvent e) {
						return e.isDataFlavorSupported(PersonTransfer.PERSON_FLAVOR);
					}

					// This should only be called for PersonTransfers
					public void importUsers(List users) {
						// Work is moved off the calling thread, so a drop or addUsers call returns
						// at once; the project list is read at call time.
						new AddUsersThread( users, ProjectUsersTable.this.getProjects(), new ConceptController( ProjectUsersTable.this.getProjectController())).start();
					}
					
					public void importUsers( List users, List projects) {
						new AddUsersThread( users, projects, new ConceptController( ProjectUsersTable.this.getProjectController())).start();
					}
					
					// Only owners of a concept may add users to it, according to the concept
					// model.
					public boolean canAddUsers(Concept concept, ConceptController controller) {
						return controller.getConceptModel().isOwner(concept);
					}

					// Decides whether to ask about private items. When the user property
					// "com.caltavel.sharing.include.private.items" is true (the default) it never
					// asks. Otherwise it asks if any type 1001 or 1008 project, after unwrapping a
					// Child, has children.
					public boolean showConfirmDialog(List concepts) {
						if( PropertyList.forUser().get("com.caltavel.sharing.include.private.items",true)) {
							return false;
						}
						for( int i =0; i < concepts.size(); i++) {
				    		Concept c = (Concept)concepts.get(i);
				    		if( c.getType()==1004) {
				    			c = ((Child)c).getConcept();
				    		}
				    		if( c.getType() == 1001 || c.getType() == 1008 ) {
				    			Project project = (Project)c;
				    			int childrenSize = project.getChildren().size();
				    			if( childrenSize > 0 ) {
				    				return true;
				    			}
				    		} 
				    	}
						return false;
					}
					
					// Runs the optional sharing prompt and the add on one background thread, in
					// that order, so the answer is known before AddUserController runs.
					class AddUsersThread extends Thread {
						private List users;
						private List projects;
						private ConceptController controller;
						
						public AddUsersThread(List users, List projects, ConceptController controller) {
							this.users = users;
							this.projects = projects;
							this.controller = controller;
						}
						
						public void run() {
							boolean applyToEnclosed =true;
							boolean includePrivateItems = true;
							if(showConfirmDialog(projects)) {
								int result = Confirmation.confirmShare();
								// Result 2 cancels; 0 includes private items, and any other result
								// excludes them. Example: result 1 sets includePrivateItems to
								// false, so addUser receives true for the last argument.
								if (result == 2) {
									LOG.debug("Add user was cancelled.");
									return;
								}
								includePrivateItems=(result == 0);
							} 
							AddUserController addUserController = new AddUserController();
							// New members get Permissions.Write().
							addUserController.addUser(users, projects, controller, Permissions.Write(), applyToEnclosed, !includePrivateItems);
						}
					};
				});
				table = targetTable;
			}

			/**
			 * Swing asks this before a drop; only person data qualifies.
			 */
			public boolean canImport(JComponent c, DataFlavor[] flavors) {
				int length = flavors.length;
				for (int i = 0; i < length; i++) {
					if (flavors[i].equals(PersonTransfer.PERSON_FLAVOR)) return true;
				}
				return false;
			}

			public void exportToClipboard(JComponent c, Clipboard clip, int action) {
				if (canExportToClipboard(c, action)) {
					clip.setContents(createTransferableObject(), null);
				}
			}

			/**
			 * Returning false means exportToClipboard never sets clipboard contents for this
			 * table.
			 */
			public boolean canExportToClipboard(JComponent c, int action) {
				return false;
			}

			protected Transferable createTransferable(JComponent c) {
				return createTransferableObject();
			}

			public Transferable createTransferableObject() {
				return null;
			}

		}
		
		/**
		 * Delete and Backspace run the same action as the Edit menu's Delete, with a null event.
		 */
		protected class KeyController extends KeyAdapter {
			public void keyPressed(KeyEvent e) {
				if ((e.getKeyCode() == KeyEvent.VK_DELETE) || ((e.getKeyCode() == KeyEvent.VK_BACK_SPACE))) {
					if (deleteAction != null) deleteAction.actionPerformed(null);
				}
			}
		}

	}


    /**
     * Buddy table: one row per PERSON buddy of the local user. It refreshes on data-access and
     * presence events and can remove buddies or be dragged from.
     */
    public class BuddyUsersTable extends PeopleTable implements DataAccessEventListener, PresenceListener,MenuBarControllerModel {

		private DataServices			dataServices;
		private PresenceManager    		presenceManager;
		private List					buddyList;
		private MenuBarModel				menuBarModel;
		/**
		 * Created only by getMenuBarModel, which this constructor does not call; until then the
		 * selection and key handlers leave it alone.
		 */
		private Action						deleteAction;
		
		public BuddyUsersTable() {
			super();
			buddyList = new ArrayList();
			setTransferHandler(new BuddyTableTransferHandler(this));
			getSelectionModel().addListSelectionListener( new TableSelectionListener());
			addKeyListener(new KeyController());
		}
		
		public void setDataServices(DataServices dataServices) {
			// Removes the listener from the old services before adding it to the new ones, so
			// callbacks never arrive twice.
			if (this.dataServices != null) this.dataServices.getDataAccess().removeDataAccessListener(this);
			this.dataServices = dataServices;
			if (this.dataServices != null) this.dataServices.getDataAccess().addDataAccessListener(this);
		}

		public void setPresenceManager(PresenceManager presenceManager) {
			if (this.presenceManager != null) this.presenceManager.removePresenceListener(this);
			this.presenceManager = presenceManager;
			if (this.presenceManager != null) this.presenceManager.addPresenceListener(this);
		}

		/**
		 * Buddies come from the outer userServices; without it the list is shown empty. Only
		 * buddies whose type is "PERSON" are kept.
		 */
		public void updateView() {
			if (dataServices == null) {
				LOG.warn("DataServices is null, unable to update buddies view.");
				return;
			}
			buddyList.clear();
			
			if (userServices != null) {
				List buddies = userServices.getAllBuddies();
				int size = buddies.size();
				for (int i = 0; i < size; i++)  {
					Person buddy = (Person)buddies.get(i);
					if (buddy.getType().equals("PERSON")) {
						buddyList.add(new PersonNode(buddy));
					}
				}
			}
			getPeopleTableModel().setModel(buddyList);
		}
		
		public void dataAccessCallback(DataAccessEvent e) {
			int type = e.getType();
			// Only event types 114 and 214 trigger a refresh. It runs on the event dispatch
			// thread, directly if already there, or queued via invokeLater, because callbacks may
			// come from other threads.
			if (type == 114 || type == 214) {
				if (EventQueue.isDispatchThread()) {
					updateView();
				} else {
					SwingUtilities.invokeLater(new UpdateView());
				}
			}

		}
		
		class UpdateView implements Runnable {
			public void run() {
				updateView();
			}
		}
		
		public void presenceEvent(PresenceEvent e) {
			updateView();
		}
		
		protected class PersonNode extends PresenceNode {
			
			private Person person;
			
			public PersonNode(Person person) {
				super();
				this.person = person;
			}
			
			public Person getPerson() {
				return person;
			}
			
			/**
			 * A status from the presence manager is used when there is one; otherwise, including
			 * when no manager is set, the row reads "Offline".
			 */
			public String getPresence() {
				String presence = null;
				if (presence == null && presenceManager != null) {
					presence = presenceManager.getStatus(person.getID());
				} 
				if (presence == null) presence = "Offline";
				return presence;
			}
			
			public String getName() {
				return person.getFormattedName();
			}
			
			public String toString() {
				return getName();
			}
		}
		
		/**
		 * Built lazily like the team table's menu, but each selected buddy gets its own prompt.
		 */
		public  MenuBarModel getMenuBarModel() {
			   if( menuBarModel == null ) {
				   menuBarModel = new MenuBarModel();
				   MenuModel editModel = new MenuModel("Edit");
				   deleteAction = new AbstractAction("Delete") {
					    public void actionPerformed(ActionEvent e) {
							int[] selectedRows = getSelectedRows();
							if (selectedRows.length > 0) {
								boolean yesToAll = false;
								for (int i = 0; i < selectedRows.length; i++) {
									PersonNode node = (PersonNode) getModel().getValueAt(selectedRows[i],0 );
									// Result 0 removes and reads Confirmation.isYesToAll so later
									// rows skip the prompt; 1 skips this buddy; 2 or -1 stops the
									// loop. Example: three rows, answer 0 with yes-to-all on the
									// first, and the other two are removed without asking.
									int result = 2;
									if (!yesToAll) {
										result = Confirmation.confirmDelete("Remove \"" + node.getPerson().getFormattedName() + "\" from your buddies list?");
									} else {
										result = 0;
									}
									if (result == 0) {
										yesToAll = Confirmation.isYesToAll();
										// The PersonController is created on first use from the
										// outer projectController and kept in PeopleView's field.
										if (personController == null) personController = new PersonController(projectController);
										personController.setPerson(node.getPerson());
										// Removal clears the buddy flag on the person; the list
										// itself refreshes when a data-access event of type 114 or
										// 214 arrives.
										personController.setIsBuddy(false);
									} else if (result == 1) {
										// Skip this buddy
									} else if (result == 2 || result == -1) {
										return;
									}
								}
							}
						}
					};
					deleteAction.setEnabled(false);
					editModel.addMenuItemAction(deleteAction);
					menuBarModel.addMenuModel(editModel);
			   } 
			   return menuBarModel; 
		   }
		
		
		protected class TableSelectionListener implements ListSelectionListener {
			public void valueChanged(ListSelectionEvent e) {
				if (!e.getValueIsAdjusting()){
					if( deleteAction != null ) {
						// Delete is enabled whenever a selection change settles; actionPerformed
						// returns when no rows are selected.
						deleteAction.setEnabled(true);
					}
				}
			}
		}

		/**
		 * Drops are refused; dragging out produces a PersonTransfer of the selected buddies.
		 */
		protected class BuddyTableTransferHandler extends KTransferHandler {

			protected JTable table;

			public BuddyTableTransferHandler(JTable targetTable) {
				super(targetTable, new DefaultDropTargetListener() {
					public boolean acceptDrag(DropTargetDragEvent e) {
						return false;
					}

					public boolean acceptDrop(DropTargetDropEvent e) {
						return false;
					}
				});
				table = targetTable;
			}

			public boolean canImport(JComponent c, DataFlavor[] flavors) {
				return false;
			}

			public void exportToClipboard(JComponent c, Clipboard clip, int action) {
				if (canExportToClipboard(c, action)) {
					clip.setContents(createTransferableObject(), null);
				}
			}

			public boolean canExportToClipboard(JComponent c, int action) {
				return false;
			}

			protected Transferable createTransferable(JComponent c) {
				return createTransferableObject();
			}

			public Transferable createTransferableObject() {
				// Selected rows are read from the table the handler was built for, and each
				// PersonNode gives up its Person.
				int[] indices = table.getSelectedRows();
				List users = new ArrayList(indices.length);
				for (int i = 0; i < indices.length; i++) {
					PersonNode node = (PersonNode) getPeopleTableModel().getValueAt(indices[i],0 );
					users.add(node.getPerson());
				}
				return new PersonTransfer(users);
			}
		}
		
		protected class KeyController extends KeyAdapter {
			public void keyPressed(KeyEvent e) {
				if ((e.getKeyCode() == KeyEvent.VK_DELETE) || ((e.getKeyCode() == KeyEvent.VK_BACK_SPACE))) {
					if (deleteAction != null) deleteAction.actionPerformed(null);
				}
			}
		}

	}

    /**
     * Starts a drag from the buddy table using an image of the pressed cell as the drag image. It
     * relies on the press point stored by mousePressed.
     */
    protected class BuddyDragController extends MouseInputAdapter {
    	Point pressedPoint;
    	boolean dragEnabled=true;
    	
    	public void setDragEnabled(boolean b){
    		dragEnabled=b;
    	}

    	public void mousePressed(MouseEvent e){
    		pressedPoint=e.getPoint();
        }

    	public void mouseDragged(MouseEvent e){
    		if(dragEnabled){
	    		BuddyUsersTable table=(BuddyUsersTable)e.getSource();
	    		KTransferHandler th=(KTransferHandler)table.getTransferHandler();
	    		// The cell comes from where the mouse was pressed, not the current position, so
	    		// the dragged row is the one clicked.
	    		int column=table.columnAtPoint(pressedPoint);
	    		int row=table.rowAtPoint(pressedPoint);
	    		
	    		Object value = table.getModel().getValueAt(row , column);
	    		// Assumes the buddy table still uses the PeopleTableCellRenderer that PeopleTable
	    		// installs, since the cast requires it.
	    		PeopleTable.PeopleTableCellRenderer cellRenderer = (PeopleTable.PeopleTableCellRenderer)table.getCellRenderer(row,column);
	    		JLabel c = (JLabel)cellRenderer.getTableCellRendererComponent(table,value,false,false,row,column);
	    		JLabel label = new JLabel(c.getText());
	    		label.setIcon(c.getIcon());
	    		int w = table.getColumnModel().getColumn(column).getWidth();
	    		int h = table.getRowHeight(row);
	    		label.setSize(w,h);
	    		// A label copy sized to the column width and row height is painted into an image
	    		// compatible with the screen and used as the drag image.
	    		BufferedImage img = table.getGraphicsConfiguration().createCompatibleImage(label.getWidth(), label.getHeight());
	    		label.paint(img.getGraphics());
	    		ImageIcon icon = new ImageIcon(img);
	    		th.setVisualRepresentation(icon);		
	    		
	    		//Setting correct coordinates for cursor
	    		Rectangle tableCellBounds = table.getCellRect(row,column,true);
	    		// Turns the press point into an offset inside the cell, so the image keeps its
	    		// position under the cursor. Example: a 16-pixel row and a press at (30,47) lie in
	    		// row 2, whose top is 32, giving an offset of (30,15).
	    		pressedPoint.x-=tableCellBounds.getLocation().x;
	    		pressedPoint.y-=tableCellBounds.getLocation().y;
	    		th.setCursorLocation(pressedPoint!=null?pressedPoint:e.getPoint());
	    		
	    		// COPY: buddies are added to the target, never removed from this list.
	    		th.exportAsDrag(table, e, TransferHandler.COPY);
    		}
    	}
    	
    }


	/**
	 * Lists sent or received invitations, chosen once by the constructor type. It rebuilds on
	 * invitation and presence events and re-fires invitation events to its own listeners.
	 */
	public class InvitationsUsersTable extends PeopleTable implements InvitationEventListener, PresenceListener  {
		
		public static final int  SENT_INVITATIONS = 0;
		public static final int RECEIVED_INVITATIONS = 1;
		private PresenceManager    		presenceManager;
		private InvitationController invitationController;
		private List						invitationList;
		private int								type;
		private ArrayList					invitationEventListeners;
		
		public InvitationsUsersTable(int invitationType) {
			super();
			type = invitationType;
			invitationList = new ArrayList();
		}
		
		public int getType() {
			return type;
		}
		
		public InvitationController getController() {
			return invitationController;
		}
		
		/**
		 * Moves the listener from the old controller to the new one and rebuilds immediately; a
		 * null controller yields an empty list.
		 */
		public void setInvitationController(InvitationController controller) {
			if (invitationController != null) invitationController.removeInvitationEventListener(this);
			invitationController = controller;
			if (invitationController != null) invitationController.addInvitationEventListener(this);
			updateView();
		}
		
		public void setPresenceManager(PresenceManager presenceManager) {
			if (this.presenceManager != null) this.presenceManager.removePresenceListener(this);
			this.presenceManager = presenceManager;
			if (this.presenceManager != null) this.presenceManager.addPresenceListener(this);
			updateView();
		}

		public void updateView() {
			invitationList.clear();
			if (invitationController != null) {
				InvitationModel model = invitationController.getInvitationModel();
				List invitations = null;
				// Any type other than SENT_INVITATIONS reads received invitations.
				if (type == SENT_INVITATIONS) {
					invitations = model.getSentInvitations();
				} else {
					invitations = model.getReceivedInvitations();
				}
				int size = invitations.size();
				for(int i = 0; i < size; i++) {
					invitationList.add(new InvitationNode((Invitation)invitations.get(i)));
				}
			}
			getPeopleTableModel().setModel(invitationList);
		}
		
		public void presenceEvent(PresenceEvent e) {
			updateView();
		}
		
		/**
		 * Rows are rebuilt before the event is passed on, so listeners see the updated table.
		 */
		public void invitationEvent(InvitationEvent e) {
			updateView();
			fireInvitationEvent(e);
		}
		
		public void addInvitationEventListener(InvitationEventListener l) {
			// The listener list is created on first add; fireInvitationEvent skips null entries.
			if (invitationEventListeners == null) invitationEventListeners = new ArrayList();
			invitationEventListeners.add(l);
		}

		protected void fireInvitationEvent(InvitationEvent e) {
			if (invitationEventListeners != null) {
				for(int i = 0; i < invitationEventListeners.size(); i++) {
					InvitationEventListener l = (InvitationEventListener)invitationEventListeners.get(i);
					if (l != null) l.invitationEvent(e);
				}
			}
		}

		protected class InvitationNode extends PresenceNode {
			
			private Invitation invitation;
			
			public InvitationNode(Invitation invitation) {
				super();
				this.invitation = invitation;
			}
			
			public Invitation getInvitation() {
				return invitation;
			}
			
			/**
			 * Sent rows show the invitee and received rows the inviter; presence is looked up by
			 * public ID, and the row reads "Unknown" without a manager.
			 */
			public String getPresence() {
				User user = null;
				if (type == SENT_INVITATIONS) {
					user = invitation.getInvitee();
				} else {
					user = invitation.getInviter();
				}
				if (presenceManager != null) {
					return presenceManager.getStatus(user.getPublicID());
				}
				return "Unknown";
			}
			
			public String getName() {
				User user = null;
				if (type == SENT_INVITATIONS) {
					user = invitation.getInvitee();
				} else {
					user = invitation.getInviter();
				}
				// Example: formatted name N and public ID P give "N (P)"; toString appends " - "
				// and the formatted invitation time.
				return user.getFormattedName() + " (" + user.getPublicID() + ")";
			}
			
			public String toString() {
				return getName() + " - " + CustomDateFormat.getInstance().format(invitation.getTime());
			}
		}


	}
	
	/**
	 * Lists peers reported online by the presence manager, excluding service peers and the local
	 * user. It refreshes on presence and invitation events.
	 */
	public class OnlineUsersTable extends PeopleTable implements InvitationEventListener {

		private PresenceManager		presenceManager;
		private PresenceController presenceController = new PresenceController();
		private InvitationController invitationController;
		
		public OnlineUsersTable() {
			super();
		}
		
		public InvitationController getInvitationController() {
			return invitationController;
		}

		/**
		 * Swaps the presence listener and fills the list right away from the new manager's current
		 * online data.
		 */
		public void setPresenceManager(PresenceManager presenceManager) {
			if (this.presenceManager != null) this.presenceManager.removePresenceListener(presenceController);
			this.presenceManager = presenceManager;
			if (this.presenceManager != null) {
				this.presenceManager.addPresenceListener(presenceController);
				updateListModel(this.presenceManager.getOnlineUsersData());
			}
		}
		
		public void setInvitationController(InvitationController controller) {
			if (invitationController != null) invitationController.removeInvitationEventListener(this);
			invitationController = controller;
			if (invitationController != null) invitationController.addInvitationEventListener(this);
		}

		/**
		 * Drops entries whose ID is a rendezvous service, whose email is a peer service, or that
		 * are the local presence. Requires presenceManager to be set, since it is consulted for
		 * each entry.
		 */
		protected void updateListModel(List presenceDataList) {
			List presenceDataNodes = new ArrayList();
			int size = presenceDataList.size();
			for (int i = 0; i < size; i++) {
				PresenceData presenceData = (PresenceData) presenceDataList.get(i);
				if (!Utilities.isPeerRendezvousService(presenceData.getID()) && !Utilities.isPeerService(presenceData.getEmail()) && 
						!presenceManager.isLocalPresence(presenceData.getID())) {
					presenceDataNodes.add(new PresenceDataNode(presenceData));
				}
			}
			getPeopleTableModel().setModel(presenceDataNodes);
		}
		
		/**
		 * Invitations change who can be invited, so the list is rebuilt from current online data
		 * to refresh buttons and labels.
		 */
		public void invitationEvent(InvitationEvent e) {
			if (presenceManager != null) {
				System.out.println("ONLINE USER LIST INVITATION EVENT RECIVED");
				updateListModel(presenceManager.getOnlineUsersData());
			}
		}
		
		class PresenceController implements PresenceListener {

			/**
			 * Rebuilds from the manager's full online list; the event type is read but does not
			 * affect the result.
			 */
			public void presenceEvent(PresenceEvent e) {
				e.getType();
				updateListModel(presenceManager.getOnlineUsersData());
			}

		}
		
		public class PresenceDataNode extends PresenceNode {

			private PresenceData	presenceData;
			
			public PresenceDataNode( PresenceData presenceData ) {
				super();
				this.presenceData = presenceData;
			}
			
			public PresenceData getPresenceData() {
				return presenceData;
			}
			
			public String getPresence() {
				return presenceData.getStatus();
			}
			
			public String getName() {
				return presenceData.getName();
			}
			
			public String getID() {
				return presenceData.getID();
			}

			public String getPublicID() {
				return presenceData.getEmail();
			}
			
			/**
			 * Requires the outer table's invitation controller to be set.
			 */
			public boolean canInvite() {
				return invitationController.canInvite(getPresenceData());
			}
			
			public String getInviteState() {
				return "";
			}
			
			/**
			 * Service entries show only their name. Otherwise: name N and email E give "N (E)"; if
			 * N equals E, just N; if N is blank, E. getInviteState adds an empty suffix.
			 */
			public String toString() {
				String name = getName();
				if (Utilities.isPeerRendezvousService(presenceData.getID())) {
					return name;
				} else if (Utilities.isPeerService(presenceData.getEmail())) {
					return name;
				}
				if (name.trim().length() > 0) {
					if (!name.equals(presenceData.getEmail())) {
						return name + " (" + presenceData.getEmail() + ")"+getInviteState();
					}
					return name + getInviteState() ;
				}
				return presenceData.getEmail() + getInviteState() ;
			}
		}
		
	}


	/**
	 * Titled container for one PeopleTable: a centred title strip above the table, optionally
	 * wrapped in a vertical scroll pane.
	 */
	protected class PeopleTablePane extends JPanel {
		
		private PeopleTable peopleTable;
		private JLabel label;
		private JScrollPane scrollPane;
		private boolean isTitlePaneOpaque = true; 
		
		public PeopleTablePane(String title) {
			// Subclasses pass null here and install their table later with setPeopleTable.
			this(title, null);
		}
		
		public PeopleTablePane(String title, PeopleTable peopleTable) {
			this.peopleTable = peopleTable;
			setLayout(new BorderLayout());
			JPanel titlePane = new JPanel(new BorderLayout());
			titlePane.setBorder(BorderFactory.createEmptyBorder(5,5,5,5));
			// When isTitlePaneOpaque is true the strip is painted plain white; otherwise the
			// KBasicPanelUI paint runs.
			titlePane.setUI(new KBasicPanelUI(){
                @Override
			    public void paint(Graphics g, JComponent c) {
					if(isTitlePaneOpaque) {
			            g.setColor(Color.WHITE);
			            g.fillRect(0, 0, c.getWidth(), c.getHeight());
					} else {
						 super.paint(g, c);
					}
				}
			});
			label = new JLabel(title,  SwingConstants.CENTER);
			label.setBackground(TitleLabelUI.DEFAULT_BACKGROUND);
			label.setForeground(Color.white);
			label.setUI((LabelUI) TitleLabelUI.createUI(label));
			label.setFont(new Font(label.getFont().getName(), Font.PLAIN, 10));
			label.setBorder(BorderFactory.createEmptyBorder(1,10,1,10));
			label.addMouseListener(new MouseAdapter() {
                @Override
				public void mouseClicked(MouseEvent e) {
					listSelectionGroup.clearSelection();
				}
			});
			titlePane.add(label, BorderLayout.CENTER);
			add(titlePane, BorderLayout.NORTH);
			// With a null table nothing is added yet; setPeopleTable does the same steps later.
			if (peopleTable != null) {
				add(peopleTable, BorderLayout.CENTER);
				// The table gets a fixed preferred viewport of 200×200 and no header, since its
				// single column needs none.
				peopleTable.setPreferredScrollableViewportSize(new Dimension(200,200));
				peopleTable.setTableHeader(null);
			}
		}
		
        @Override
		public void setBackground(Color background) {
			super.setBackground(background);
			// label is still null if this is reached before the constructor assigns it.
			if (label != null) {
				label.setBackground(background);
			}
		}

		/**
		 * Requires a table to be installed; the value is stored on the table's background field.
		 */
		public void setTableBackground(Color color) {
			peopleTable.setTableBackground(color);
		}

		public void setUseDefaultTableBackground(boolean useDefaultTableBackground) {
			getPeopleTable().setUseDefaultTableBackground(useDefaultTableBackground);
		}

		public boolean getUseDefaultTableBackground() {
			return getPeopleTable().getUseDefaultTableBackground();
		}
		
		public void setTitlePaneOpaque(boolean isTitlePaneOpaque) {
			this.isTitlePaneOpaque = isTitlePaneOpaque;
		}

		public PeopleTable getPeopleTable() {
			return peopleTable;
		}
		
		public void setPeopleTable(PeopleTable table) {
			peopleTable = table;
			add(peopleTable, BorderLayout.CENTER);
			peopleTable.setPreferredScrollableViewportSize(new Dimension(200,200));
			peopleTable.setTableHeader(null);
		}
		
		public void setTitle(String title) {
			label.setText(title);
		}
		
		/**
		 * The scroll pane is created lazily with a vertical bar always shown and no horizontal
		 * bar. Showing moves the table into it; hiding puts the table back in the centre and drops
		 * the pane, so the next show builds a new one.
		 */
		public void showScrollBars(boolean show) {
			 if (scrollPane == null) {
	            	scrollPane = new JScrollPane(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
	             scrollPane.setBorder(BorderFactory.createLineBorder(KColor.COMPONENT_BORDER_COLOR, 1));
			 }
			 if ( show) {
				 scrollPane.setViewportView(peopleTable);
				 JPanel headerView = new JPanel();
				 // An empty panel replaces the column header, since the table has none.
				 scrollPane.setColumnHeaderView(headerView);
				 add(scrollPane, BorderLayout.CENTER);
			 } else if (scrollPane != null) {
				 add(peopleTable, BorderLayout.CENTER);
				 scrollPane = null;
			 }
			
		}
	}
		
	/**
	 * Fires "projectController", which the constructor's listener forwards to the team table.
	 */
	public void setProjectController(ProjectController controller) {
		ProjectController old = projectController;
		projectController = controller;
		firePropertyChange("projectController", old, controller );
	}

	public void setInvitationController(InvitationController controller) {
		InvitationController invitationController = this.invitationController;
		this.invitationController = controller;
		firePropertyChange("invitationController", invitationController, controller);
	}	

	public void setPersonController(PersonController controller) {
		PersonController old = personController;
		personController = controller;
		firePropertyChange("personController", old, controller);
	}	

	/**
	 * Titles the team pane, then drops every selected concept for which the local user fails
	 * checkPermission with level 2. It publishes the survivors through SELECTED_PROJECTS_LIST.
	 * Requires projectController to be set.
	 */
	public void selectionChanged( ConceptSelectionEvent e ) {
		if( !e.isValueAdjusting() ) {
			List selectedProjects = e.getSelectionModel().getSelected(e.getSelectionModel().getRelationshipSelectionFilter());
			int size = selectedProjects.size();
			// Zero or one selected item keeps the plain title; two or more use the plural wording.
			if( size <= 1 ) {
				projectUsersPane.setTitle("Team Members");
			} else {
				projectUsersPane.setTitle("Selected Items Team Members");
			}
			for( int i=0; i < selectedProjects.size(); i++){
				if( !((Concept)selectedProjects.get(i)).checkPermission(projectController.getProjectModel().getLocalUser().getID(),2)){
					// Removes from the list returned by the selection model; i-- re-checks the
					// element that shifted into this slot. Example: [A,B,C] with B failing becomes
					// [A,C], and C is checked next at index 1.
					selectedProjects.remove(i);
					i--;
				}
			}
			SELECTED_PROJECTS_LIST.clear();
			SELECTED_PROJECTS_LIST.addAll(selectedProjects);
			// The old value is null so the event always fires; PropertyChangeSupport skips equal
			// non-null values, and the list object never changes.
			firePropertyChange("canvasSelectionChanged", null, SELECTED_PROJECTS_LIST);
		}
	}

	/**
	 * Scrollable support for this panel inside a scroll pane: width follows the viewport, height
	 * only when empty, and both unit and block steps are 12 pixels.
	 */
	public Dimension getPreferredScrollableViewportSize() {
		return getPreferredSize();
	}

	public int getScrollableBlockIncrement(Rectangle visibleRect, int orientation, int direction) {
		return 12;
	}

	public boolean getScrollableTracksViewportHeight() {
		return getComponentCount() == 0;
	}

	public boolean getScrollableTracksViewportWidth() {
		return true;
	}

	public int getScrollableUnitIncrement(Rectangle visibleRect, int orientation, int direction) {
		return 12;
	}
	
	/**
	 * 10×10 presence dot filled with the given colour and outlined in gray; antialiasing is turned
	 * on through Tools before drawing.
	 */
	protected class PresenceIcon implements Icon {
		
		private Dimension size = new Dimension(10,10);
		private Color color, strokeColor = Color.GRAY;

		public PresenceIcon(Color color) {
			this.color = color;
		}
		
		public int getIconWidth() {
			return size.width;
		}
		
		public int getIconHeight() {
			return size.height;
		}

		public void paintIcon(Component c, Graphics g, int x, int y) {
			int w = getIconWidth();
			int h = getIconHeight();
			Graphics2D g2d = Tools.setAntialiasOnGraphcis(g, true);
			g2d.setColor(color);
			g2d.fillOval(x, y, w, h);
			g2d.setColor(strokeColor);
            g2d.drawOval(x, y, w, h);
		}
		
	}
	
	/**
	 * Cell layout for team rows: the name with its presence dot on the left, and a flat,
	 * non-focusable permissions button on the right.
	 */
	protected class ProjectUsersTableCellPane extends JPanel {
		
		public final ImageIcon doubleArrowOn = Resources.getInstance().getIconResource("doublearrowon.png");
		
		protected Font font;
		protected JLabel label;
		protected JButton permissionsButton;
		protected boolean useDefaultBackground;

		public ProjectUsersTableCellPane() {
			setLayout(new BorderLayout());
			setBackground(Color.WHITE);
			putClientProperty("Panel.useBackground", "true");
			setBorder(BorderFactory.createEmptyBorder(0,5,0,5));
			label = new JLabel("ABC", SwingConstants.LEFT);
			font = new Font(label.getFont().getName(), label.getFont().getStyle(), 11);
			label.setFont(font);
			permissionsButton = new JButton();
			permissionsButton.setFont(font);
			permissionsButton.setHorizontalAlignment(SwingConstants.RIGHT);
			permissionsButton.setHorizontalTextPosition(SwingConstants.LEFT);
			// Client property read by the look and feel, together with the transparent,
			// non-focusable setup.
			permissionsButton.putClientProperty("Button.plainButton", "true");
			permissionsButton.setActionCommand("changePermission");
			permissionsButton.setOpaque(false);
			permissionsButton.setFocusable(false);
			add(label, BorderLayout.CENTER);
			add(permissionsButton, BorderLayout.EAST);
		}
		
		/**
		 * The icon is set only when missing and is removed when hidden, so repeated calls cost
		 * nothing.
		 */
		public void showIcon(boolean showIcon) {
			if (showIcon) {
				if (permissionsButton.getIcon() == null) {
					permissionsButton.setIcon(doubleArrowOn);
				}
			} else {
				permissionsButton.setIcon(null);
			}
		}
		
		public JLabel getLabel() {
			return label;
		}
		
		public JButton getPermissionsButton() {
			return permissionsButton;
		}
		
		public void setPresenceIcon( Icon icon) {
			label.setIcon(icon);
		}

		public void setLabel(String text) {
			label.setText(text);
		}

		public void setLabelForeground(Color color) {
			label.setForeground(color);
		}

		public void setPermissionsLabel(String text) {
			permissionsButton.setText(text);
		}

		public void setPermissionsForeground(Color color) {
			permissionsButton.setForeground(color);
		}

		public void setUseDefaultBackground( boolean useDefaultBackground ) {
			this.useDefaultBackground = useDefaultBackground;
		}

	}
	
	/**
	 * Renders team rows with a presence dot, the formatted permissions, and the double-arrow icon,
	 * which appears only where the cell is editable.
	 */
	protected class ProjectUsersTableCellCellRenderer extends ProjectUsersTableCellPane implements TableCellRenderer, PresenceConstants   {
		
		private PresenceIcon offlineIcon = new PresenceIcon(Color.WHITE);
		private PresenceIcon onlineIcon = new PresenceIcon(Color.GREEN);
		private PresenceIcon inactiveIcon = new PresenceIcon(Color.YELLOW);
		private PresenceIcon unknownIcon = new PresenceIcon(Color.GRAY);
		
		public ProjectUsersTableCellCellRenderer() {
			super();
		}

		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
			ProjectUsersTable.AclEntryNode node = (ProjectUsersTable.AclEntryNode)value;
			// Only editable cells touch the icon. Read-only team tables keep whatever icon state
			// the pane already had, which is none unless it was set before.
			if (table.getModel().isCellEditable(row, column)) {
				// The icon appears when the local user owns the ACL and the row is not the owner.
				if (node.isOwnerLocal()) {
					showIcon(!node.isOwner());
				} else {
					showIcon(false);
				}
			}
			
			String presence = node.getPresence();
			// A null presence gets the white dot, the same as Offline; any string other than
			// Offline, Online or Inactive gets gray.
			if ( presence == null) {
				setPresenceIcon(offlineIcon);
			} else if (presence.equals("Offline")) {
				setPresenceIcon(offlineIcon);
			} else if (presence.equals("Online")) {
				setPresenceIcon(onlineIcon);
			} else if (presence.equals("Inactive")) {
				setPresenceIcon(inactiveIcon);
			} else {
				setPresenceIcon(unknownIcon);
			}
			
			setPermissionsLabel(ConceptPropertyFormatter.getFormattedPermissions(node.getAclEntry().getPermissions()));
			
			if (!isSelected) {
				setLabelForeground(Color.BLACK);
				setPermissionsForeground(Color.BLACK);
				// Alternating stripes only when enabled and the row is not selected; a selected
				// row always uses the table's selection colours.
				if ( useDefaultBackground ) {
					KUtilities.setCellRendererComponentAlternatingBackgroundColor( this, row, isSelected);
				} else {
					setBackground(Color.WHITE);
				}
			} else {
				setLabelForeground(table.getSelectionForeground());
				setPermissionsForeground(table.getSelectionForeground());
				setBackground(table.getSelectionBackground());
			}
			setLabel(value.toString());
			return this;
		}

	}
	
	/**
	 * Editor version of the team cell. A click on the permissions button opens a "permissions"
	 * popup for the row's user on the selected project.
	 */
	protected class ProjectUsersTableCellCellEditor extends AbstractCellEditor implements TableCellEditor, PresenceConstants {
		
		private PresenceIcon offlineIcon = new PresenceIcon(Color.WHITE);
		private PresenceIcon onlineIcon = new PresenceIcon(Color.GREEN);
		private PresenceIcon inactiveIcon = new PresenceIcon(Color.YELLOW);
		private PresenceIcon unknownIcon = new PresenceIcon(Color.GRAY);
		private ProjectUsersTableCellPane editorPane;
		private User user;
		private Concept selectedProject;
		private ConceptController controller;
		private boolean isOwner;
		
		public ProjectUsersTableCellCellEditor() {
			editorPane = new ProjectUsersTableCellPane();
			editorPane.getPermissionsButton().addActionListener( new ActionListener() {
				public void actionPerformed(ActionEvent e) { 
					// Owner rows get no popup. controller and selectedProject must have been set
					// through the setters first.
					if( !isOwner ) {
						controller.setConcept(selectedProject);
						MenuItems.showPopupMenu(MenuItems.getPopupMenu("permissions", controller, user), (Component)e.getSource());
					}
				}
			});

		}
		
		public void setUser( User user ) {
			this.user = user;
		}
		
		public void setConceptController(ConceptController controller) {
			// Stores a new ConceptController built from the given one.
			this.controller = new ConceptController(controller);
		}
		
		public void setSelectedProject(Concept selectedProject) {
			this.selectedProject = selectedProject;
		}
		
		public Object getCellEditorValue() {
			return null;
		}
		
		/**
		 * Only a mouse click in the right-hand band of the button's width starts editing. Example:
		 * cell width 200, button width 60, left inset 5 accept 140 < x < 195.
		 */
		public boolean isCellEditable(EventObject anEvent) {
			if (anEvent instanceof MouseEvent) {
				MouseEvent e = (MouseEvent)anEvent;
				Component c = (Component)e.getSource();
				Point point = e.getPoint();
				if (point.x > c.getSize().width - editorPane.getPermissionsButton().getPreferredSize().width
						&&  point.x < c.getSize().width - editorPane.getInsets().left) return true;
			}
			return false;
		}
		
		/**
		 * Both paths return true, so clicks select the row whether or not they hit the button.
		 */
		public boolean shouldSelectCell(EventObject anEvent) {
			if (anEvent instanceof MouseEvent) {
				MouseEvent e = (MouseEvent)anEvent;
				Component c = (Component)e.getSource();
				Point point = e.getPoint();
				if (point.x < c.getSize().width - editorPane.getPermissionsButton().getPreferredSize().width
				   || point.x > c.getSize().width - editorPane.getInsets().left) return true;
			}
			return true;
		}

		public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
			ProjectUsersTable.AclEntryNode node = (ProjectUsersTable.AclEntryNode)value;
			
			isOwner = node.isOwner();
			if (node.isOwnerLocal()) {
				editorPane.showIcon(!isOwner);
			} else {
				editorPane.showIcon(false);
			}
			
			setUser(node.getUser());
			String presence = node.getPresence();
			// Unlike the renderer, a null presence would throw here; AclEntryNode.getPresence
			// never returns null.
			if (presence.equals("Offline")) {
				editorPane.setPresenceIcon(offlineIcon);
			} else if (presence.equals("Online")) {
				editorPane.setPresenceIcon(onlineIcon);
			} else if (presence.equals("Inactive")) {
				editorPane.setPresenceIcon(inactiveIcon);
			} else {
				editorPane.setPresenceIcon(unknownIcon);
			}
			
			editorPane.setPermissionsLabel(ConceptPropertyFormatter.getFormattedPermissions(node.getAclEntry().getPermissions()));
			
			if (!isSelected) {
				editorPane.setLabelForeground(Color.BLACK);
				editorPane.setPermissionsForeground(Color.BLACK);
				editorPane.setBackground(Color.WHITE);
			} else {
				editorPane.setLabelForeground(table.getSelectionForeground());
				editorPane.setPermissionsForeground(table.getSelectionForeground());
				editorPane.setBackground(table.getSelectionBackground());
			}
			editorPane.setLabel(value.toString());
			return editorPane;
		}
	}

	/**
	 * Cell layout for received invitations: the label on the left, and a right-hand panel with
	 * Accept on its west and Decline on its east.
	 */
	protected class ReceivedInvitationsTableCellPane extends JPanel {
		
		protected Font font;
		protected JLabel label;
		protected JButton declineButton;
		protected JButton acceptButton;
		protected boolean useDefaultBackground;

		public ReceivedInvitationsTableCellPane() {
			setLayout(new BorderLayout());
			setBackground(Color.WHITE);
			putClientProperty("Panel.useBackground", "true");
			setBorder(BorderFactory.createEmptyBorder(0,5,0,5));
			label = new JLabel("ABC", SwingConstants.LEFT);
			font = new Font(label.getFont().getName(), label.getFont().getStyle(), 11);
			label.setFont(font);
			acceptButton = new JButton("Accept");
			acceptButton.setHorizontalAlignment(SwingConstants.RIGHT);
			acceptButton.putClientProperty("Button.small", "true");
			// updateUI re-applies the UI so the "Button.small" property set just before takes
			// effect.
			acceptButton.updateUI();
			acceptButton.setActionCommand("accepted");
			acceptButton.setOpaque(false);
			acceptButton.setFocusable(false);
			declineButton = new JButton("Decline");
			declineButton.setHorizontalAlignment(SwingConstants.RIGHT);
			declineButton.putClientProperty("Button.small", "true");
			declineButton.updateUI();
			declineButton.setActionCommand("declined");
			declineButton.setOpaque(false);
			declineButton.setFocusable(false);
			add(label, BorderLayout.CENTER);
			JPanel buttonPane = new JPanel(new BorderLayout());
			buttonPane.setOpaque(false);
			buttonPane.add(acceptButton,BorderLayout.WEST);
			buttonPane.add(declineButton,BorderLayout.EAST);
			add(buttonPane, BorderLayout.EAST);
		}

		public JLabel getLabel() {
			return label;
		}
		
		public JButton getAcceptButton() {
			return acceptButton;
		}
		
		public JButton getDeclineButton() {
			return declineButton;
		}
		
		public void setUseDefaultBackground( boolean useDefaultBackground ) {
			this.useDefaultBackground = useDefaultBackground;
		}

	}
	
	/**
	 * Renders received-invitation rows; the buttons are painted but take clicks only through
	 * ReceivedInvitationTableCellEditor.
	 */
	protected class ReceivedInvitationTableCellRenderer extends ReceivedInvitationsTableCellPane implements TableCellRenderer, PresenceConstants   {
		
		private PresenceIcon offlineIcon = new PresenceIcon(Color.WHITE);
		private PresenceIcon onlineIcon = new PresenceIcon(Color.GREEN);
		private PresenceIcon inactiveIcon = new PresenceIcon(Color.YELLOW);
		private PresenceIcon unknownIcon = new PresenceIcon(Color.GRAY);
		
		public ReceivedInvitationTableCellRenderer() {
			super();
		}


		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
			PresenceNode node = (PresenceNode) value;

			String presence = node.getPresence();
			if (presence.equals("Offline")) {
				getLabel().setIcon(offlineIcon);
			} else if (presence.equals("Online")) {
				getLabel().setIcon(onlineIcon);
			} else if (presence.equals("Inactive")) {
				getLabel().setIcon(inactiveIcon);
			} else {
				getLabel().setIcon(unknownIcon);
			}
			
			if (!isSelected) {
				getLabel().setForeground(Color.BLACK);
				if ( useDefaultBackground ) {
					KUtilities.setCellRendererComponentAlternatingBackgroundColor( this, row, isSelected);
				} else {
					setBackground(Color.WHITE);
				}
			} else {
				getLabel().setForeground(table.getSelectionForeground());
				setBackground(table.getSelectionBackground());
			}

			getLabel().setText(value.toString());
			return this;
		}

	}
	
	/**
	 * Turns a click on the right end of a received-invitation row into an answer event.
	 * isCellEditable chooses the event type by where the click falls; either button then forwards
	 * that stored event.
	 */
	protected class ReceivedInvitationTableCellEditor extends AbstractCellEditor implements TableCellEditor, PresenceConstants {
		
		private PresenceIcon offlineIcon = new PresenceIcon(Color.WHITE);
		private PresenceIcon onlineIcon = new PresenceIcon(Color.GREEN);
		private PresenceIcon inactiveIcon = new PresenceIcon(Color.YELLOW);
		private PresenceIcon unknownIcon = new PresenceIcon(Color.GRAY);
		private ReceivedInvitationsTableCellPane editorPane;
		private InvitationEventListener invitationListener;
		private InvitationEvent invitationEvent;
		
		public ReceivedInvitationTableCellEditor(InvitationEventListener listener) {
			invitationListener = listener;
			editorPane = new ReceivedInvitationsTableCellPane();
			editorPane.getAcceptButton().addActionListener( new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					// Editing stops before the listener runs so the table is not mid-edit while
					// answering rebuilds its rows; the stored event is then cleared so it is not
					// sent twice.
					stopCellEditing();
					if (invitationListener != null && invitationEvent != null) {
						invitationListener.invitationEvent(invitationEvent);
					}
					invitationEvent = null;
				}
			});
			editorPane.getDeclineButton().addActionListener( new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					stopCellEditing();
					if (invitationListener != null && invitationEvent != null) {
						invitationListener.invitationEvent(invitationEvent);
					}
					invitationEvent = null;
				}
			});

		}
		
		public Object getCellEditorValue() {
			return null;
		}
		
		public boolean isCellEditable(EventObject anEvent) {
			if (anEvent instanceof MouseEvent) {
				MouseEvent e = (MouseEvent)anEvent;
				Component c = (Component)e.getSource();
				Point point = e.getPoint();
				// Assumes the click comes from an InvitationsUsersTable whose column 0 holds
				// InvitationNodes.
				InvitationsUsersTable table = ((InvitationsUsersTable)c);
				int row = table.rowAtPoint(point);
				int column = table.columnAtPoint(point);
				Object value = table.getModel().getValueAt(row , column );
				InvitationsUsersTable.InvitationNode node = (InvitationsUsersTable.InvitationNode)value;
				
				// The rightmost band, as wide as the Accept button's preferred width and inside
				// the left inset, builds an event of type 10002. Example: width 300, Accept 60,
				// inset 5: 240 < x < 295.
				if (point.x > c.getSize().width - editorPane.getAcceptButton().getPreferredSize().width
						 && point.x < c.getSize().width - editorPane.getInsets().left) {
					invitationEvent = new InvitationEvent(table.getController(), node.getInvitation(), 10002 ,false);
					System.out.println(invitationEvent);
					return true;
				} else if (point.x > c.getSize().width - editorPane.getAcceptButton().getPreferredSize().width 
												- editorPane.getDeclineButton().getPreferredSize().width
						 && point.x < c.getSize().width - editorPane.getAcceptButton().getPreferredSize().width  - editorPane.getInsets().left) {
					invitationEvent = new InvitationEvent(table.getController(), node.getInvitation(), 10001 ,false);
					System.out.println(invitationEvent);
					return true;
				}
			}
			return false;
		}
		
		public boolean shouldSelectCell(EventObject anEvent) {
			if (anEvent instanceof MouseEvent) {
				MouseEvent e = (MouseEvent)anEvent;
				Component c = (Component)e.getSource();
				Point point = e.getPoint();
				// Clicks in either band do not change the row selection; clicks elsewhere do.
				if (point.x > c.getSize().width - editorPane.getAcceptButton().getPreferredSize().width
						&&  point.x < c.getSize().width - editorPane.getInsets().left) return false;
				if (point.x > c.getSize().width - editorPane.getAcceptButton().getPreferredSize().width 
						- editorPane.getDeclineButton().getPreferredSize().width
						&&  point.x < c.getSize().width - editorPane.getAcceptButton().getPreferredSize().width
							- editorPane.getInsets().left) return false;
			}
			return true;
		}

		public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
			PresenceNode node = (PresenceNode)value;
			
			String presence = node.getPresence();
			if (presence.equals("Offline")) {
				editorPane.getLabel().setIcon(offlineIcon);
			} else if (presence.equals("Online")) {
				editorPane.getLabel().setIcon(onlineIcon);
			} else if (presence.equals("Inactive")) {
				editorPane.getLabel().setIcon(inactiveIcon);
			} else {
				editorPane.getLabel().setIcon(unknownIcon);
			}
			
			if (!isSelected) {
				editorPane.getLabel().setForeground(Color.BLACK);
				editorPane.setBackground(Color.WHITE);
			} else {
				editorPane.getLabel().setForeground(table.getSelectionForeground());
				editorPane.setBackground(table.getSelectionBackground());
			}

			editorPane.getLabel().setText(value.toString());
			return editorPane;
		}
	}

	/**
	 * Cell layout for online users: the label on the left and a small Invite button on the right.
	 */
	protected class InviteUserTableCellPane extends JPanel {
		
		protected Font font;
		protected JLabel label;
		protected JButton button;
		protected boolean useDefaultBackground;

		public InviteUserTableCellPane() {
			setLayout(new BorderLayout());
			setBackground(Color.WHITE);
			putClientProperty("Panel.useBackground", "true");
			setBorder(BorderFactory.createEmptyBorder(0,5,0,5));
			label = new JLabel("ABC", SwingConstants.LEFT);
			font = new Font(label.getFont().getName(), label.getFont().getStyle(), 11);
			label.setFont(font);
			button = new JButton("Invite");
			button.setHorizontalAlignment(SwingConstants.RIGHT);
			button.putClientProperty("Button.small", "true");
			button.updateUI();
			button.setOpaque(false);
			button.setFocusable(false);
			add(label, BorderLayout.CENTER);
			add(button, BorderLayout.EAST);
		}

		public JLabel getLabel() {
			return label;
		}
		
		public JButton getButton() {
			return button;
		}
		
		public void setUseDefaultBackground( boolean useDefaultBackground ) {
			this.useDefaultBackground = useDefaultBackground;
		}

	}
	
	/**
	 * Renders online-user rows; the Invite button shows only when the controller allows inviting
	 * that peer, and uninvitable names are grayed.
	 */
	protected class OnlineUserTableCellRenderer extends InviteUserTableCellPane implements TableCellRenderer, PresenceConstants   {
		
		private PresenceIcon offlineIcon = new PresenceIcon(Color.WHITE);
		private PresenceIcon onlineIcon = new PresenceIcon(Color.GREEN);
		private PresenceIcon inactiveIcon = new PresenceIcon(Color.YELLOW);
		private PresenceIcon unknownIcon = new PresenceIcon(Color.GRAY);
		private InvitationController invitationController;
		
		public OnlineUserTableCellRenderer() {
			super();
		}
		
		public void setInvitationController(InvitationController invitationController) {
			this.invitationController = invitationController;
		}

		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
			OnlineUsersTable.PresenceDataNode node = (OnlineUsersTable.PresenceDataNode)value;
			String presence = node.getPresence();
			if (presence.equals("Offline")) {
				getLabel().setIcon(offlineIcon);
			} else if (presence.equals("Online")) {
				getLabel().setIcon(onlineIcon);
			} else if (presence.equals("Inactive")) {
				getLabel().setIcon(inactiveIcon);
			} else {
				getLabel().setIcon(unknownIcon);
			}
			
			if (!isSelected) {
				getLabel().setForeground(Color.BLACK);
				if ( useDefaultBackground ) {
					KUtilities.setCellRendererComponentAlternatingBackgroundColor( this, row, isSelected);
				} else {
					setBackground(Color.WHITE);
				}
			} else {
				getLabel().setForeground(table.getSelectionForeground());
				setBackground(table.getSelectionBackground());
			}
			// Without a controller the button is always hidden.
			if (invitationController != null) {
				boolean canInvite = invitationController.canInvite(node.getPresenceData());
				getButton().setVisible(canInvite);
				if (!canInvite) getLabel().setForeground(Color.GRAY);
			} else {
				getButton().setVisible(false);
			}
			getLabel().setText(value.toString());
			return this;
		}
	}
	
	/**
	 * Editor for online-user rows. A click on the visible Invite button builds an invitation
	 * event, and the button's action stops editing and forwards it to the listener.
	 */
	protected class OnlineUserTableCellEditor extends AbstractCellEditor implements TableCellEditor, PresenceConstants {
		
		private PresenceIcon offlineIcon = new PresenceIcon(Color.WHITE);
		private PresenceIcon onlineIcon = new PresenceIcon(Color.GREEN);
		private PresenceIcon inactiveIcon = new PresenceIcon(Color.YELLOW);
		private PresenceIcon unknownIcon = new PresenceIcon(Color.GRAY);
		private InviteUserTableCellPane editorPane;
		private InvitationController invitationController;
		private InvitationEventListener invitationListener;
		private InvitationEvent invitationEvent;
		private AbstractAction inviteAction;
		
		public OnlineUserTableCellEditor() {
			this(null);
		}
		public OnlineUserTableCellEditor(InvitationEventListener listener) {
			this.invitationController = invitationController;
			invitationListener = listener;
			editorPane = new InviteUserTableCellPane();
			inviteAction = new AbstractAction("Invite") {
				 // Editing stops first, then the stored event goes to the listener (the view's
				 // confirm-and-invite handler) and is cleared.
				 public void actionPerformed(ActionEvent e) {
						stopCellEditing();
						if (invitationListener != null && invitationEvent != null) {
							invitationListener.invitationEvent(invitationEvent);
						}
						invitationEvent = null;
				 }
			};
			editorPane.getButton().setAction(inviteAction);
			// Starts disabled; getTableCellEditorComponent enables it per row when inviting is
			// allowed.
			inviteAction.setEnabled(false);
		}
		
		public Action getInviteAction() {
			return inviteAction;
		}
		
		public void setInvitationController(InvitationController invitationController) {
			this.invitationController = invitationController;
		}
		
		public void setInvitationListener(InvitationEventListener invitationListener) {
			this.invitationListener = invitationListener;
		}
		
		public Object getCellEditorValue() {
			return null;
		}
		
		public boolean isCellEditable(EventObject anEvent) {
			// Only when the button is visible. The row must pass canInvite and the click must fall
			// in the button band, as wide as the button's preferred width, before the event is
			// built; editing starts only if that succeeds.
			if (anEvent instanceof MouseEvent && editorPane.getButton().isVisible()) {
				MouseEvent e = (MouseEvent)anEvent;
				Component c = (Component)e.getSource();
				Point point = e.getPoint();
				JTable table = (JTable)c;
				int row = table.rowAtPoint(point);
				int column = table.columnAtPoint(point);
				Object value = table.getModel().getValueAt(row , column );
				OnlineUsersTable.PresenceDataNode node = ((OnlineUsersTable.PresenceDataNode)value);
				
				// Requires invitationController to be set, since it is not null-checked here.
				if (invitationController.canInvite(node.getPresenceData())) {
					if (point.x > c.getSize().width - editorPane.getButton().getPreferredSize().width
							 && point.x < c.getSize().width - editorPane.getInsets().left) {
						return createInvitationEvent(node);
					}
				}
			}
			return false;
		}
		
		
		/**
		 * Programmatic invite: builds the event, then clicks the button so the same action path
		 * runs as for a mouse click.
		 */
		public boolean inviteUser(OnlineUsersTable.PresenceDataNode node) {
			boolean result = createInvitationEvent(node );
			if (result) {
				editorPane.getButton().doClick();
			}
			return result;
		}
		
		/**
		 * Builds a temporary invitee from the presence name, email and ID, and stores an event of
		 * type 100. Any exception is logged and reported as false, leaving no new event stored.
		 */
		public boolean createInvitationEvent(OnlineUsersTable.PresenceDataNode node ) {
			try {
				User invitee = UserFactory.createTemporaryPerson(node.getPresenceData().getName(), "", node.getPresenceData().getEmail());
				invitee.setID( node.getPresenceData().getID() );
				Invitation invitation = InvitationFactory.createInvitation( invitationController.getInvitationModel().getLocalUser(),invitee );
				invitationEvent = new InvitationEvent(invitationController, invitation, 100, false);
				return true;
			} catch (Exception e) {
				LOG.error("", e);
			}
			return false;
		}
		
		
		public boolean shouldSelectCell(EventObject anEvent) {
			if (anEvent instanceof MouseEvent && editorPane.getButton().isVisible()) {
				MouseEvent e = (MouseEvent)anEvent;
				Component c = (Component)e.getSource();
				Point point = e.getPoint();
				// Clicks on the Invite band leave the row selection unchanged.
				if (point.x > c.getSize().width - editorPane.getButton().getPreferredSize().width
						&&  point.x < c.getSize().width - editorPane.getInsets().left) return false;
			}
			return true;
		}

		public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
			OnlineUsersTable.PresenceDataNode node = (OnlineUsersTable.PresenceDataNode)value;
			String presence = node.getPresence();
			if (presence.equals("Offline")) {
				editorPane.getLabel().setIcon(offlineIcon);
			} else if (presence.equals("Online")) {
				editorPane.getLabel().setIcon(onlineIcon);
			} else if (presence.equals("Inactive")) {
				editorPane.getLabel().setIcon(inactiveIcon);
			} else {
				editorPane.getLabel().setIcon(unknownIcon);
			}
			
			if (!isSelected) {
				editorPane.getLabel().setForeground(Color.BLACK);
				editorPane.setBackground(Color.WHITE);
			} else {
				editorPane.getLabel().setForeground(table.getSelectionForeground());
				editorPane.setBackground(table.getSelectionBackground());
			}
			
			// Button visibility and action state follow canInvite for this row, so
			// isCellEditable's visibility check reflects the row last prepared.
			if (invitationController != null) {
				boolean canInvite = invitationController.canInvite(node.getPresenceData());
				editorPane.getButton().setVisible(canInvite );
				inviteAction.setEnabled(canInvite);
				if (!canInvite) editorPane.getLabel().setForeground(Color.GRAY);
			} else {
				editorPane.getButton().setVisible(false);
				inviteAction.setEnabled(false);
			}
			
			editorPane.getLabel().setText(value.toString());
			return editorPane;
		}
	}
	
	/**
	 * Single-column JTable of PresenceNodes, single selection by default, with its own presence
	 * renderer and selection colours that change with focus.
	 */
	public class PeopleTable extends JTable implements PresenceConstants {

		Color background = Color.WHITE;
		/**
		 * Read by PeopleTableCellRenderer to decide on alternating row stripes.
		 */
		boolean setUseDefaultTableBackground;
		
		public PeopleTable() {
			this( new PeopleTableModel());
		}
		
		public PeopleTable(PeopleTableModel model) {
			setModel(model);
			setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
			setDefaultRenderer(Object.class, new PeopleTableCellRenderer() );
			addFocusListener( new FocusController() );
		}
		
		/**
		 * Callers rely on the model being a PeopleTableModel; a different model set later would
		 * make this cast throw.
		 */
		public PeopleTableModel getPeopleTableModel() {
			return (PeopleTableModel)getModel();
		}
		
		public void setTableBackground(Color color) {
			background = color;
		}
		
		public void setUseDefaultTableBackground(boolean useDefaultTableBackground) {
			this.setUseDefaultTableBackground = useDefaultTableBackground;
		}

		public boolean getUseDefaultTableBackground() {
			return setUseDefaultTableBackground;
		}
		
		protected class PeopleTableCellRenderer extends DefaultTableCellRenderer {
			
			private Font font;
			/**
			 * This mapping differs from the cell-pane renderers: Offline is gray here and unknown
			 * is white.
			 */
			private PresenceIcon offlineIcon = new PresenceIcon(Color.GRAY);
			private PresenceIcon onlineIcon = new PresenceIcon(Color.GREEN);
			private PresenceIcon inactiveIcon = new PresenceIcon(Color.YELLOW);
			private PresenceIcon unknownIcon = new PresenceIcon(Color.WHITE);
			private Border border = BorderFactory.createEmptyBorder(0,5,0,5);
			
			public PeopleTableCellRenderer() {
				font = new Font(getFont().getName(), getFont().getStyle(), 11);
				setFont(font);
			}
			
	        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
	        	// Lets DefaultTableCellRenderer set the text from toString and the selection
	        	// colours, then overrides the icon, stripes, border and font.
	        	Component c = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
	        	PresenceNode node = (PresenceNode) value;
				String presence = node.getPresence();
				if (presence.equals("Offline")) {
					setIcon(offlineIcon);
				} else if (presence.equals("Online")) {
					setIcon(onlineIcon);
				} else if (presence.equals("Inactive")) {
					setIcon(inactiveIcon);
				} else {
					setIcon(unknownIcon);
				}
				
				if ( setUseDefaultTableBackground ) {
					KUtilities.setCellRendererComponentAlternatingBackgroundColor( this, row, isSelected);
				}
				
				setBorder(border);
	            setFont(font);
				return c;
			}
		}
		
		/**
		 * Uses the look and feel's selection colours while focused, and its no-focus background
		 * with black text once focus leaves.
		 */
		protected class FocusController extends FocusAdapter {
			public FocusController() {
				super();
			}
			
			public void focusGained( FocusEvent e ) {
		   			setSelectionBackground(UIManager.getColor("Table.selectionBackground"));
		   			setSelectionForeground(UIManager.getColor("Table.selectionForeground"));
			}
			
			public void focusLost( FocusEvent e ) {
                setSelectionBackground(UIManager.getColor("Table.noFocusSelectionBackground"));
                setSelectionForeground(Color.BLACK);
			}
		}
	}
	
	/**
	 * Row type for every PeopleTable. Renderers read getPresence for the dot and toString for the
	 * text; subclasses define both.
	 */
	public abstract class PresenceNode implements PresenceConstants {
		
		public PresenceNode() {
		}
		
		public abstract String getPresence();
		public abstract String getName();
		public abstract String toString();
	}
	
	/**
	 * Single-column model whose rows are PresenceNodes; one editable flag applies to every cell.
	 */
	public class PeopleTableModel extends AbstractTableModel {

		private List nodes;
		boolean editable = true;

		public PeopleTableModel() {
			nodes = new ArrayList();
		}

		public void clear() {
			int oldSize = nodes.size();
			nodes.clear();
			if (oldSize > 0) {
				fireTableRowsDeleted(0, oldSize - 1);
			}
		}

		/**
		 * Copies the given list so the caller can reuse it. It reports removal of all old rows,
		 * then insertion of all new ones. Example: 3 old rows and 2 new fire rowsDeleted(0,2),
		 * then rowsInserted(0,1); an empty list fires only the deletion.
		 */
		public void setModel(List presenceNodes) {
			int oldSize = nodes.size();
			nodes.clear();
			int size = presenceNodes.size();
			for(int i = 0; i < size; i++) {
				nodes.add(presenceNodes.get(i));
			}
			if (oldSize > 0) {
				fireTableRowsDeleted(0, oldSize - 1);
			}
			if (nodes.size() > 0) {
				fireTableRowsInserted(0, nodes.size() - 1);
			}
		}

		public int getRowCount() {
			return nodes.size();
		}

		public int getColumnCount() {
			return 1;
		}

		public void setEditable(boolean editable) {
			this.editable = editable;
		}
		
		public boolean isCellEditable(int rowIndex, int columnIndex) {
			return editable;
		}

		/**
		 * Out-of-range rows, such as -1 from rowAtPoint on empty space, return null instead of
		 * throwing; the column is ignored.
		 */
		public Object getValueAt(int row, int column) {
			try {
				return nodes.get(row);
			} catch (Exception e) {
				return null;
			}
		}

	}
	
}
