/*
 * Builds and runs the main project workspace: a canvas with a lineage strip above it, a sidebar
 * that starts hidden in a split pane, a main toolbar, a drawing toolbar, an AWT menu bar and an
 * instant-message window, all tied to one ProjectController and its model. The constructor builds
 * the canvas, shape manager, navigation and both toolbars. getContainer then builds the split
 * pane, card panels and global keys, and finishLoading fills the details sidebar; the menu bar
 * reads fields set by getContainer, so it must be built after it. Canvas load events and model
 * updates enable or disable the toolbar actions gathered in TOOLBAR_ACTIONS_SET, and the loading
 * flag they set also blocks the global shortcuts. Most menu items wrap an Action, so the item's
 * enabled state and label follow that action. Data-access events switch the outer card panel
 * between the main view and the notifications view.
 */
package com.caltavel;

import com.caltavel.components.template.Template;
import com.caltavel.components.template.TemplateEvent;
import com.caltavel.components.template.TemplateEventListener;
import com.caltavel.components.template.XMLTemplateGroup;
import com.caltavel.concept.Child;
import com.caltavel.concept.Concept;
import com.caltavel.concept.ConceptFactory;
import com.caltavel.concept.Line;
import com.caltavel.concept.Project;
import com.caltavel.concept.Relationship;
import com.caltavel.concept.Remark;
import com.caltavel.controllers.ConceptController;
import com.caltavel.controllers.ProjectController;
import com.caltavel.dataaccess.event.DataAccessEvent;
import com.caltavel.dataaccess.event.DataAccessEventListener;
import com.caltavel.datatransfer.KTransferHandler;
import com.caltavel.event.CanvasLoadAdapter;
import com.caltavel.event.CanvasLoadEvent;
import com.caltavel.event.CanvasLoadListener;
import com.caltavel.event.ModelUpdateEvent;
import com.caltavel.exec.ExecFactory;
import com.caltavel.im.IMDialog;
import com.caltavel.im.IMSendView;
import com.caltavel.im.IMSession;
import com.caltavel.im.IMSessionsView;
import com.caltavel.im.IMSessionsViewChanger;
import com.caltavel.im.IMSessionsViewController;
import com.caltavel.models.ConceptModel;
import com.caltavel.models.ProjectModel;
import com.caltavel.ui.ConceptCanvasSelectionMap;
import com.caltavel.ui.ConceptSelectionModel;
import com.caltavel.ui.KCanvas;
import com.caltavel.ui.KCanvasEventHandler;
import com.caltavel.ui.KComponent;
import com.caltavel.ui.KComposite;
import com.caltavel.ui.KLineInputEventHandler;
import com.caltavel.ui.KShapeManager;
import com.caltavel.ui.KSimpleTabbedPane;
import com.caltavel.ui.VisualPropertyConverter;
import com.caltavel.ui.actions.AddBookmarkAction;
import com.caltavel.ui.actions.AddDocumentAction;
import com.caltavel.ui.actions.AddRemarkAction;
import com.caltavel.ui.actions.AddShapeAction;
import com.caltavel.ui.actions.AddUserAction;
import com.caltavel.ui.actions.BackwardAction;
import com.caltavel.ui.actions.ForwardAction;
import com.caltavel.ui.actions.HomeAction;
import com.caltavel.ui.actions.ImportTemplateAction;
import com.caltavel.ui.actions.LineAction;
import com.caltavel.ui.actions.NewFolderAction;
import com.caltavel.ui.actions.NewHomeAction;
import com.caltavel.ui.actions.NewLabelAction;
import com.caltavel.ui.actions.NewProjectFolderAction;
import com.caltavel.ui.actions.NewStickyAction;
import com.caltavel.ui.actions.SelectAction;
import com.caltavel.ui.actions.SendDocumentsAction;
import com.caltavel.ui.actions.ShareTemplateAction;
import com.caltavel.ui.actions.ShowDrawToolbarAction;
import com.caltavel.ui.actions.TextAction;
import com.caltavel.ui.actions.ToolsAction;
import com.caltavel.ui.dialogs.ProgressDialog;
import com.caltavel.ui.swing.KBasicSplitPaneUI;
import com.caltavel.ui.swing.KColor;
import com.caltavel.ui.swing.MainToolBarButton;
import com.caltavel.ui.toolbars.MainToolBar;
import com.caltavel.ui.ui;
import com.caltavel.ui.util.Resources;
import com.caltavel.ui.util.Utilities;
import com.caltavel.user.Person;
import com.caltavel.util.PropertyList;
import com.caltavel.vapp.VappDialog;

import edu.umd.cs.piccolo.event.PInputEvent;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.CheckboxGroup;
import java.awt.CheckboxMenuItem;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FileDialog;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.KeyboardFocusManager;
import java.awt.Menu;
import java.awt.MenuBar;
import java.awt.MenuItem;
import java.awt.MenuShortcut;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JMenuBar;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;
import javax.swing.TransferHandler;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;
import javax.swing.plaf.basic.BasicSplitPaneDivider;
import javax.swing.text.JTextComponent;

import org.apache.log4j.Logger;

/**
 * Observes the project model through update() and listens to its own canvas loader, so every model
 * change and every finished load recomputes which toolbar actions are enabled.
 */
public class ProjectView implements Workspace, View, Observer, CanvasLoadListener {
	/**
	 * One shared logger for the whole class and all of its inner classes.
	 */
	private static transient Logger LOG = Logger.getLogger(ProjectView.class);

	/**
	 * Every action that is disabled while a project loads and enabled again when loading finishes.
	 * It grows one entry at a time through addActionToDisableDuringProjectLoading and stays null
	 * until the first call.
	 */
	private Action TOOLBAR_ACTIONS_SET[];

	/**
	 * Actions that updateToolbar turns off again when the loaded project has zero or one child.
	 * They are appended through addActionToDisableIfProjectIsEmpty and the array stays null until
	 * that is called.
	 */
	private Action EMPTY_PROJECT_TOOLBAR_ACTIONS_SET[];

	private Map newProjectIndexMap = new HashMap();
	/**
	 * Turns visual property values (bounds, colours and the like) into the strings that
	 * ShapeManager writes onto concepts.
	 */
	private VisualPropertyConverter visualPropConverter;

	private AbstractAction selectAction;
	private AbstractAction toolsAction;
	private AbstractAction lineAction;

	@SuppressWarnings("unused")
	private AbstractAction deleteAction;
	@SuppressWarnings("unused")
	private AbstractAction zoomAction;
	@SuppressWarnings("unused")
	private AbstractAction moveAction;
	private AbstractAction forwardAction;
	private AbstractAction backwardAction;
	private AbstractAction homeAction;
	private AbstractAction textAction;
	private AbstractAction sendDocumentsAction;
	private AbstractAction addDocumentAction;
	private AbstractAction showDrawToolbarAction;

	/**
	 * Built lazily by getMenuBar. Its constructor reads fields set in createContainer, such as
	 * utilityViewController and container.
	 */
	private Menubar menubar;
	private PropertyChangeSupport propertyChangeSupport;
	private JComponent rightComponent;
	private ShapeManager shapeManager;
	private MainToolBar toolbar;
	private Container container;
	private ProjectController controller;
	private ConceptController childController;
	private NavigationController nav;
	/**
	 * Holds the Project Tools toggle and an invisible button, so selecting the hidden button is
	 * how the group shows that no tool window is open.
	 */
	private ToolbarButtonGroup mainToolbarButtonGroup;
	/**
	 * True from loadStarted to loadFinished. The global key listener ignores every shortcut while
	 * it is set.
	 */
	private boolean loading = false;

	private Application application;
	private IMSessionsViewController imSessionsViewController;

	private InspectorWindowController inspectorWindowController;

	/**
	 * The handler for the Conversations toolbar button and menu item. It is only assigned in
	 * createContainer, so both entries depend on getContainer having run first.
	 */
	private ActionListener conversationAction;
	private ProjectSidebar projectSideBar;

	private InvitationsView invitationsView;
	private AddUserView addUserView;
	private NavigatorView navigatorView;

	private OrphansView orphansView;
	private OrphansViewController orphansViewController;
	private DetailsView detailsView;
	private ZoomView zoomView;
	private HierarchicalView hierarchalView;
	private RecentItemsController recentItemsController;
	private HistoryController historyController;

	private JSplitPane mainSplitPane;

	private KSimpleTabbedPane leftViewTabbedPane;

	private LineageView lineageView;
	private CanvasView canvasView;

	/**
	 * Two gradient ends shared by the whole class, chosen once per platform when the class loads.
	 */
	static Color topColor;
	static Color bottomColor;

	private UtilityView utilityView;
	private UtilityViewController utilityViewController;

	static {
		// On Windows the lower colour is a lighter grey (190) than on other systems (150); the
		// upper colour is white on both.
		if (Utilities.isWindowsOS()) {
			topColor = new Color(255, 255, 255);
			bottomColor = new Color(190, 190, 190);
		} else {
			topColor = new Color(255, 255, 255);
			bottomColor = new Color(150, 150, 150);
		}
	}

	/**
	 * Order matters here. The canvas view must exist before the toolbars, because createToolBar
	 * reads its canvas and loader. The toolbars must exist before setController, which hands the
	 * canvas and navigation controller the project controller.
	 */
	public ProjectView(Application application, ProjectController controller, InspectorWindowController inspectorWindowController,
			ProjectSidebar projectSideBar) {

		this.inspectorWindowController = inspectorWindowController;
		this.projectSideBar = projectSideBar;
		this.application = application;

		propertyChangeSupport = new PropertyChangeSupport(this);
		visualPropConverter = new VisualPropertyConverter();

		shapeManager = new ShapeManager();

		canvasView = new CanvasView(controller, shapeManager, inspectorWindowController, this);
		// The animated loader fires the load events that loadStarted and loadFinished react to.
		// Every later addCanvasLoadListener call goes through this loader, so it has to be set
		// first.
		canvasView.setCanvasLoader(new AnimatedCanvasLoader(canvasView, this));
		// The shape manager copies property edits onto whatever this selection model reports as
		// selected, so both must point at the same canvas selection.
		shapeManager.setConceptSelectionModel(canvasView.getSelectionModel());

		canvasView.getCanvasLoader().addCanvasLoadListener(this);

		nav = new NavigationController();

		orphansView = new OrphansView("Pending Items", null);
		orphansViewController = new OrphansViewController(orphansView, application, canvasView);

		recentItemsController = new RecentItemsController(application);
		historyController = new HistoryController(application);

		addUserView = new AddUserView(this);

		// createToolBar registers its actions in TOOLBAR_ACTIONS_SET. Disabling only after it has
		// run is what makes the next call reach them; before that the set is null and nothing
		// would change.
		createToolBar();
		setToolbarEnabled(false);

		// Attaches this view as an observer of the controller's model and builds the concept
		// controller used by the shape manager.
		setController(controller);
	}

	/**
	 * Requires createContainer to have run, because detailsView and leftViewTabbedPane are only
	 * created there. Calling it before getContainer fails on a null detailsView.
	 */
	public void finishLoading() {
		detailsView.setProjectView(this);
		detailsView.createViews();
		detailsView.tabTo(0);
		// Keeps the split pane from squeezing the sidebar below what the details view needs.
		leftViewTabbedPane.setMinimumSize(detailsView.getMinimumSize());
		// the people view has its invitation controller by now: invitations that arrive are shown
		invitationsView = new InvitationsView(this);
	}

	public InvitationsView getInvitationsView() {
		return invitationsView;
	}

	/**
	 * Uses the hierarchical view from createContainer to render the project on white, captioned
	 * with the title, " - Updated: " and the current time from Date.toString().
	 */
	public BufferedImage createImageForProject(Project project) {
		return (BufferedImage) hierarchalView.createImage(project, Color.WHITE, project.getTitle() + " - Updated: "
				+ new Date().toString());
	}

	public AddUserView getAddUserView() {
		return addUserView;
	}

	public DetailsView getDetailsView() {
		return detailsView;
	}

	public ProjectSidebar getProjectSidebar() {
		return projectSideBar;
	}

	public void addPropertyChangeListener(String propertyName, PropertyChangeListener l) {
		propertyChangeSupport.addPropertyChangeListener(propertyName, l);
	}

	public void addPropertyChangeListener(PropertyChangeListener l) {
		propertyChangeSupport.addPropertyChangeListener(l);
	}

	public void removePropertyChangeListener(String propertyName, PropertyChangeListener l) {
		propertyChangeSupport.removePropertyChangeListener(propertyName, l);
	}

	public void removePropertyChangeListener(PropertyChangeListener l) {
		propertyChangeSupport.removePropertyChangeListener(l);
	}

	/**
	 * Fires "application" with a null old value, so PropertyChangeSupport always delivers it. The
	 * listeners added in createContainer and createToolBar then pass the new application on to the
	 * IM sessions controller and to the send-documents action.
	 */
	public void setApplication(Application application) {
		this.application = application;
		propertyChangeSupport.firePropertyChange("application", null, application);
	}

	public Application getApplication() {
		return application;
	}

	public InspectorWindowController getInspectorWindowController() {
		return inspectorWindowController;
	}

	public NavigationController getNavigationController() {
		return nav;
	}

	/**
	 * The model lives on the controller, so setting and reading it both go through controller and
	 * need one to be set.
	 */
	public void setModel(Model m) {
		controller.setModel(m);
	}

	public Model getModel() {
		return controller.getModel();
	}

	/**
	 * Before replacing the controller it detaches from the old model, so a view that is switched
	 * between controllers never gets updates from two models. The new concept controller is built
	 * on the new project model's data services, which lets shape edits write through the same data
	 * layer.
	 */
	public void setController(Controller controller) {
		if (this.controller != null) {
			getModel().removeObserver(this);
		}
		this.controller = (ProjectController) controller;
		if (controller != null) {
			getModel().addObserver(this);
			childController = new ConceptController(new ConceptModel(getProjectModel().getDataServices(), null));
			shapeManager.setController(childController);
			getCanvasView().setController(controller);
			nav.setController(controller);
		}
		// Notifies "controller" listeners, but the value it sends is the application field, not
		// the controller.
		propertyChangeSupport.firePropertyChange("controller", null, application);
	}

	public Controller getController() {
		return controller;
	}

	/**
	 * Shows the bookmark bar before adding when it is hidden and ticks the View menu checkbox to
	 * match. The cast holds because showBookmarkBarMenuItem comes from
	 * createShowBookmarksViewMenuItem, which returns a CheckboxMenuItem. Calling getMenuBar here
	 * builds the menu bar if it does not exist yet.
	 */
	public void addBookmark(Concept concept) {
		if (!ui.getBookmarkController().isViewVisible()) {
			ui.getBookmarkController().setViewVisible(true);
			CheckboxMenuItem item = (CheckboxMenuItem) ((Menubar) getMenuBar()).showBookmarkBarMenuItem;
			item.setState(true);
		}
		ui.getBookmarkController().addBookmark(concept);
	}

	/**
	 * Giving the canvas keyboard focus when the view is shown lets keyboard input go to the canvas
	 * right away.
	 */
	public void loaded(Component parent) {
		getCanvasView().getCanvas().requestFocus();
	}

	public void unloaded(Component parent) {

	}

	public CanvasView getCanvasView() {
		return canvasView;
	}

	public ConceptSelectionModel getSelectionModel() {
		return canvasView.getSelectionModel();
	}

	/**
	 * Built on first request. createContainer also installs the global key listener, so this lazy
	 * guard keeps that listener from being added twice.
	 */
	public Container getContainer() {
		if (container == null) {
			createContainer();
		}
		return container;
	}

	public JToolBar getToolbar() {
		return toolbar;
	}

	/**
	 * The view supplies an AWT MenuBar through getMenuBar rather than a Swing menu bar.
	 */
	public javax.swing.JMenuBar getJMenuBar() {
		return null;
	}

	public MenuBar getMenuBar() {
		if (menubar == null) {
			menubar = new Menubar();
		}
		return menubar;
	}

	public KShapeManager getShapeManager() {
		return shapeManager;
	}

	public IMSessionsViewController getIMSessionsViewController() {
		return imSessionsViewController;
	}

	public void setRightComponent(JComponent rightComponent) {
		this.rightComponent = rightComponent;
	}

	public JComponent getRightComponent() {
		return rightComponent;
	}

	/**
	 * Applies only to the actions registered for the loading phase; actions not in
	 * TOOLBAR_ACTIONS_SET keep their state.
	 */
	public void setToolbarEnabled(boolean enabled) {
		setActionsEnabled(TOOLBAR_ACTIONS_SET, enabled);
	}

	protected void setActionsEnabled(Action actions[], boolean enabled) {

		// Either action set can still be null because both are built lazily on the first
		// registration; in that case there is nothing to toggle.
		if (actions == null) {
			return;
		}

		for (int i = 0; i < actions.length; i++) {
			actions[i].setEnabled(enabled);
		}

	}

	protected void setActionEnabled(Action action, boolean enabled) {
		action.setEnabled(enabled);
	}

	/**
	 * First enables everything in the loading set, then disables the empty-project set. For
	 * example, a loaded project with one child ends with the loading actions enabled and the
	 * empty-project actions disabled; with three children both sets stay enabled. getLoadedProject
	 * must not be null here.
	 */
	protected void updateToolbar() {
		setToolbarEnabled(true);

		Project p = getLoadedProject();
		int numberOfChildren = p.getChildren().size();

		// Project is empty
		if (numberOfChildren == 0 || numberOfChildren == 1) {
			setActionsEnabled(EMPTY_PROJECT_TOOLBAR_ACTIONS_SET, false);
		}
	}

	public Project getLoadedProject() {
		return getCanvasView().getLoadedProject();
	}

	protected Person getLocalUser() {
		return getProjectModel().getLocalUser();
	}

	protected ProjectModel getProjectModel() {
		return (ProjectModel)getModel();
	}

	/**
	 * Paired with loadFinished. Between the two events the loading flag blocks keyboard shortcuts
	 * and every registered toolbar action is off.
	 */
	public void loadStarted(CanvasLoadEvent e) {
		loading = true;
		setToolbarEnabled(false);
	}

	public void loading(CanvasLoadEvent e) {

	}

	public void loadFinished(CanvasLoadEvent e) {
		loading = false;
		updateToolbar();
	}

	/**
	 * Every model change re-derives the toolbar state, so adding or removing a child can switch
	 * the empty-project actions on or off.
	 */
	public void update(ModelUpdateEvent e) {
		updateToolbar();
	}

	public UtilityView getUtilityView() {
		return utilityView;
	}

	/**
	 * Adds the notifications panel as the second card next to "main" and starts listening for
	 * data-access events that switch between them. Each call registers one more listener, so it is
	 * meant to be called once.
	 */
	public void setNotificationView(JPanel view) {
		projectViewPane.add(view, "notifications");
		application.getDataServices().getDataAccess().addDataAccessListener(new NotificationViewLoader());
	}

	/**
	 * Switches the outer card panel on data-access events and remembers whether the notifications
	 * card is showing. Event type codes are compared as raw numbers.
	 */
	class NotificationViewLoader implements DataAccessEventListener {
		boolean notificationViewIsVisible = false;

		public void dataAccessCallback(DataAccessEvent dae) {
			// For a type 901 event whose concept is not the notification view's id, the main card
			// is shown. The first event carrying that id shows notifications, and a second one in
			// a row steps navigation back. For example, id A, then the notification id twice,
			// gives main, then notifications, then a backward step.
			if (dae.getType() == 901) {
				Concept c = (Concept)dae.getSource();
				if ( !c.getID().equals(NotificationView.LOAD_ALTERNATIVE_VIEW_ID) ) {
					projectViewCards.show(projectViewPane, "main");
					notificationViewIsVisible = false;
				} else if (!notificationViewIsVisible) {
					projectViewCards.show(projectViewPane, "notifications");
					notificationViewIsVisible = true;
				} else {
					// The backward step is queued on the Swing event thread instead of being run
					// while the data-access callback is still being delivered.
					SwingUtilities.invokeLater(new Runnable(){
						public void run() {
							getNavigationController().backward();
						}
					});
				}
			} else if ( 1002 == dae.getType() 
					|| 808 == dae.getType() ) {
				// Show the remark in the details view
				SwingUtilities.invokeLater(new SelectARemark((Remark)dae.getSource() ));
			}
		}
		
		/**
		 * Opens the first details tab and then selects the remark, so the remark's tab is visible
		 * before it is selected.
		 */
		class SelectARemark implements Runnable{
			
			Remark remark;
			
			public SelectARemark(Remark remark) {
				this.remark = remark;
			}
			
			public void run(){
				detailsView.showView(0);
				detailsView.selectRemark(remark);
			}
		}
		
		
	}

	/**
	 * Field initialisers run before the constructor body, so this card layout and panel already
	 * exist when setNotificationView or createContainer adds cards.
	 */
	private CardLayout projectViewCards = new CardLayout();
	private JPanel projectViewPane = new JPanel(projectViewCards);

	DefaultDashboard dashboard;
	MainPaneCardController mainPaneCardController;
	VappDialog vappDialog;

	/**
	 * Puts together the whole view tree: the canvas with its lineage strip on top, the utility
	 * pages, the IM parts, and a horizontal split with the sidebar on the left. The split sits in
	 * the "main" card of projectViewPane, which becomes the container.
	 */
	protected void createContainer() {

		JPanel canvasViewWithDock = new JPanel(new BorderLayout());

		canvasViewWithDock.add(canvasView, BorderLayout.CENTER);
		canvasViewWithDock.setBorder(BorderFactory.createMatteBorder(1, 0, 1, 0, KColor.COMPONENT_BORDER_COLOR));
		lineageView = new LineageView(canvasView);

		// The lineage view is wrapped in a scroll pane so a long path can scroll instead of
		// forcing the canvas area wider.
		CustomScrollPane lsp = new CustomScrollPane(lineageView);
		canvasViewWithDock.add(lsp, BorderLayout.NORTH);

		navigatorView = new NavigatorView(canvasView);
		zoomView = new ZoomView(canvasView);
		utilityView = new UtilityView();
		// The names given here are the keys that utilityViewController.show receives from the
		// Navigator and Quick Peek menu item labels, so each menu label must match a name added
		// here.
		utilityView.addView("Navigator", null, navigatorView, null);
		utilityView.addView("Quick Peek", null, new QuickPeekView(canvasView), null);
		utilityView.addView("Zoom", null, zoomView, null);
		utilityViewController = new UtilityViewController(utilityView);

		IMSessionsView view = new IMSessionsView();
		imSessionsViewController = new IMSessionsViewController(view);
		view.setSessionsManager(imSessionsViewController);

		// Keeps the IM sessions controller on the current application whenever setApplication
		// fires.
		addPropertyChangeListener("application", new PropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent e) {
				imSessionsViewController.setApplication((Application) e.getNewValue());
			}
		});

		JPanel imWindowPanel = new JPanel(new BorderLayout());

		IMSessionsViewChanger viewChanger = new IMSessionsViewChanger(view);
		final IMSendView sendView = new IMSendView();

		// When the changer reports a different IM session, the send view is pointed at that
		// session so outgoing messages go to it.
		viewChanger.addPropertyChangeListener("imsession", new PropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent e) {
				sendView.setSession((IMSession) e.getNewValue());
			}
		});

		conversationAction = new IMWindowController(view, viewChanger, sendView);

		CardLayout mainCards = new CardLayout();
		final JPanel mainPane = new JPanel(mainCards);

		mainPane.add(canvasViewWithDock, "canvas");

		leftViewTabbedPane = new KSimpleTabbedPane();

		detailsView = new DetailsView();
		detailsView.addPropertyChangeListener("showView", new DetailsViewController(detailsView, leftViewTabbedPane));
		hierarchalView = new HierarchicalView(getApplication());
		hierarchalView.setPreferredSize(new Dimension(500, 400));

		leftViewTabbedPane.setShowBorder(false);
		leftViewTabbedPane.setPadding(0, 0, 0, 0);
		leftViewTabbedPane.setShowTabs(false);

		// The left side is the tabbed sidebar and the right side is the card panel holding the
		// canvas.
		mainSplitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, leftViewTabbedPane, mainPane);

		KBasicSplitPaneUI spui = new KBasicSplitPaneUI() {
			public BasicSplitPaneDivider createDefaultDivider() {
				return new MainWindowSplitPaneDividerUI(this);
			}
		};

		mainSplitPane.setUI(spui);
		mainSplitPane.setOneTouchExpandable(true);
		mainSplitPane.setDividerSize(8);

		// Remembers the divider location while the sidebar is hidden
		leftViewTabbedPane.addComponentListener(new ComponentAdapter() {
			int lastDividerLocation = -1;

			// A hidden sidebar reports a divider location of 0 or less, so only a positive value
			// replaces the stored one. For example, hiding at 320 stores 320; hiding again while
			// at 0 keeps 320. The divider is also collapsed to 0 pixels so no empty gap remains.
			public void componentHidden(ComponentEvent e) {
				int currentDividerLocation = mainSplitPane.getDividerLocation();
				lastDividerLocation = currentDividerLocation > 0 ? currentDividerLocation : lastDividerLocation;
				mainSplitPane.setDividerSize(0);
			}

			public void componentShown(ComponentEvent e) {
				// The first time the sidebar is shown nothing has been stored yet (-1), so the
				// details view's preferred width becomes the starting divider position.
				if (lastDividerLocation < 0) {
					lastDividerLocation = detailsView.getPreferredSize().width;
				}
				mainSplitPane.setDividerLocation(lastDividerLocation);
				mainSplitPane.setDividerSize(8);
			}

		});

		// The sidebar starts hidden, with the divider width set to 0 directly so the hidden
		// sidebar leaves no gap.
		leftViewTabbedPane.setVisible(false);
		mainSplitPane.setDividerSize(0);

		projectViewPane.add(mainSplitPane, "main");

		container = projectViewPane;

		// Installed once here, since getContainer only calls createContainer while container is
		// still null.
		installGlobalKeyListener();
	}

	/**
	 * A thin helper that shows a named card of a given CardLayout inside its container.
	 */
	protected class MainPaneCardController {
		private Container container;
		private CardLayout cards;

		public MainPaneCardController(Container container, CardLayout cards) {
			this.container = container;
			this.cards = cards;
		}

		public void show(String name) {
			cards.show(container, name);
		}
	}

	/**
	 * Opens and closes the IM dialog. The toolbar and menu entries toggle it through
	 * actionPerformed, and a new session from the sessions view always brings it up.
	 */
	protected class IMWindowController implements ActionListener {

		private IMDialog imDialog;
		private JComponent buddiesView;
		private IMSessionsView view;
		private IMSessionsViewChanger viewChanger;
		private IMSendView sendView;

		public IMWindowController(IMSessionsView sessionsView, IMSessionsViewChanger viewChanger, IMSendView sendView) {
			this.view = sessionsView;
			this.viewChanger = viewChanger;
			this.sendView = sendView;
			sessionsView.addPropertyChangeListener("sessionAdded", new PropertyChangeListener() {
				public void propertyChange(PropertyChangeEvent e) {
					showWindow(true);
				}
			});
		}

		/**
		 * Toggles the window: a visible dialog is closed, and a missing or hidden one is created
		 * if needed and shown.
		 */
		public void actionPerformed(ActionEvent e) {
			if (imDialog != null && imDialog.isVisible()) {
				showWindow(false);
			} else {
				showWindow(true);
			}
		}

		/**
		 * The views are attached each time a hidden dialog is shown, so a reopened dialog always
		 * shows the current session, send and changer views. An already visible dialog is only
		 * brought to the front.
		 */
		protected void showWindow(boolean show) {
			initWindow();
			if (show) {
				if (!imDialog.isVisible()) {
					imDialog.setIMSessionsView(view);
					imDialog.setIMSendView(sendView);
					imDialog.setIMSessionsViewChanger(viewChanger);
					imDialog.show();
				} else {
					imDialog.toFront();
				}
			} else {
				imDialog.close();
			}
		}

		/**
		 * Creates the dialog only once. The parent is the frame holding the project container, or
		 * null when the container is not inside a JFrame.
		 */
		public void initWindow() {
			if (imDialog == null) {
				Window window = SwingUtilities.windowForComponent(container);
				JFrame parent = null;
				if (window != null && window instanceof JFrame) {
					parent = (JFrame) window;
				}
				imDialog = new IMDialog(parent);

				// Each IM dialog gets its own buddies panel from the sidebar's people view, so
				// double-click handling can be added here without touching the sidebar's copy.
				PeopleView.BuddiesView buddies = (PeopleView.BuddiesView) projectSideBar.getPeopleView().createBuddiesView("People");

				buddies.getPeopleTable().addMouseListener(new MouseAdapter() {
					public void mouseClicked(MouseEvent e) {
						try {
							// Only a double click on a selected row starts a session. Column 0
							// holds the PersonNode whose Person is passed to startSession. Any
							// failure, such as an unexpected cell type, is logged at debug level
							// and ignored.
							if (e.getClickCount() == 2) {
								JTable tbl = (JTable) e.getSource();
								if (tbl.getSelectedRow() >= 0) {
									Object obj = tbl.getValueAt(tbl.getSelectedRow(), 0);
									PeopleView.BuddyUsersTable.PersonNode peronsNode = (PeopleView.BuddyUsersTable.PersonNode) obj;
									view.startSession(peronsNode.getPerson());
								}
							}
						} catch (Exception x) {
							LOG.debug("", x);
						}
					}
				});

				// The vertical scrollbar is always shown and horizontal scrolling is turned off,
				// so long names do not widen the panel.
				buddiesView = new JScrollPane(buddies, JScrollPane.VERTICAL_SCROLLBAR_ALWAYS, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
				buddiesView.setBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, KColor.COMPONENT_BORDER_COLOR));

				imDialog.setIMBuddiesView(buddiesView);

				imDialog.addWindowListener(new WindowAdapter() {
					// Closing the dialog window passes an empty string to the sessions manager's
					// setAvailability.
					public void windowClosing(WindowEvent e) {
						view.getSessionsManager().setAvailability("");
					}
				});
			}
		}
	}

	/**
	 * A 25-pixel strip pinned to the bottom edge of its parent and stretched to the parent's
	 * width.
	 */
	protected class OrphanScrollPane extends CustomScrollPane {

		public OrphanScrollPane(Component view) {
			super(view);
		}

		public void updateBounds() {
			Component c = getParent();

			if (c != null) {
				// The strip is resized only when its current size differs from what its layout
				// prefers, so repeated calls do not keep resizing it.
				if (!getLayout().preferredLayoutSize(this).equals(getSize())) {
					System.out.println("OrphanScrollPane [set size]");
					setSize(c.getWidth(), 25);
				}

				int x = c.getLocation().x;
				// The strip's top sits its own height above the parent's bottom edge. For example,
				// a parent 600 high and a strip 25 high give y = 575.
				int y = c.getSize().height - getHeight();

				Point location = new Point(x, y);

				if (!getLocation().equals(location)) {
					System.out.println("OrphanScrollPane [set location]");
					setLocation(x, y);
				}

				System.out.println("OrphanScrollPane [bounds=" + getBounds() + "]");

			}
		}
	}

	/**
	 * Cycles one card panel through the "navigator", "quickpeek" and "kim" cards on a keyboard
	 * chord and tracks which one is showing as an index from 0 to 2.
	 */
	protected class NavigatorViewPanelViewController extends KeyAdapter implements CanvasLoadListener {

		private CardLayout layout;
		private Container parent;
		int viewIndex = 0;

		public NavigatorViewPanelViewController(Container parent, CardLayout layout) {
			this.layout = layout;
			this.parent = parent;
		}

		public void keyPressed(KeyEvent e) {
			// Because && binds tighter than ||, this reads as Meta+Shift or Ctrl+Shift. Any key
			// pressed with either chord steps the index forward 0 to 1 to 2 and back to 0.
			if (e.isMetaDown() && e.isShiftDown() || e.isControlDown() && e.isShiftDown()) {
				if (viewIndex == 2) {
					setViewIndex(0);
				} else if (viewIndex == 1) {
					setViewIndex(2);
				} else if (viewIndex == 0) {
					setViewIndex(1);
				}
			}
		}

		/**
		 * Shows the card for the index. An index outside 0 to 2 is stored but changes no card.
		 */
		public void setViewIndex(int viewIndex) {
			this.viewIndex = viewIndex;

			if (viewIndex == 0) {
				layout.show(parent, "navigator");
			} else if (viewIndex == 1) {
				layout.show(parent, "quickpeek");
			} else if (viewIndex == 2) {
				layout.show(parent, "kim");
			}
		}

		/**
		 * Shows a card by name but leaves viewIndex unchanged, so the next chord continues from
		 * the old index.
		 */
		public void setViewIndex(String key) {
			layout.show(parent, key);
		}

		public int getViewIndex() {
			return viewIndex;
		}

		/**
		 * When a new load starts, Quick Peek (index 1) falls back to the navigator; the other two
		 * cards stay as they are.
		 */
		public void loadStarted(CanvasLoadEvent e) {
			if (viewIndex == 1) {
				setViewIndex(0);
			}
		}

		public void loading(CanvasLoadEvent e) {
		}

		public void loadFinished(CanvasLoadEvent e) {
		}
	}

	/**
	 * A button group that remembers a default button, so the tools can be reset to a known state.
	 */
	protected class ToolbarButtonGroup extends ButtonGroup {

		protected AbstractButton defaultButton;

		public ToolbarButtonGroup(AbstractButton defaultButton) {
			this.defaultButton = defaultButton;
		}

		/**
		 * Unlocks every locked MainToolBarButton first, so that clicking the default is not
		 * blocked. doClick then runs the default's action and, through the group, deselects the
		 * others.
		 */
		public void selectDefault() {
			Enumeration enu = getElements();
			while (enu.hasMoreElements()) {
				AbstractButton next = (AbstractButton) enu.nextElement();
				if (next instanceof MainToolBarButton) {
					((MainToolBarButton) next).setIsLocked(false);
				}
			}
			defaultButton.doClick();
		}
	}

	/**
	 * Application-wide shortcuts. Keys typed into text components and all keys while a project is
	 * loading are ignored, so typing a letter or pressing F5 in a field never reaches the canvas.
	 */
	protected void installGlobalKeyListener() {
		GlobalKeyListener.getInstance().addKeyListener(new KeyAdapter() {

			int step = 10;

			public void keyPressed(KeyEvent e) {
				Component c = (Component) e.getSource();
				if (!(c instanceof JTextComponent) && !loading) {
					int key = e.getKeyCode();
					switch (key) {
					case KeyEvent.VK_W:
						// W only counts together with the accelerator modifier. It hides the
						// focused window unless that window is the main frame, so the main frame
						// itself is never closed this way.
						if (GlobalKeyListener.getInstance().isAccelerator()) {
							Component focusComponent = KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner();
							if (focusComponent != null) {
								Window window = SwingUtilities.windowForComponent(focusComponent);
								if (window != null && !window.equals(ui.getFrame())) {
									window.hide();
								}
							}
						}
						break;

					case KeyEvent.VK_F3: {
						getCanvasView().updateCanvas();
					}
						break;

					case KeyEvent.VK_F5: {
						getCanvasView().reload();
					}
						break;

					case KeyEvent.VK_F6: {
						// F6 flips the user preference for drawing images on the canvas (true when
						// never set) and reloads, because the new setting only takes effect when
						// the canvas is rebuilt.
						boolean renderImagesOnCanvas = PropertyList.forUser().get("com.caltavel.ui.render.image", true);
						PropertyList.forUser().put("com.caltavel.ui.render.image", !renderImagesOnCanvas);
						getCanvasView().reload();
					}
						break;
					}
					;
				}
			}
		});
	}

	private LoadProjectToolbarEnabler loadProjectToolbarEnabler = new LoadProjectToolbarEnabler();
	JButton sendemailbutton;
	JButton backwardButton;
	private JButton projectTools;

	/**
	 * After a load, turns the registered drawing buttons off for projects of type 1007 or 1009.
	 * For any other type it leaves the buttons as they are.
	 */
	class LoadProjectToolbarEnabler extends CanvasLoadAdapter {

		private List buttons;

		public LoadProjectToolbarEnabler() {
			buttons = new ArrayList();
		}

		public void addToolbarButton(JButton b) {
			buttons.add(b);
		}

		public void loadFinished(CanvasLoadEvent e) {
			CanvasLoader loader = (CanvasLoader) e.getSource();
			if (loader.getProject().getType() == 1007 || loader.getProject().getType() == 1009) {
				// The selection tool is restored first, so no shape tool stays active while its
				// button is disabled.
				drawToolbarButtonGroup.selectDefault();
				for (int i = 0; i < buttons.size(); i++) {
					JButton b = (JButton) buttons.get(i);
					b.setEnabled(false);
				}
			}
		}
	}

	SendDocumentsActionWrapper sendDocumentsActionWrapper;

	MenuItem clearHistoryMenuItem;

	private HistoryMenuController historyMenuController;

	private RecentItemsMenuController recentItemsMenuController;

	private CanvasPrinterController canvasPrinterController;

	private MainToolBar drawToolbar;
	private ToolbarButtonGroup drawToolbarButtonGroup;

	public Action getForwardNavigationAction() {
		return forwardAction;
	}

	public Action getBackwardNavigationAction() {
		return backwardAction;
	}

	public Action getHomeNavigationAction() {
		return homeAction;
	}
	
	/**
	 * Builds the floating drawing toolbar. selectAction must already exist, which is why
	 * createToolBar creates it before calling this. Every button is a single-event toggle that
	 * starts disabled, joins one exclusive group and is registered for the loading toggle.
	 */
	protected void createDrawToolBar(){
		drawToolbar = new MainToolBar();
		drawToolbar.setAutoResizeSeperators(false);
		drawToolbar.setBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, KColor.COMPONENT_BORDER_COLOR));

		KCanvas canvas = getCanvasView().getCanvas();

		textAction = new TextAction("Text", Resources.getInstance().getIconResource("textoncolortoolbar.png"), canvas, shapeManager);

		toolsAction = new ToolsAction("Shapes", Resources.getInstance().getIconResource("rectangleoncolortoolbar.png"), canvas, shapeManager);
		
		// When the shape manager switches to another shape, the tools action is told which one, so
		// its selected sub-action follows changes that do not come from the buttons.
		shapeManager.addPropertyChangeListener("shape", new PropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent e) {
				int shape = ((Integer) e.getNewValue()).intValue();
				((ToolsAction) toolsAction).setSelected(shape);
			}
		});

		// Line drawing goes through this handler, whose dragComplete turns a finished drag into a
		// relationship or a standalone line.
		ProjectLineEventHandler projectLineEventHandler = new ProjectLineEventHandler(canvas, getCanvasView().getConceptCanvasSelectionMap());

		lineAction = new LineAction("Lines", Resources.getInstance().getIconResource("arrowoncolortoolbar.png"), canvas, projectLineEventHandler);

		JButton select = drawToolbar.add(selectAction);
		select.setToolTipText("Allows you to select shapes or documents");
		select.setEnabled(false);
		// A toggle model lets the button stay pressed while its tool is active, and the group then
		// allows only one pressed button.
		select.setModel(new JToggleButton.ToggleButtonModel());
		((MainToolBarButton) select).setAllowMutipleEvents(false);

		drawToolbar.addSeparator(new Dimension(5, 25));

		// Sub-actions 0, 1 and 2 of the tools action are the rectangle, rounded rectangle and
		// ellipse.
		JButton rectangle = drawToolbar.add(((ToolsAction) toolsAction).getAction(0));
		rectangle.setToolTipText("Allows you to add an rectangle shape to the page");
		rectangle.addMouseListener(new DrawingToolbarHelpDialogController("To add a rectangle to the page simply click on the page.",
				"Rectangle"));
		rectangle.setEnabled(false);
		rectangle.setModel(new JToggleButton.ToggleButtonModel());
		((MainToolBarButton) rectangle).setAllowMutipleEvents(false);

		JButton rndRectangle = drawToolbar.add(((ToolsAction) toolsAction).getAction(1));
		rndRectangle.setToolTipText("Allows you to add an rounded-rectangle shape to the page");
		rndRectangle.addMouseListener(new DrawingToolbarHelpDialogController(
				"To add a rounded-rectangle to the page simply click on the page.", "RoundedRectangle"));
		rndRectangle.setEnabled(false);
		rndRectangle.setModel(new JToggleButton.ToggleButtonModel());
		((MainToolBarButton) rndRectangle).setAllowMutipleEvents(false);

		JButton ellipse = drawToolbar.add(((ToolsAction) toolsAction).getAction(2));
		ellipse.setToolTipText("Allows you to add an ellipse shape to the page");
		ellipse.addMouseListener(new DrawingToolbarHelpDialogController("To add an ellipse to the page simply click on the page.",
				"Ellipse"));
		ellipse.setEnabled(false);
		ellipse.setModel(new JToggleButton.ToggleButtonModel());
		((MainToolBarButton) ellipse).setAllowMutipleEvents(false);

		drawToolbar.addSeparator(new Dimension(5, 25));
		
		JButton label = drawToolbar.add(((TextAction) textAction).getAction(0));
		label.setToolTipText("Allows you to add a label to the page");
		label.addMouseListener(new DrawingToolbarHelpDialogController("To add a label to the page simply click on the page.",
				"Label"));
		label.setEnabled(false);
		label.setModel(new JToggleButton.ToggleButtonModel());
		((MainToolBarButton) label).setAllowMutipleEvents(false);

		JButton sticky = drawToolbar.add(((TextAction) textAction).getAction(1));
		sticky.setToolTipText("Allows you to add a sticky to the page");
		sticky.addMouseListener(new DrawingToolbarHelpDialogController("To add a sticky to the page simply click on the page.",
				"Sticky"));
		sticky.setEnabled(false);
		sticky.setModel(new JToggleButton.ToggleButtonModel());
		((MainToolBarButton) sticky).setAllowMutipleEvents(false);

		drawToolbar.addSeparator(new Dimension(5, 25));
		String drawingALineInstructions = "To draw a line or arrow between two shapes: click on the first shape, drag your mouse over to the second shape, release the mouse button.";

		JButton arrow = drawToolbar.add(((LineAction) lineAction).getAction(0));
		arrow.setToolTipText("Allows you to draw lines between shapes and or documents");
		arrow.addMouseListener(new DrawingToolbarHelpDialogController(drawingALineInstructions, "Arrow"));
		arrow.setEnabled(false);
		arrow.setModel(new JToggleButton.ToggleButtonModel());
		((MainToolBarButton) arrow).setAllowMutipleEvents(false);

		JButton line = drawToolbar.add(((LineAction) lineAction).getAction(1));
		line.setToolTipText("Allows you to draw lines between shapes and or documents");
		line.addMouseListener(new DrawingToolbarHelpDialogController(drawingALineInstructions, "Line"));
		line.setEnabled(false);
		line.setModel(new JToggleButton.ToggleButtonModel());
		((MainToolBarButton) line).setAllowMutipleEvents(false);

		drawToolbar.addSeparator(new Dimension(5, 25));

		addDocumentAction = new AddDocumentAction("Document", Resources.getInstance().getIconResource("adddocumenton.png"), this);
		JButton document = drawToolbar.add(addDocumentAction);
		document.setToolTipText("Add a document to the page");
		document.setEnabled(false);
		document.setModel(new JToggleButton.ToggleButtonModel());
		((MainToolBarButton) document).setAllowMutipleEvents(false);

		JButton folder = drawToolbar.add(new NewFolderAction("Add a folder shape to this page", Resources.getInstance().getIconResource(
				"folder16x18.png"), this));
		folder.setToolTipText("Add a folder to the page");
		folder.setEnabled(false);
		folder.setModel(new JToggleButton.ToggleButtonModel());
		((MainToolBarButton) folder).setAllowMutipleEvents(false);

		// Registering the actions means setToolbarEnabled turns all the drawing tools on and off
		// together during loads.
		addActionToDisableDuringProjectLoading(line.getAction());
		addActionToDisableDuringProjectLoading(select.getAction());
		addActionToDisableDuringProjectLoading(label.getAction());
		addActionToDisableDuringProjectLoading(rectangle.getAction());
		addActionToDisableDuringProjectLoading(rndRectangle.getAction());
		addActionToDisableDuringProjectLoading(ellipse.getAction());
		addActionToDisableDuringProjectLoading(sticky.getAction());
		addActionToDisableDuringProjectLoading(arrow.getAction());
		addActionToDisableDuringProjectLoading(line.getAction());
		addActionToDisableDuringProjectLoading(document.getAction());
		addActionToDisableDuringProjectLoading(folder.getAction());

		// While in-place editing is on, the canvas stops accepting new edits and shows a text
		// cursor. When editing ends, editing is allowed again and the tool falls back to select,
		// so the next click selects instead of creating another item.
		canvas.getCanvasEventHandler().addPropertyChangeListener("editing", new PropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent e) {
				KCanvasEventHandler canvasEventHandler = (KCanvasEventHandler) e.getSource();
				Boolean editing = (Boolean) e.getNewValue();
				if (editing.booleanValue()) {
					canvasEventHandler = (KCanvasEventHandler) e.getSource();
					canvasEventHandler.setIsEditable(false);
					canvasEventHandler.getCanvas().setCursor(Cursor.getPredefinedCursor(Cursor.TEXT_CURSOR));
				}
					
				else if ( !editing.booleanValue() ) {
					canvasEventHandler.setIsEditable(true);
					drawToolbarButtonGroup.selectDefault();
				}
					
			}
		});

		// After any line drag finishes the tool returns to select, so each line needs its own
		// button press.
		projectLineEventHandler.addPropertyChangeListener("dragComplete", new PropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent e) {
				drawToolbarButtonGroup.selectDefault();
			}
		});

		// The select button is the default that selectDefault clicks. The listeners above use this
		// group only when events fire, which happens after this assignment.
		drawToolbarButtonGroup = new ToolbarButtonGroup(select);
		drawToolbarButtonGroup.add(select);
		drawToolbarButtonGroup.add(label);
		drawToolbarButtonGroup.add(rectangle);
		drawToolbarButtonGroup.add(rndRectangle);
		drawToolbarButtonGroup.add(ellipse);
		drawToolbarButtonGroup.add(sticky);
		drawToolbarButtonGroup.add(arrow);
		drawToolbarButtonGroup.add(line);
		drawToolbarButtonGroup.add(document);
		drawToolbarButtonGroup.add(folder);

		drawToolbar.showText(false);

		loadProjectToolbarEnabler.addToolbarButton(select);
		loadProjectToolbarEnabler.addToolbarButton(label);
		loadProjectToolbarEnabler.addToolbarButton(rectangle);
		loadProjectToolbarEnabler.addToolbarButton(rndRectangle);
		loadProjectToolbarEnabler.addToolbarButton(ellipse);
		loadProjectToolbarEnabler.addToolbarButton(sticky);
		loadProjectToolbarEnabler.addToolbarButton(arrow);
		loadProjectToolbarEnabler.addToolbarButton(line);
		loadProjectToolbarEnabler.addToolbarButton(document);
		loadProjectToolbarEnabler.addToolbarButton(folder);

		canvasView.getCanvasLoader().addCanvasLoadListener(loadProjectToolbarEnabler);

		// Clicked only after the group is complete, so select starts as the single active tool.
		select.doClick();
	}

	/**
	 * Shows a one-time tip for a drawing tool when its button is released, and presses the button
	 * first if the release did not select it.
	 */
	class DrawingToolbarHelpDialogController extends MouseAdapter {
		String helpMsg;
		String toolID;

		public DrawingToolbarHelpDialogController(String helpMsg, String toolID) {
			this.helpMsg = helpMsg;
			this.toolID = toolID;
		}

		public void mouseReleased(MouseEvent e) {
			AbstractButton button = (AbstractButton) e.getSource();
			if (button.isEnabled()) {
				if (!button.isSelected()) {
					button.doClick();
				}
				showHelp();
			}
		}

		/**
		 * Each tool's tip is suppressed by its own key under "com.caltavel.dialogs.suppressed" in
		 * the user's properties. Choosing the disable option adds, for example,
		 * "com.caltavel.DrawingToolInstructionDialog.Ellipse", and that tip is not shown again.
		 */
		@SuppressWarnings("unchecked")
		protected void showHelp() {
			PropertyList pList = PropertyList.forUser();
			List list = pList.get("com.caltavel.dialogs.suppressed", new ArrayList());
			if (!list.contains("com.caltavel.DrawingToolInstructionDialog." + toolID)) {
				Confirmation.confirmMessageWithDisableOption("Project Tools Tip", helpMsg);

				if (Confirmation.isYesToAll()) {
					list.add("com.caltavel.DrawingToolInstructionDialog." + toolID);
					pList.put("com.caltavel.dialogs.suppressed", list);
					LOG.debug("Don't show drawing instructions again. [tool-id=" + toolID + "]");
				}
			}
		}
	}

	/**
	 * Builds the main toolbar. The order matters: selectAction must exist before
	 * createDrawToolBar, and drawToolbar must exist before ShowDrawToolbarAction is created. The
	 * navigation actions also listen to canvas loads, presumably so they can update their own
	 * enabled state.
	 */
	protected void createToolBar() {

		toolbar = new MainToolBar();
		toolbar.setBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, KColor.COMPONENT_BORDER_COLOR));

		KCanvas canvas = getCanvasView().getCanvas();

		selectAction = new SelectAction("Select", Resources.getInstance().getIconResource("pointer26x22.png"), canvas);

		forwardAction = new ForwardAction("Forward", Resources.getInstance().getIconResource("forward26x22.png"), nav);
		backwardAction = new BackwardAction("Backward", Resources.getInstance().getIconResource("back26x22.png"), nav);
		homeAction = new HomeAction("Collections", Resources.getInstance().getIconResource("houses.png"), nav);

		createDrawToolBar();

		showDrawToolbarAction = new ShowDrawToolbarAction("Project Tools", Resources.getInstance().getIconResource("drawon.png"),
				drawToolbar, this);

		getCanvasView().getCanvasLoader().addCanvasLoadListener((BackwardAction) backwardAction);
		backwardButton = toolbar.add(backwardAction);

		getCanvasView().getCanvasLoader().addCanvasLoadListener((ForwardAction) forwardAction);
		toolbar.add(forwardAction);

		// Starts hidden. It is tagged with an id string under the "toolbar-button-id" client
		// property, as are the other initially hidden buttons.
		JButton refresh = toolbar.add(new AbstractAction("Refresh", Resources.getInstance().getIconResource("refresh.png")) {
			public void actionPerformed(ActionEvent e) {
				getCanvasView().reload();
			}
		});
		refresh.setBorder(BorderFactory.createEmptyBorder(6, 5, 5, 5));
		refresh.setIconTextGap(4);
		refresh.setVisible(false);

		refresh.putClientProperty("toolbar-button-id", "com.caltavel.toolbar.button.refresh");

		getCanvasView().getCanvasLoader().addCanvasLoadListener((HomeAction) homeAction);
		toolbar.add(homeAction);

		toolbar.addSeparator(new Dimension(20, 36));

		AbstractAction newProjectBundleAction = new NewProjectFolderAction("New Project", Resources.getInstance().getIconResource(
				"folder_toolbar.png"), this);

		JButton newProjectButton = toolbar.add(newProjectBundleAction);
		newProjectButton.setVisible(false);
		newProjectButton.putClientProperty("toolbar-button-id", "com.caltavel.toolbar.button.new.project");

		// The Project Tools button both opens the drawing toolbar and, through its selected state,
		// shows whether the drawing toolbar is open.
		projectTools = toolbar.add(showDrawToolbarAction);
		((ShowDrawToolbarAction) showDrawToolbarAction).setParent(projectTools);
		projectTools.setEnabled(false);
		projectTools.setModel(new JToggleButton.ToggleButtonModel());
		((MainToolBarButton) projectTools).setAllowMutipleEvents(false);

		((ShowDrawToolbarAction) showDrawToolbarAction).setCloseAction(new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				if (projectTools.isEnabled()) {
					projectTools.doClick();
				} else {
					((ShowDrawToolbarAction) projectTools.getAction()).hideTools();
				}
			}
		});
		
		// Whenever the tool window opens or closes the drawing tool goes back to select. On close
		// the main group falls back to its hidden button and Project Tools is unpressed; on open
		// it is pressed if it was not already.
		showDrawToolbarAction.addPropertyChangeListener( new PropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent e) {
				if( "toolsWindowIsVisible".equals( e.getPropertyName() ) ) {
					drawToolbarButtonGroup.selectDefault();
					if( !((Boolean)e.getNewValue()).booleanValue() ) {
						mainToolbarButtonGroup.selectDefault();
						if( projectTools.isSelected() ) {
							projectTools.setSelected( false );
						}
					} else {
						if( !projectTools.isSelected() ) {
							projectTools.setSelected( true );
						}
					}
				}
			}
		} );

		// Overrides the share action so the button only switches the details view to tab 2.
		AbstractAction action = new AddUserAction("Share Project", Resources.getInstance().getIconResource("addpeopleon.png"), this) {
			public void actionPerformed(ActionEvent e) {
				detailsView.showView(2);
			}
		};

		JButton teamMember = toolbar.add(action);
		teamMember.setIcon(Resources.getInstance().getIconResource("addpeopleon.png"));
		teamMember.setText("Share Project");

		toolbar.addSeparator(new Dimension(20, 36));

		JButton conversations = toolbar.add(new AbstractAction("Conversations",
				Resources.getInstance().getIconResource("conversation17x22.png")) {
			public void actionPerformed(ActionEvent e) {
				// Depends on conversationAction, which exists only after createContainer.
				conversationAction.actionPerformed(e);
			}
		});
		conversations.setVisible(false);

		conversations.putClientProperty("toolbar-button-id", "com.caltavel.toolbar.button.conversations");

		sendDocumentsAction = new SendDocumentsAction("Send Documents", Resources.getInstance().getIconResource("senddocon.png"));

		addPropertyChangeListener("application", new PropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent e) {
				((SendDocumentsAction) sendDocumentsAction).setComponents(application.getComponents());
			}
		});

		JButton sendDocumentButton = toolbar.add(sendDocumentsAction);
		sendDocumentButton.setVisible(false);
		sendDocumentButton.putClientProperty("toolbar-button-id", "com.caltavel.toolbar.button.send.documents");
		((MainToolBarButton) sendDocumentButton).setAlwaysShowMenuOnClick(true);

		sendemailbutton = toolbar.add(new AbstractAction("Send Email Updates", Resources.getInstance().getIconResource("sendemailupdates.png")) {
			public void actionPerformed(ActionEvent e) {
				// Asks for confirmation only when there are outbox messages to send. A return of 0
				// from the dialog triggers sending to every recipient; otherwise the user is told
				// there is nothing to send.
				if (application.getMessaging().nonCaltavelOutboxMessagesNeedToBeSent()) {
					if (Confirmation.confirmMessage("Send Email Updates", "Send email updates now?", Confirmation.YES_NO_OPTIONS,
							Confirmation.YES_OPTION, Confirmation.YES_OPTION) == 0) {
						application.getMessaging().sendMessagesToAllNonCaltavelUsers();
					}
				} else {
					Confirmation.confirmMessage("Send Email Updates", "There are no new email updates to send.");
				}
			}
		});

		toolbar.addSeparator(new Dimension(20, 36));

		AbstractAction sidebarAction = new AbstractAction("Sidebar", Resources.getInstance().getIconResource("sidebar.png")) {
			public void actionPerformed(ActionEvent e) {
				// Hiding or showing the sidebar fires the component listener from createContainer,
				// which stores or restores the divider position.
				if (leftViewTabbedPane.isVisible()) {
					leftViewTabbedPane.hide();
				} else {
					leftViewTabbedPane.show();
				}
			}
		};

		toolbar.add(sidebarAction);
		toolbar.add(Box.createHorizontalGlue());

		// An invisible do-nothing toggle that serves as the main group's default. Selecting it
		// deselects Project Tools, since a ButtonGroup cannot leave every button unselected on its
		// own.
		JButton hiddenButton = toolbar.add(new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
			}
		});

		hiddenButton.setVisible(false);
		hiddenButton.setModel(new JToggleButton.ToggleButtonModel());

		mainToolbarButtonGroup = new ToolbarButtonGroup(hiddenButton);

		mainToolbarButtonGroup.add(hiddenButton);
		mainToolbarButtonGroup.add(projectTools);

		addActionToDisableDuringProjectLoading(addDocumentAction);

		addActionToDisableDuringProjectLoading(refresh.getAction());

		toolbar.showUserButtons();

		loadProjectToolbarEnabler.addToolbarButton(projectTools);
	}

	/**
	 * Grows the array by one and copies the old entries, so the actions stay in the order they
	 * were registered. For example, after three calls the array holds exactly those three actions.
	 */
	protected void addActionToDisableIfProjectIsEmpty(Action a) {
		if (EMPTY_PROJECT_TOOLBAR_ACTIONS_SET == null) {
			EMPTY_PROJECT_TOOLBAR_ACTIONS_SET = new Action[] { a
			};
		} else {
			Action copy[] = EMPTY_PROJECT_TOOLBAR_ACTIONS_SET;
			EMPTY_PROJECT_TOOLBAR_ACTIONS_SET = new Action[copy.length + 1];
			System.arraycopy(copy, 0, EMPTY_PROJECT_TOOLBAR_ACTIONS_SET, 0, copy.length);
			EMPTY_PROJECT_TOOLBAR_ACTIONS_SET[copy.length] = a;
		}
	}

	/**
	 * Same copy-and-grow scheme as the empty-project set. An action registered twice appears twice
	 * and is toggled twice, which gives the same result.
	 */
	protected void addActionToDisableDuringProjectLoading(Action a) {
		if (TOOLBAR_ACTIONS_SET == null) {
			TOOLBAR_ACTIONS_SET = new Action[] { a
			};
		} else {
			Action copy[] = TOOLBAR_ACTIONS_SET;
			TOOLBAR_ACTIONS_SET = new Action[copy.length + 1];
			System.arraycopy(copy, 0, TOOLBAR_ACTIONS_SET, 0, copy.length);
			TOOLBAR_ACTIONS_SET[copy.length] = a;
		}
	}

	/**
	 * A shape manager that, besides its base behaviour, writes every visual property change onto
	 * each selected concept through one shared concept controller.
	 */
	protected class ShapeManager extends KShapeManager {

		private ConceptController controller;
		private ConceptSelectionModel selectionModel;

		public ShapeManager() {
			super();
		}

		public void setConceptSelectionModel(ConceptSelectionModel selectionModel) {
			this.selectionModel = selectionModel;
		}

		public void setController(ConceptController controller) {
			this.controller = controller;
		}

		/**
		 * Changes are applied only once a controller is set and the converted value is not null.
		 * The single controller is re-pointed with setConcept before each write. For example, a
		 * colour change with two concepts selected becomes two setVisualProperty calls with the
		 * same key and string.
		 */
		public void propertyChange(java.beans.PropertyChangeEvent e) {
			super.propertyChange(e);
			if (controller != null) {
				String key = e.getPropertyName();
				String value = visualPropConverter.convertToString(e.getNewValue());
				System.out.println("-> UPDATE PROPERTY [key=" + key + ", value=" + value + "]");
				if (value != null) {
					// get selection model
					List selections = selectionModel.getSelected();
					int size = selections.size();
					for (int i = 0; i < size; i++) {
						Concept concept = (Concept) selections.get(i);
						controller.setConcept(concept);
						controller.setVisualProperty(key, value);
					}
				}
			}
		}
	}

	/**
	 * Line tool handler. Dragging between two canvas components creates a relationship between
	 * their concepts, and a drag that ends in empty space creates a standalone line concept.
	 */
	protected class ProjectLineEventHandler extends KLineInputEventHandler {

		public ProjectLineEventHandler(KCanvas canvas, ConceptCanvasSelectionMap selectionModelConverter) {
			super(canvas, selectionModelConverter);
		}

		public void dragComplete(PInputEvent e) {
			// The preview line is taken off the layer before the relationship is stored, so the
			// drawn preview does not remain next to whatever the stored relationship produces.
			// Nothing is created unless both the press and the release landed on a component.
			if (!isFreeStandingLine()) {
				if (getLine() != null) {
					KComponent primary = getMouseDownEventComponent();
					KComponent secondary = getMouseUpEventComponent();
					if (primary != null && secondary != null) {
						getCanvasView().getCanvas().getLayer().removeChild(getLine());
						Child p = (Child) getCanvasView().getConceptForCanvasComponent(primary);
						Child s = (Child) getCanvasView().getConceptForCanvasComponent(secondary);
						String lineType = getLineType();
						Relationship r = null;
						// A "dependency" line gives relationship kind 1, and every other line type
						// gives kind 0.
						if ("dependency".equals(lineType)) {
							r = ConceptFactory.createRelationship(p.getConcept(), s.getConcept(), 1);
						} else {
							r = ConceptFactory.createRelationship(p.getConcept(), s.getConcept(), 0);
						}
						// The same relationship object is added to both ends, by pointing one
						// concept controller first at the source concept and then at the target.
						ConceptController rController = new ConceptController(controller);
						rController.setConcept(p.getConcept());
						rController.addRelationship(r);
						rController.setConcept(s.getConcept());
						rController.addRelationship(r);
					}
				}
			} else {
				if (getLine() != null) {
					getCanvasView().getCanvas().getLayer().removeChild(getLine());
					String lineType = getLineType();

					Line line = null;

					line = ConceptFactory.createLine();

					// The standalone line keeps its bounds, direction and line type as visual
					// properties converted to strings.
					line.putVisualProperty("bounds", getCanvasView().getVisualPropertyConverter().convertToString(
							getLine().getBounds()));
					line.putVisualProperty("lineDirection", getCanvasView().getVisualPropertyConverter().convertToString(
							getLine().getLineDirection()));
					line.putVisualProperty("lineType", getLine().getLineType());
					getCanvasView().getProjectController().addChild(line, 0, 0);
				}
			}
			// The base class is called last, so getLine() still returns the drawn line while the
			// code above reads it.
			super.dragComplete(e);
		}
	}

	protected MenuItem createAddProjectMenuItem() {
		MenuItem item = new MenuItem("New Wizard...", new MenuShortcut(KeyEvent.VK_N, false));

		item.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				new EmptyPageWizard(ProjectView.this).showWizard(getCanvasView(), "");
			}
		});

		return item;
	}

	/**
	 * Each of these creator methods builds a fresh action for its item. The wrapper mirrors the
	 * action's enabled state and name onto the item and simply forwards clicks.
	 */
	protected MenuItem createNewTextMenuItem() {
		AbstractAction action = new NewLabelAction("New Label...", null, this);
		MenuItem item = new MenuItem("New Label...");

		item.addActionListener(new AbstractActionWrapper(action, item) {
			public void actionPerformed(ActionEvent e) {
				getAction().actionPerformed(e);
			}
		});

		return item;
	}

	protected MenuItem createNewStickyMenuItem() {
		AbstractAction action = new NewStickyAction("New Sticky...", null, this);
		MenuItem item = new MenuItem("New Sticky...");

		item.addActionListener(new AbstractActionWrapper(action, item) {
			public void actionPerformed(ActionEvent e) {
				getAction().actionPerformed(e);
			}
		});

		return item;
	}

	protected MenuItem createNewFolderMenuItem() {
		AbstractAction action = new NewFolderAction("New Folder...", Resources.getInstance().getIconResource("folder.png"), this);
		MenuItem item = new MenuItem("New Folder...");

		item.addActionListener(new AbstractActionWrapper(action, item) {
			public void actionPerformed(ActionEvent e) {
				getAction().actionPerformed(e);
			}
		});

		return item;
	}

	protected MenuItem createNewProjectFolderMenuItem() {
		AbstractAction action = new NewProjectFolderAction("New Project...", Resources.getInstance().getIconResource("folder_toolbar.png"),
				this);
		MenuItem item = new MenuItem("New Project...");

		item.addActionListener(new AbstractActionWrapper(action, item) {
			public void actionPerformed(ActionEvent e) {
				getAction().actionPerformed(e);
			}
		});

		return item;
	}

	protected MenuItem createNewHomeMenuItem() {
		AbstractAction action = new NewHomeAction("New Collection...", Resources.getInstance().getIconResource("folder_toolbar.png"),
				this);
		MenuItem item = new MenuItem("New Collection...");

		item.addActionListener(new AbstractActionWrapper(action, item) {
			public void actionPerformed(ActionEvent e) {
				getAction().actionPerformed(e);
			}
		});

		return item;
	}

	protected MenuItem createNewShapeMenuItem() {
		AbstractAction action = new AddShapeAction("New Shape...", null, this);
		MenuItem item = new MenuItem("New Shape...");

		item.addActionListener(new AbstractActionWrapper(action, item) {
			public void actionPerformed(ActionEvent e) {
				getAction().actionPerformed(e);
			}
		});

		return item;
	}

	/**
	 * Reuses the drawing toolbar's document action, so this must run after createDrawToolBar. Type
	 * 1002 matches neither case in AddItemActionWrapper's switch, so a click goes straight to the
	 * action.
	 */
	protected MenuItem createAddDocumentMenuItem() {
		AbstractAction dAction = addDocumentAction;
		MenuItem dItem = new MenuItem("Add Document...");
		dItem.addActionListener(new AddItemActionWrapper(dAction, dItem, 1002));
		return dItem;
	}

	/**
	 * The wrapped remark action only provides enabled state and label; a click just opens details
	 * tab 2.
	 */
	protected MenuItem createAddTaskMenuItem() {
		AbstractAction action = new AddRemarkAction("Add Task...", null, this);
		MenuItem item = new MenuItem("Add Task...");

		item.addActionListener(new AbstractActionWrapper(action, item) {
			public void actionPerformed(ActionEvent e) {
				detailsView.showView(2);
			}
		});

		return item;
	}

	protected MenuItem createAddNoteMenuItem() {
		AbstractAction action = new AddRemarkAction("Add Note...", null, this);
		MenuItem item = new MenuItem("Add Note...");

		item.addActionListener(new AbstractActionWrapper(action, item) {
			public void actionPerformed(ActionEvent e) {
				detailsView.showView(0);
			}
		});

		return item;
	}

	protected MenuItem createAddUserMenuItem() {

		AbstractAction action = new AddUserAction("Share Project...", null, this);

		MenuItem item = new MenuItem("Share Project....");

		item.addActionListener(new AbstractActionWrapper(action, item) {
			public void actionPerformed(ActionEvent e) {
				detailsView.showView(2);
			}
		});

		return item;
	}

	/**
	 * The dialog is modal only when it is opened from a toolbar JButton; from a menu item or with
	 * a null event it is modeless.
	 */
	protected void showAddTeamMemberDialog(ActionEvent e) {
		boolean modal = false;
		Component setLocationRelativeToComponent = null;

		if (e != null && e.getSource() instanceof JButton) {
			setLocationRelativeToComponent = (Component) e.getSource();
			modal = true;
		}

		addUserView.showDialog(container, modal, container, true);
	}

	protected MenuItem createPendingItemsMenuItem() {
		// The true flag adds Shift to the shortcut.
		MenuItem item = new MenuItem("Pending Items...", new MenuShortcut(KeyEvent.VK_O, true));

		item.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				orphansViewController.showDialog(getCanvasView(), "Pending Items");
			}
		});

		return item;
	}

	protected MenuItem createSendEmailUpdatesMenuItem() {
		MenuItem item = new MenuItem("Send Email Updates...");

		item.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// The menu entry clicks the toolbar button, so both share one confirmation flow.
				sendemailbutton.doClick();
			}
		});

		return item;
	}

	/**
	 * The returned menu starts empty. Its SendDocumentsActionWrapper fills it on the first added
	 * or removed document event.
	 */
	protected Menu createSendDocumentsMenu() {
		Menu menu = new Menu("Send Documents");

		sendDocumentsActionWrapper = new SendDocumentsActionWrapper(sendDocumentsAction, menu);

		return menu;
	}

	protected MenuItem createExportAsImageMenuItem() {

		MenuItem item = new MenuItem("Export As Picture...");

		item.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				ExportAsImage export = new ExportAsImage();
				// Renders the canvas layer on a white background and hands it to ExportAsImage,
				// which asks for a file name and writes a JPEG.
				BufferedImage image = (BufferedImage) getCanvasView().getCanvas().getLayer().toExportableImage(Color.WHITE);
				export.createJPG(image);
			}
		});

		return item;
	}

	/**
	 * Returns null when both lists are empty. Otherwise the array starts with a null, which
	 * callers turn into a separator, then the navigation entries, another null only when both
	 * lists have entries, and then the document entries. For example, 2 navigation and 3 document
	 * entries give 7 slots.
	 */
	public MenuItem[] createRecentItemsMenuItems() {
		List docHistory = recentItemsController.getDocHistory();
		List navHistory = recentItemsController.getNavHistory();

		int navHistorySize = navHistory.size();
		int docHistorySize = docHistory.size();

		if (navHistorySize == 0 && docHistorySize == 0) {
			return null;
		}

		MenuItem items[] = null;

		if (docHistory.size() > 0 && navHistory.size() > 0) {
			items = new MenuItem[docHistory.size() + navHistory.size() + 2];
		} else {
			items = new MenuItem[docHistory.size() + navHistory.size() + 1];
		}

		int pos = 0;

		items[pos++] = null;

		// Walks each list from its last entry to its first, so the last entry gets number 1.
		// Navigation labels read "1. name" and document labels read "1 name"; names are cut to 40
		// characters.
		for (int i = navHistorySize - 1; i >= 0; i--) {
			Map map = (Map) navHistory.get(i);
			MenuItem item = new MenuItem((navHistory.size() - i) + ". " + com.caltavel.util.Utilities.truncateString((String) map.get("name"), 40));
			item.addActionListener(new RecentItemsMenuItemAction(map, recentItemsController));
			items[pos++] = item;
		}

		if (docHistory.size() > 0 && navHistory.size() > 0) {
			items[pos++] = null;
		}

		for (int i = docHistorySize - 1; i >= 0; i--) {
			Map map = (Map) docHistory.get(i);
			MenuItem item = new MenuItem((docHistory.size() - i) + " " + com.caltavel.util.Utilities.truncateString((String) map.get("name"), 40));
			item.addActionListener(new RecentItemsMenuItemAction(map, recentItemsController));
			items[pos++] = item;
		}

		return items;
	}

	class RecentItemsMenuItemAction implements ActionListener {

		private Map map;
		private RecentItemsController recentItemsController;

		public RecentItemsMenuItemAction(Map map, RecentItemsController recentItemsController) {
			this.map = map;
			this.recentItemsController = recentItemsController;
		}

		public void actionPerformed(ActionEvent e) {
			recentItemsController.open((String) map.get("id"));
		}
	}

	/**
	 * Keeps an AWT MenuItem in step with a Swing Action. createListeners is called from this
	 * constructor, so a subclass override runs before the subclass's own fields are assigned.
	 */
	abstract class AbstractActionWrapper extends AbstractAction {

		private Action action;
		private MenuItem item;

		public AbstractActionWrapper(Action action, MenuItem item) {
			this.action = action;
			this.item = item;
			putValue(Action.NAME, (String) action.getValue(Action.NAME));
			putValue(Action.SMALL_ICON, (Icon) getValue(Action.SMALL_ICON));
			createListeners();
		}

		protected void createListeners() {
			// On any property change of the action, the item's enabled flag is copied from the
			// action, and a NAME change also relabels the item.
			action.addPropertyChangeListener(new PropertyChangeListener() {
				public void propertyChange(PropertyChangeEvent e) {
					action.putValue(e.getPropertyName(), e.getNewValue());
					item.setEnabled(action.isEnabled());
					if (e.getPropertyName().equals(Action.NAME)) {
						item.setLabel((String) action.getValue(Action.NAME));
					}
				}
			});
		}

		public MenuItem getMenuItem() {
			return item;
		}

		public Action getAction() {
			return action;
		}
	}

	class NewCanvasItemAction extends AbstractActionWrapper {

		private KCanvas canvas;

		public NewCanvasItemAction(AbstractAction action, MenuItem item, KCanvas canvas) {
			super(action, item);
			this.canvas = canvas;
		}

		/**
		 * Runs the wrapped action, then adds a shape at the visible canvas point offset by twice
		 * the default left and top padding.
		 */
		public void actionPerformed(ActionEvent e) {
			getAction().actionPerformed(e);
			Point point = getCanvasView().getViewableLocation(KComposite.DEFAULT_PADDING.left * 2, KComposite.DEFAULT_PADDING.top * 2);
			getCanvasView().addNewShape(point.x, point.y);
		}
	}

	class AddItemActionWrapper extends AbstractActionWrapper {

		private int type;

		public AddItemActionWrapper(AbstractAction action, MenuItem item, int type) {
			super(action, item);
			this.type = type;
		}

		public void actionPerformed(ActionEvent e) {

			// Types 1005 and 1006 first fire a data-access event for type 1003 or 1002; any other
			// type only runs the wrapped action.
			switch (type) {
			case 1005:
				fireShowView(1003);
				break;
			case 1006:
				fireShowView(1002);
				break;
			}

			getAction().actionPerformed(e);
		}

		/**
		 * Fires the event with the data-access object as its source. showView uses a null source
		 * instead.
		 */
		public void fireShowView(int type) {
			application.getDataServices().getDataAccess().fireDataAccessEvent(
					new DataAccessEvent(application.getDataServices().getDataAccess(), null, this, type, null, null, false));
		}
	}

	/**
	 * Drives the Send Documents submenu. It rebuilds the entries whenever the action reports an
	 * added or removed document and keeps the auto-send checkbox in step.
	 */
	class SendDocumentsActionWrapper extends AbstractActionWrapper {

		private CheckboxMenuItem sendPreferenceButton;
		ItemListener sendPreferenceButtonItemListener;

		public SendDocumentsActionWrapper(AbstractAction action, MenuItem item) {
			super(action, item);
		}

		protected void createListeners() {
			getAction().addPropertyChangeListener(new PropertyChangeListener() {
				public void propertyChange(PropertyChangeEvent e) {
					getAction().putValue(e.getPropertyName(), e.getNewValue());
					String type = e.getPropertyName();
					if ("addedDocument".equals(type)
							|| "removedDocument".equals(type)) {
						buildMenu();
					} else if ("autoSend".equals(type)) {
						// The checkbox only exists after the first buildMenu, so autoSend changes
						// before then are skipped; buildMenu reads the current value when it
						// creates the checkbox.
						if (sendPreferenceButton != null) {
							sendPreferenceButton.setState(((Boolean) e.getNewValue()).booleanValue());
						}
					}
				}
			});
		}

		/**
		 * Rebuilds from scratch: a Send All item enabled only when some document is modified, then
		 * a disabled caption and one item per modified document when there are any, then the
		 * auto-send checkbox.
		 */
		protected void buildMenu() {
			SendDocumentsAction action = (SendDocumentsAction) getAction();
			Menu menu = (Menu) getMenuItem();
			menu.removeAll();

			MenuItem item = new MenuItem((String) action.getSendAllAction().getValue(Action.NAME));
			item.addActionListener(action.getSendAllAction());
			item.setEnabled(action.hasModifiedDocuments());

			menu.add(item);

			menu.addSeparator();

			List actions = action.getModifiedDocumentActions();

			if (actions.size() > 0) {
				MenuItem singleDocumentItem = new MenuItem("Select a single document to send");
				singleDocumentItem.setEnabled(false);
				menu.add(singleDocumentItem);
			}

			for (int i = 0; i < actions.size(); i++) {
				AbstractAction mda = (AbstractAction) actions.get(i);
				MenuItem ai = new MenuItem((String) mda.getValue(Action.NAME));
				ai.addActionListener(mda);
				menu.add(ai);
			}

			menu.addSeparator();
			sendPreferenceButton = new CheckboxMenuItem((String) action.getSendPreferenceAction().getValue(Action.NAME));

			// One item listener is kept and added to each new checkbox, so rebuilding creates no
			// new listener objects.
			if (sendPreferenceButtonItemListener == null) {
				sendPreferenceButtonItemListener = new SendPreferenceButtonItemListener();
			}
			sendPreferenceButton.addItemListener(sendPreferenceButtonItemListener);
			sendPreferenceButton.setState(action.isAutoSend());
			menu.add(sendPreferenceButton);
		}

		/**
		 * Empty on purpose, because the submenu's own items carry the actions.
		 */
		public void actionPerformed(ActionEvent e) {
		}

		class SendPreferenceButtonItemListener implements ItemListener {
			/**
			 * Any user toggle runs the preference action with a null event. AWT's
			 * CheckboxMenuItem.setState does not fire item events, so syncing the box from
			 * autoSend does not call back here.
			 */
			public void itemStateChanged(ItemEvent e) {
				SendDocumentsAction action = (SendDocumentsAction) getAction();
				action.getSendPreferenceAction().actionPerformed(null);
			}
		};
	}

	/**
	 * Prints a single page. The canvas is scaled into the printable area by
	 * CanvasPrinterController, and a PrinterException is written to standard output.
	 */
	public MenuItem createPrintMenuItem() {

		MenuItem item = new MenuItem("Print..", new MenuShortcut('P'));

		canvasPrinterController = new CanvasPrinterController(getCanvasView().getCanvas());

		item.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				PrinterJob job = PrinterJob.getPrinterJob();

				job.setPrintable(canvasPrinterController);
				if (job.printDialog()) {
					try {
						job.print();
					} catch (PrinterException pe) {
						System.out.println(pe);
					}
				}
			}
		});

		return item;
	}

	/**
	 * Enables its menu item after each canvas load only when the loaded project's type is in the
	 * allowed list; clicks are forwarded to the wrapped action.
	 */
	class TemplateMenuItemEnabler extends AbstractActionWrapper {

		int[] theAllowedConceptTypes;

		public TemplateMenuItemEnabler(Action action, MenuItem item, CanvasLoader theCanvasLoader, int[] theAllowedConceptTypes) {
			super(action, item);

			this.theAllowedConceptTypes = theAllowedConceptTypes;

			theCanvasLoader.addCanvasLoadListener(new TheCanvasLoadListener());
		}

		public void actionPerformed(ActionEvent e) {
			getAction().actionPerformed(e);
		}

		class TheCanvasLoadListener extends CanvasLoadAdapter {

			public void loadFinished(CanvasLoadEvent e) {
				LOG.debug("getLoadedProject( ).getType( ): " + getLoadedProject().getType());
				LOG.debug("java.util.Arrays.binarySearch( theAllowedConceptTypes, getLoadedProject( ).getType( ) ): "
						+ Arrays.binarySearch(theAllowedConceptTypes, getLoadedProject().getType()));

				// The check is a linear scan, so the order of the allowed types does not matter.
				// For example, with {1008, 1001} a loaded type 1001 enables the item and type 1007
				// disables it.
				int theConceptType = getLoadedProject().getType();
				for (int i = 0; i < theAllowedConceptTypes.length; i++) {
					if (theAllowedConceptTypes[i] == theConceptType) {
						setEnabled(true);
						getMenuItem().setEnabled(true);
						return;
					}
				}

				setEnabled(false);
				getMenuItem().setEnabled(false);
			}
		}
	}

	/**
	 * Imports templates into the open project for the local user. It also checks the type when
	 * clicked and shows a message for anything other than 1001 or 1008.
	 */
	protected MenuItem createImportTemplateMenuItem() {
		MenuItem menu = new MenuItem("Use Template...");

		menu.addActionListener(new TemplateMenuItemEnabler(new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				Concept selectedConcept = getCanvasView().getLoadedProject();
				LOG.debug("selectedConcept.getType( ): " + selectedConcept.getType());
				if (selectedConcept.getType() != 1001 && selectedConcept.getType() != 1008) {
					Confirmation.confirmMessage("", "Please open a Project." );  
				} else {
					Project selectedProject = (Project) selectedConcept;
					ImportTemplateAction importTemplateAction = new ImportTemplateAction( null, null );
					if (importTemplateAction.showDialog(getCanvasView(), "Use A Template", null)) {
						importTemplateAction.importTemplates( application.getDataServices().getDataAccess(), selectedProject, application
								.getUserServices().getLocalUser() );
					}
				}
			}
		}, menu, getCanvasView().getCanvasLoader(), new int[] { 1008, 1001 }));

		return menu;
	}

	/**
	 * Exports the selected items that can be made into templates, without the open project itself,
	 * into a new XML template group. The export runs on a background thread once the progress
	 * dialog opens, and template events drive the dialog.
	 */
	protected MenuItem createExportAsTemplateMenuItem() {
		MenuItem menu = new MenuItem("Create Template...");

		menu.addActionListener(new TemplateMenuItemEnabler(new AbstractAction() {
			public void actionPerformed(ActionEvent e) {

				List concepts = getCanvasView().getSelectionModel().getSelected(
						getCanvasView().getSelectionModel().getTemplateableSelectionFilter());
				concepts.remove( getLoadedProject() );
				if (concepts == null || concepts.isEmpty()) {
					Confirmation.confirmMessage("", "Please select the items for which you want to make a template." );
				} else {
					Frame frame = (Frame) SwingUtilities.windowForComponent( getCanvasView() );
					ExportTemplate.ExportTemplateResult result = ExportTemplate.showAsDialog(frame, "Create A Template");
					if (result == null) {
						return;
					}
					PropertyList headers = XMLTemplateGroup.createDefaultTemplateFileHeaders(result.getTitle(), result
							.getDescription(), application.getUserServices().getLocalUser().getFormattedName());

					final com.caltavel.components.template.XMLTemplateGroup template = new com.caltavel.components.template.XMLTemplateGroup( application.getUserServices()
							.getLocalUser().getID(), headers, false );

					// The export thread starts only when the dialog reports it has opened. Close
					// operation 0 keeps the user from closing the dialog while the export runs,
					// and an exception closes it from the Swing event thread.
					final ProgressDialog pd = new ProgressDialog(null, "Templates", "Creating selected templates") {
						public void opened() {
							setDefaultCloseOperation(0);
							new Thread() {
								public void run() {
									try {
										template.exportTemplate(concepts);
									} catch (Exception x) {
										LOG.error("", x);
										SwingUtilities.invokeLater(new Runnable() {
											public void run() {
												dispose();
											}
										});
									}
								}
							}.start();
						}
					};

					// Events from the group itself set the overall total; events from a single
					// template set that template's own bar. templatesBuilt starts at 1 and is
					// counted up as each template finishes.
					template.addTemplateEventListener(new TemplateEventListener() {

						int templatesBuilt = 1;
						int templatesToBuild = 0;

						public void templateEvent(TemplateEvent e) {
							int type = e.getType();
							switch (type) {
							case 0: {
								if (e.getSource() == template) {
									SwingUtilities.invokeLater(new Runnable() {
										public void run() {
											// The total is the group size plus one. For example,
											// two templates give templatesToBuild 3, and labels
											// read "( Template 1 of 3) Creating: ".
											templatesToBuild = template.size() + 1;
											if (templatesToBuild == 0) {
												pd.setIndeterminate(true);
											} else {
												pd.setMax(templatesToBuild);
											}
											LOG.debug("STARTED [templates-to-build=" + templatesToBuild + "]");
										}
									});
								} else {
									SwingUtilities.invokeLater(new Runnable() {
										public void run() {
											int size = ((Template) e.getSource()).size();
											pd.setMax(size);
										}
									});
								}
								break;
							}
							case 1: {
								SwingUtilities.invokeLater(new Runnable() {
									public void run() {
										pd.incrementProgress(1);
										Concept c = e.getConcept();
										// Concepts of type 1003 advance the bar but do not change
										// the label.
										if (c != null && c.getType() != 1003) {
											String label = templatesToBuild == 1 ? "Creating: " : "( Template " + templatesBuilt + " of "
													+ templatesToBuild + ") Creating: ";
											pd.setLabel(label + com.caltavel.util.Utilities.truncateString(c.getTitle(), 30)); 
										}
									}
								});
								break;
							}
							case 4: {
								if (e.getSource() == template) {

									// The dialog closes once the built count reaches the total.
									// For example, with a total of 3, two finished templates raise
									// templatesBuilt from 1 to 3, so the group's finish event
									// closes it.
									if (templatesBuilt >= templatesToBuild)

										pd.dispose();

									LOG.debug("FINSIHED: [templates-built=" + templatesBuilt + "]");
								} else {
									templatesBuilt++;
								}
								break;
							}
							}
						}
					});

					pd.show();
				}
			}
		}, menu, getCanvasView().getCanvasLoader(), new int[] { 1008, 1001 }));

		return menu;
	}

	protected MenuItem createShareTemplateMenuItem() {
		MenuItem item = new MenuItem("Share Template");
		item.addActionListener(new ActionListener() {

			ShareTemplateAction shareTemplateAction = new ShareTemplateAction("Share Template", null, ProjectView.this);

			public void actionPerformed(ActionEvent e) {
				// Sharing runs only while the network is running; otherwise a message explains
				// that a connection is needed.
				if (getApplication().getNetwork().isRunning()) {
					shareTemplateAction.actionPerformed(e);
				} else {
					Confirmation
							.confirmGenericMessage("Share Template", "Caltavel needs to be connected to the network before sharing can occur.");
				}
			}
		});
		return item;
	}

	/**
	 * Asks whatever listens on data access to show a view by firing an event of the given type
	 * with a null source.
	 */
	protected void showView(int type) {
		application.getDataServices().getDataAccess().fireDataAccessEvent(
				new DataAccessEvent(null, null, this, type, null, null, false));
	}

	protected MenuItem createShowVersionsMenuItem() {
		MenuItem item = new MenuItem("     Show Versions");
		item.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				showView(1001);
			}
		});
		return item;
	}

	protected MenuItem createShowPeopleMenuItem() {
		MenuItem item = new MenuItem("     Show People");
		item.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				showView(1007);
			}
		});
		return item;
	}

	protected MenuItem createShowTasksMenuItem() {
		MenuItem item = new MenuItem("     Show Tasks");
		item.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				showView(1003);
			}
		});
		return item;
	}

	protected MenuItem createShowNotesMenuItem() {
		MenuItem item = new MenuItem("     Show Notes");
		item.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				showView(1002);
			}
		});
		return item;
	}

	/**
	 * The shared notifications and network panel stays visible as long as either of its two parts
	 * is visible.
	 */
	protected void notificationsOrNetworkStateChanged() {
		if (ui.getNotificationsViewController().isViewVisible() || ui.getNetworkViewController().isViewVisible()) {
			ui.setNotificationsNetworkViewVisible(true);
		} else {
			ui.setNotificationsNetworkViewVisible(false);
		}
	}

	protected MenuItem createShowNotificationsViewMenuItem() {
		CheckboxMenuItem item = new CheckboxMenuItem("Notifications");

		item.setShortcut(new MenuShortcut(KeyEvent.VK_M, true));
		// The checkbox starts from the controller's current visibility, and each toggle writes the
		// new state back to it.
		item.setState(ui.getNotificationsViewController().isViewVisible());
		item.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				int state = e.getStateChange();
				ui.getNotificationsViewController().setViewVisible(state == ItemEvent.SELECTED);
				notificationsOrNetworkStateChanged();
			}
		});

		return item;
	}

	protected MenuItem createShowNetworkStatusViewMenuItem() {
		CheckboxMenuItem item = new CheckboxMenuItem("Network Status");

		item.setShortcut(new MenuShortcut(KeyEvent.VK_W, true));
		item.setState(ui.getNetworkViewController().isViewVisible());
		item.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				int state = e.getStateChange();
				ui.getNetworkViewController().setViewVisible(state == ItemEvent.SELECTED);
				notificationsOrNetworkStateChanged();
			}
		});

		return item;
	}

	protected MenuItem createShowBookmarksViewMenuItem() {
		CheckboxMenuItem item = new CheckboxMenuItem("Bookmarks");

		item.setShortcut(new MenuShortcut(KeyEvent.VK_B, true));
		item.setState(ui.getBookmarkController().isViewVisible());
		item.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				int state = e.getStateChange();
				ui.getBookmarkController().setViewVisible(state == ItemEvent.SELECTED);
			}
		});

		return item;
	}

	/**
	 * The same hide and show toggle as the toolbar's Sidebar button.
	 */
	protected MenuItem createShowSideBarMenuItem() {
		MenuItem item = new MenuItem("Sidebar");
		item.setShortcut(new MenuShortcut(KeyEvent.VK_S, true));
		item.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {

				if (leftViewTabbedPane.isVisible()) {
					leftViewTabbedPane.hide();
				} else {
					leftViewTabbedPane.show();
				}
			}
		});

		return item;
	}

	protected MenuItem createShowHierarchalViewMenuItem() {
		final CheckboxMenuItem item = new CheckboxMenuItem("Pages");
		item.setShortcut(new MenuShortcut(KeyEvent.VK_H, true));
		// Selecting jumps the sidebar to its "Pages" tab and shows it; deselecting hides the whole
		// sidebar.
		item.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				int state = e.getStateChange();
				if (state == ItemEvent.SELECTED) {
					leftViewTabbedPane.tabTo("Pages");
					leftViewTabbedPane.show();
				} else {
					leftViewTabbedPane.hide();
				}
			}
		});
		// The tick follows the hierarchical view's own visibility. setState fires no item event,
		// so this does not trigger the listener above again.
		hierarchalView.addComponentListener(new ComponentAdapter() {
			public void componentHidden(ComponentEvent e) {
				item.setState(false);
			}

			public void componentShown(ComponentEvent e) {
				item.setState(true);
			}
		});
		return item;
	}

	protected MenuItem createShowDashboardViewMenuItem() {
		final CheckboxMenuItem item = new CheckboxMenuItem("Dashboard");

		item.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				int state = e.getStateChange();

				if (state == ItemEvent.SELECTED) {
					mainPaneCardController.show("dashboard");
				} else {
					mainPaneCardController.show("canvas");
				}
			}
		});

		return item;
	}

	protected MenuItem createConversationMenuItem() {
		MenuItem item = new MenuItem("Conversations");

		item.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				conversationAction.actionPerformed(e);
			}
		});

		return item;
	}

	/**
	 * Needs utilityViewController and container from createContainer. The item's label "Navigator"
	 * is the key of the utility page it opens.
	 */
	protected MenuItem createNavigatorMenuItem() {
		utilityViewController.setParentOfDialog(container);
		MenuItem item = new MenuItem("Navigator");
		item.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				utilityViewController.show(((MenuItem) e.getSource()).getLabel());
			}
		});

		return item;
	}

	protected MenuItem createRemoteViewMenuItem() {
		MenuItem item = new MenuItem("Remote View");

		item.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				utilityViewController.show(((MenuItem) e.getSource()).getLabel());
			}
		});

		return item;
	}

	protected MenuItem createQuickPeekViewMenuItem() {
		MenuItem item = new MenuItem("Quick Peek");

		item.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				utilityViewController.show(((MenuItem) e.getSource()).getLabel());
			}
		});

		return item;
	}

	/**
	 * The dialog is built on the first click and then only hidden and shown again, so
	 * invitationsView must already exist, which happens in finishLoading.
	 */
	protected MenuItem createInvitationsMenuItem() {
		MenuItem item = new MenuItem("Invitations");

		item.addActionListener(new ActionListener() {

			private JDialog dialog;

			public void actionPerformed(ActionEvent e) {
				if (dialog == null) {
					dialog = new JDialog((Frame)SwingUtilities.windowForComponent( container ), "Invitations" );	
					dialog.getContentPane().setLayout(new BorderLayout());
					dialog.getContentPane().add(invitationsView, BorderLayout.CENTER);

					((JComponent) dialog.getContentPane()).setBorder(BorderFactory.createEmptyBorder(15, 15, 15, 15));

					JPanel buttonPane = new JPanel();
					buttonPane.setBorder(BorderFactory.createEmptyBorder(15, 0, 0, 0));
					buttonPane.setLayout(new BoxLayout(buttonPane, BoxLayout.X_AXIS));

					buttonPane.add(Box.createHorizontalGlue());

					JButton closeBtn = new JButton(new AbstractAction("Close", null) {
						public void actionPerformed(ActionEvent e) {
							dialog.hide();
						}
					});

					buttonPane.add(closeBtn);

					dialog.getContentPane().add(buttonPane, BorderLayout.SOUTH);

					dialog.getRootPane().setDefaultButton(closeBtn);
					dialog.setSize(new Dimension(410, 450));

					dialog.setLocationRelativeTo(null);
				}

				dialog.show();
			}
		});

		return item;
	}

	protected MenuItem createDrawingToolsMenuItem() {
		CheckboxMenuItem item = new CheckboxMenuItem("Project Tools");

		item.setShortcut(new MenuShortcut(KeyEvent.VK_D, true));

		item.addItemListener(new DrawingToolsMenuItemAction(showDrawToolbarAction, item));

		return item;
	}

	protected MenuItem createInspectorMenuItem() {
		MenuItem item = new MenuItem("Inspector");

		item.setShortcut(new MenuShortcut(KeyEvent.VK_I, true));

		item.addActionListener(new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				getInspectorWindowController().showInspector();
			}
		});

		return item;
	}

	/**
	 * Connects the Project Tools checkbox to the show-tools action in both directions. Toggling
	 * the item runs the action, and the action's toolsWindowIsVisible property sets the tick;
	 * setState fires no item event, so this does not loop.
	 */
	class DrawingToolsMenuItemAction extends AbstractActionWrapper implements ItemListener {

		public DrawingToolsMenuItemAction(AbstractAction action, MenuItem item) {
			super(action, item);
		}

		protected void createListeners() {
			super.createListeners();
			getAction().addPropertyChangeListener(new PropertyChangeListener() {
				public void propertyChange(PropertyChangeEvent e) {
					if ("toolsWindowIsVisible".equals(e.getPropertyName())) {
						boolean state = ((Boolean) e.getNewValue()).booleanValue();
						((CheckboxMenuItem) getMenuItem()).setState(state);
					}
				}
			});
		}

		public void actionPerformed(ActionEvent e) {
			getAction().actionPerformed(e);
		}

		public void itemStateChanged(ItemEvent e) {
			actionPerformed(null);
		}
	}

	/**
	 * Starts disabled. The wrapper enables the item once the backward action reports that it is
	 * enabled.
	 */
	public MenuItem createGoBackMenuItem() {
		MenuItem item = new MenuItem("Backward");
		item.setShortcut(new MenuShortcut(KeyEvent.VK_OPEN_BRACKET, false));

		item.addActionListener(new AbstractActionWrapper(getBackwardNavigationAction(), item) {
			public void actionPerformed(ActionEvent e) {
				getAction().actionPerformed(e);
			}
		});

		item.setEnabled(false);

		return item;
	}

	public MenuItem createGoForwardMenuItem() {
		MenuItem item = new MenuItem("Forward");
		item.setShortcut(new MenuShortcut(KeyEvent.VK_CLOSE_BRACKET, false));

		item.addActionListener(new AbstractActionWrapper(getForwardNavigationAction(), item) {
			public void actionPerformed(ActionEvent e) {
				getAction().actionPerformed(e);
			}
		});

		item.setEnabled(false);

		return item;
	}

	public MenuItem createGoHomeMenuItem() {
		MenuItem item = new MenuItem("Collections");
		item.setShortcut( new MenuShortcut( KeyEvent.VK_BACK_SLASH, false ) );

		item.addActionListener(new AbstractActionWrapper(getHomeNavigationAction(), item) {
			public void actionPerformed(ActionEvent e) {
				getAction().actionPerformed(e);
			}
		});

		return item;
	}

	public MenuItem createAddToBookmarkBarMenuItem() {
		MenuItem item = new MenuItem("Add To Bookmark Bar");

		item.addActionListener(new AbstractActionWrapper(new AddBookmarkAction("", null, this), item) {
			public void actionPerformed(ActionEvent e) {
				getAction().actionPerformed(e);
			}
		});

		return item;
	}

	/**
	 * Keeps the last part of the History menu in step with the history controller. It remembers
	 * how many entries it appended, so it can remove exactly those and leave the fixed items above
	 * them in place.
	 */
	class HistoryMenuController implements PropertyChangeListener {
		private Menu menu;
		private HistoryController historyController;
		private int size;

		public HistoryMenuController(Menu menu, HistoryController historyController) {
			this.menu = menu;
			this.historyController = historyController;
			populateMenu();
			installListeners();
		}

		protected void installListeners() {
			historyController.addPropertyChangeListener(this);
		}

		public void propertyChange(PropertyChangeEvent e) {
			String name = e.getPropertyName();
			if (name.equals("added") || name.equals("removed") || name.equals("maxSize")
					|| name.equals("maxMenuSize") || name.equals("clear")
					|| name.equals("update")) {
				populateMenu();
			}
		}

		public void populateMenu() {
			// Removes the last size entries. For example, a previous fill of 8 entries means 8
			// removals; a separator counts as one entry in an AWT Menu.
			for (int i = 0; i < size; i++) {
				menu.remove(menu.getItemCount() - 1);
			}
			MenuItem items[] = createHistoryMenuItems();
			if (items != null) {
				size = items.length;
				for (int i = 0; i < size; i++) {
					MenuItem item = items[i];
					if (item != null) {
						menu.add(items[i]);
					} else {
						menu.addSeparator();
					}
				}
			}
		}
	}

	/**
	 * With no history at all it returns a single null, which becomes one separator. Otherwise the
	 * layout is a separator, up to 14 of today's entries, a separator, an "Earlier Today" submenu
	 * for the rest, day submenus for yesterday, two days ago and older, a separator, and Clear
	 * History.
	 */
	public MenuItem[] createHistoryMenuItems() {
		if (historyController.getHistory().size() == 0) {
			return new MenuItem[] { null
			};
		}

		List todaysHistory = historyController.getTodaysHistory();
		int todaysHistorySize = todaysHistory.size();

		List yesterdaysHistory = historyController.getDaysHistory(1);
		int yesterdaysHistorySize = yesterdaysHistory.size();

		List twoDaysAgoHistory = historyController.getDaysHistory(2);
		int twoDaysAgoHistorySize = twoDaysAgoHistory.size();

		List remainingHistory = historyController.getDaysHistory(3, -7);
		int remainingHistorySize = remainingHistory.size();

		MenuItem[] items = null;

		if (todaysHistorySize > 15) {
			items = new MenuItem[20 + (yesterdaysHistorySize > 0 ? 1 : 0) + (twoDaysAgoHistorySize > 0 ? 1 : 0)
					+ (remainingHistorySize > 0 ? 1 : 0)];
		} else {
			// For up to 15 entries from today: a leading separator, the middle separator, the
			// final separator and Clear History account for the 4, plus one per non-empty day
			// submenu. For example, 3 today and 2 yesterday give 8 slots: separator, 3 items,
			// separator, Yesterday, separator, Clear.
			items = new MenuItem[todaysHistorySize + 4 + (yesterdaysHistorySize > 0 ? 1 : 0) + (twoDaysAgoHistorySize > 0 ? 1 : 0)
					+ (remainingHistorySize > 0 ? 1 : 0)];
		}

		Menu todaysMenu = null;

		int pos = 0;

		items[pos++] = null;

		for (int i = todaysHistorySize - 1; i >= 0; i--) {
			Map map = (Map) todaysHistory.get(i);
			MenuItem item = new MenuItem(com.caltavel.util.Utilities.truncateString((String) map.get("name"), 40));
			item.addActionListener(new HistoryMenuItemAction(map, historyController));
			// pos starts at 1 after the leading separator, so at most 14 of today's entries go
			// into the top level; the rest go under "Earlier Today".
			if (pos < 15) {
				items[pos++] = item;
			} else {
				if (todaysMenu == null) {
					todaysMenu = new Menu("Earlier Today");
				}
				todaysMenu.add(item);
			}
		}

		items[pos++] = null;

		if (todaysMenu != null) {
			items[pos++] = todaysMenu;
		}

		if (yesterdaysHistorySize > 0) {
			Menu yesterdaysMenu = new Menu("Yesterday");
			items[pos++] = yesterdaysMenu;
			for (int i = yesterdaysHistorySize - 1; i >= 0; i--) {
				Map map = (Map) yesterdaysHistory.get(i);
				MenuItem item = new MenuItem(com.caltavel.util.Utilities.truncateString((String) map.get("name"), 40));
				item.addActionListener(new HistoryMenuItemAction(map, historyController));
				yesterdaysMenu.add(item);
			}
		}

		if (twoDaysAgoHistorySize > 0) {
			Menu twoDaysAgoMenu = new Menu("2 Days Ago");
			items[pos++] = twoDaysAgoMenu;
			for (int i = twoDaysAgoHistorySize - 1; i >= 0; i--) {
				Map map = (Map) twoDaysAgoHistory.get(i);
				MenuItem item = new MenuItem(com.caltavel.util.Utilities.truncateString((String) map.get("name"), 40));
				item.addActionListener(new HistoryMenuItemAction(map, historyController));
				twoDaysAgoMenu.add(item);
			}
		}

		if (remainingHistorySize > 0) {
			Menu remainingHistoryMenu = new Menu("Older than 3 Days");
			items[pos++] = remainingHistoryMenu;
			for (int i = remainingHistorySize - 1; i >= 0; i--) {
				Map map = (Map) remainingHistory.get(i);
				MenuItem item = new MenuItem(com.caltavel.util.Utilities.truncateString((String) map.get("name"), 40));
				item.addActionListener(new HistoryMenuItemAction(map, historyController));
				remainingHistoryMenu.add(item);
			}
		}

		items[pos++] = null;
		items[pos++] = createClearHistoryMenuItem();

		return items;
	}

	/**
	 * Created once and reused, so every rebuild of the history adds the same Clear History item.
	 */
	public MenuItem createClearHistoryMenuItem() {
		if (clearHistoryMenuItem == null) {
			MenuItem item = new MenuItem("Clear History");

			item.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					historyController.clear();
				}
			});
			clearHistoryMenuItem = item;
		}
		return clearHistoryMenuItem;
	}

	class HistoryMenuItemAction implements ActionListener {

		private Map map;
		private HistoryController historyController;

		public HistoryMenuItemAction(Map map, HistoryController historyController) {
			this.map = map;
			this.historyController = historyController;
		}

		public void actionPerformed(ActionEvent e) {
			historyController.open((String) map.get("id"));
		}
	}

	public Action getEditMenuCutAction() {
		return ((Menubar) getMenuBar()).cutAction;
	}

	public Action getEditMenuCopyAction() {
		return ((Menubar) getMenuBar()).copyAction;
	}

	public Action getEditMenuPasteAction() {
		return ((Menubar) getMenuBar()).pasteAction;
	}

	class RecentItemsMenuController implements PropertyChangeListener {

		private Menu menu;
		private RecentItemsController recentItemsController;
		private int size;

		public RecentItemsMenuController(Menu menu, RecentItemsController recentItemsController) {
			this.menu = menu;
			this.recentItemsController = recentItemsController;
			populateMenu();
			installListeners();
		}

		protected void installListeners() {
			recentItemsController.addPropertyChangeListener(this);
		}

		public void propertyChange(PropertyChangeEvent e) {
			String name = e.getPropertyName();
			if (name.equals("added") || name.equals("removed") || name.equals("maxSize")
					|| name.equals("maxMenuSize") || name.equals("update")) {
				populateMenu();
			}
		}

		/**
		 * On systems other than macOS, the last two file-menu entries (Exit and the separator
		 * above it) are taken off first, the old recent entries are replaced, and the two are put
		 * back in their original order. This keeps Exit at the very bottom. On macOS the recent
		 * entries simply end the menu.
		 */
		public void populateMenu() {
			MenuItem appendItems[] = null;

			if (!com.caltavel.util.Utilities.isMacOSX()) {
				appendItems = new MenuItem[2];
				for (int i = 0; i < appendItems.length; i++) {
					appendItems[i] = menu.getItem(menu.getItemCount() - 1);
					menu.remove(menu.getItemCount() - 1);
				}
			}

			for (int i = 0; i < size; i++) {
				menu.remove(menu.getItemCount() - 1);
			}

			MenuItem items[] = createRecentItemsMenuItems();

			if (items != null) {
				size = items.length;

				for (int i = 0; i < size; i++) {
					MenuItem item = items[i];
					if (item != null) {
						menu.add(items[i]);
					} else {
						menu.addSeparator();
					}
				}
			} else {
				// With nothing to show, the count goes to zero so the next refresh removes none of
				// the menu's other items.
				size = 0;
			}

			if (!com.caltavel.util.Utilities.isMacOSX()) {
				for (int i = appendItems.length - 1; i >= 0; i--) {
					menu.add(appendItems[i]);
				}

			}
		}
	}

	/**
	 * The AWT menu bar. It follows keyboard focus so the Edit menu and the clipboard actions
	 * always apply to whatever component owns focus.
	 */
	protected class Menubar extends MenuBar {
		private KeyboardFocusManager fm = KeyboardFocusManager.getCurrentKeyboardFocusManager();
		private MenuBarController menuBarController;

		public Action copyAction;
		public Action pasteAction;
		public Action pasteSpecialAction;
		public Action cutAction;
		public Action undoAction;
		public Action redoAction;

		public Menu fileMenu;
		public Menu editMenu;
		public Menu sendDocumentsMenu;
		public Menu viewMenu;
		public Menu toolsMenu;
		public Menu helpMenu;
		public Menu historyMenu;

		public MenuItem cutMenuItem;
		public MenuItem copyMenuItem;
		public MenuItem pasteMenuItem;
		public MenuItem pasteSpecialMenuItem;
		public MenuItem deleteMenuItem;
		public MenuItem selectAllMenuItem;
		public MenuItem infoMenuItem;
		public MenuItem printMenuItem;
		public MenuItem showPeopleMenuItem;
		public MenuItem showVersionsMenuItem;
		public MenuItem showTasksMenuItem;
		public MenuItem showNotesMenuItem;
		public MenuItem addTaskMenuItem;
		public MenuItem addNoteMenuItem;
		public MenuItem addPersonMenuItem;
		public MenuItem inviteUserMenuItem;

		public MenuItem showBookmarkBarMenuItem;

		public EditMenuBarEnabledController editMenuBarEnabledController = new EditMenuBarEnabledController();

		TextComponentMenuBarModel textComponentMenuBarModel;

		public Menubar() {
			// [ PropertyChangeListener for KeyboardFocusManager ]
			fm.addPropertyChangeListener("focusOwner", new PropertyChangeListener() {
				public void propertyChange(PropertyChangeEvent e) {

					Component c = fm.getFocusOwner();

					GlobalKeyListener.getInstance().addTo(c);
					editMenuBarEnabledController.addTo(c);
					disableEditMenu();

					if (c != null) {
						if (c instanceof JComponent) {

							JComponent jComp = (JComponent) c;

							if (jComp instanceof MenuBarControllerModel) {
								menuBarController.buildMenuBar(((MenuBarControllerModel) jComp).getMenuBarModel());
							}

						}
					}

					updateEditMenu(c);
				}
			});

			fileMenu = new Menu("File");
			editMenu = new Menu("Edit");
			viewMenu = new Menu("View");
			historyMenu = new Menu("History");
			toolsMenu = new Menu("Tools");
			helpMenu = new Menu("Help");

			// Cut, copy and paste all act on the current focus owner's TransferHandler with the
			// system clipboard, and refresh the Edit menu afterwards so it matches the new
			// clipboard contents.
			cutAction = new AbstractAction("Cut") {
				public void actionPerformed(ActionEvent e) {
					Component c = fm.getFocusOwner();
					System.out.print("CUT ");
					if (c != null && c instanceof JComponent) {
						JComponent jcomp = (JComponent) c;
						System.out.println("[class=" + c.getClass() + "]");
						jcomp.getTransferHandler().exportToClipboard(jcomp, jcomp.getToolkit().getSystemClipboard(), TransferHandler.MOVE);
						updateEditMenu(c);
					} else {
						System.out.println("[focus owner is null.]");
					}
				}
			};

			copyAction = new AbstractAction("Copy") {
				public void actionPerformed(ActionEvent e) {
					Component c = fm.getFocusOwner();
					System.out.print("COPY ");
					if (c != null && c instanceof JComponent) {
						JComponent jcomp = (JComponent) c;
						System.out.println("[class=" + c.getClass() + "]");
						jcomp.getTransferHandler().exportToClipboard(jcomp, jcomp.getToolkit().getSystemClipboard(), TransferHandler.COPY);
						updateEditMenu(c);
					} else {
						System.out.println("[focus owner is null.]");
					}
				}
			};

			pasteAction = new AbstractAction("Paste") {
				public void actionPerformed(ActionEvent e) {
					Component c = fm.getFocusOwner();
					System.out.print("PASTE ");
					if (c != null && c instanceof JComponent) {
						JComponent jcomp = (JComponent) c;
						System.out.println("[class=" + jcomp.getClass() + "]");
						jcomp.getTransferHandler().importData(jcomp, jcomp.getToolkit().getSystemClipboard().getContents(null));
						updateEditMenu(c);
					} else {
						System.out.println("[focus owner is null.]");
					}
				}
			};

			cutMenuItem = new MenuItem("Cut");
			cutMenuItem.addActionListener(cutAction);
			cutMenuItem.setShortcut(new MenuShortcut(KeyEvent.VK_X, false));

			copyMenuItem = new MenuItem("Copy");
			copyMenuItem.addActionListener(copyAction);
			copyMenuItem.setShortcut(new MenuShortcut(KeyEvent.VK_C, false));
			// Edit items start disabled; focus changes and the components' can* properties turn
			// them on.
			editMenu.add(copyMenuItem).setEnabled(false);

			pasteMenuItem = new MenuItem("Paste");
			pasteMenuItem.addActionListener(pasteAction);
			pasteMenuItem.setShortcut(new MenuShortcut(KeyEvent.VK_V, false));
			editMenu.add(pasteMenuItem).setEnabled(false);

			deleteMenuItem = new MenuItem("Delete");
			editMenu.add(deleteMenuItem).setEnabled(false);

			selectAllMenuItem = new MenuItem("Select All");
			selectAllMenuItem.setShortcut(new MenuShortcut(KeyEvent.VK_A));
			editMenu.add(selectAllMenuItem).setEnabled(false);

			infoMenuItem = new MenuItem("Get Info", new MenuShortcut(KeyEvent.VK_I));
			infoMenuItem.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					inspectorWindowController.showInfo();
				}
			});

			sendDocumentsMenu = createSendDocumentsMenu();
			printMenuItem = createPrintMenuItem();
			addTaskMenuItem = createAddTaskMenuItem();
			addNoteMenuItem = createAddNoteMenuItem();
			inviteUserMenuItem = createInvitationsMenuItem();
			inviteUserMenuItem = new MenuItem("New Buddy Wizard...");
			inviteUserMenuItem.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					new AddBuddyWizard(ProjectView.this).showWizard(getCanvasView(), "");
				}
			});

			addPersonMenuItem = createAddUserMenuItem();

			fileMenu.add(createNewHomeMenuItem());
			fileMenu.add(createNewProjectFolderMenuItem());
			fileMenu.add(createNewFolderMenuItem());
			fileMenu.add(createNewStickyMenuItem());
			fileMenu.add(createNewTextMenuItem());
			fileMenu.add(createNewShapeMenuItem());

			fileMenu.addSeparator();
			fileMenu.add(addPersonMenuItem);
			fileMenu.add(inviteUserMenuItem);
			fileMenu.addSeparator();
			fileMenu.add(createAddDocumentMenuItem());
			fileMenu.add(addNoteMenuItem);
			fileMenu.add(createPendingItemsMenuItem());
			fileMenu.addSeparator();
			fileMenu.add(sendDocumentsMenu);
			fileMenu.addSeparator();
			fileMenu.add(createImportTemplateMenuItem());
			fileMenu.add(createExportAsTemplateMenuItem());
			fileMenu.add(createShareTemplateMenuItem());

			fileMenu.addSeparator();
			fileMenu.add(createExportAsImageMenuItem());
			fileMenu.addSeparator();
			fileMenu.add(createSendEmailUpdatesMenuItem());
			fileMenu.addSeparator();
			fileMenu.add(printMenuItem);

			showPeopleMenuItem = createShowPeopleMenuItem();
			showVersionsMenuItem = createShowVersionsMenuItem();
			showTasksMenuItem = createShowTasksMenuItem();
			showNotesMenuItem = createShowNotesMenuItem();

			CheckboxGroup group = new CheckboxGroup();

			showBookmarkBarMenuItem = createShowBookmarksViewMenuItem();
			viewMenu.add(showBookmarkBarMenuItem);
			viewMenu.add(createShowNotificationsViewMenuItem());
			viewMenu.add(createShowNetworkStatusViewMenuItem());

			viewMenu.addSeparator();

			viewMenu.add(createShowSideBarMenuItem());

			MenuItem peopleMenuItem = new MenuItem("People", new MenuShortcut(KeyEvent.VK_P, true));
			peopleMenuItem.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					detailsView.showView(0);
				}
			});

			MenuItem notesMenuItem = new MenuItem("Notes", new MenuShortcut(KeyEvent.VK_N, true));
			notesMenuItem.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					detailsView.showView(0);
				}
			});

			MenuItem tasksMenuItem = new MenuItem("Tasks", new MenuShortcut(KeyEvent.VK_T, true));
			tasksMenuItem.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					detailsView.showView(2);
				}
			});

			MenuItem versionsMenuItem = new MenuItem("Versions", new MenuShortcut(KeyEvent.VK_V, true));
			versionsMenuItem.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					detailsView.showView(3);
				}
			});

			// The canvas view can ask for a details tab through these property names. For example,
			// "showTasks" runs the Tasks item's listener and opens tab 2, and "showInfo" opens tab
			// 1 directly.
			getCanvasView().addPropertyChangeListener(new PropertyChangeListener() {
				public void propertyChange(PropertyChangeEvent e) {
					String name = e.getPropertyName();
					if ("showPeople".equals(name)) {
						peopleMenuItem.getActionListeners()[0].actionPerformed(null);
					} else if ("showRemarks".equals(name)) {
						notesMenuItem.getActionListeners()[0].actionPerformed(null);
					} else if ("showTasks".equals(name)) {
						tasksMenuItem.getActionListeners()[0].actionPerformed(null);
					} else if ("showVersions".equals(name)) {
						versionsMenuItem.getActionListeners()[0].actionPerformed(null);
					} else if ("showInfo".equals(name)) {
						detailsView.showView(1);
					}
				}
			});

			historyMenu.add(createGoBackMenuItem());
			historyMenu.add(createGoForwardMenuItem());
			historyMenu.add(createGoHomeMenuItem());
			historyMenu.addSeparator();
			historyMenu.add(createAddToBookmarkBarMenuItem());
			// Created after the fixed History items are added, so the history entries are appended
			// below them.
			historyMenuController = new HistoryMenuController(historyMenu, historyController);
			toolsMenu.add(createDrawingToolsMenuItem());
			toolsMenu.add(createInspectorMenuItem());
			toolsMenu.add(createNavigatorMenuItem());
			toolsMenu.add(createQuickPeekViewMenuItem());
			
			toolsMenu.addSeparator();

			toolsMenu.add(createConversationMenuItem());

			add(fileMenu).setEnabled(true);
			add(editMenu).setEnabled(true);

			add(viewMenu).setEnabled(true);

			add(historyMenu).setEnabled(true);
			add(toolsMenu).setEnabled(true);
			add(helpMenu).setEnabled(true);

			// The controllers are keyed by the labels the items have now, "Delete", "Select All",
			// "Copy" and "Cut", so a menu model's action must carry one of these labels to take
			// over an item.
			menuBarController = new MenuBarController();
			menuBarController.addMenuItemController(new MenuItemController(deleteMenuItem));
			menuBarController.addMenuItemController(new MenuItemController(selectAllMenuItem));
			menuBarController.addMenuItemController(new MenuItemController(copyMenuItem));
			menuBarController.addMenuItemController(new MenuItemController(cutMenuItem));

			// Preferences, Exit and About are added only outside macOS. The recent-items
			// controller, created just below, relies on the last two file-menu entries being the
			// Exit separator and Exit.
			if (!com.caltavel.util.Utilities.isMacOSX()) {
				fileMenu.addSeparator();

				MenuItem preferencesMenuItem = new MenuItem("Preferences", new MenuShortcut(KeyEvent.VK_COMMA, false));
				preferencesMenuItem.addActionListener(new ActionListener() {
					private PreferencesPanel preferencesPanel;

					public void actionPerformed(ActionEvent e) {
						if (preferencesPanel == null) {
							preferencesPanel = new PreferencesPanel(
									(Frame) SwingUtilities.windowForComponent(container), application.getDataServices(),
									(MainToolBar) getToolbar());
						}
						preferencesPanel.show();
					}
				});
				fileMenu.add(preferencesMenuItem);

				fileMenu.addSeparator();

				MenuItem quitMenuItem = new MenuItem("Exit", new MenuShortcut(KeyEvent.VK_Q, false));
				quitMenuItem.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						application.getShutdownService().start();
						System.out.println("Good-Bye World");
					}
				});
				fileMenu.add(quitMenuItem);

				MenuItem aboutCaltavelMenuItem = new MenuItem("About Caltavel...");
				aboutCaltavelMenuItem.addActionListener(new ActionListener() {
					private AboutBox aboutBox;

					public void actionPerformed(ActionEvent e) {
						if (aboutBox == null) {
							aboutBox = new AboutBox((Frame) SwingUtilities.windowForComponent(container));
						}
						aboutBox.show();
					}
				});
				helpMenu.add(aboutCaltavelMenuItem);
			}

			MenuItem onlineHelp = new MenuItem("Online Help");
			onlineHelp.addActionListener(new ActionListener() {
				private final String onlineHelpURL = "http://www.helpdesk.example/support";

				public void actionPerformed(ActionEvent e) {
					try {
						ExecFactory.getExec().execDocument(onlineHelpURL);
					} catch (Exception x) {
						LOG.error("", x);
					}
				}
			});
			onlineHelp.setEnabled(true);
			helpMenu.add(onlineHelp);

			// Created last, so the first fill finds the final file menu, including the Exit
			// entries on systems other than macOS.
			recentItemsMenuController = new RecentItemsMenuController(fileMenu, recentItemsController);

		}

		/**
		 * Mirrors a component's canPaste, canCopy, canCut, canSelectAll and canDelete properties
		 * onto the Edit items, and for the first three also onto the matching actions.
		 */
		class EditMenuBarEnabledController implements PropertyChangeListener {

			protected Component component;

			public void propertyChange(PropertyChangeEvent e) {
				String propName = e.getPropertyName();
				if ("canPaste".equals(propName)) {
					pasteMenuItem.setEnabled(((Boolean) e.getNewValue()).booleanValue());
					pasteAction.setEnabled(pasteMenuItem.isEnabled());
				} else if ("canCopy".equals(propName)) {
					copyMenuItem.setEnabled(((Boolean) e.getNewValue()).booleanValue());
					copyAction.setEnabled(copyMenuItem.isEnabled());
				} else if ("canCut".equals(propName)) {
					cutMenuItem.setEnabled(((Boolean) e.getNewValue()).booleanValue());
					cutAction.setEnabled(cutMenuItem.isEnabled());
				} else if ("canSelectAll".equals(propName)) {
					selectAllMenuItem.setEnabled(((Boolean) e.getNewValue()).booleanValue());
				} else if ("canDelete".equals(propName)) {
					deleteMenuItem.setEnabled(((Boolean) e.getNewValue()).booleanValue());
				}
			}

			/**
			 * Moves the listeners from the old component to the new one. The same component again
			 * changes nothing, and a null component only detaches the old one.
			 */
			public void addTo(Component c) {
				if (component != null && c != null) {
					if (!component.equals(c)) {
						removeListeners(component);
						component = c;
						addListeners(component);
					}
				} else if (component == null && c != null) {
					component = c;
					addListeners(component);
				} else if (component != null && c == null) {
					removeListeners(component);
					component = c;
				}
			}

			protected void addListeners(Component c) {
				c.addPropertyChangeListener("canPaste", this);
				c.addPropertyChangeListener("canCopy", this);
				c.addPropertyChangeListener("canCut", this);
				c.addPropertyChangeListener("canSelectAll", this);
				c.addPropertyChangeListener("canDelete", this);
			}

			protected void removeListeners(Component c) {
				c.removePropertyChangeListener("canPaste", this);
				c.removePropertyChangeListener("canCopy", this);
				c.removePropertyChangeListener("canCut", this);
				c.removePropertyChangeListener("canSelectAll", this);
				c.removePropertyChangeListener("canDelete", this);
			}
		}

		class MenuBarController {

			Map menuControllers = new HashMap();
			MenuBarModel cache;

			public MenuBarController() {
			}

			/**
			 * Skips the work when the same model as last time is passed in. Otherwise every
			 * controlled item is disabled, and each action in the model's Edit menu takes over the
			 * item whose original label it carries; actions without a matching label are ignored.
			 */
			public void buildMenuBar(MenuBarModel model) {
				if (cache != null && cache.equals(model)) {
					return;
				}

				cache = model;

				Object contollers[] = menuControllers.values().toArray();

				for (int i = 0; i < contollers.length; i++) {
					MenuItemController controller = (MenuItemController) contollers[i];
					controller.getMenuItem().setEnabled(false);
				}

				MenuModel editMenuModel = model.getMenuModel("Edit");
				String menuItemKeys[] = editMenuModel.getMenuItemActionKeys();
				int size = menuItemKeys.length;

				for (int i = 0; i < size; i++) {
					MenuItemAction action = editMenuModel.getMenuItemAction(menuItemKeys[i]);
					MenuItemController c = (MenuItemController) menuControllers.get(action.getLabel());
					if (c != null) {
						c.setMenuItemAction(action);
					}
				}
			}

			public void addMenuItemController(MenuItemController menuItemController) {
				menuControllers.put(menuItemController.getLabel(), menuItemController);
			}
		}

		class MenuItemController {

			private MenuItem menuItem;
			private MenuItemAction action;

			private PropertyChangeListener menuItemActionListener;

			public MenuItemController(MenuItem menuItem) {
				this.menuItem = menuItem;
				menuItemActionListener = new MenuItemActionListener();
			}

			/**
			 * Detaches the previous action's change listener and click listener first, so an item
			 * never fires two models' actions. Then it copies the new action's enabled state and
			 * label.
			 */
			public void setMenuItemAction(MenuItemAction action) {
				if (this.action != null) {
					this.action.setActionListener(null);
					menuItem.removeActionListener(this.action.getAction());
				}

				this.action = action;
				this.action.setActionListener(menuItemActionListener);

				menuItem.setEnabled(action.isEnabled());
				menuItem.setLabel(action.getLabel());
				menuItem.addActionListener(action.getAction());
			}

			public MenuItem getMenuItem() {
				return menuItem;
			}

			public String getLabel() {
				return menuItem.getLabel();
			}

			class MenuItemActionListener implements PropertyChangeListener {
				public void propertyChange(PropertyChangeEvent e) {
					if (e.getPropertyName().equals(Action.NAME)) {
						menuItem.setLabel(action.getLabel());
					} else if (e.getPropertyName().equals("enabled")) {
						menuItem.setEnabled(action.isEnabled());
					}
				}
			}
		}

		/**
		 * Called before each focus-driven update so nothing stays enabled from the previously
		 * focused component.
		 */
		public void disableEditMenu() {
			int count = editMenu.getItemCount();
			for (int i = 0; i < count; i++) {
				MenuItem item = editMenu.getItem(i);
				item.setEnabled(false);
			}

			cutAction.setEnabled(false);
			copyAction.setEnabled(false);
			pasteAction.setEnabled(false);
		}

		/**
		 * Leaves the menu as disableEditMenu left it when there is no component, when clipboard
		 * access is denied or when the clipboard is null. Paste follows canImport for the
		 * clipboard's data flavors. Cut and copy are only ever switched on here, never off.
		 */
		public void updateEditMenu(Component c) {

			if (c == null) {
				return;
			}

			SecurityManager sm = System.getSecurityManager();

			if (sm != null) {
				try {
					sm.checkPermission(new java.awt.AWTPermission("accessClipboard"));
				} catch (SecurityException se) {
					LOG.warn("Thread does not have access to the system clipboard. [thread name=" + Thread.currentThread().getName() + "]", se);
					return;
				}
			}

			Clipboard systemClipboard = Toolkit.getDefaultToolkit().getSystemClipboard();

			if (systemClipboard == null) {
				LOG.warn("System clipboard is null.");
				return;
			}

			if (c instanceof JComponent) {

				JComponent jComp = (JComponent) c;
				Transferable tr = systemClipboard.getContents(null);

				TransferHandler th = jComp.getTransferHandler();

				if (th != null) {

					pasteMenuItem.setEnabled(th.canImport(jComp, tr.getTransferDataFlavors()));

					if (th instanceof KTransferHandler) {
						KTransferHandler kth = (KTransferHandler) th;
						if (kth.canExportToClipboard(jComp, TransferHandler.MOVE)) {
							cutMenuItem.setEnabled(true);
							cutAction.setEnabled(true);
						}

						if (kth.canExportToClipboard(jComp, TransferHandler.COPY)) {
							copyMenuItem.setEnabled(true);
							copyAction.setEnabled(true);
						}
					} else if (c instanceof JTextComponent) {
						if (textComponentMenuBarModel == null) {
							textComponentMenuBarModel = new TextComponentMenuBarModel();
						}
						textComponentMenuBarModel.setTextComponent((JTextComponent) c);
						menuBarController.buildMenuBar(textComponentMenuBarModel);

					}
				}
			}
		}

		/**
		 * Gives text components Copy and Cut actions whose bodies do nothing and whose enabled
		 * flag follows the selection. Their labels match the menu controllers, so buildMenuBar
		 * connects them to the real Copy and Cut items.
		 */
		class TextComponentMenuBarModel extends MenuBarModel {

			JTextComponent c;
			TextComponentController textComponentController = new TextComponentController();
			AbstractAction copyMenuItem;
			AbstractAction cutMenuItem;

			public TextComponentMenuBarModel() {
				copyMenuItem = new AbstractAction("Copy") {
					public void actionPerformed(ActionEvent e) {
					}
				};

				cutMenuItem = new AbstractAction("Cut") {
					public void actionPerformed(ActionEvent e) {
					}
				};

				MenuModel editModel = new MenuModel("Edit");
				editModel.addMenuItemAction(copyMenuItem);
				editModel.addMenuItemAction(cutMenuItem);
				addMenuModel(editModel);
			}

			/**
			 * Moves the caret listener from the previous text component to the new one, so only
			 * the focused field drives the items.
			 */
			public void setTextComponent(JTextComponent comp) {
				if (this.c != null) {
					c.removeCaretListener(textComponentController);
				}
				this.c = comp;
				if (c != null) {
					c.addCaretListener(textComponentController);
				}
			}

			class TextComponentController implements CaretListener {
				public void caretUpdate(CaretEvent e) {
					// A selection exists when the caret's dot and mark differ. For example, dot 5
					// and mark 2 enable both actions, and equal positions disable them.
					if (e.getDot() != e.getMark()) {
						TransferHandler th = c.getTransferHandler();
						copyMenuItem.setEnabled(true);
						cutMenuItem.setEnabled(true);

					} else {
						TransferHandler th = c.getTransferHandler();
						copyMenuItem.setEnabled(false);
						cutMenuItem.setEnabled(false);

					}
				}
			}
		}
	}

	class CanvasPrinterController implements Printable {

		private KCanvas canvas;

		public CanvasPrinterController(KCanvas canvas) {
			this.canvas = canvas;
		}

		/**
		 * Prints a single page. The layer is rendered at the size of the page's printable area and
		 * drawn at its top-left corner. Any page index other than 0 returns NO_SUCH_PAGE.
		 */
		public int print(Graphics g, PageFormat f, int pageIndex) {
			Graphics2D g2 = (Graphics2D) g;

			Rectangle rect = new Rectangle((int) f.getImageableX(), (int) f.getImageableY(), (int) f.getImageableWidth(), (int) f
					.getImageableHeight());

			int x = rect.x;
			int y = rect.y;
			int w = rect.width;
			int h = rect.height;

			Image image = canvas.getLayer().toImage(w, h, null);

			switch (pageIndex) {
			case 0:
				g2.drawImage(image, x, y, null);
				return PAGE_EXISTS;

			default:
				return NO_SUCH_PAGE;
			}
		}
	}

	/**
	 * Radio-style behaviour for AWT checkbox items: selecting one ticks it and clears the rest.
	 */
	class CheckboxMenuItemGroup {

		List items = new ArrayList();
		CheckboxMenuItem selected;

		public CheckboxMenuItemGroup() {
		}

		public void add(CheckboxMenuItem item) {
			items.add(item);
		}

		public void setSelected(CheckboxMenuItem item) {
			// Selecting the item that is already selected returns at once and leaves the others
			// untouched.
			if (selected == item) {
				return;
			}

			selected = item;
			if (!selected.getState()) {
				selected.setState(true);
			}

			for (int i = 0; i < items.size(); i++) {
				CheckboxMenuItem cmi = (CheckboxMenuItem) items.get(i);
				if (cmi != selected) {
					cmi.setState(false);
				}
			}
		}

		public CheckboxMenuItem getSelected() {
			return selected;
		}
	}

	class ExportAsImage {

		/**
		 * Writes nothing when the file dialog is cancelled, and any write error is logged instead
		 * of thrown.
		 */
		public void createJPG(BufferedImage bufferedImage) {

			try {
				File file = getFile(".jpg");

				if (file != null) {
					ImageIO.write(bufferedImage, "jpg", file);
				}
			} catch (Exception e) {
				LOG.error("", e);
			}
		}

		protected File getFile(String ext) {
			Frame parent = (Frame) SwingUtilities.windowForComponent(getCanvasView());
			FileDialog dialog = new FileDialog(parent, "Export As Picture", FileDialog.SAVE);

			// Outside macOS the dialog starts in the user's home folder, or in its "My Documents"
			// subfolder when that exists.
			if (!com.caltavel.util.Utilities.isMacOSX()) {

				String home = System.getProperty("user.home");
				File docs = new File(home, "My Documents");
				if (docs.exists()) {
					home = docs.getAbsolutePath();
				}
				dialog.setDirectory(home);
			}

			dialog.show();

			String name = dialog.getFile();
			String dir = dialog.getDirectory();

			if (dir != null && name != null) {
				// The extension is always appended. For example, the name "plan" in folder /tmp
				// gives /tmp/plan.jpg. A cancelled dialog gives a null name and so a null file.
				return new File(dir, name + ext);
			} else {
				return null;
			}

		}
	}

	/**
	 * Adds the details view as the sidebar's "Details" tab once, then answers every showView
	 * change by switching to that tab and showing the sidebar.
	 */
	class DetailsViewController implements PropertyChangeListener {

		private DetailsView detailsView;
		@SuppressWarnings("hiding")
		private KSimpleTabbedPane tabbedPane;

		public DetailsViewController(DetailsView detailsView, KSimpleTabbedPane tabbedPane) {
			this.detailsView = detailsView;
			this.tabbedPane = tabbedPane;

			tabbedPane.addTab("Details", null, detailsView, "");
			tabbedPane.tabTo(0);
		}

		public void propertyChange(java.beans.PropertyChangeEvent evt) {
			tabbedPane.tabTo("Details");
			leftViewTabbedPane.show();
		}
	}
}
