/*
 * Builds a tabbed details panel with tabs for item notes, item info, project team, document
 * versions and trash, each built from the project view's services, selection model, controller or
 * canvas. The no-argument constructor makes only the empty tab strip between two rounded end caps;
 * createViews then fills it, which the ProjectView constructor does whenever its argument is
 * non-null. The notes, team and trash tabs sit in CardLayout panes, and the notes and team tabs
 * switch between a working pane and a grey placeholder message when the wrapped view fires a
 * "model" property change. The panel can also live in a dialog that is built once and reused; the
 * showView and showDialog methods bring that dialog up, and its title follows the selected tab.
 * Inner UI delegates paint the gradient tab buttons, fading them while the panel is disabled, and
 * the curved end caps.
 */
package com.caltavel;

import com.caltavel.concept.Remark;
import com.caltavel.controllers.ConceptController;
import com.caltavel.controllers.DocumentController;
import com.caltavel.controllers.PersonController;
import com.caltavel.controllers.ProjectController;
import com.caltavel.models.ConceptModel;
import com.caltavel.models.PersonModel;
import com.caltavel.security.Principal;
import com.caltavel.security.acl.AclEntry;
import com.caltavel.security.acl.AclUser;
import com.caltavel.ui.KSimpleTabbedPane;
import com.caltavel.ui.KTreeTable;
import com.caltavel.ui.actions.AddRemarkAction;
import com.caltavel.ui.inspector.ConceptInfoInspector;
import com.caltavel.ui.swing.AutomaticCompletion;
import com.caltavel.ui.swing.KBasicPanelUI;
import com.caltavel.ui.swing.KColor;
import com.caltavel.ui.swing.KMainToolBarButtonUI;
import com.caltavel.ui.swing.MainToolBarButton;
import com.caltavel.ui.swing.Tools;
import com.caltavel.ui.util.Resources;
import com.caltavel.user.Person;
import com.caltavel.user.User;

import java.awt.AlphaComposite;
import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Composite;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.GeneralPath;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JToggleButton;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.plaf.basic.BasicTextAreaUI;
import javax.swing.table.JTableHeader;
import javax.swing.tree.TreePath;

import org.apache.log4j.Logger;

/**
 * Panel that owns the tab strip and the per-tab views; the view fields stay null until createViews
 * or the matching create method has run, so the delegating methods below need that call first.
 */
public class DetailsView extends JPanel {

    /**
     * Logger used by the team table's double-click handler for debug output and for any exception
     * it catches.
     */
    private static transient Logger LOG = Logger.getLogger(DetailsView.class);

    /**
     * Source of every service the create methods use; each create method dereferences it, so it
     * must be non-null before createViews runs.
     */
    private ProjectView projectView;

    /**
     * Tab strip built in the no-argument constructor, so it exists in every instance whether or
     * not any tabs have been added.
     */
    private KSimpleTabbedPane tabs;
    protected RemarksView    remarksView;
    protected TasksView      tasksView;

    protected PeopleView.TeamMembersView teamMembersView;

    protected VersionsView versionsView;

    protected ConceptInfoInspector infoView;

    protected JScrollPane tasksScrollPane;
    protected JScrollPane remarksScrollPane;
    protected JScrollPane peopleScrollPane;

    /**
     * Kept as a field, unlike the other tab buttons, so the trash pane's trashUpdated override can
     * swap its icon and border.
     */
    MainToolBarButton trashBtn;

    /**
     * Builds only the tab strip; the two end caps are 15-pixel-wide panels whose look comes
     * entirely from LeftCapUI and RightCapUI.
     */
    public DetailsView() {
        super();
        setLayout(new BorderLayout());

        JPanel rPanel = new JPanel();
        // A preferred height of 0 leaves the height to the tab pane's layout, while the width is
        // pinned at 15 by the preferred, minimum and maximum sizes alike.
        rPanel.setPreferredSize(new Dimension(15, 0));
        rPanel.setMaximumSize(new Dimension(15, 50));
        rPanel.setMinimumSize(new Dimension(15, 50));
        rPanel.setUI(new RightCapUI());

        JPanel lPanel = new JPanel();
        lPanel.setPreferredSize(new Dimension(15, 0));
        lPanel.setMaximumSize(new Dimension(15, 50));
        lPanel.setMinimumSize(new Dimension(15, 50));
        lPanel.setUI(new LeftCapUI());

        tabs = new KSimpleTabbedPane(lPanel, rPanel);
        tabs.setShowBorder(false);
        add(tabs, BorderLayout.CENTER);
    }

    /**
     * Runs this() first so tabs exists before createViews adds to it; with a null projectView no
     * tabs are built, and setProjectView followed by createViews can fill them later.
     */
    public DetailsView(ProjectView projectView) {
        this();
        this.projectView = projectView;

        if (projectView != null) {
            createViews();
        }
    }

    /**
     * The order of the addTab calls fixes the tab indexes used by tabTo, showView(int) and
     * setViewEnabled: 0 notes, 1 info, 2 team, 3 versions, 4 trash. All five buttons share one
     * MainToolBarButtonUI instance.
     */
    public void createViews() {

        MainToolBarButtonUI mainToolBarButtonUI = new MainToolBarButtonUI();
        MainToolBarButton b = new MainToolBarButton("Project Team", Resources.getInstance().getIconResource("people18x16.png"));
        // The toggle model gives the button a lasting selected state, which
        // MainToolBarButtonUI.paintBackground reads to pick the green gradient.
        b.setModel(new JToggleButton.ToggleButtonModel());
        b.setUI(mainToolBarButtonUI);
        b.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));

        // usersComboBoxView is only assigned later, inside createPeopleView, but this listener
        // reads the field only when clicked, by which point createViews has finished.
        b.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                usersComboBoxView.setDefaultFocus();
            }
        });

        MainToolBarButton b2 = new MainToolBarButton("Item Notes", Resources.getInstance().getIconResource("note12x16.png"));
        b2.setModel(new JToggleButton.ToggleButtonModel());
        b2.setUI(mainToolBarButtonUI);
        b2.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));

        MainToolBarButton b3 = new MainToolBarButton("Item Info", Resources.getInstance().getIconResource("info16x16.png"));
        b3.setModel(new JToggleButton.ToggleButtonModel());
        b3.setUI(mainToolBarButtonUI);
        b3.setBorder(BorderFactory.createEmptyBorder(5, 4, 4, 4));

        MainToolBarButton b4 = new MainToolBarButton("Document Versions", Resources.getInstance().getIconResource("documentversions14x16.png"));
        b4.setModel(new JToggleButton.ToggleButtonModel());
        b4.setUI(mainToolBarButtonUI);
        b4.setBorder(BorderFactory.createEmptyBorder(5, 4, 4, 4));

        trashBtn = new MainToolBarButton("Trash", Resources.getInstance().getIconResource("emptytrash.png"));
        trashBtn.setModel(new JToggleButton.ToggleButtonModel());
        trashBtn.setUI(mainToolBarButtonUI);
        trashBtn.setBorder(BorderFactory.createEmptyBorder(5, 4, 4, 4));

        // Each create method is called here as its tab is added, so the notes view is built first
        // and the trash view last.
        tabs.addTab(b2, createRemarksView());
        tabs.addTab(b3, createInfoView());
        tabs.addTab(b, createPeopleView());
        tabs.addTab(b4, createVersionsView());
        tabs.addTab(trashBtn, createTrashView());

    }

    /**
     * Delegates to the notes view, so createViews must have run or remarksView is null.
     */
    public void selectRemark(Remark remark) {
        remarksView.selectRemark(remark);
    }

    public void setProjectView(ProjectView projectView) {
        this.projectView = projectView;
    }

    /**
     * The index follows the tab order set in createViews.
     */
    public void tabTo(int index) {
        tabs.getSelectedTabIndex();
        tabs.tabTo(index);
    }

    /**
     * When the panel is hosted in the dialog, a hidden dialog is shown before the tab switch; with
     * no dialog yet, only the tab changes.
     */
    public void showView(final int index) {
        if (dialog != null) {
            if (!dialog.isVisible()) {
                dialog.show();
            }
        }
        tabTo(index);

        // the old value is always -1, so listeners are notified on every call
        firePropertyChange("showView", -1, index);

    }

    /**
     * Same dialog handling as the int overload, but the tab is chosen by name and no "showView"
     * property change is fired.
     */
    public void showView(String name) {
        if (dialog != null) {
            if (!dialog.isVisible()) {
                dialog.show();
            }
        }
        tabs.tabTo(name);
    }

    /**
     * Index follows the tab order in createViews, so 4 addresses the trash tab.
     */
    public void setViewEnabled(int index, boolean enable) {
        tabs.setTabEnabled(index, enable);
    }

    /**
     * The trash tab uses a CardLayout with a single "trash" card, which CardLayout therefore
     * always shows.
     */
    private JPanel trashCardPane = new JPanel();
    private CardLayout trashCards;
    private TrashPane trashPanel;
    /**
     * The anonymous TrashPane subclass ties the trash state to the tab button: with trash present
     * the full-trash icon is shown with a top inset of 2, otherwise the empty icon with a top
     * inset of 5.
     */
    protected JPanel createTrashView() {
        trashCards = new CardLayout();
        trashCardPane.setLayout(trashCards);

        trashPanel = new TrashPane(projectView.getApplication().getDataServices().getDataAccess(), projectView.getApplication().getUserServices(), projectView.getCanvasView()) {
        	@Override
        	public void trashUpdated(){
        		// hasTrash comes from TrashPane, and trashUpdated runs whenever TrashPane calls
        		// it, so the icon tracks the pane's own state rather than being set once.
        		if(hasTrash()){
        	        trashBtn.setBorder(BorderFactory.createEmptyBorder(2, 4, 4, 4));
        			trashBtn.setIcon(Resources.getInstance().getIconResource("fulltrash.png"));
        		}
        		else{
        	        trashBtn.setBorder(BorderFactory.createEmptyBorder(5, 4, 4, 4));
        			trashBtn.setIcon(Resources.getInstance().getIconResource("emptytrash.png"));
        		}
        	}
        };
        // Registering the pane as a canvas load listener lets it hear the canvas loader's load
        // events.
        projectView.getCanvasView().getCanvasLoader().addCanvasLoadListener(trashPanel);
        trashCardPane.add(trashPanel, "trash");
        return trashCardPane;
    }

    /**
     * Card pane for the team tab: "people" holds the member table and the email field,
     * "unavailable" holds the no-project message.
     */
    private JPanel cardPane = new JPanel();
    private CardLayout cards;
    private UsersComboBoxView usersComboBoxView;

    /**
     * Builds the project team tab from the sidebar's people view and wires double-click profile
     * viewing and member adding.
     */
    protected JPanel createPeopleView() {

        cards = new CardLayout();
        cardPane.setLayout(cards);

        // Both casts throw ClassCastException if the sidebar returns a different view type or the
        // controller is not a ProjectController.
        teamMembersView = (PeopleView.TeamMembersView) projectView.getProjectSidebar().getPeopleView().createTeamMembersView("Project Team", (ProjectController) projectView.getController(), projectView
                .getApplication().getMessaging().getPresenceManager(), projectView.getSelectionModel(), projectView);
        teamMembersView.showScrollBars(true);
        teamMembersView.setUseDefaultTableBackground(true);
        teamMembersView.setTitlePaneOpaque(false);

        final AbstractAction addTeamMemberAction = new AbstractAction("Add", null) {
            public void actionPerformed(ActionEvent e) {
                ((ProjectView.Menubar) projectView.getMenuBar()).addPersonMenuItem.getActionListeners()[0].actionPerformed(e);
            }
        };

        // A non-empty member list shows the "people" card, an empty one shows "No Project
        // Selected"; before the first event CardLayout shows the first card added, which is
        // "people". The cast assumes the new value is always a List.
        teamMembersView.addPropertyChangeListener("model", new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent e) {
                List model = (List) e.getNewValue();
                addTeamMemberAction.setEnabled(!model.isEmpty());
                if (!model.isEmpty()) {
                    cards.show(cardPane, "people");
                } else {
                    cards.show(cardPane, "unavailable");
                }
            }
        });

        // Double-clicking a member opens a modal profile dialog; the dialog and its view live in
        // this listener's fields and are built on first use, then reused for every later person.
        teamMembersView.getPeopleTable().addMouseListener(new MouseAdapter() {
            JDialog personDialog;
            PersonPropertiesView personView;

            @Override
            public void mouseClicked(MouseEvent e) {
                try {
                    JTable tbl = (JTable) e.getSource();
                    // Single clicks are ignored, leaving the table's own selection handling
                    // untouched.
                    if (e.getClickCount() == 2) {

                        if (personView == null) {
                            personView = new PersonPropertiesView(new PersonController(new PersonModel(projectView.getApplication().getDataServices(), null)), projectView.getApplication());
                            personView.setBorder(BorderFactory.createEmptyBorder(15, 15, 15, 15));
                            personDialog = new JDialog();
                            personDialog.setModal(true);
                            personDialog.setSize(400, 250);
                            personDialog.setTitle("Profile");
                            personDialog.getContentPane().setLayout(new BorderLayout());
                            personDialog.getContentPane().add(personView, BorderLayout.CENTER);
                            personDialog.setLocationRelativeTo(null);
                            personDialog.setResizable(false);
                            personDialog.pack();
                        }

                        // getSelectedRow returns -1 when nothing is selected; column 0 is cast to
                        // AclEntryNode, so that column must hold those nodes.
                        if (tbl.getSelectedRow() >= 0) {
                            Object obj = tbl.getValueAt(tbl.getSelectedRow(), 0);
                            PeopleView.ProjectUsersTable.AclEntryNode aclEntryNode = (PeopleView.ProjectUsersTable.AclEntryNode) obj;
                            AclEntry aclEntry = aclEntryNode.getAclEntry();

                            Principal principal = aclEntry.getPrincipal();
                            LOG.debug(principal.getClass());
                            // Only a user principal whose user is a Person opens the dialog; any
                            // other principal or user type does nothing beyond the debug logging.
                            if (principal instanceof AclUser) {
                                AclUser aclUser = (AclUser) principal;
                                User user = aclUser.getUser();
                                LOG.debug(user.getClass());

                                if (user instanceof Person) {
                                    Person person = (Person) user;

                                    personView.setPerson(person);
                                    // The dialog is modal, so this call blocks until it is closed
                                    // and the same view is then ready for the next person.
                                    personDialog.show();
                                }
                            }
                        }
                    }
                } catch (Exception x) {
                    LOG.error("", x);
                }
            }
        });

        // Email field with automatic completion over the people list model; its action shares the
        // project with the entered user.
        usersComboBoxView = new UsersComboBoxView("Email Address", new PeopleListModel(projectView.getApplication().getUserServices()), new AutomaticCompletion(),
                new UsersComboBoxView.ShareProjectWithUserAction("Add To Project", null, projectView));
        usersComboBoxView.setBorder(BorderFactory.createEmptyBorder(0, 0, 10, 0));

        final JPanel addUserPane = new JPanel(new BorderLayout());
        addUserPane.add(new JLabel("Add Project Member"), BorderLayout.NORTH);
        addUserPane.add(usersComboBoxView, BorderLayout.CENTER);

        JPanel pane = new JPanel(new BorderLayout());
        pane.add(teamMembersView, BorderLayout.CENTER);
        // The email field sits above the member table in the "people" card.
        pane.add(usersComboBoxView, BorderLayout.NORTH);

        cardPane.add(pane, "people");

        JPanel unavailableView = new JPanel();
        unavailableView.setLayout(new BorderLayout());
        JLabel label = new JLabel("<html><center><font color='#999999'>No Project Selected</font></center></html>", JLabel.CENTER);
        label.setEnabled(false);
        unavailableView.add(label, BorderLayout.CENTER);
        cardPane.add(unavailableView, "unavailable");

        return cardPane;
    }

    /**
     * Card pane for the notes tab: "remarks" holds the notes list and buttons, "unavailable" holds
     * the hint text.
     */
    private JPanel cardPaneRemarks = new JPanel();
    private CardLayout cardsRemarks;

    /**
     * Null until createDialog runs; showView checks it so the panel also works when embedded
     * directly.
     */
    private JDialog dialog;

    /**
     * Builds the notes tab, where a selection of exactly one item enables adding notes and the
     * note buttons follow the selected note's actions.
     */
    protected JPanel createRemarksView() {
        cardsRemarks = new CardLayout();
        cardPaneRemarks.setLayout(cardsRemarks);

        remarksView = new RemarksView(projectView);
        // Registering with the selection model lets the notes view respond to concept selection
        // changes.
        projectView.getSelectionModel().addConceptSelectionListener(remarksView);
        remarksView.setController(projectView.getController());

        remarksScrollPane = new JScrollPane(remarksView, JScrollPane.VERTICAL_SCROLLBAR_ALWAYS, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        remarksScrollPane.setBorder(BorderFactory.createLineBorder(KColor.COMPONENT_BORDER_COLOR));

        JPanel btnPane = new JPanel();
        btnPane.setLayout(new BoxLayout(btnPane, BoxLayout.X_AXIS));

        final AbstractAction addRemark = new AddRemarkAction("Add Note", null, projectView);
        final JButton addRmkBtn = new JButton(addRemark);
        addRmkBtn.setToolTipText("Adds a new Notes");

        // Only a list of exactly one item shows the notes card and enables Add Note; with none or
        // with two selected, size is 0 or 2 and the hint card is shown.
        remarksView.addPropertyChangeListener("model", new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent e) {
                List model = (List) e.getNewValue();

                addRemark.setEnabled(model.size() == 1);
                if (model.size() == 1) {
                    cardsRemarks.show(cardPaneRemarks, "remarks");
                } else {
                    cardsRemarks.show(cardPaneRemarks, "unavailable");
                }
            }
        });

        // Save, Delete and Share start disabled and stay so until a selected note supplies actions
        // for them.
        final JButton saveTxtBtn = new JButton("Save");
        saveTxtBtn.setToolTipText("Saves the Note");
        saveTxtBtn.setEnabled(false);

        final JButton deleteTxtBtn = new JButton("Delete");
        deleteTxtBtn.setToolTipText("Deletes the Note");
        deleteTxtBtn.setEnabled(false);

        final JButton shareTxtBtn = new JButton("Share");
        shareTxtBtn.setToolTipText("Shares the Note");
        shareTxtBtn.setEnabled(false);

        // For each button, a non-null action from the selected note replaces the button's text and
        // enabled state through setAction; a null action restores the plain label and disables it.
        remarksView.addPropertyChangeListener("selected", new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent e) {
                Action saveAction = remarksView.getSelectedRemarkSaveAction();
                if (saveAction != null) {
                    saveTxtBtn.setAction(saveAction);
                } else {
                    saveTxtBtn.setText("Save");
                    saveTxtBtn.setEnabled(false);
                }
                Action deleteAction = remarksView.getSelectedRemarkDeleteAction();
                if (deleteAction != null) {
                    deleteTxtBtn.setAction(deleteAction);
                } else {
                    deleteTxtBtn.setText("Delete");
                    deleteTxtBtn.setEnabled(false);
                }
                Action shareAction = remarksView.getSelectedRemarkShareAction();
                if (shareAction != null) {
                    shareTxtBtn.setAction(shareAction);
                } else {
                    shareTxtBtn.setText("Share");
                    shareTxtBtn.setEnabled(false);
                }
            }
        });

        // The Share button is hidden but still updated by the selection listener above.
        shareTxtBtn.setVisible(false);

        btnPane.add(addRmkBtn);
        // The glue pushes Share, Delete and Save to the right edge and leaves Add Note on the
        // left.
        btnPane.add(Box.createHorizontalGlue());
        btnPane.add(shareTxtBtn);
        btnPane.add(deleteTxtBtn);
        btnPane.add(saveTxtBtn);

        btnPane.setBorder(BorderFactory.createEmptyBorder(10, 10, 0, 10));

        JPanel pane = new JPanel(new BorderLayout());
        pane.add(remarksScrollPane, BorderLayout.CENTER);
        pane.add(btnPane, BorderLayout.SOUTH);

        cardPaneRemarks.add(pane, "remarks");

        JPanel unavailableView = new JPanel();
        unavailableView.setLayout(new BorderLayout());
        JLabel label = new JLabel("<html><center><font color='#999999'>If you select an item on this page,<br>you can view all the Notes attached to it<br>as well as add a new Note.</font></center></html>",
                JLabel.CENTER);
        label.setEnabled(false);
        unavailableView.add(label, BorderLayout.CENTER);
        cardPaneRemarks.add(unavailableView, "unavailable");

        return cardPaneRemarks;
    }

    /**
     * Builds a task pane: the task tree table on top, a description editor with its own Save
     * button below, and Add Task and follow-up buttons at the bottom.
     */
    protected JPanel createTasksView() {
        tasksView = new TasksView(projectView);
        projectView.getSelectionModel().addConceptSelectionListener(tasksView);
        tasksView.setController(projectView.getController());

        tasksScrollPane = new JScrollPane(tasksView, JScrollPane.VERTICAL_SCROLLBAR_ALWAYS, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        tasksScrollPane.setBorder(BorderFactory.createLineBorder(KColor.COMPONENT_BORDER_COLOR));

        JTableHeader tasksViewTableHeader = tasksView.getTableHeader();
        // Width 0 lets the scroll pane size the header's width; only the 15-pixel height is fixed.
        tasksViewTableHeader.setPreferredSize(new Dimension(0, 15));

        tasksScrollPane.setColumnHeaderView(tasksViewTableHeader);

        JPanel txtAreaPane = new JPanel(new BorderLayout());
        txtAreaPane.setBorder(BorderFactory.createEmptyBorder(5, 0, 0, 0));
        txtAreaPane.setPreferredSize(new Dimension(0, 100));

        final JTextArea txtArea = new JTextArea();
        txtArea.setUI(new BasicTextAreaUI());
        txtArea.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));

        // The controller remembers the task node being edited and writes the edited text back as
        // that task's title.
        final TaskTextAreaController taskTextAreaController = new TaskTextAreaController(txtArea);
        JScrollPane txtAreaScrollPane = new JScrollPane(txtArea, JScrollPane.VERTICAL_SCROLLBAR_ALWAYS, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        txtAreaScrollPane.setBorder(BorderFactory.createMatteBorder(1, 1, 1, 1, KColor.COMPONENT_BORDER_COLOR));
        txtAreaPane.add(txtAreaScrollPane, BorderLayout.CENTER);

        JLabel taskTxtLbl = new JLabel("Task Description");
        taskTxtLbl.setBorder(BorderFactory.createEmptyBorder(10, 0, 0, 0));

        JPanel txtAreaBtnPane = new JPanel();
        txtAreaBtnPane.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 15));
        txtAreaBtnPane.setLayout(new BoxLayout(txtAreaBtnPane, BoxLayout.X_AXIS));

        txtAreaBtnPane.add(Box.createHorizontalGlue());

        // Saves the text as the current task's title, then disables itself; the document listener
        // enables it again once the text differs from the loaded text.
        final JButton saveTxtBtn = new JButton(new AbstractAction("Save", null) {
            public void actionPerformed(ActionEvent e) {
                taskTextAreaController.updateTitle();
                setEnabled(false);
            }
        });

        txtAreaBtnPane.add(saveTxtBtn);
        // Links the editor to the Save button: Save is enabled only while the text differs from
        // the text last loaded from a task.
        final TaskTextAreaDocumentListener taskTextAreaDocumentListener = new TaskTextAreaDocumentListener(txtArea, saveTxtBtn);

        txtAreaPane.add(txtAreaBtnPane, BorderLayout.SOUTH);
        // Binding Enter to "update" makes Enter click Save instead of inserting a line break.
        txtArea.getActionMap().put("update", new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                saveTxtBtn.doClick();
            }
        });
        txtArea.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "update");

        JPanel btnPane = new JPanel();
        btnPane.setLayout(new BoxLayout(btnPane, BoxLayout.X_AXIS));
        btnPane.add(Box.createHorizontalGlue());

        // Add Task starts disabled and is enabled by the "model" listener only while the task list
        // is non-empty.
        final AbstractAction addTask = new AbstractAction("Add Task", null) {
            public void actionPerformed(ActionEvent e) {
                tasksView.addTask(null);
            }
        };
        addTask.setEnabled(false);

        // Starts disabled; the selection listener enables it while the selected table has selected
        // rows.
        final AbstractAction addFollowUpTask = new AbstractAction("Add Follow Up Task", null) {
            public void actionPerformed(ActionEvent e) {
                tasksView.addFollowUpTask(null);
            }
        };
        addFollowUpTask.setEnabled(false);

        tasksView.addPropertyChangeListener("model", new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent e) {
                List model = (List) e.getNewValue();
                addTask.setEnabled(!model.isEmpty());
            }
        });

        // After a task is added, focus moves to the editor and its text is selected so typing
        // replaces the new task's title; invokeLater defers this until the current event has been
        // handled.
        tasksView.addPropertyChangeListener("added", new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent e) {
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        txtArea.grabFocus();
                        txtArea.selectAll();
                    }
                });
            }
        });

        // On each selection change the selected table's first selected row is resolved to a tree
        // path and its task node; a found node fills and enables the editor, a missing path or
        // node clears and disables it, and no table disables the editor and the follow-up action.
        tasksView.getListSelectionGroup().addPropertyChangeListener(new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent e) {
                ListSelectionGroup lsg = (ListSelectionGroup) e.getSource();
                JTable table = (JTable) lsg.getSelectedListModelParent();
                TasksView.TreeTableView.TaskNode node = null;
                if (table != null) {
                    addFollowUpTask.setEnabled(table.getSelectedRows().length > 0);

                    KTreeTable treeTable = (KTreeTable) table;
                    int row = treeTable.getSelectedRow();
                    TreePath path = treeTable.getPathForRow(row);
                    // When a table is present but row is -1, the editor text is left unchanged
                    // while node stays null, so updateTitle then has nothing to write to.
                    if (row > -1) {
                        if (path != null) {
                            Object lastPathComponent = path.getLastPathComponent();
                            node = (TasksView.TreeTableView.TaskNode) lastPathComponent;
                            if (node != null) {
                                txtArea.setText(node.toString());
                                txtArea.setEnabled(true);
                            } else {
                                txtArea.setText("");
                                txtArea.setEnabled(false);
                            }
                        } else {
                            txtArea.setText("");
                            txtArea.setEnabled(false);
                        }
                    }
                } else {
                    addFollowUpTask.setEnabled(false);
                    txtArea.setEnabled(false);
                }
                // Runs after every branch: the controller gets the chosen node or null, and the
                // editor's current text becomes the baseline, which disables Save until the text
                // is edited.
                taskTextAreaController.setNode(node);
                taskTextAreaDocumentListener.setOriginalText(txtArea.getText());
            }
        });

        // Any key other than the four arrows moves focus to the editor, so typing on the task
        // table starts editing the description while arrows still navigate.
        tasksView.addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent e) {
                if (e.getKeyCode() != KeyEvent.VK_UP && e.getKeyCode() != KeyEvent.VK_DOWN && e.getKeyCode() != KeyEvent.VK_LEFT && e.getKeyCode() != KeyEvent.VK_RIGHT) {
                    if (!txtArea.hasFocus()) {
                        txtArea.grabFocus();
                    }
                }
            }
        });

        // Clicking the empty area of the viewport, outside the table, clears the task selection in
        // the selection group.
        tasksScrollPane.getViewport().addMouseListener(new MouseAdapter() {

            @Override
            public void mouseClicked(MouseEvent e) {
                tasksView.getListSelectionGroup().clearSelection();
            }

        });

        JButton followUpTaskBtn = new JButton(addFollowUpTask);
        btnPane.add(followUpTaskBtn);

        JButton addTaskBtn = new JButton(addTask);
        btnPane.add(addTaskBtn);

        btnPane.setBorder(BorderFactory.createEmptyBorder(25, 10, 0, 10));

        JPanel btmPane = new JPanel(new BorderLayout());
        btmPane.add(txtAreaPane, BorderLayout.CENTER);
        btmPane.add(btnPane, BorderLayout.SOUTH);

        JPanel pane = new JPanel(new BorderLayout());
        pane.add(tasksScrollPane, BorderLayout.CENTER);
        pane.add(btmPane, BorderLayout.SOUTH);

        return pane;
    }

    /**
     * Holds the task node shown in the editor and registers itself as the editor's focus listener
     * in its constructor.
     */
    class TaskTextAreaController extends FocusAdapter {

        private TasksView.TreeTableView.TaskNode node;
        private JTextArea txtArea;

        public TaskTextAreaController(JTextArea txtArea) {
            this.txtArea = txtArea;
            txtArea.addFocusListener(this);
        }

        @Override
        public void focusLost(FocusEvent e) {
        }

        /**
         * Writes only when there is a node and the text differs from the task's title: with title
         * "Draft" and text "Draft" nothing happens, with text "Draft 2" setTitle runs and the task
         * view is refreshed.
         */
        public void updateTitle() {
            if (node != null) {
                if (!txtArea.getText().equals(node.getTask().getTitle())) {
                    node.getTaskController().setTitle(txtArea.getText());
                    updateTaskView();
                }
            }
        }

        /**
         * Dereferences node, so it relies on the caller's null check as done in updateTitle.
         */
        public void updateTaskView() {
            tasksView.update(node.getTask());
        }

        public void setNode(TasksView.TreeTableView.TaskNode node) {
            this.node = node;
        }
    }

    /**
     * Keeps the Save button enabled exactly while the editor text differs from the baseline text
     * last set through setOriginalText.
     */
    class TaskTextAreaDocumentListener implements DocumentListener {

        private String originalText;
        private JTextArea txtArea;
        private JButton updateBtn;

        public TaskTextAreaDocumentListener(JTextArea txtArea, JButton updateBtn) {
            this.txtArea = txtArea;
            this.updateBtn = updateBtn;
            txtArea.getDocument().addDocumentListener(this);
        }

        /**
         * All three document events recompute the same comparison, so insertion, removal and
         * attribute changes are handled alike.
         */
        public void changedUpdate(DocumentEvent e) {
            updateBtn.setEnabled(!txtArea.getText().equals(originalText));
        }

        public void insertUpdate(DocumentEvent e) {
            updateBtn.setEnabled(!txtArea.getText().equals(originalText));
        }

        public void removeUpdate(DocumentEvent e) {
            updateBtn.setEnabled(!txtArea.getText().equals(originalText));
        }

        /**
         * Recomputes at once so a new baseline takes effect immediately; with baseline "Fix bug"
         * and text "Fix bug" Save is disabled, and typing one more character enables it.
         */
        public void setOriginalText(String originalText) {
            this.originalText = originalText;
            updateBtn.setEnabled(!txtArea.getText().equals(originalText));
        }
    }

    /**
     * Builds the versions tab, which follows concept selection and gets a document controller
     * wrapping the project's controller.
     */
    protected JPanel createVersionsView() {
        versionsView = new VersionsView();
        projectView.getSelectionModel().addConceptSelectionListener(versionsView);
        // The cast throws ClassCastException if the project controller is not a ConceptController.
        versionsView.setDocumentController(new DocumentController((ConceptController) projectView.getController()));

        JPanel pane = new JPanel(new BorderLayout());
        pane.add(versionsView, BorderLayout.CENTER);

        return pane;
    }

    /**
     * The info inspector uses its own ConceptController over a fresh ConceptModel and listens to
     * the canvas "selected" property rather than the project selection model.
     */
    protected JPanel createInfoView() {

        ConceptController conceptController = new ConceptController(new ConceptModel(projectView.getApplication().getDataServices(), null));
        infoView = new ConceptInfoInspector(conceptController);
        infoView.installChooserPanel();
        projectView.getCanvasView().getCanvas().addPropertyChangeListener("selected", infoView);
        return infoView;
    }

    /**
     * Builds the dialog only on the first call; later calls just set the title. After that, each
     * "tabSelected" event retitles the dialog, so selecting "Item Notes" gives "Item Notes
     * Viewer".
     */
    public void createDialog(Frame parent, String title) {
        if (dialog == null) {

            dialog = new JDialog(parent, title);
            ((JComponent) dialog.getContentPane()).setBorder(BorderFactory.createEmptyBorder(15, 15, 15, 15));
            ((JComponent) dialog.getContentPane()).setLayout(new BorderLayout());
            // Adding this panel to the dialog's content pane removes it from any container it was
            // in before, since a Swing component has only one parent.
            dialog.getContentPane().add(this, BorderLayout.CENTER);

            JPanel buttonPane = new JPanel();
            buttonPane.setLayout(new BoxLayout(buttonPane, BoxLayout.X_AXIS));
            buttonPane.setBorder(BorderFactory.createEmptyBorder(10, 0, 0, 0));
            buttonPane.add(Box.createHorizontalGlue());
            JButton closeBtn = new JButton(new AbstractAction("Close", null) {
                public void actionPerformed(ActionEvent e) {
                    // hide keeps the dialog and its contents, so showView and showDialog can show
                    // it again without rebuilding.
                    dialog.hide();
                }
            });

            buttonPane.add(closeBtn);
            dialog.getContentPane().add(buttonPane, BorderLayout.SOUTH);
            // As the default button, Close is pressed by Enter when the focused component does not
            // consume that key.
            dialog.getRootPane().setDefaultButton(closeBtn);
            dialog.setSize(new Dimension(425, 500));
            dialog.setLocationRelativeTo(null);

            tabs.addPropertyChangeListener("tabSelected", new PropertyChangeListener() {
                public void propertyChange(PropertyChangeEvent e) {
                    // dialogTitleAppend is set at construction, so it already holds " Viewer" when
                    // this listener first runs.
                    dialog.setTitle((String) e.getNewValue() + dialogTitleAppend);
                }
            });
        }

        dialog.setTitle(title);
    }

    /**
     * The owning window is cast to Frame, so a parent inside a dialog window throws
     * ClassCastException.
     */
    public void createDialog(Component parent, String title) {
        Frame frame = (Frame) SwingUtilities.windowForComponent(parent);
        this.createDialog(frame, title);
    }

    /**
     * Same Frame lookup and cast as createDialog(Component, String).
     */
    public void showDialog(Component parent, String title) {
        Frame frame = (Frame) SwingUtilities.windowForComponent(parent);
        this.showDialog(frame, title);
    }

    /**
     * Suffix added to the selected tab's name when retitling the dialog.
     */
    private String dialogTitleAppend = " Viewer";

    /**
     * Builds the dialog if needed, sets the given title, then shows it; a later tab change
     * replaces that title.
     */
    public void showDialog(Frame parent, String title) {
        createDialog(parent, title);
        dialog.show();
    }

    /**
     * Paints tab buttons with vertical gradients spanning 0 to 15 pixels: white to green for a
     * selected enabled button, white to light grey otherwise, with grey lines along the top and
     * bottom edges.
     */
    class MainToolBarButtonUI extends KMainToolBarButtonUI {

        private Color selectedBorder = KColor.COMPONENT_BORDER_COLOR;
        private Color selectedHighlightBorder = new Color(200, 200, 200, 200);
        private GradientPaint enabledPaint = new GradientPaint(0, 0, new Color(255, 255, 255, 225), 0, 15, new Color(230, 230, 230, 225));
        private GradientPaint selectedEnabledPaint = new GradientPaint(0, 0, new Color(255, 255, 255, 225), 0, 15, new Color(98, 173, 57, 175));

        @Override
        protected void paintBackground(Graphics g, AbstractButton b) {
            super.paintBackground(g, b);

            Graphics2D g2d = (Graphics2D) g;
            setComposite(g2d);
            // A selected, opaque, enabled button gets the green fill; a selected button that is
            // disabled gets its paint set but no fill; a selected non-opaque button gets no fill;
            // any unselected button gets the grey fill.
            if (b.isSelected()) {
                if (b.isOpaque()) {
                    if (b.isEnabled()) {
                        g2d.setPaint(selectedEnabledPaint);
                        g2d.fillRect(0, 0, b.getWidth(), b.getHeight());
                    } else {
                        g2d.setPaint(enabledPaint);
                    }
                }
            } else {
                g2d.setPaint(enabledPaint);
                g2d.fillRect(0, 0, b.getWidth(), b.getHeight());
            }
            // The border lines are drawn at y = 0 and y = height - 1 in every state.
            g2d.setPaint(selectedBorder);
            g2d.drawLine(0, 0, b.getWidth(), 0);
            g2d.drawLine(0, b.getHeight() - 1, b.getWidth(), b.getHeight() - 1);
        }

        @Override
        protected void paintIcon(Graphics g, JComponent c, Rectangle iconRect) {
            Graphics2D g2d = (Graphics2D) g;
            setComposite(g2d);
            // The composite is set before the superclass paints the icon, so the icon fades along
            // with the background.
            super.paintIcon(g2d, c, iconRect);
        }

        // fades the painting while the details view is disabled
        protected void setComposite(Graphics2D g2d) {
            // The current alpha is scaled by 0.65, so a fully opaque composite gives 0.65 and an
            // existing 0.8 gives 0.52; a composite that is not an AlphaComposite counts as 1.0.
            if (!DetailsView.this.isEnabled()) {
                Composite current = g2d.getComposite();
                float currentAlaph = 1.0f;
                if (current instanceof AlphaComposite) {
                    currentAlaph = ((AlphaComposite) current).getAlpha();
                }

                AlphaComposite newComposite = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, currentAlaph * .65f);
                g2d.setComposite(newComposite);
            }
        }
    }

     /**
      * Paints the rounded left end of the tab strip: with width 15 and height 24 the path runs
      * from (16, 0) through control (0, 0) to (0, 12), then through control (0, 23) to (16, 23).
      * Fill closes the path, but draw strokes only the curve, so no border appears on the open
      * right side.
      */
     class LeftCapUI extends KBasicPanelUI {

        private GradientPaint enabledPaint = new GradientPaint(0, 0, new Color(255, 255, 255, 225), 0, 15, new Color(230, 230, 230, 225));

        public void paint(Graphics g, JComponent c) {
            super.paint(g, c);

            Graphics2D g2d = (Graphics2D) g;
            Tools.setAntialiasOnGraphcis(g2d, true);
            g2d.setPaint(enabledPaint);
            GeneralPath curve = new GeneralPath();

            curve.moveTo(c.getWidth() + 1, 0);
            curve.quadTo(0, 0, 0, c.getHeight() / 2);
            curve.quadTo(0, c.getHeight() - 1, c.getWidth() + 1, c.getHeight() - 1);
            g2d.fill(curve);
            g2d.setPaint(KColor.COMPONENT_BORDER_COLOR);
            g2d.draw(curve);
        }
    }
    
     /**
      * Mirror of LeftCapUI: with width 15 and height 24 the path runs from (-1, 0) through control
      * (14, 0) to (14, 12), then through control (14, 23) to (-1, 23), leaving the left side open
      * in the stroked border.
      */
     class RightCapUI extends KBasicPanelUI {

        private GradientPaint enabledPaint = new GradientPaint(0, 0, new Color(255, 255, 255, 225), 0, 15, new Color(230, 230, 230, 225));

        public void paint(Graphics g, JComponent c) {
            super.paint(g, c);

            Graphics2D g2d = (Graphics2D) g;
            Tools.setAntialiasOnGraphcis(g2d, true);
            g2d.setPaint(enabledPaint);
            GeneralPath curve = new GeneralPath();

            curve.moveTo(-1, 0);
            curve.quadTo(c.getWidth() - 1, 0, c.getWidth() - 1, c.getHeight() / 2);
            curve.quadTo(c.getWidth() - 1, c.getHeight() - 1, -1, c.getHeight() - 1);
            g2d.fill(curve);
            g2d.setPaint(KColor.COMPONENT_BORDER_COLOR);
            g2d.draw(curve);
        }
    }    
}
