/*
 * Shows the tasks of the loaded project in two stacked tree tables. The upper table lists the
 * tasks of the concepts picked in a concept selection event, and the lower table lists the tasks
 * of the page's other projects. Selection events choose which concepts feed each table through
 * getChildProjects and updateView. Model update events from the observed model then insert, remove
 * or reload single task nodes in whichever table holds the affected concept. The two tables share
 * one column header and register their selection models with one ListSelectionGroup, and edits,
 * adds, deletes and sharing are handed to controllers built from the current project controller.
 * setController must give a controller before any model-dependent method runs, and a selection
 * requested while the canvas is loading is held until loadFinished.
 */
package com.caltavel;

import com.caltavel.concept.Child;
import com.caltavel.concept.Concept;
import com.caltavel.concept.Project;
import com.caltavel.concept.Task;
import com.caltavel.controllers.ConceptController;
import com.caltavel.controllers.ProjectController;
import com.caltavel.controllers.TaskController;
import com.caltavel.datatransfer.DefaultDropTargetListener;
import com.caltavel.datatransfer.KTransferHandler;
import com.caltavel.datatransfer.TaskTransfer;
import com.caltavel.event.CanvasLoadEvent;
import com.caltavel.event.CanvasLoadListener;
import com.caltavel.event.ConceptUpdateEvent;
import com.caltavel.event.ModelUpdateEvent;
import com.caltavel.models.ProjectModel;
import com.caltavel.security.acl.AclEntry;
import com.caltavel.security.acl.AclUser;
import com.caltavel.ui.KTreeTable;
import com.caltavel.ui.VerticalFlowLayout;
import com.caltavel.ui.dialogs.FileInputDialog;
import com.caltavel.ui.event.ConceptSelectionEvent;
import com.caltavel.ui.event.ConceptSelectionListener;
import com.caltavel.ui.inspector.ConceptInfoInspector;
import com.caltavel.ui.inspector.InspectorGroup;
import com.caltavel.ui.swing.KBasicTreeUI;
import com.caltavel.ui.swing.KColor;
import com.caltavel.ui.swing.KDefaultTableCellRenderer;
import com.caltavel.ui.swing.KDefaultTreeCellRenderer;
import com.caltavel.ui.swing.KFileIcon;
import com.caltavel.ui.swing.KTableCellIconRenderer;
import com.caltavel.ui.swing.KUtilities;
import com.caltavel.ui.treetable.AbstractTreeTableModel;
import com.caltavel.ui.treetable.DefaultTreeTableModel;
import com.caltavel.ui.treetable.TreeTableCellRenderer;
import com.caltavel.ui.treetable.TreeTableModel;
import com.caltavel.ui.util.Resources;
import com.caltavel.util.Utilities;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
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
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.AbstractCellEditor;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.DefaultCellEditor;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.ListSelectionModel;
import javax.swing.Scrollable;
import javax.swing.TransferHandler;
import javax.swing.UIManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.MouseInputAdapter;
import javax.swing.event.TableColumnModelEvent;
import javax.swing.event.TableColumnModelListener;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeWillExpandListener;
import javax.swing.plaf.LabelUI;
import javax.swing.plaf.basic.BasicPanelUI;
import javax.swing.plaf.basic.BasicTextFieldUI;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

import org.apache.log4j.Logger;

/**
 * Acts as its own Scrollable so a scroll pane matches its width to the viewport. It observes the
 * model of the controller passed to setController; this class never registers itself for canvas
 * load or concept selection events, so outside code must add it as that listener.
 */
public class TasksView extends JPanel
							implements View, Observer, CanvasLoadListener, ConceptSelectionListener,
							Scrollable
{
	private static transient Logger LOG = Logger.getLogger(TasksView.class.getName());
	
	private final static List EMPTY_LIST = new ArrayList(0);
	/**
	 * The concepts shown in the upper table. updateView passes this very list to that table's root
	 * node, so clearing and refilling it in place changes what the root holds; each refill here is
	 * followed by updateView, which fires the structure change. contains() on the upper table
	 * reads it too.
	 */
	private List SELECTED_PROJECTS_LIST = new ArrayList();
	
	private ProjectController controller;
	private TreeTableView selectedProjectTasksView, unselectedProjectTasksView;
	private FileInputDialog fileInputDialog;
	private InspectorGroup inspectorGroup;
	private ListSelectionGroup listSelectionGroup;
	/**
	 * Holds back a requested task selection until loading has finished; see loadFinished.
	 */
	private SelectProxy selectProxy = new SelectProxy();
	private TableDeleteKeyListener tableDeleteKeyListener;
	private InspectorWindowController inspectorWindowController;
	private ProjectView projectView;
	
	/**
	 * The lower table is given the upper table's header, so the upper one must be built first.
	 */
	public TasksView(ProjectView projectView) {
		setLayout(new VerticalFlowLayout());
		this.projectView = projectView;
		inspectorWindowController = projectView.getInspectorWindowController();

		selectedProjectTasksView = new TreeTableView("Selected Idea");
		// Each table gets a handler bound to its own view, so a drag carries that table's selected
		// tasks.
		selectedProjectTasksView.getTreeTable().setTransferHandler(new TaskViewTransferHandler(selectedProjectTasksView));
		add(selectedProjectTasksView);

		/*
		 * The "unselected project tasks" view shows the tasks of the rest
		 * of the page; it shares the table header of the selected view.
		 */
		unselectedProjectTasksView = new TreeTableView("Rest of Page", getTableHeader());
		unselectedProjectTasksView.setBackground(new Color(0x99, 0x99, 0x99));
		unselectedProjectTasksView.getTreeTable().setTransferHandler(new TaskViewTransferHandler(unselectedProjectTasksView));
		add(unselectedProjectTasksView);
		
		// Both selection models join one group, stored with their tables, so clearing covers both
		// and the add actions can ask which table holds the current selection.
		listSelectionGroup = new ListSelectionGroup();
		listSelectionGroup.addListSelectionModel(selectedProjectTasksView.getTreeTable().getSelectionModel(), selectedProjectTasksView.getTreeTable());
		listSelectionGroup.addListSelectionModel(unselectedProjectTasksView.getTreeTable().getSelectionModel(), unselectedProjectTasksView.getTreeTable());
		tableDeleteKeyListener = new TableDeleteKeyListener();
		selectedProjectTasksView.getTreeTable().addKeyListener(tableDeleteKeyListener);
		unselectedProjectTasksView.getTreeTable().addKeyListener(tableDeleteKeyListener);
	}
	
	/**
	 * Delete or Backspace deletes the focused table's selected rows, but not while a cell editor
	 * is open, so Backspace while renaming a task only edits the text. The lower table is checked
	 * first.
	 */
	protected class TableDeleteKeyListener extends KeyAdapter {
		public void keyPressed(KeyEvent e) {
			if(e.getKeyCode() == KeyEvent.VK_DELETE || e.getKeyCode() == KeyEvent.VK_BACK_SPACE) {
				if(unselectedProjectTasksView.getTreeTable().hasFocus() &&
						!unselectedProjectTasksView.getTreeTable().isEditing()) {
					unselectedProjectTasksView.deleteSelected();
				} else if(selectedProjectTasksView.getTreeTable().hasFocus() &&
						!selectedProjectTasksView.getTreeTable().isEditing()) {
					selectedProjectTasksView.deleteSelected();
				}
			}
		}
	}
	
	/**
	 * Delegates to the controller, so a controller must already be set.
	 */
	public void setModel(Model model) {
		controller.setModel(model);
	}
	
	public Model getModel() { 
		if(controller == null) return null;
		return controller.getModel();
	}
	
	/**
	 * The observer is removed from the old model before the field is replaced, because getModel
	 * reads the field; doing it afterwards would detach from the new model instead. A non-null
	 * controller also reloads the default view, which needs its model to be a ProjectModel. The
	 * property change fires even when the new controller is null.
	 */
	public void setController(Controller controller) {
		Controller old = this.controller;
		
		LOG.debug("Set Task controller");
		if(this.controller != null) {
			getModel().removeObserver(this);
		}
		this.controller = (ProjectController)controller;
		if(this.controller != null) {
			getModel().addObserver(this);
			loadDefaultView();
		}
		
		firePropertyChange("controller", old, controller);
	}
	
	public Controller getController() { return controller; }
	
	/**
	 * Listeners are forwarded to both tables, where key events arrive; the panel itself gets none.
	 */
	public void addKeyListener(KeyListener l) {
		selectedProjectTasksView.getTreeTable().addKeyListener(l);
		unselectedProjectTasksView.getTreeTable().addKeyListener(l);
	}
	
	/**
	 * Built once, on the first call after a controller exists; later calls return the same group.
	 * The task chosen here only seeds the inspector, and later selections reach it through the
	 * "selected" property changes it is registered for.
	 */
	public InspectorGroup getInspectorGroup() {
		if(inspectorGroup == null && controller != null) {
			inspectorGroup = new InspectorGroup();

			TaskController taskController = new TaskController(controller);
			try
			{
				// The focused table decides which selection seeds the inspector, and its last
				// selected task is used. Any exception in this lookup is printed, and the
				// inspector is then built with a task controller that has no concept set.
				List selTasks = null;
				if( selectedProjectTasksView.getTreeTable().hasFocus() )
					selTasks = selectedProjectTasksView.getSelectedTasks();
				else if( unselectedProjectTasksView.getTreeTable().hasFocus() )
					selTasks = unselectedProjectTasksView.getSelectedTasks();
				if( !selTasks.isEmpty() )
				{
					Task task = (Task) selTasks.get(selTasks.size() - 1); // Get last task
					taskController.setConcept(task);
				}
			}
			catch( Exception e )
			{
				e.printStackTrace();
			}
			
			ConceptInfoInspector conceptInfoInspector = new ConceptInfoInspector(taskController, shareAction);
				addPropertyChangeListener("selected", conceptInfoInspector);
			inspectorGroup.add(conceptInfoInspector);
		}
		
		return inspectorGroup;
	}
	
	/**
	 * The value passed to the previous fireSelectedPropertyChange call, used as the old value of
	 * the next event.
	 */
	Object oldSelect = null;

	/**
	 * Because the previous value is passed, PropertyChangeSupport drops the event when the same
	 * non-null task is selected again, so listeners only hear about real changes.
	 */
	protected void fireSelectedPropertyChange(Object newValue)
	{
		firePropertyChange("selected", oldSelect, newValue);
		oldSelect = newValue;
	}
	
	public void loadStarted(CanvasLoadEvent e) { 
		LOG.debug("------- TASK VIEW LOAD STARTED -------");
	}
	
	public void loading(CanvasLoadEvent e) { }
	
	/**
	 * Enabling the proxy and then flushing it selects the concept whose selection was asked for
	 * while the canvas was still loading, if there is one.
	 */
	public void loadFinished(CanvasLoadEvent e) { 
		LOG.debug("------- TASK VIEW LOAD FINSIHED -------");
		selectProxy.setEnabled(true);
		selectProxy.select();
	}
	
	/**
	 * Runs only for the last event of an adjusting sequence. The title is chosen from the raw
	 * count, before the permission filter, so two picked ideas show the plural title even if one
	 * is dropped later.
	 */
	public void selectionChanged(ConceptSelectionEvent e) {
		if(!e.isValueAdjusting()) {
			List selectedProjects = e.getSelectionModel().getSelected(e.getSelectionModel().getTaskableItemsSelectionFilter());
			int size = selectedProjects.size();
			
			// Set the task view title
			if(size <= 1){
				selectedProjectTasksView.setTitle("Selected Idea");
			}else{
				selectedProjectTasksView.setTitle("Selected Ideas");
			}
			
			// Drop the concepts the local user may not write to (permission 2)
			for(int i = 0; i < selectedProjects.size(); i++){
				if(!((Concept)selectedProjects.get(i)).checkPermission(controller.getProjectModel().getLocalUser().getID(), 2)) {
					// Removing at i and stepping i back keeps the next element from being skipped.
					// With [A, B, C] and B refused, B is removed at index 1, i drops to 0, and the
					// loop goes on at index 1, which now holds C.
					selectedProjects.remove(i);
					i--;
				}
			}
			// A lone selection of the loaded project itself counts as no selection and leaves the
			// upper table empty, because updateView then lists that project's tasks in the lower
			// table.
			if(selectedProjects.size() == 1 && selectedProjects.get(0).equals(projectView.getLoadedProject())) {
				selectedProjects.clear();
			}
			// Child wrappers are unwrapped and non-project concepts dropped; null means nothing is
			// excluded.
			List projects = getChildProjects(selectedProjects, null);
			SELECTED_PROJECTS_LIST.clear();
			SELECTED_PROJECTS_LIST.addAll(projects);

			// Open edits are committed before the tables are rebuilt, so a half-typed title is
			// saved to its task and not lost with its row.
			stopEditing();			
			updateView(SELECTED_PROJECTS_LIST);
			// canAdd depends on the new list size, so the add action is refreshed only after the
			// list has changed.
			getAddAction().setEnabled(canAdd());
			
			// Listeners receive the live list itself, not a copy, so they also see its later
			// refills.
			firePropertyChange("canvasSelectionChanged", null, SELECTED_PROJECTS_LIST);
			firePropertyChange("model", null, SELECTED_PROJECTS_LIST);
		}
	}
	
	/**
	 * Dispatches on the numeric event type. Case 105 adds one node, 205 removes nodes, 901
	 * rebuilds both tables and 807 selects a node; 104, 111, 204, 211, 301 and 308 reload the
	 * subtree of a type 1005 concept through update(Concept). The cast assumes every event from
	 * the observed models is a ConceptUpdateEvent, and synchronized makes concurrent calls on this
	 * view run one at a time.
	 */
	public synchronized void update(ModelUpdateEvent e) {
		ConceptUpdateEvent event = (ConceptUpdateEvent)e;
		Concept concept = event.getConcept();
		
		int eventType = e.getType();
		switch (eventType) {
			case 104:
				if (concept.getType() == 1005){
					LOG.debug("-------> TASK VIEW ADD_USER <-------");
					update(concept);
				}
				break;
			
			case 105:			// A Task was added
				LOG.debug("------- TASK VIEW ADD_TASK -------");				
				if (concept.getType() == 1001 ||
					concept.getType() == 1005 ||
					concept.getType() == 1002 || 
					concept.getType() == 1008){
					// The added task is taken as the last in the concept's task list, so this
					// relies on the controller appending new tasks. If neither table holds the
					// concept, the insert is only logged.
					insertNodeInto(concept.getTasks().get(concept.getTasks().size() - 1), concept);		// Get last one added
				}
				break;
				
			case 111:
				if (concept.getType() == 1005){
					LOG.debug("-------> TASK VIEW ADD_ACL_USER <-------");				
					update(concept);
				}
				break;

			case 204:
				if (concept.getType() == 1005){
					LOG.debug("-------> TASK VIEW REMOVE_USER <-------");				
					update(concept);
				}
				break;
				
			case 205:				// A task was deleted
				{
					LOG.debug("------- TASK VIEW REMOVE_TASK -------");					
					// For a concept of type 1001, 1002 or 1008 the node found is the shared root,
					// whose children mix the tasks of several concepts, so only children owned by
					// this concept are compared. For other concepts the node is the concept's own
					// TaskNode, and all its children are checked. A child whose task is no longer
					// in the concept's task list is removed.
					TreeNode treeNode = getTreeNodeForConcept(concept);	
					TreeTableView.AbstractNode parent = (TreeTableView.AbstractNode)treeNode;
					List children = parent.getChildren();
					for (int i = 0; i < children.size(); i++) {
						TreeTableView.TaskNode child = (TreeTableView.TaskNode) children.get(i);
						Task task = child.getTask();
						if (concept.getType() == 1001 ||
							concept.getType() == 1002 ||
							concept.getType() == 1008){
							if ((child.getConcept()).equals(concept)) {
								if (!(concept.getTasks().contains(task))) {
									LOG.debug("REMOVE TASK (project): "+task.getID() + ", " + task.getDescription());
									removeNodeFrom(task, concept);
								}	
							}
						}			
						else {
							if (!(concept.getTasks().contains(task))) {
								LOG.debug("REMOVE TASK (task): "+task.getID() + ", " + task.getDescription());
								removeNodeFrom(task, concept);
							}
						}
					}
				}
				break;
			
			case 211:			// A user has been removed from project ACL
				if (concept.getType() == 1005){
					LOG.debug("-------> TASK VIEW REMOVE_ACL_USER <-------");				
					update(concept);
				}
				break;
				
			case 308:
				if (concept.getType() == 1005) {
					LOG.debug("------- TASK VIEW CHANGE_PRIORITY -------");									
					update(concept);
				}
				break;
				
			case 301:
				if (concept.getType() == 1005) {
					LOG.debug("------- TASK VIEW CHANGE_TASK -------");														
					update(concept);								
				}
				break;
			
			case 305:
			{
				if (concept.getType() == 1005){
				}
				break;
			}
				
			case 306:
			{
				if (concept.getType() == 1005) {
				}
				break;
			}
			
			case 329:
				if (concept.getType() == 1005){
				}
				break;

			case 901:
				LOG.debug("------- TASK VIEW LOAD_PROJECT -------");							
				loadDefaultView();
				break;
			case 807:
				{
					LOG.debug("-----> TASK SELECT PROJECT <-----");
					// While loading, the proxy only stores the concept; after loadFinished it
					// selects at once.
					selectProxy.select(concept);
				}
				break;
		}
	}
	
	/**
	 * Load the initial view of the tasks.
	 */
	protected void loadDefaultView() {
		// Puts only the loaded project in the upper table; updateView then fills the lower table
		// with the project's child projects.
		Project project = ((ProjectModel)getModel()).getProject();
		SELECTED_PROJECTS_LIST.clear();
		SELECTED_PROJECTS_LIST.add(project); 
		updateView(SELECTED_PROJECTS_LIST);
	}
		
	/**
	 * Clears any row selection in both tables first, since the rows are about to be rebuilt. The
	 * lower table gets the loaded project's children plus the project itself, minus whatever
	 * selectedProjects holds.
	 */
	public void updateView(List selectedProjects) {
		getListSelectionGroup().clearSelection();
		selectedProjectTasksView.setConcept(selectedProjects);
		
		Project parent = ((ProjectModel)getModel()).getProject();
		List children = new ArrayList(parent.getChildren().getConcepts());
		children.add(parent);
		unselectedProjectTasksView.setConcept(getChildProjects(children, selectedProjects));
	} 
	
	/**
	 * Filters a mixed concept list down to the projects a table shows. A concept of type 1004 is
	 * cast to Child, and its wrapped concept is kept if it is of type 1001, 1002 or 1008. A direct
	 * concept is kept only if it is of type 1001 or 1002. For a wrapper, the exclusion is checked
	 * against the wrapper itself, not the unwrapped concept. Example: [Child wrapping P (1001), Q
	 * (1002), R (1008)] with null exclusions gives [P, Q].
	 */
	protected List getChildProjects(List children, List selectedProjects) {
		int size = children.size();
		List projects = new ArrayList();
		for (int i = 0; i < size; i++) {
			Concept concept = (Concept)children.get(i);
			if(concept.getType() == 1004) {
				Child child = (Child)children.get(i);
				if((selectedProjects == null) || (!selectedProjects.contains(child))) {
					Concept c = child.getConcept();
					if((c.getType() == 1001) ||
						(c.getType() == 1002) ||
						(c.getType() == 1008)){
						projects.add(c);
					}
				}	
			} else if((concept.getType() == 1001) ||
				(concept.getType() == 1002)) {
				if((selectedProjects == null) || !(selectedProjects.contains(concept))) {
					projects.add(concept);
				}
			}
		}
		return (projects);
	}	
	
	/**
	 * The upper table owns the header that the lower table reuses.
	 */
	public JTableHeader getTableHeader() {
		return selectedProjectTasksView.getTreeTable().getTableHeader();
	}
	
	public ListSelectionGroup getListSelectionGroup() {
		return (listSelectionGroup);
	}
			
	/**
	 * Inserts into the table that shows the parent; if neither table shows it, only a debug line
	 * is written.
	 */
	public void insertNodeInto(Concept child, Concept parent) {
		LOG.debug("Start Inserting node into table");
		
		TreeTableView view = getTreeTableViewFor(parent);
		if(view != null) {
			view.insertNodeInto(child, parent);
		} else {
			LOG.debug("Unable to find the parent task in either table. This may be becuase the task view is was empty. ["+
					"child=" + Utilities.truncateString(child.getTitle(), 25) + ", " +
					"parent=" + Utilities.truncateString(child.getTitle(), 25)); 
		}
	}
	
	public void removeNodeFrom(Concept child, Concept parent) {
		TreeTableView view = getTreeTableViewFor(parent);
		
		view.removeNodeFrom(child, parent);
	}
	
	/**
	 * The upper table is checked first, so a concept shown in both tables resolves to the upper
	 * one; null means neither table shows it.
	 */
	public TreeTableView getTreeTableViewFor(Concept concept) {
		if(selectedProjectTasksView.contains(concept)) {
			return selectedProjectTasksView;
		} else if (unselectedProjectTasksView.contains(concept)) {
			return unselectedProjectTasksView;
		} else {
			return (null);
		}
	}
	
	/**
	 * Same search order as getTreeTableViewFor; a concept held in a root's list matches that
	 * table's root node.
	 */
	public TreeNode getTreeNodeForConcept(Concept concept) {
		TreeNode node = selectedProjectTasksView.getTreeNodeForConcept(concept);
		if(node == null) {
			node = unselectedProjectTasksView.getTreeNodeForConcept(concept);
		}
		return node;
	}
	
	public void reload() {
		selectedProjectTasksView.reload();
		unselectedProjectTasksView.reload();
	}
	
	public void reload(Concept concept) {
		TreeTableView view = getTreeTableViewFor(concept);
		view.reload(concept);
	}
	
	/**
	 * Concepts that neither table shows are ignored.
	 */
	public void update(Concept concept) {
		TreeTableView view = getTreeTableViewFor(concept);
		if(view != null) {
			view.update(concept);
		}
	}
	
	/**
	 * Commits any open title edit in either table through the title editor's stopCellEditing.
	 */
	public void stopEditing() {
		if(selectedProjectTasksView.isEditing()) {
			selectedProjectTasksView.stopEditing();
		}
		if(unselectedProjectTasksView.isEditing()) {
			unselectedProjectTasksView.stopEditing();
		}
	}
	
   	public Dimension getPreferredScrollableViewportSize() {
		return getPreferredSize();
	}

	/**
	 * Both scroll increments are a fixed 12 pixels, whatever the orientation or direction.
	 */
	public int getScrollableBlockIncrement(Rectangle r, int orietation, int direction) {
		return 12;
	}	

	/**
	 * Height follows the viewport only while the panel has no children; once the two tables are
	 * added it keeps its preferred height and scrolls. Width always follows, so the tables resize
	 * with the viewport instead of scrolling sideways.
	 */
	public boolean getScrollableTracksViewportHeight() {
		return getComponentCount() == 0;
	}

	public boolean getScrollableTracksViewportWidth() {
		return true;
	}

	public int getScrollableUnitIncrement(Rectangle r, int orientation, int direction) {
		return 12;
	}

	
	/**
	 * Adds a top-level task to the single selected project and opens its title for editing; it
	 * does nothing unless exactly one project is selected. A null text gets the default title. The
	 * new task is taken as the last in the project's list, and editing starts in the upper table,
	 * which shows that project.
	 */
	public void addTask(String text) {
		KTreeTable treeTable = (KTreeTable) listSelectionGroup.getSelectedListModelParent();

		if (SELECTED_PROJECTS_LIST.size() == 1){
			Concept concept = (Concept)SELECTED_PROJECTS_LIST.get(0);
			// Add task and keep it to let the text of the node be edited by the user 
			ConceptController conceptController = new ConceptController(controller);
			conceptController.setConcept(concept);
			conceptController.addTask(text == null ? "New Task" : text);
			List tasks = concept.getTasks().getConcepts();			// Always add to end
			Task addedTask = (Task) tasks.get(tasks.size() - 1);		
			startEditing(selectedProjectTasksView, addedTask);
			firePropertyChange("added", null, addedTask);
		}
	}
	
	/**
	 * Adds a subtask under the task in the selected row of the table that holds the group's
	 * selection, then opens it for editing in the table that now contains it. The cast to TaskNode
	 * holds because the hidden root never has a row.
	 */
	public void addFollowUpTask(String text)
	{
		TaskController taskController = null;
		KTreeTable treeTable = (KTreeTable) listSelectionGroup.getSelectedListModelParent();
		int selectedRow = treeTable.getSelectedRow();
		if(selectedRow > -1){
			TreePath path = treeTable.getPathForRow(treeTable.getSelectedRow());
			TreeTableView.TaskNode taskNode = null;
			if( path != null )
			{
				taskNode = (TreeTableView.TaskNode) path.getLastPathComponent();

				if( taskController == null )
					taskController = new TaskController(controller);
				taskController.setConcept(taskNode.getTask());			
	
				// This view observes the task controller's model only around addTask, so update
				// events fired during the add reach update(), where an add event inserts the node
				// that startEditing then looks up. Removing the observer right after keeps the
				// view from staying registered on that model.
				taskController.getModel().addObserver(this);
				taskController.addTask(text == null ? "Follow-Up Task" : text);
				taskController.getModel().removeObserver(this);
				
				// Pick up the new task, which is added at the end
				List tasks = taskNode.getTask().getTasks().getConcepts();
				Task addedTask = (Task) tasks.get(tasks.size() - 1);
				startEditing(getTreeTableViewFor(addedTask), addedTask);

				firePropertyChange("added", null, addedTask);
			}
		}
	}
	
	/**
	 * Returns the same AddAction each time; selectionChanged sets its enabled state through
	 * canAdd.
	 */
	public AbstractAction getAddAction() {
		return (addAction);
	}
	
	AbstractAction addAction = new AddAction("Task", null);
		
	/**
	 * With a selected row, a subtask is added under that row's task. With no selected row and
	 * exactly one selected project, a top-level task is added to that project. Otherwise nothing
	 * happens. The new task is titled "New Task" and opened for editing.
	 */
	class AddAction extends AbstractAction {
		/**
		 * Created on first use and pointed at each target task with setConcept.
		 */
		private TaskController taskController;

		public AddAction(String name, Icon icon) {
			super(name, icon);
		}
		
		public void actionPerformed(ActionEvent e) {
			KTreeTable treeTable = (KTreeTable) listSelectionGroup.getSelectedListModelParent();
			
			if (treeTable != null && treeTable.getSelectedRows().length!= 0){
				int selectedRow = treeTable.getSelectedRow();
				
				if(selectedRow > -1){
					TreePath path = treeTable.getPathForRow(treeTable.getSelectedRow());
					TreeTableView.TaskNode taskNode = null;
					if( path != null ){
						taskNode = (TreeTableView.TaskNode) path.getLastPathComponent();
		
						if( taskController == null )
							taskController = new TaskController(controller);
		
						taskController.setConcept(taskNode.getTask());			
						taskController.getModel().addObserver(TasksView.this);
						taskController.addTask("New Task");
						taskController.getModel().removeObserver(TasksView.this);
						
						List tasks = taskNode.getTask().getTasks().getConcepts();
						Task addedTask = (Task) tasks.get(tasks.size() - 1);
						startEditing(getTreeTableViewFor(addedTask), addedTask);
					}
				}
			} else if (SELECTED_PROJECTS_LIST.size() == 1){
				Concept concept = (Concept)SELECTED_PROJECTS_LIST.get(0);

				// Add task and keep it to let the text of the node be edited by the user 
				ConceptController conceptController = new ConceptController(controller);
				conceptController.setConcept(concept);
				conceptController.addTask("New Task");
				List tasks = concept.getTasks().getConcepts();
				startEditing(selectedProjectTasksView, (Concept) tasks.get(tasks.size() - 1));
			}
		}
	}
	
	/**
	 * Opens the title cell of a task's row for editing and expands every ancestor first so the row
	 * exists. It logs a warning and returns if the view, task, node or path is missing.
	 */
	protected void startEditing(TreeTableView selectedTreeTableView, Concept task){
		LOG.info("----------- START EDITING -----------");
		if(selectedTreeTableView == null) {
			LOG.warn("TreeTableView is null.");
			return;
		}
		if(task == null) {
			LOG.warn("Task is null.");
			return;
		}
		TreeNode node = getTreeNodeForConcept(task);
		if(node == null) {
			LOG.warn("Task node is null.");
			return;	
		}
		TreeNode[] nodes = selectedTreeTableView.getTreeTableModel().getPathToRoot(node);
		TreePath path = null; 

		if(nodes == null) {
			LOG.warn("Task path is null.");
			return;
		}
		// The path grows by one node per step from the root, and expansion is skipped at index 0
		// because the root is hidden. Example: nodes [root, A, A1] expand A's row, then A1's row,
		// and A1's row is then edited.
		for(int i=0; i<nodes.length; i++){
			if(path == null) {
				path = new TreePath(nodes[i]);
			} else {
				path = path.pathByAddingChild(nodes[i]);
			}
			if(i>0) {
				int row = selectedTreeTableView.getRowForPath(path);
				selectedTreeTableView.expandRow(row);
			}
		}
		
		int row = selectedTreeTableView.getRowForPath(path);
		LOG.info("edit row: " +row);
		
		// Editing starts before the row is selected; editCellAt also focuses the text field and
		// scrolls the row into view.
		selectedTreeTableView.editCellAt(row, 0);
		selectedTreeTableView.getTreeTable().grabFocus();
		selectedTreeTableView.setSelectedRow(row);
	}

	
	public boolean canAdd()
	{
		// If only one item is selected it can be assumed to be of "Task"
		ListSelectionModel model = getListSelectionGroup().getSelectedListModel();
		if(model != null) {
			// Equal min and max indexes mean a single row (3..3) or no selection (-1..-1); a range
			// such as 2..5 blocks adding. Without a selection model, adding needs exactly one
			// selected project.
			if(model.getMinSelectionIndex() == model.getMaxSelectionIndex()) {
				return (true);
			}
			return false;
		}
		return (SELECTED_PROJECTS_LIST.size() == 1);
	}
	
	/**
	 * TaskViewTransferHandler
	 * 
	 * This transfer handler provides the ability to drag rows from the task view
	 * but prevents rows from getting dropped into the table.
	 */
	protected class TaskViewTransferHandler extends KTransferHandler
	{
		/**
		 * Source of the tasks put into each transferable.
		 */
		private TreeTableView treeTableView;
		
		public TaskViewTransferHandler(TreeTableView treeTableView) {
			super(treeTableView.getTreeTable(), new DefaultDropTargetListener() {
				public boolean acceptDrag(DropTargetDragEvent e) {
					return false;
				}
				public boolean acceptDrop(DropTargetDropEvent e) {
					return false;
				}
			});
			this.treeTableView = treeTableView;
		}

		public boolean canImport(JComponent c, DataFlavor[] flavors) {
			return false;
		}
		/**
		 * canExportToClipboard returns false, so as defined here this never places content on the
		 * clipboard; dragging still exports through createTransferable.
		 */
		public void exportToClipboard(JComponent c, Clipboard clip, int action) {
			if (canExportToClipboard(c, action)) {
				clip.setContents(createTaskTransferable(), null);
			}
		}
		protected Transferable createTransferable(JComponent c) {
			return createTaskTransferable();
		}
		public boolean canExportToClipboard(JComponent c, int action) {
			return false;
		}

		/**
		 * Wraps this handler's table's selected tasks, each task once, and prints each title to
		 * standard output.
		 */
		public Transferable createTaskTransferable()
		{
			List selTasks = treeTableView.getSelectedTasks();
			TaskTransfer taskTransfer = new TaskTransfer(selTasks);
			for(int i = 0; i < selTasks.size(); i++)
			{
				System.out.println("--> Task [title=" + ((Concept)selTasks.get(i)).getTitle() + "]");
			}
			
			return taskTransfer;
		}
	}
	
	/**
	 * One titled tree table. Its hidden root holds a list of concepts and shows their tasks as top
	 * rows, with subtasks as children. Each instance has its own model, Delete action and a task
	 * controller shared by all its nodes.
	 */
	protected class TreeTableView extends JPanel
	{
		protected Icon multiParentIcon = Resources.getInstance().getIconResource("multiparenton.png");
		protected ProjectTreeTableModel projectTreeTableModel;
		protected KTreeTable treeTable;
		protected JLabel label;
		protected MenuBarModel menuBarModel;
		protected Action deleteAction;
		protected JPanel titlePane;
		/**
		 * Shared by every TaskNode of this view and pointed at a node's task on each
		 * getTaskController call.
		 */
		protected TaskController taskController;		


		public TreeTableView(String title) {
			this(title, null);
		}
		
		/**
		 * When given a header, the table reuses it and listens to its column model so both tables
		 * keep matching columns, and the column selection model is shared too. Without a header
		 * the table makes its own. Column reordering is turned off either way.
		 */
		public TreeTableView(String title, JTableHeader tableHeader) {
			setLayout(new BorderLayout());
			titlePane = new JPanel(new BorderLayout());
			titlePane.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
			titlePane.setUI(new TitleUI());
			label = new JLabel(title, JLabel.CENTER);
			label.setForeground(Color.white);
			label.setUI((LabelUI)TitleLabelUI.createUI(label));
			label.setBackground(TitleLabelUI.DEFAULT_BACKGROUND);
			Font font = new Font(label.getFont().getName(), Font.PLAIN, 10);
			label.setFont(font);
			label.setBorder(BorderFactory.createEmptyBorder(1, 10, 1, 10));
			// Clicking on the title section of the task view should get rid of any row selections.
			label.addMouseListener(new MouseAdapter()
			{
				public void mouseClicked(MouseEvent e)
				{
					listSelectionGroup.clearSelection();
				}
			});
			titlePane.add(label, BorderLayout.CENTER);
			add(titlePane, BorderLayout.NORTH);
			
			projectTreeTableModel = new ProjectTreeTableModel();
			
			if(tableHeader == null) {
				treeTable = new TasksTreeTable(
						projectTreeTableModel,
						new ViewTreeTableCellRenderer(projectTreeTableModel));
				
				treeTable.getTableHeader().setReorderingAllowed(false);
			} else {
				
				treeTable = new TasksTreeTable(
								projectTreeTableModel,
								new ViewTreeTableCellRenderer(projectTreeTableModel),
								tableHeader);
								
				tableHeader.getColumnModel().addColumnModelListener(new TableColumnModelProxy());			
				tableHeader.setReorderingAllowed(false);
				treeTable.getColumnModel().setSelectionModel(tableHeader.getColumnModel().getSelectionModel());

			}
			treeTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
			// The root only groups the shown concepts; it is no task and shows no row.
			treeTable.setRootVisible(false);
			// Set Classes 
			treeTable.setDefaultRenderer(Icon.class, new KTableCellIconRenderer());

			// Set column widths
			treeTable.setAutoResizeMode(JTable.AUTO_RESIZE_SUBSEQUENT_COLUMNS);

			// Minimum widths of 0 let the columns shrink fully when the panel narrows.
			treeTable.getColumnModel().getColumn(0).setPreferredWidth(100);
			treeTable.getColumnModel().getColumn(0).setMinWidth(0);
			treeTable.getColumnModel().getColumn(1).setMinWidth(0);
			treeTable.getColumnModel().getColumn(2).setMinWidth(0);
			
			// A toggle click count of 0 stops clicks from expanding or collapsing rows, so a
			// double-click can open the title editor and the info panel instead.
			treeTable.getTree().setToggleClickCount(0);
			
			// TREE TABLE SELECTION LISTENER
			treeTable.getSelectionModel().addListSelectionListener(new TreeTableSelectionListener());

			// Edits in the tree column go through the text-field editor, which saves the title
			// when editing stops.
			treeTable.setDefaultEditor(AbstractTreeTableModel.hierarchicalColumnClass, new ViewTableTreeCellEditor(treeTable.getTree()));
			
			MouseInputAdapter treeTableMouseListner = new TreeTableTreeMouseListener();
			
			treeTable.addMouseListener(treeTableMouseListner);
			treeTable.addMouseMotionListener(treeTableMouseListner);

			// Collapsing a row first commits this table's open edit, before the collapse hides
			// rows.
			treeTable.getTree().addTreeWillExpandListener(new TreeWillExpandListener()
			{
				public void treeWillCollapse(TreeExpansionEvent event)
				{
					stopEditing();
				}
				public void treeWillExpand(TreeExpansionEvent event) { } 
			});
			
			add(treeTable, BorderLayout.CENTER);
		}

		/**
		 * Runs the Delete action only when the selection listener has enabled it, that is, when
		 * every selected row may be deleted.
		 */
		public void deleteSelected() {
			if(deleteAction.isEnabled()) {
				deleteAction.actionPerformed(null);
			}
		}
		
		/**
		 * Both constructors call getMenuBarModel at once, which creates the view's deleteAction;
		 * deleteSelected and the selection listener use that field and would hit null without it.
		 */
		protected class TasksTreeTable extends KTreeTable implements MenuBarControllerModel, Inspectable
		{
			public TasksTreeTable(TreeTableModel treeModel, TreeTableCellRenderer renderer) {
				super(treeModel, renderer);
				getMenuBarModel();
				addFocusListener();
			}

			public TasksTreeTable(TreeTableModel treeModel, TreeTableCellRenderer renderer, JTableHeader tableHeader) {
				super(treeModel, renderer, tableHeader);
				getMenuBarModel();
				addFocusListener();
			}
			
			/**
			 * The TreeUI below paints selected rows with this selection background while the table
			 * lacks focus, so the unfocused table shows its selection in the no-focus colours.
			 */
			protected void addFocusListener() {
				addFocusListener(new FocusAdapter()
				{
					public void focusGained(FocusEvent e)
					{
						setSelectionBackground((Color)UIManager.get("Table.selectionBackground"));
						setSelectionForeground(UIManager.getColor("Table.selectionForeground"));
					}
					public void focusLost(FocusEvent e)
					{
						setSelectionBackground((Color)UIManager.get("Table.noFocusSelectionBackground"));
						setSelectionForeground(UIManager.getColor("Table.noFocusSelectionForeground"));
					}
				});
			}
			
			/**
			 * Built once per view. Its Delete action deletes every selected node through one
			 * BasicDeleteController.
			 */
			public MenuBarModel getMenuBarModel()
			{
				if(menuBarModel == null)
				{
					menuBarModel = new MenuBarModel();
					MenuModel editModel = new MenuModel("Edit");
					deleteAction = new AbstractAction("Delete")
					{
						private TreeTableView treeTableView = TreeTableView.this;
						
						public void actionPerformed(ActionEvent e)
						{
							List nodes = treeTableView.getSelectedTaskNodes();
							int size = nodes.size();
							if(size > 0)
							{
								BasicDeleteController deleteController = new BasicDeleteController(controller.getConceptModel().getDataServices());
								if(size == 1) 
								{
									TaskNode node = (TaskNode)nodes.get(0);

									// Show progress dialog only if there are several subtasks.
									if(node.getChildren().size() > 1) { } 
									else
									{
										deleteController.showProgressDialog(false);
									}
								}
								
								for(int i = 0; i < size; i++)
								{
									TaskNode node = (TaskNode)nodes.get(i);
									// A nested task is deleted from its parent task; a top-level
									// task is deleted from the project that owns its node.
									AbstractNode parentNode = (AbstractNode)node.getParent();
									Concept parent = node.getConcept();
									if(parentNode != null && parentNode instanceof TaskNode) { parent = ((TaskNode)parentNode).getTask(); }
									
									Task task = node.getTask();
									deleteController.setConcept(parent, task);
									// Only the last delete disposes the controller, and
									// confirmation is switched off after the first delete, so
									// later items in the same run are not confirmed again.
									deleteController.disposeAfterDelete(i+1 >= size);
									deleteController.delete();
									deleteController.askForConfirmation(false);
								}
							}
						}
					};
					deleteAction.setEnabled(false);
					editModel.addMenuItemAction(deleteAction);
					menuBarModel.addMenuModel(editModel);
				}
				LOG.info("TASK VIEW GET MENU BAR MODEL");
				return menuBarModel;
			}
			
			public InspectorGroup getInspectorGroup() { return TreeTableView.this.getInspectorGroup(); }
		}
		
		/**
		 * The label is still null while JPanel's own constructor installs look-and-feel colours
		 * through setBackground, hence the check; after that the title label follows the panel's
		 * background.
		 */
		public void setBackground(Color color)
		{
			super.setBackground(color);
			if(label != null)
			{
				label.setBackground(color);
			}
		}
		
		/**
		 * Assumes the cell's editor is a DefaultCellEditor around a TreeTableTextField, as set up
		 * for the tree column. The scroll target is a zero-size point below the row. Example: a
		 * row at y 40 with height 18 and a title 20 high gives 40 + 18 + 40 = 98, so the view
		 * scrolls past the row itself.
		 */
		public void editCellAt(int row, int column)
		{
			getTreeTable().editCellAt(row, column);
			DefaultCellEditor cellEditor = (DefaultCellEditor)getTreeTable().getCellEditor(row, column);
			TreeTableTextField editor = (TreeTableTextField)cellEditor.getComponent();
			editor.grabFocus();
			editor.selectAll();
			Rectangle bounds = getTreeTable().getTree().getRowBounds(row);
			bounds.y += bounds.height + getTitlePaneSize().height * 2;
			bounds.width = 0;
			bounds.height = 0;
			scrollRectToVisible(bounds);
		}
		
		public TreeNode[] getPathToRoot(TreeNode node) { return projectTreeTableModel.getPathToRoot(node); }
		
		public TreePath getPathForRow(int row) { return getTreeTable().getPathForRow(row); }
		
		public int getRowForPath(TreePath path) { return getTreeTable().getRowForPath(path); }

		public int getSelectedRow() { return getTreeTable().getSelectedRow(); }
		
		/**
		 * Besides selecting, it tells the inspector and the share action about the row's task; row
		 * -1 skips that.
		 */
		public void setSelectedRow(int row) {
			getTreeTable().getSelectionModel().setSelectionInterval(row, row);
			if(row != -1)
			{
				TreePath selPath = getTreeTable().getPathForRow(row);
				Object lastPathComponent = selPath.getLastPathComponent();
				TaskNode taskNode = (TaskNode)lastPathComponent;
				Task selected = taskNode.getTask();
				
				fireSelectedPropertyChange(selected);
				shareAction.setTaskNode(taskNode);
			}
		}
		
		public void expandRow(int row) {
			getTreeTable().expandRow(row);
		}
		
		public void expandPath(TreePath path) {
			getTreeTable().expandPath(path);
		}
		
		public boolean isEditing() { return getTreeTable().isEditing(); }
		
		public void stopEditing() {
			if(isEditing()) {
				TableCellEditor editor = getTreeTable().getCellEditor();
				editor.stopCellEditing();
			}
		}
		
		public Dimension getTitlePaneSize() {
			return titlePane.size();
		}
		
		public InspectorGroup getInspectorGroup() { return TasksView.this.getInspectorGroup(); }

		public void setTitle(String title) { label.setText(title); }
		
		public KTreeTable getTreeTable() { return (treeTable); }
		
		public ProjectTreeTableModel getTreeTableModel() { return (projectTreeTableModel); }
		
		public ConceptRootNode createConceptRootNode(List concepts) { return (new ConceptRootNode(concepts)); }
		
		/**
		 * Replaces the root's concept list and drops its cached children; nodeStructureChanged
		 * then makes the table rebuild its rows lazily from the new list.
		 */
		public void setConcept(List concepts) {
			ConceptRootNode root = (ConceptRootNode)getTreeTableModel().getRoot();
			root.setConcepts(concepts);
			getTreeTableModel().nodeStructureChanged(root);
		}
		
		/**
		 * Keeps the order of the selected nodes, with each task kept once.
		 */
		public List getSelectedTasks() {
			List selTasks = new ArrayList();
			List selectedNodes = getSelectedTaskNodes();
			int size = selectedNodes.size();
			for(int i = 0; i < size; i++)
			{
				TaskNode node = (TaskNode)selectedNodes.get(i);
				Task task = node.getTask();
				if(selTasks.contains(task) == false) selTasks.add(task);
			}
			
			return selTasks;
		}
		
		/**
		 * Reads the tree's selection paths and skips null paths and repeated nodes; the list is
		 * empty when nothing is selected.
		 */
		public List getSelectedTaskNodes() {
			List selectedNodes = new ArrayList();

			TreePath[] paths = getTreeTable().getTree().getSelectionPaths();
			if(paths != null)
			{
				int size = paths.length;
				for(int i = 0; i < size; i++	)
				{
					TreePath path = paths[i];
					if(path != null)
					{
						TaskNode node = (TaskNode)path.getLastPathComponent();
						if(node != null && selectedNodes.contains(node) == false) selectedNodes.add(node);
					}
				}
			}
			return selectedNodes;
		}
		
		public TreeNode getTreeNodeForConcept(Concept concept) { return projectTreeTableModel.getTreeNodeForConcept(concept); }
		
		public void reload(Concept concept) {
			projectTreeTableModel.reload(projectTreeTableModel.getTreeNodeForConcept(concept));
		}
		
		public void reload() {
			projectTreeTableModel.reload();
		}
		
		public void update(Concept concept) { reload(concept); }
		
		/**
		 * A concept of type 1001, 1002 or 1008 counts as contained when it is in the root's list,
		 * and any other concept when a node for it exists. The search may build cached child nodes
		 * along the way.
		 */
		public boolean contains(Concept c)
		{
			if(c == null) return false;
			if(	c.getType() == 1001 ||
				c.getType() == 1002 ||
				c.getType() == 1008)
			{
				ConceptRootNode node = (ConceptRootNode)projectTreeTableModel.getRoot();
				return node.getConcepts().contains(c);
			}
			
			return getTreeNodeForConcept(c) != null;
		} 
				
		/**
		 * Adds one TaskNode for a new task. A task that already has a node is skipped, and a
		 * parent without a node falls back to the root. The owning concept is the parent itself if
		 * its type is 1001, 1002 or 1008, or else the parent node's concept; for a parent that
		 * fell back to the root it stays null.
		 */
		public void insertNodeInto(Concept child, Concept parent) {
			LOG.debug("Current Thread = " + Thread.currentThread().getName());
			if(getTreeNodeForConcept(child) != null)
			{
				LOG.warn("Found duplicate tree node.");
				return;
			}
			
			Concept concept = null;
			AbstractNode parentNode = (AbstractNode)getTreeNodeForConcept(parent);
			if(parentNode == null)
			{
				parentNode = (AbstractNode)projectTreeTableModel.getRoot();
			}
			
			if(parent.getType() == 1001 ||
				parent.getType() == 1002 ||
				parent.getType() == 1008) {
				concept = parent;
			} else if(parentNode instanceof TaskNode) {
				concept = ((TaskNode)parentNode).getConcept();
			}
			
			TaskNode childNode = new TaskNode((Task)child);
			childNode.setConcept(concept);
			parentNode.add(childNode);
			// The index is read from the node's position after add, which appends.
			projectTreeTableModel.nodesWereInserted(parentNode, new int[] { parentNode.getIndex(childNode) });
		}
		
		/**
		 * When the child has no node, the parent's subtree is reloaded instead, so the table still
		 * follows the model. A missing parent or a negative index is only logged.
		 */
		public void removeNodeFrom(Concept child, Concept parent) {
			TreeNode parentNode = getTreeNodeForConcept(parent);
			TreeNode childNode = getTreeNodeForConcept(child);
			
			if(parentNode == null)
			{
				LOG.warn("The parent node node is null.");
				return;
			}
			if(childNode == null)
			{
				LOG.warn("The child node node is null.");
				reload(parent);
				return;
			}
			int index = ((AbstractNode)parentNode).getIndex(childNode);
			if(index < 0)
			{
				LOG.warn("The index of the child node is less then 0");
				return;
			}
			
			((AbstractNode)parentNode).remove(index);
			projectTreeTableModel.nodesWereRemoved(parentNode, new int[] { index }, null);
		}

		/**
		 * Fills the title pane white and draws nothing else.
		 */
		protected class TitleUI extends BasicPanelUI	
		{
			public void paint(Graphics g, JComponent c)
			{
				g.setColor(Color.WHITE);
				g.fillRect(0, 0, c.getWidth(), c.getHeight());
			}
		} 
		
		/**
		 * Shows three columns: Task (the tree column), Priority and Modified. Child lists come
		 * from the nodes' lazily built getChildren; any exception while reading them is printed
		 * and treated as no child or a count of 0.
		 */
		protected class ProjectTreeTableModel extends DefaultTreeTableModel
		{
			public ProjectTreeTableModel() {
				// The root starts with no concept list, so the table is empty until setConcept.
				setRoot(createConceptRootNode(null));
			}

			public Object getChild(Object parent, int index) {
				Object object = null;
				try {
					object = ((AbstractNode)parent).getChildren().get(index);
				} catch(Exception ex) { ex.printStackTrace(); }
				
				return object;
			}
			
			public int getChildCount(Object parent) {
				int count = 0;
				try {
					List children = ((AbstractNode)parent).getChildren();
					if(children != null) count = children.size();
				} catch(Exception ex) { ex.printStackTrace(); }
				
				return count;
			}
			
			public int getColumnCount() { return 3; }

			public Class getColumnClass(int column) {
				switch (column) {
					case 0:
						return hierarchicalColumnClass;
					case 1:
						return ConceptPropertyFormatter.ComparablePriorityLevel.class;
					case 2:
						return CustomDateFormat.class;
					case 3:
						return ConceptPropertyFormatter.ComparableStatus.class;
				}
				return Object.class;
			}

			public String getColumnName(int column) {
				switch(column) {
					case 0: return "Task";
					case 1: return "Priority";
					case 2: return "Modified";
					case 3: return "Status";
				}
				return "Column " + column;
			}

			/**
			 * The root node gives null, and so does an exception while formatting. The modified
			 * time is read as milliseconds into a Date for the date column.
			 */
			public Object getValueAt(Object node, int column) {
				if(node instanceof TaskNode == false) return null;
				
				Task task = ((TaskNode)node).getTask();
				try {
					switch(column) {
					case 0: return task.getTitle();
					case 1: return ConceptPropertyFormatter.createComparablePriorityLevel(task);
					case 2: return new CustomDateFormat(new Date(task.getModifiedDate()));
					case 3:	return ConceptPropertyFormatter.createComparableStatus(task);
					}
				} catch(Exception ex) { ex.printStackTrace(); return null; }
				
				return "";
			}

			/**
			 * Only the tree column is editable, and editing it sets the task's title.
			 */
			public boolean isCellEditable(Object node, int column) { return getColumnClass(column) == hierarchicalColumnClass; }

			public String toString() { return getRoot().toString(); }
			
			/**
			 * A concept in the root's list maps to the root itself, so all such concepts of one
			 * table share that node. Otherwise the tree is searched depth first by task equality.
			 * Example: with root tasks [A with child A1, B], a search for A1 tests A, recurses
			 * into [A1], finds it and stops before B.
			 */
			public TreeNode getTreeNodeForConcept(Concept concept)
			{
				ConceptRootNode root = (ConceptRootNode)getRoot();
				if(root.getConcepts().contains(concept)) {
					return root;
				}
				
				return getTreeNodeForConcept(root.getChildren(), concept);
			}
					
			public TreeNode getTreeNodeForConcept(List nodes, Concept concept)
			{
				TreeNode node = null;
				int size = nodes.size();
				for(int i = 0; i < size; i++)
				{
					TaskNode tNode = (TaskNode)nodes.get(i);
					if(tNode.getTask().equals(concept)) node = tNode;
					else if(tNode.isLeaf() == false) node = getTreeNodeForConcept(tNode.getChildren(), concept);
					if(node != null) break;
				}
				
				return node;
			}
		}

		/**
		 * Subclasses supply children through getChildren, which fills DefaultMutableTreeNode's
		 * protected children field on first use.
		 */
		protected abstract class AbstractNode extends DefaultMutableTreeNode
		{
			protected abstract List getChildren();
		}

		protected class ConceptRootNode extends AbstractNode
		{
			/**
			 * The list object is held, not copied; in the upper table it is TasksView's
			 * selected-projects list.
			 */
			private List concepts;
			
			public ConceptRootNode(Concept concept) {
				super();
				addConcept(concept);
			}

			public ConceptRootNode(List concepts) {
				super();
				this.concepts = concepts;
			}
			
			/**
			 * Setting or adding concepts drops the cached children, so the next getChildren
			 * rebuilds them.
			 */
			public void setConcepts(List concepts) {
				this.concepts = concepts;
				children = null;
			}
			
			public void addConcept(Concept concept) {
				if(concepts == null) {
					concepts = new ArrayList();
				}

				concepts.add(concept);
				children = null;
			}
					
			public boolean getAllowsChildren() {
				return (concepts != null && concepts.size() > 0);
			}
			
			/**
			 * Builds one TaskNode per top-level task of each concept, in list order, each tagged
			 * with its owning concept. Example: [P with tasks t1 and t2, Q with t3] gives t1 and
			 * t2 owned by P and t3 owned by Q. With a null concept list it returns null.
			 */
			protected List getChildren() {
				if(children == null && concepts != null) {
					children = new Vector();
					int numOfProjects = concepts.size();
					for(int j = 0; j < numOfProjects; j++) {
						Concept concept = (Concept)concepts.get(j);
						int size = concept.getTasks().size();
						for(int i = 0; i < size; i++) {
							TaskNode node = new TaskNode((Task)concept.getTasks().get(i));
							node.setParent(this);
							node.setConcept(concept);
							children.add(node);
						}
					}
				}
				
				return children;
			}
			
			public List getConcepts() { return concepts; }

			public boolean isLeaf() { return !getAllowsChildren(); }
			
			public String toString() { return "Root Concepts"; }
		}

		/**
		 * Node for one task. Its owning concept is the concept it was listed under, and its
		 * subtask nodes inherit that concept.
		 */
		protected class TaskNode extends AbstractNode
		{
			private Task task;
			private Concept concept;
			
			public TaskNode(Task task) {
				super();
				this.task = task;
			}
			
			public boolean getAllowsChildren() { return task.getTasks().size() > 0; }
			
			/**
			 * Built from the task's subtasks on first use; later changes to the task show only
			 * after a reload or an explicit insert or remove.
			 */
			protected List getChildren() {
				if(children == null) {
					children = new Vector();
					int size = task.getTasks().size();
					for(int i = 0; i < size; i++) {
						Task t = (Task)task.getTasks().get(i);
						TaskNode node = new TaskNode(t);
						node.setParent(this);
						node.setConcept(this.concept);					
						children.add(node);
					}
				}
				
				return children;
			}
			
			/**
			 * Sets the parent field directly, unlike add, so the node is linked without being
			 * taken out of any earlier parent's children.
			 */
			public void setParent(AbstractNode node) { this.parent = node; }
			
			public void setConcept(Concept concept) { this.concept = concept; }
			
			public Concept getConcept() { return concept; }
			
			public Task getTask() { return task; }
			
			public boolean isTaskARoot() { return this.getParent() instanceof ConceptRootNode; }
			
			/**
			 * Returns the view-wide controller pointed at this node's task, so the result belongs
			 * to this task only until another node calls this method.
			 */
			public TaskController getTaskController() {
				if (taskController == null){
					taskController = new TaskController(controller);
				}
				taskController.setConcept(task);
				return taskController;
			}

			public boolean isOwner() {
				return getTaskController().isOwner();
			}
			
			public boolean isPublic(){
				return task.isPublic();	
			}
			
			public boolean isShared() {
				return task.getAcl().hasEntry(concept.getID());
			}
			
			/**
			 * Sharing needs ownership, a top-level row and no ACL entry yet for the owning
			 * concept's ID; deleting needs ownership and no such entry.
			 */
			public boolean canShare() {
				return  (getTaskController().isOwner() &&
						isTaskARoot() && !task.getAcl().hasEntry(concept.getID()));
			}
			
			public boolean canDelete() {
				return (getTaskController().isOwner() && !task.getAcl().hasEntry(concept.getID()));
			}
							
			public boolean isLeaf() { return !getAllowsChildren(); }
			
			public String toString() { return task.getTitle(); }
		}
		
		protected class ViewTreeTableCellRenderer extends TreeTableCellRenderer {
			
			public ViewTreeTableCellRenderer(TreeTableModel model) {
				super(model);
				setCellRenderer(new ViewTableTreeCellRenderer());
				setUI(new TreeUI());
			}
			
			protected class TreeUI extends KBasicTreeUI
			{
				/**
				 * A selected row in an unfocused table is filled with the table's selection
				 * background, which the focus listener has set to the no-focus colour. Otherwise
				 * the alternating-row painter is used when that flag is set, or for a selected
				 * row.
				 */
				protected void paintRowBackground(Graphics g, JTree tree, Rectangle rowBounds, int row) {
					if(tree.isRowSelected(row) && !getTreeTable().hasFocus()) {
						g.setColor(getTreeTable().getSelectionBackground());
						g.fillRect(rowBounds.x, rowBounds.y, rowBounds.width, rowBounds.height);
					} else if(paintAlternatingRowColor) {
						KUtilities.paintAlternatingRowBackgroundColor(g, 0, rowBounds.y, rowBounds.width,
												rowBounds.height, row, tree.isRowSelected(row));					
					} else if (tree.isRowSelected(row)){
						KUtilities.paintAlternatingRowBackgroundColor(g, 0, rowBounds.y, rowBounds.width,
							rowBounds.height, row, tree.isRowSelected(row));					
					}
				}
				
			}

		}
		protected Icon sharedIncompleteOffIcon = Resources.getInstance().getIconResource("fileshareincompleteoff.png");
		protected Icon sharedOffIcon = Resources.getInstance().getIconResource("fileshareoff.png");

		protected class ViewTableTreeCellRenderer extends KDefaultTreeCellRenderer
		{
			final Icon documentIcon = new KFileIcon();
			Dimension rowSize = new Dimension();
			Font font = getFont();
			Font cvFont = new Font(getFont().getName(), Font.BOLD | Font.ITALIC, getFont().getSize()); 
						
			public ViewTableTreeCellRenderer()
			{
			}
			
			/**
			 * The icon is cleared for every row and then set only for top-level tasks shared with
			 * their concept, with one icon for a complete share and another for an incomplete one.
			 */
			public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded, boolean leaf, int row, boolean hasFocus) {
				super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);

				setIcon(null);
				if(value instanceof TaskNode) {
					TaskNode node = ((TaskNode)value);
					if(node.isTaskARoot() && node.getTaskController().isSharedWith(node.getConcept())) {
						if(node.getTaskController().isShareComplete(node.getConcept())) {
							setIcon(sharedOffIcon);
						} else {
							setIcon(sharedIncompleteOffIcon);
						}
					}
				}
				if(sel) {
					setBackground(getTreeTable().getSelectionBackground());
				} 
				
				return this;
			}
		}

		protected class ViewTableTreeCellEditor extends DefaultCellEditor
		{
			private final JTree tree;
			private TaskController taskController;
			
			/**
			 * Editing starts on a double-click.
			 */
			public ViewTableTreeCellEditor(JTree tree) {
				super(new TreeTableTextField());
				setClickCountToStart(2);
				
				if (tree == null) {
					throw new IllegalArgumentException("null tree");
				}
				this.tree = tree;
				getComponent().addFocusListener(new FocusAdapter() {
					public void focusLost(FocusEvent e) {
						System.out.println("TEXT EDITOR LOST FOCUS");
						// Resolves to TreeTableView.stopEditing, so losing focus commits the edit
						// and saves the title.
						stopEditing();
					}
				});
			}
							
			/** 
			 * Returns the component for editing, indented to the tree row.
			 * @param table - the JTable that is asking for the editor
			 * @param value - the value of the cell to be edited
			 * @param isSelected - true if the cell is to be rendered with the selection highlighted; otherwise false 
			 * @param row - the row index of the cell being edited
			 * @param column - the column index of the cell being edited
			 */
			public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column)
			{
				// Both offsets are set to the row's x position, the tree indent, so
				// TreeTableTextField.reshape moves the field right past the indent and trims its
				// width by the same amount.
				Component component = super.getTableCellEditorComponent(table, value, isSelected, row, column);
				
				Rectangle bounds = tree.getRowBounds(row);
				int offset = bounds.x;				
				TreeTableTextField editor = (TreeTableTextField) getComponent();
				editor.leftOffset = offset;
				editor.rightOffset = offset;
				editor.selectAll();
				return component;
			}
			/**
			 * Returns true if the event is null or a MouseEvent with at least clickCountToStart clicks.
			 * @param e - the event that may start editing
			 */
			public boolean isCellEditable(EventObject e) {
				if(e == null) {
					return true;
				}
				if(e instanceof MouseEvent) {
					return (((MouseEvent)e).getClickCount() >= clickCountToStart);
				}
				
				// Key events never start editing, so typing on a selected row does not open the
				// editor.
				return false;
			}
			
			/** 
			 * Saves the edited title on the task, then stops editing.
			 */
			public boolean stopCellEditing() {
				// The row comes from the table's realEditingRow, and the title is saved before
				// super.stopCellEditing ends the edit. If the path or node is missing, the failure
				// is only printed to standard output and editing still ends.
				int editingRow = getTreeTable().realEditingRow();
				TreePath path = getTreeTable().getPathForRow(editingRow);
						
				if(path != null) {
					if(taskController == null) {
						taskController = new TaskController(controller);
					}
					
					TaskNode node = (TaskNode)path.getLastPathComponent();
					if(node != null) {
						taskController.setConcept(node.getTask());
						taskController.setTitle(getCellEditorValue().toString());
					} else {
						System.out.println("--> TASK STOP EDITING [row=" + editingRow + "] falied to save value because the last component in the " +
														"tree path was null.");
					}
				} else {
					System.out.println("--> TASK STOP EDITING [row=" + editingRow + "] falied to save value because the path was null.");
				}
				return super.stopCellEditing();
			} 
		}
		
		/**
		 * Mirrors changes in the shared header's column model into this table's column model, by
		 * index.
		 */
		protected class TableColumnModelProxy implements TableColumnModelListener
		{
			public void columnAdded(TableColumnModelEvent e) {
				getTreeTable().getColumnModel().addColumn(getTreeTable().getColumnModel().getColumn(e.getFromIndex()));
			}
			
			public void columnSelectionChanged(ListSelectionEvent e) { }

			public void columnRemoved(TableColumnModelEvent e) {
				getTreeTable().getColumnModel().removeColumn(getTreeTable().getColumnModel().getColumn(e.getFromIndex()));
			}
			
			public void columnMoved(TableColumnModelEvent e) {
				getTreeTable().getColumnModel().moveColumn(e.getFromIndex(), e.getToIndex());
			}
			
			/**
			 * Copies each column width by position. Example: header widths 150, 60 and 90 give
			 * this table's columns the same 150, 60 and 90. An index this table lacks throws, and
			 * the exception is printed and skipped.
			 */
			public void columnMarginChanged(ChangeEvent e) {
				TableColumnModel model = (TableColumnModel)e.getSource();
				int size = model.getColumnCount();
				for(int i = 0; i < size; i++)
				{
					TableColumn column = model.getColumn(i);
					try
					{
						TableColumn correspondingColumn = getTreeTable().getColumnModel().getColumn(i);
						correspondingColumn.setWidth(column.getWidth());
					}
					catch(Exception x) { x.printStackTrace(); }
				}
			}
		}
					
		protected class TreeTableTreeMouseListener extends MouseInputAdapter
		{
			/**
			 * Row of the previous press, or -1 after a press outside any row; a double-click opens
			 * the info panel only if both presses hit the same row.
			 */
			int clickedRow = -1;
			JPopupMenu popupMenu;
			private ShowInfoAction showInfoAction;
			private ShareWithMenu shareWithMenu;
		
			/**
			 * Each press on a row selects its task for the inspector and the share action. A
			 * right-click focuses the table and opens the context menu for that row.
			 */
			public void mousePressed(MouseEvent e)
			{
				int selRow = getTreeTable().rowAtPoint(e.getPoint());
				TreePath selPath = getTreeTable().getPathForRow(selRow);

				if(selRow != -1)
				{
					Object lastPathComponent = selPath.getLastPathComponent();
					TaskNode taskNode = (TaskNode)lastPathComponent;
					Task selected = taskNode.getTask();
					
					fireSelectedPropertyChange(selected);

					shareAction.setTaskNode(taskNode);
	
					if(Utilities.isRightClick(e))
					{
						treeTable.grabFocus();
						buildContextMenu(taskNode);
						showContextMenu((Component) e.getSource(), e.getPoint().x, e.getPoint().y);
					}
					else if(e.getClickCount() == 2 && clickedRow == selRow)
					{
						if( showInfoAction == null )
							showInfoAction = new ShowInfoAction(inspectorWindowController);

						showInfoAction.actionPerformed(null);
					}
				}

				clickedRow = selRow;
			}

			/**
			 * Each drag motion asks the table's transfer handler to export the selection as a
			 * copy.
			 */
			public void mouseDragged(MouseEvent e)
			{
				KTreeTable treeTable = (KTreeTable)e.getSource();
				TransferHandler taskTransferHandler = treeTable.getTransferHandler();
				taskTransferHandler.exportAsDrag(treeTable, e, TransferHandler.COPY);
			}
			
			/**
			 * The menu and its actions are created on first use and reused; the menu is emptied
			 * and refilled each time so its items match the pressed node.
			 */
			public void buildContextMenu( TaskNode node )
			{
				if( popupMenu == null )
					popupMenu = new JPopupMenu();
				if(shareAction == null)
					shareAction = new ShareAction();
				if( showInfoAction == null )
					showInfoAction = new ShowInfoAction(inspectorWindowController);
				if( shareWithMenu == null )
					shareWithMenu = new ShareWithMenu();
					
				shareAction.setTaskNode(node);
				shareWithMenu.setTaskNode(node);
				
				popupMenu.removeAll();
				popupMenu.add(shareAction);
				popupMenu.add(shareWithMenu);
				popupMenu.add(showInfoAction);
			}
			
			public void showContextMenu(Component parent, int x, int y)
			{
				popupMenu.show(parent, x, y);
			}
			
			class ShowInfoAction extends AbstractAction
			{
				InspectorWindowController iwc;
				
				public ShowInfoAction(InspectorWindowController iwc)
				{
					super("Show info");
					this.iwc = iwc;
				}
				
				public void actionPerformed(ActionEvent e)
				{
					iwc.showInspectorPanel(0);
				}					
			}
			
			class ShareWithMenu extends JMenu
			{
				private TaskNode node;
				
				public ShareWithMenu()
				{
					super("Share with...");
				}
				
				public void setTaskNode(TaskNode node)
				{
					this.node = node;
					setEnabled();
				}
				
				/**
				 * Enabled only when the node can be shared, is already shared with its concept and
				 * that share is incomplete; the submenu then lists one entry per user still
				 * missing.
				 */
				public void setEnabled()
				{
					setEnabled(false);
					if( node.canShare() && node.getTaskController().isSharedWith(node.getConcept()) && !node.getTaskController().isShareComplete(node.getConcept()) )
					{
						List unsharedUsers = node.getTaskController().getMissingUsers(node.getConcept());
						buildMenuList(unsharedUsers);
						setEnabled(true);
					}
				}
				
				public void buildMenuList(List unsharedUsers)
				{
					removeAll();
					for (int i = 0; i < unsharedUsers.size(); i++) {
						AclEntry aclEntry = (AclEntry) unsharedUsers.get(i);
						add(new ShareWithAction(node, aclEntry));
					}
				}
			}	
						
			class ShareWithAction extends AbstractAction
			{
				private AclEntry aclEntry;
				private TaskNode node;
				
				public ShareWithAction(TaskNode node, AclEntry aclEntry)
				{
					super(aclEntry.getPrincipal().getName());
					this.node = node;
					this.aclEntry = aclEntry;
				}
				
				/**
				 * Adds the entry's user to the task with the entry's permissions.
				 */
				public void actionPerformed(ActionEvent e)
				{
					AclUser aclUser = (AclUser) aclEntry.getPrincipal();
					node.getTaskController().addUser(aclUser.getUser(), aclEntry.getPermissions(), false, false);
				}					
			}
							
		}
		
		protected class StatusCellRenderer extends KDefaultTableCellRenderer
		{
			public final ImageIcon doubleArrowOn = Resources.getInstance().getIconResource("doublearrowon.png");
			
			public StatusCellRenderer()
			{
				setIcon(doubleArrowOn);
				setHorizontalTextPosition(JLabel.LEFT);
			}
		}

		protected class StatusCellEditor extends AbstractCellEditor implements TableCellEditor, ActionListener
		{
			private final JButton button = new JButton();
			private TaskController taskController;
			
			public StatusCellEditor(KDefaultTableCellRenderer renderer, String actionCmd)
			{
				button.setFont(renderer.getFont());
				button.setBorder(renderer.getBorder());
				button.putClientProperty("Button.plainButton", "true");
				button.putClientProperty("Button.useBackground", "true");
				button.addActionListener(this);
				button.setActionCommand(actionCmd);
				button.setFocusable(false);		
				button.setHorizontalAlignment(renderer.getHorizontalAlignment());
				button.setIcon(renderer.getIcon());
				button.setHorizontalTextPosition(renderer.getHorizontalTextPosition());
				button.setBackground(KColor.TABLE_ROW_SELECTED_COLOR);
			}

			public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
				button.setText(value.toString());
				return button;
			}

			public Object getCellEditorValue() {
				Concept concept;
				
				if(taskController != null)
				{
					concept = taskController.getConceptModel().getConcept();
					if(button.getActionCommand().equals("completed"))
					{
						return ConceptPropertyFormatter.getFormattedStatus(concept);
					}
					else
					{
						return ConceptPropertyFormatter.getFormattedPriorityLevel(concept);
					}
				}
				
				return button.getText();
			}

			public boolean isCellEditable(EventObject e) {
				if(e instanceof MouseEvent) {
					return (((MouseEvent)e).getClickCount() == 1);
				} else {
					return false;
				}
			}

			/**
			 * Shows the popup menu for the task in the edited row.
			 * @param e Action event carrying the action command.
			 */
			public void actionPerformed(ActionEvent e) {
				if(taskController == null)
				{
					taskController = new TaskController(controller);
				}
				int editingRow = getTreeTable().realEditingRow();
				TreePath  path = getTreeTable().getPathForRow(editingRow);
				TaskNode node = (TaskNode)path.getLastPathComponent();
				if(node != null) {
					taskController.setConcept(node.getTask());
					MenuItems.showPopupMenu(MenuItems.getPopupMenu(e.getActionCommand(), taskController), button);
				}
			}
		}
		
		/**
		 * Enables Delete only when at least one row is selected and every selected row's task may
		 * be deleted; a single refused row disables it, and an empty selection leaves it disabled.
		 */
		protected class TreeTableSelectionListener implements ListSelectionListener {
			
			public void valueChanged(ListSelectionEvent e) {
				if(e.getValueIsAdjusting() == false) {
	            	ListSelectionModel lsm = (ListSelectionModel)e.getSource();
	            	boolean isEmpty = lsm.isSelectionEmpty();
	               	int[] selectedRow = getTreeTable().getSelectedRows();
					boolean canDelete=false;
	            	for (int i=0;i < selectedRow.length;i++){
						TreePath path = getTreeTable().getPathForRow(selectedRow[i]);
						Object lastPathComponent = path.getLastPathComponent();
						TaskNode taskNode = (TaskNode)lastPathComponent;

						if(!taskNode.canDelete()){
							canDelete = false;
							break;
						}
						else	
							canDelete = true;
	            	}
					deleteAction.setEnabled(canDelete);
				}
			}
		}	
	}
	
	/**
	 * Text field used as the title editor; the cell editor sets its offsets for each edit.
	 */
	static class TreeTableTextField extends JTextField
	{
		protected int leftOffset;
		protected int rightOffset;

		public TreeTableTextField()
		{
			setUI(new BasicTextFieldUI());
			setBorder(BorderFactory.createMatteBorder(1, 1, 1, 1, KColor.TABLE_ROW_SELECTED_COLOR));
			setFont(new Font(getFont().getName(), getFont().getStyle(), 11));
		}
	
		/**
		 * Moves the field right by leftOffset minus the left inset and narrows it by rightOffset
		 * minus the right inset. Example: an offset of 32 with insets of 1 moves x by 31 and cuts
		 * the width by 31, so the field starts at the row's indent and still ends at the cell's
		 * right edge.
		 */
		public void reshape(int x, int y, int width, int height)
		{
			int newLeftOffset = leftOffset - getInsets().left;
			int newRightOffset = rightOffset - getInsets().right;
			super.reshape(x + newLeftOffset, y, width - newRightOffset, height);
		}
	}
	
	/**
	 * SelectProxy holds back the selection of a concept's node until loading
	 * has finished, then selects it in whichever task view contains it.
	 */
	protected class SelectProxy
	{
		/**
		 * Latest concept requested while disabled; a later request replaces it.
		 */
		protected Concept concept;
		protected boolean enabled;

		/**
		 * While disabled, the concept is only stored. Once enabled, the upper table is searched
		 * first, and the first table with a node selects it; the pending concept is then cleared
		 * even when neither table has it.
		 */
		public void select(Concept concept) {
			if(enabled == false) {
				this.concept = concept;
			} else {
				TreeNode node = selectedProjectTasksView.getTreeTableModel().getTreeNodeForConcept(concept);
				System.out.println("ABSTRACT NODE VALUE = " + node);
				if(node != null)
				{
					TreeNode[] nodes = selectedProjectTasksView.getTreeTableModel().getPathToRoot(node);
					System.out.println("TREE NODES = " + nodes);
					selectNode(selectedProjectTasksView, nodes);
				}
				else
				{
					node = unselectedProjectTasksView.getTreeTableModel().getTreeNodeForConcept(concept);
					System.out.println("ABSTRACT NODE VALUE = " + node);
					if(node != null)
					{
						TreeNode[] nodes = unselectedProjectTasksView.getTreeTableModel().getPathToRoot(node);
						System.out.println("TREE NODES = " + nodes);
						selectNode(unselectedProjectTasksView, nodes);
					}
				}
				this.concept = null;
			}
		}
		
		public void select() {
			if(concept != null) {
				select(concept);
			}
		}
		
		/**
		 * In this class only loadFinished enables the proxy, and nothing here disables it again.
		 */
		public void setEnabled(boolean enabled) {
			this.enabled = enabled;
		}

		/**
		 * Expands the path the same way as startEditing, then focuses the table, selects the row
		 * and scrolls a point below it into view.
		 */
		protected void selectNode(TreeTableView treeTableView, TreeNode[] nodes)
		{
			KTreeTable treeTable = treeTableView.getTreeTable();
			if(treeTable != null && nodes != null)
			{
				TreePath path = null; 
				for(int i=0; i<nodes.length; i++){
					if(path == null) {
						path = new TreePath(nodes[i]);
					} else {
						path = path.pathByAddingChild(nodes[i]);
					}
					if(i>0) {
						int row = treeTable.getRowForPath(path);
						treeTable.expandRow(row);
					}
				}
				
				int row = treeTable.getRowForPath(path);
				treeTable.grabFocus();
				treeTableView.setSelectedRow(row);

				Rectangle bounds = treeTable.getTree().getRowBounds(row);
				bounds.y += bounds.height + treeTableView.getTitlePaneSize().height * 2;
				bounds.width = 0;
				bounds.height = 0;
				scrollRectToVisible(bounds);

				
			}
		}
	}

	/**
	 * Shared by both tables and the context menu; setTaskNode must run before actionPerformed,
	 * since it supplies the node.
	 */
	private ShareAction shareAction = new ShareAction();
	
	class ShareAction extends AbstractAction
	{
		private TreeTableView.TaskNode node;
		private boolean shareWithTeam;
		
		public ShareAction()
		{
			super("Share with project team");
		}	
		
		/**
		 * Non-owners get a disabled action. Owners get an enabled one that shares the task tree
		 * with the project team when canShare holds, or else carries the "Make this private"
		 * label. The canShare and isShared values are stored as string properties for listeners.
		 */
		public void setTaskNode(TreeTableView.TaskNode node)
		{
			this.node = node;
			if(node.isOwner() == false)
			{
				putValue("Name", "Share with project team");
				putValue("canShare", "false");
				shareWithTeam = false;
				setEnabled(false);
			}
			else
			{
				setEnabled(true);
				putValue("canShare", "true");
				if(node.canShare())
				{
					putValue("Name", "Share with project team");
					putValue("isShared", "false");
					shareWithTeam = true;
				}
				else
				{
					putValue("Name", "Make this private");
					putValue("isShared", "true");
					shareWithTeam = false;
				}
			}
		}
		
		/**
		 * Sharing goes through the node's controller against its owning concept; the other branch
		 * only shows a message dialog and fires an isShared change.
		 */
		public void actionPerformed(ActionEvent e)
		{
			if(shareWithTeam) 
			{
				System.out.println("Share Task Tree [project=" + node.getConcept().getTitle() + "]");
				node.getTaskController().shareWith(node.getConcept());
			}
			else
			{
				JOptionPane.showMessageDialog(null,
						   "UnShare (Make Private) with project team not support at this time.",
			               "",
			               JOptionPane.PLAIN_MESSAGE, Resources.getInstance().getIconResource("caltavel.gif"));
				firePropertyChange("isShared", null, "true");
			}
		}
	}
}
