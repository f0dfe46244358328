/*
 * Shows a project's tasks in two stacked trees. The upper tree holds the tasks of the projects
 * picked on the canvas, and the lower tree holds those of the page's other projects. Canvas
 * selection events and model update events both end in updateView, which replaces each tree's root
 * with a node built from a list of projects; task nodes below that root are created from the task
 * hierarchy only when the tree asks for them. A controller must be set before anything else,
 * because the model, the page project and every task edit are reached through it. Adding, editing
 * and deleting go through task and project controllers, and the Delete key acts on whichever tree
 * has focus. Requests to select a task that arrive before the canvas has loaded are held by a
 * proxy and replayed once loading finishes.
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
import com.caltavel.ui.swing.KUtilities;
import com.caltavel.ui.treetable.TreeTableCellRenderer;
import com.caltavel.ui.treetable.TreeTableModel;
import com.caltavel.ui.util.Resources;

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
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Enumeration;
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
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.ListSelectionModel;
import javax.swing.Scrollable;
import javax.swing.SwingConstants;
import javax.swing.TransferHandler;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.MouseInputAdapter;
import javax.swing.event.TableColumnModelEvent;
import javax.swing.event.TableColumnModelListener;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.event.TreeWillExpandListener;
import javax.swing.plaf.LabelUI;
import javax.swing.plaf.basic.BasicPanelUI;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellEditor;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

import org.apache.log4j.Logger;

/**
 * Implements View so a controller can be attached, Observer to receive model updates, the two
 * canvas listeners to follow loading and selection, and Scrollable so an enclosing scroll pane
 * sizes it to its width.
 */
public class TasksViewAlternate extends JPanel implements View, Observer, CanvasLoadListener, ConceptSelectionListener, Scrollable {
    /**
     * Shared logger; the load and update handlers write debug markers to it.
     */
    private static transient Logger LOG = Logger.getLogger(TasksViewAlternate.class.getName());

    private static final List EMPTY_LIST = new ArrayList(0);

    /**
     * Projects whose tasks the upper tree shows. The same list object is cleared and refilled in
     * place by selectionChanged and loadDefaultView, and is handed to updateView, the upper tree's
     * root node and the canvasSelectionChanged event, so every holder sees later changes to it.
     */
    private List SELECTED_PROJECTS_LIST = new ArrayList();

    /**
     * Controller given to setController; its model supplies the page project, and the task,
     * project and delete controllers are built from it.
     */
    private ProjectController controller;

    /**
     * Created on first use by setControllersConcept and reused for every later top-level add; this
     * view observes its model from then on.
     */
    private ProjectController selectedProjectController;

    /**
     * Upper tree, rooted at a node over SELECTED_PROJECTS_LIST.
     */
    private TreeTableView selectedProjectTasksView;

    /**
     * Lower tree, rooted at a node over the page project and its child projects, minus those shown
     * above; drawn on a grey background.
     */
    private TreeTableView unselectedProjectTasksView;

    private FileInputDialog fileInputDialog;

    private InspectorGroup inspectorGroup;

    /**
     * Selection group consulted by the add action and canAdd, and cleared by updateView and by a
     * click on either title.
     */
    private ListSelectionGroup listSelectionGroup;

    /**
     * Holds back select requests until loadFinished enables it.
     */
    private SelectProxy selectProxy = new SelectProxy();

    private Concept addedTask;

    /**
     * One listener instance serves both trees; it finds its target by focus, not by the event's
     * source.
     */
    private TableDeleteKeyListener tableDeleteKeyListener;

    /**
     * Builds the two views top to bottom and gives each tree its own transfer handler bound to
     * that view, so a drag exports the tasks selected in the tree where it starts.
     */
    public TasksViewAlternate() {
        setLayout(new VerticalFlowLayout());

        selectedProjectTasksView = new TreeTableView("Selected Idea");

        selectedProjectTasksView.getTreeTable().setTransferHandler(new TaskViewTransferHandler(selectedProjectTasksView));

        add(selectedProjectTasksView);

        unselectedProjectTasksView = new TreeTableView("Rest of Page", getTableHeader());
        // The overridden setBackground also passes this grey to the title label.
        unselectedProjectTasksView.setBackground(new Color(153, 153, 153));

        unselectedProjectTasksView.getTreeTable().setTransferHandler(new TaskViewTransferHandler(unselectedProjectTasksView));

        add(unselectedProjectTasksView);

        listSelectionGroup = new ListSelectionGroup();

        tableDeleteKeyListener = new TableDeleteKeyListener();
        selectedProjectTasksView.getTreeTable().addKeyListener(tableDeleteKeyListener);
        unselectedProjectTasksView.getTreeTable().addKeyListener(tableDeleteKeyListener);
    }

    protected class TableDeleteKeyListener extends KeyAdapter {
        /**
         * Delete and Backspace both remove the selected tasks of the focused tree. The isEditing
         * check keeps these keys inside the text field while a description is being edited. The
         * lower tree is tested first, and nothing happens when neither tree has focus.
         */
        public void keyPressed(KeyEvent e) {
            if ((e.getKeyCode() == KeyEvent.VK_DELETE) || (e.getKeyCode() == KeyEvent.VK_BACK_SPACE)) {
                if ((unselectedProjectTasksView.getTreeTable().hasFocus()) && (!unselectedProjectTasksView.getTreeTable().isEditing())) {
                    unselectedProjectTasksView.deleteSelected();
                } else if ((selectedProjectTasksView.getTreeTable().hasFocus()) && (!selectedProjectTasksView.getTreeTable().isEditing())) {
                    selectedProjectTasksView.deleteSelected();
                }
            }
        }
    };

    /**
     * Forwards to the controller, so setController must have been called first.
     */
    public void setModel(Model model) {
        controller.setModel(model);
    }

    public Model getModel() {
        // Null until a controller is set; loadDefaultView and updateView cast this result to
        // ProjectModel.
        if (controller == null) return null;
        return controller.getModel();
    }

    /**
     * The observer is removed from the old model before the field is replaced, because getModel
     * reads the field. A null controller detaches this view and leaves the trees as they are,
     * while a non-null one triggers loadDefaultView, so the upper tree shows the whole page
     * project.
     */
    public void setController(Controller controller) {
        Controller old = this.controller;
        LOG.debug("Set Task controller");

        if (this.controller != null) getModel().removeObserver(this);
        this.controller = (ProjectController) controller;
        if (this.controller != null) {
            getModel().addObserver(this);
            loadDefaultView();
        }
        // Fires with the previous controller as old value and the argument as new value.
        firePropertyChange("controller", old, controller);
    }

    public Controller getController() {
        return controller;
    }

    /**
     * Built once, on the first call after a controller exists, and returned unchanged afterwards;
     * later changes reach the inspector only through the "selected" events fired when a row is
     * pressed.
     */
    public InspectorGroup getInspectorGroup() {
        if (inspectorGroup == null && controller != null) {
            inspectorGroup = new InspectorGroup();
            TaskController taskController = new TaskController(controller);
            try {
                List selTasks = null;
                // The task shown at creation is the last selected task of whichever tree has
                // focus. Any exception raised here is caught and printed, so the inspector is
                // still created, just without a concept.
                if (selectedProjectTasksView.getTreeTable().hasFocus()) {
                    selTasks = selectedProjectTasksView.getSelectedTasks();
                } else if (unselectedProjectTasksView.getTreeTable().hasFocus()) {
                    selTasks = unselectedProjectTasksView.getSelectedTasks();
                }

                if (!selTasks.isEmpty()) {
                    Task task = (Task) selTasks.get(selTasks.size() - 1);
                    taskController.setConcept(task);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            ConceptInfoInspector conceptInfoInspector = new ConceptInfoInspector(taskController);
            // The inspector listens for "selected", which fireSelectedPropertyChange sends when a
            // task row is pressed.
            addPropertyChangeListener("selected", conceptInfoInspector);
            inspectorGroup.add(conceptInfoInspector);
        }
        return inspectorGroup;
    }

    protected void fireSelectedPropertyChange(Object newValue) {
        // The old value is null, so an event is delivered for every non-null task, even when the
        // same task is pressed twice.
        firePropertyChange("selected", null, newValue);
    }

    /**
     * @see com.caltavel.event.CanvasLoadListener#loadStarted(com.caltavel.event.CanvasLoadEvent)
     */
    public void loadStarted(CanvasLoadEvent e) {
        LOG.debug("------- TASK VIEW LOAD STARTED -------");
    }

    /**
     * @see com.caltavel.event.CanvasLoadListener#loading(com.caltavel.event.CanvasLoadEvent)
     */
    public void loading(CanvasLoadEvent e) {
    }

    /**
     * @see com.caltavel.event.CanvasLoadListener#loadFinished(com.caltavel.event.CanvasLoadEvent)
     */
    public void loadFinished(CanvasLoadEvent e) {
        LOG.debug("------- TASK VIEW LOAD FINSIHED -------");
        // Enabling must come before select(): select() replays the concept stored while the proxy
        // was disabled, and a still-disabled proxy would only store it again. The replay clears
        // the stored concept.
        selectProxy.setEnabled(true);
        selectProxy.select();
    }

    /**
     * @see com.caltavel.ui.event.ConceptSelectionListener#selectionChanged(com.caltavel.ui.event.ConceptSelectionEvent)
     */
    public void selectionChanged(ConceptSelectionEvent e) {
        // Intermediate events sent while the selection is still being adjusted are ignored.
        if (!e.isValueAdjusting()) {
            // Selected concepts are read through the selection model's relationship filter.
            List selectedProjects = e.getSelectionModel().getSelected(e.getSelectionModel().getRelationshipSelectionFilter());
            System.out.println("----- TasksViewAlternate Selection Listener -----");

            int size = selectedProjects.size();
            // Zero or one selected concept gives the singular title; two or more give the plural.
            if (size <= 1) {
                selectedProjectTasksView.setTitle("Selected Idea");
            } else {
                selectedProjectTasksView.setTitle("Selected Ideas");
            }

            // A null exclude list keeps every concept of an accepted type, with Child references
            // unwrapped.
            List projects = getChildProjects(selectedProjects, null);

            // The list is refilled in place rather than replaced, because the upper tree's root
            // and earlier event receivers hold this list object.
            SELECTED_PROJECTS_LIST.clear();
            SELECTED_PROJECTS_LIST.addAll(projects);

            updateView(SELECTED_PROJECTS_LIST);

            // The old value is null, so receivers are notified even when the selection list did
            // not change.
            firePropertyChange("canvasSelectionChanged", null, SELECTED_PROJECTS_LIST);

        }
    }

    /**
     * Casts every event to ConceptUpdateEvent, so the model must send only that type to this
     * observer. The event type picks the reaction: 105, 205 and 302 rebuild both trees from the
     * current selection, 901 resets to the page project, and 807 passes the concept to the select
     * proxy. Any other type is ignored.
     */
    public void update(ModelUpdateEvent e) {
        LOG.debug("------- TASK VIEW MODEL UPDATE EVENT -------");

        ConceptUpdateEvent event = (ConceptUpdateEvent) e;

        Concept concept = event.getConcept();

        switch (e.getType()) {
            case 105: {
                LOG.debug("------- TASK VIEW ADD_TASK -------");
                // Records the event's concept, then rebuilds both trees so a node exists for it.
                addedTask = concept;

                updateView(SELECTED_PROJECTS_LIST);
                break;
            }
            case 205: {
                LOG.debug("------- TASK VIEW REMOVE_TASK -------");
                updateView(SELECTED_PROJECTS_LIST);
                break;
            }
            case 302: {
                LOG.debug("------- TASK VIEW CHANGE_TASK -------");
                updateView(SELECTED_PROJECTS_LIST);
                break;
            }
            case 901: {
                LOG.debug("------- TASK VIEW LOAD_PROJECT -------");
                loadDefaultView();
                break;
            }
            case 807: {
                LOG.debug("-----> TASK SELECT PROJECT <-----");
                // Before loadFinished this only stores the concept; afterwards it expands to,
                // selects and reveals the matching node.
                selectProxy.select(concept);
                break;
            }
        }
    }

    /**
     * Resets the upper tree to show only the model's page project, dropping any canvas selection;
     * the model must be a ProjectModel.
     */
    protected void loadDefaultView() {
        Project project = ((ProjectModel) getModel()).getProject();
        SELECTED_PROJECTS_LIST.clear();
        SELECTED_PROJECTS_LIST.add(project);
        updateView(SELECTED_PROJECTS_LIST);
    }

    public void updateView(List selectedProjects) {
        // Both roots are replaced on every call, so expansion and selection start fresh in both
        // trees, and the group's selection is cleared to match.
        getListSelectionGroup().clearSelection();

        selectedProjectTasksView.setProject(selectedProjects);

        Project parent = ((ProjectModel) getModel()).getProject();
        // The page's child list is copied, so appending the page project itself leaves the model's
        // list untouched; the page project then appears in the lower tree unless it is itself
        // selected.
        List children = new ArrayList(parent.getChildren().getConcepts());
        children.add(parent);

        unselectedProjectTasksView.setProject(getChildProjects(children, selectedProjects));
    }

    /**
     * Keeps the concepts of type 1001 or 1008 in their original order, duplicates included. An
     * entry of type 1004 is cast to Child and tested against selectedProjects as the wrapper
     * itself, while its target concept is what gets type-checked and added; other entries are
     * tested and added directly. For example, entries [X of type 1001, Y of type 1008, Z of
     * another type] with selectedProjects [X] give [Y].
     */
    protected List getChildProjects(List children, List selectedProjects) {
        int size = children.size();

        List projects = new ArrayList();
        for (int i = 0; i < size; i++) {
            Concept concept = (Concept) children.get(i);
            // child references are unwrapped to the concept they point at
            if (concept.getType() == 1004) {
                Child child = (Child) children.get(i);
                if (selectedProjects == null || !selectedProjects.contains(child)) {
                    Concept c = child.getConcept();
                    if (c.getType() == 1001 || c.getType() == 1008) {
                        projects.add(c);
                    }
                }
            } else if (concept.getType() == 1001 || concept.getType() == 1008) if (selectedProjects == null || !selectedProjects.contains(concept)) {
                projects.add(concept);
            }
        }
        return projects;
    }

    public JTableHeader getTableHeader() {
        return null;
    }

    public ListSelectionGroup getListSelectionGroup() {
        return listSelectionGroup;
    }

    /**
     * @see javax.swing.Scrollable#getPreferredScrollableViewportSize()
     */
    public Dimension getPreferredScrollableViewportSize() {
        // Reports the panel's full preferred size, so the viewport asks to show every row of both
        // trees.
        return getPreferredSize();
    }

    /**
     * @see javax.swing.Scrollable#getScrollableBlockIncrement(java.awt.Rectangle, int, int)
     */
    public int getScrollableBlockIncrement(Rectangle r, int orietation, int direction) {
        // A fixed 12-pixel step, the same as the unit increment, whatever the visible area or
        // direction.
        return 12;
    }

    /**
     * @see javax.swing.Scrollable#getScrollableTracksViewportHeight()
     */
    public boolean getScrollableTracksViewportHeight() {
        // Fills the viewport height only when the panel is empty; with both trees present it keeps
        // its preferred height and scrolls vertically.
        return getComponentCount() == 0;
    }

    /**
     * @see javax.swing.Scrollable#getScrollableTracksViewportWidth()
     */
    public boolean getScrollableTracksViewportWidth() {
        // Always matches the viewport width, so there is no horizontal scrolling and the trees are
        // resized along with it.
        return true;
    }

    /**
     * @see javax.swing.Scrollable#getScrollableUnitIncrement(java.awt.Rectangle, int, int)
     */
    public int getScrollableUnitIncrement(Rectangle r, int orientation, int direction) {
        return 12;
    }

    /**
     * Each call returns a new listener with its own TaskController, created at the first nested
     * add. With no parent reported by the group, it adds a top-level task to the single selected
     * project and does nothing when zero or several projects are selected. Otherwise it adds a
     * child under a selected row's task. Either way it then opens the editor on the last entry of
     * the parent's task list.
     */
    public ActionListener getAddActionListener() {
        return new ActionListener() {
            private TaskController taskController;

            public void actionPerformed(ActionEvent e) {
                JTree treeTable = (JTree) listSelectionGroup.getSelectedListModelParent();
                if (treeTable == null) {
                    if (SELECTED_PROJECTS_LIST.size() == 1) {
                        Project project = (Project) SELECTED_PROJECTS_LIST.get(0);
                        setControllersConcept(project);
                        // The add goes through selectedProjectController, whose model this view
                        // observes.
                        selectedProjectController.addTask("New Task");

                        List tasks = project.getTasks().getConcepts();
                        startEditing(selectedProjectTasksView, (Concept) tasks.get(tasks.size() - 1));
                    }
                } else {
                    // The child goes under the task of the first entry of getSelectionRows.
                    int selectedRow = treeTable.getSelectionRows()[0];
                    if (selectedRow > -1) {
                        TreePath path = treeTable.getPathForRow(selectedRow);
                        TreeTableView.TaskNode taskNode = null;
                        if (path != null) {
                            taskNode = (TreeTableView.TaskNode) path.getLastPathComponent();
                            if (taskController == null) {
                                taskController = new TaskController(controller);
                            }
                            taskController.setConcept(taskNode.getTask());
                            // This view is registered on the task controller's model only while
                            // addTask runs, so it gets that model's notifications for this add and
                            // not for later uses of the same controller.
                            taskController.getModel().addObserver(TasksViewAlternate.this);
                            taskController.addTask("New Task");
                            taskController.getModel().removeObserver(TasksViewAlternate.this);
                            List tasks = taskNode.getTask().getTasks().getConcepts();
                            TreeTableView selectedTreeTableView = selectedProjectTasksView;
                            // Editing continues in the view that owns the tree reported by the
                            // group; any tree other than the upper one counts as the lower one.
                            if (!selectedProjectTasksView.getTreeTable().equals(treeTable)) {
                                selectedTreeTableView = unselectedProjectTasksView;
                            }
                            startEditing(selectedTreeTableView, (Concept) tasks.get(tasks.size() - 1));
                        }
                    }
                }
            }

            // Finds the task's node in the given view, expands each ancestor on its path and opens
            // the editor on its row. If the task has no node in that view, or the node has no
            // path, it prints a message and returns.
            public void startEditing(TreeTableView selectedTreeTableView, Concept task) {
                TreeNode node = selectedTreeTableView.getTreeTableModel().getTreeNodeForConcept(task);
                System.out.println("NODE = " + node);
                if (node == null) {
                    System.out.println("TASK NODE IS NULL");
                    return;
                }
                TreeNode[] nodes = selectedTreeTableView.getTreeTableModel().getPathToRoot(node);
                TreePath path = null;

                if (nodes == null) {
                    System.out.println("TASK PATH NODES ARE NULL");
                    return;
                }

                // The path grows one node at a time from the root, and the hidden root (i = 0) is
                // never expanded. For a task two levels down, the nodes are [root, parent, task]:
                // the row of [root, parent] is expanded first, then the row of [root, parent,
                // task].
                for (int i = 0; i < nodes.length; i++) {
                    if (path == null) {
                        path = new TreePath(nodes[i]);
                    } else {
                        path = path.pathByAddingChild(nodes[i]);
                    }
                    if (i > 0) {
                        int row = selectedTreeTableView.getRowForPath(path);
                        selectedTreeTableView.expandRow(row);
                    }
                }

                System.out.println("PATH = " + path);
                int row = selectedTreeTableView.getRowForPath(path);
                // editCellAt ignores the column; editing starts at the row's path.
                selectedTreeTableView.editCellAt(row, 0);
            }
        };
    }

    /**
     * When the group has a selected list model, adding is allowed if its minimum and maximum
     * selection indices are equal: a single selected row, or an empty selection where both are -1.
     * Without one, adding is allowed only when exactly one project is shown in the upper tree,
     * which matches the add action's top-level branch.
     */
    public boolean canAdd() {
        ListSelectionModel model = getListSelectionGroup().getSelectedListModel();
        if (model != null) {
            if (model.getMinSelectionIndex() == model.getMaxSelectionIndex()) {
                return true;
            }
        } else {
            return SELECTED_PROJECTS_LIST.size() == 1 ? true : false;
        }
        return false;
    }

    /**
     * One ProjectController serves all top-level adds. This view is registered as an observer of
     * its model once, when it is created, and each call only points it at p.
     */
    public void setControllersConcept(Project p) {
        if (selectedProjectController == null) {
            selectedProjectController = new ProjectController(controller);
            selectedProjectController.getModel().addObserver(this);
        }

        selectedProjectController.setConcept(p);
    }

    /**
     * Export-only handler for one view. Its drop target listener rejects every drag and drop,
     * canImport is always false and canExportToClipboard returns false, so a drag started by the
     * tree's mouse listener is the only way tasks leave the tree.
     */
    protected class TaskViewTransferHandler extends KTransferHandler {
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

        /**
         * @see javax.swing.TransferHandler#canImport(javax.swing.JComponent, java.awt.datatransfer.DataFlavor[])
         */
        public boolean canImport(JComponent c, DataFlavor[] flavors) {
            return false;
        }

        /**
         * @see javax.swing.TransferHandler#exportToClipboard(javax.swing.JComponent, java.awt.datatransfer.Clipboard, int)
         */
        public void exportToClipboard(JComponent c, Clipboard clip, int action) {
            if (canExportToClipboard(c, action)) {
                clip.setContents(createTaskTransferable(), null);
            }
        }

        /**
         * Drags use this method; the payload is the view's selected tasks at the moment the drag
         * starts.
         */
        protected Transferable createTransferable(JComponent c) {
            return createTaskTransferable();
        }

        public boolean canExportToClipboard(JComponent c, int action) {
            return false;
        }

        /**
         * Wraps the view's selected tasks, already free of duplicates, in a TaskTransfer and
         * prints each title; with nothing selected, the transfer carries an empty list.
         */
        public Transferable createTaskTransferable() {
            List selTasks = treeTableView.getSelectedTasks();
            Transferable taskTransfer = new TaskTransfer(selTasks);
            for (int i = 0; i < selTasks.size(); i++) {
                System.out.println("--> Task [title=" + ((Concept) selTasks.get(i)).getTitle() + "]");
            }
            return taskTransfer;
        }
    }

    /**
     * A titled panel holding one task tree; the upper and lower areas are both instances of it.
     * Its model's root is replaced through setProject, and the nested node classes build the tree
     * from the projects' task lists as it is read.
     */
    protected class TreeTableView extends JPanel {
        protected Icon multiParentIcon = Resources.getInstance().getIconResource("multiparenton.png");
        protected ProjectTreeTableModel projectTreeTableModel;
        protected JTree treeTable;
        protected JLabel label;
        protected MenuBarModel menuBarModel;
        protected Action deleteAction;
        protected JPanel titlePane;

        public TreeTableView(String title) {
            this(title, null);
        }

        public TreeTableView(String title, JTableHeader tableHeader) {
            setLayout(new BorderLayout());

            titlePane = new JPanel(new BorderLayout());
            titlePane.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
            // TitleUI paints the whole title pane white.
            titlePane.setUI(new TitleUI());

            label = new JLabel(title, JLabel.CENTER);
            label.setForeground(Color.white);
            label.setUI((LabelUI) TitleLabelUI.createUI(label));
            label.setBackground(TitleLabelUI.DEFAULT_BACKGROUND);
            // Plain style at 10 points, keeping the label's default font face.
            Font font = new Font(label.getFont().getName(), label.getFont().PLAIN, 10);
            label.setFont(font);
            label.setBorder(BorderFactory.createEmptyBorder(1, 10, 1, 10));
            // Clicking a title clears the shared selection group.
            label.addMouseListener(new MouseAdapter() {
                public void mouseClicked(MouseEvent e) {
                    listSelectionGroup.clearSelection();
                }
            });
            titlePane.add(label, BorderLayout.CENTER);
            add(titlePane, BorderLayout.NORTH);

            // The model starts with no root, and the tree stays empty until setProject supplies
            // one.
            projectTreeTableModel = new ProjectTreeTableModel(null);
            treeTable = new TasksTreeTable(projectTreeTableModel);
            treeTable.getSelectionModel().addTreeSelectionListener(new TreeTableSelectionListener());
            MouseInputAdapter treeTableMouseListner = new TreeTableTreeMouseListener();

            treeTable.addMouseListener(treeTableMouseListner);
            treeTable.addMouseMotionListener(treeTableMouseListner);
            // Before a branch collapses, stopEditing is called.
            treeTable.addTreeWillExpandListener(new TreeWillExpandListener() {
                public void treeWillCollapse(TreeExpansionEvent event) {
                    stopEditing();
                }

                public void treeWillExpand(TreeExpansionEvent event) {
                }
            });

            add(treeTable, BorderLayout.CENTER);
        }

        public void deleteSelected() {
            // Runs the Edit menu's delete action directly; deleteAction exists once the tree's
            // constructor has built the menu model.
            deleteAction.actionPerformed(null);
        }

        protected class TasksTreeTable extends JTree implements MenuBarControllerModel, Inspectable {
            public TasksTreeTable(DefaultTreeModel treeModel) {
                super(treeModel);

                setCellRenderer(new ViewTableTreeCellRenderer());
                setCellEditor(new ViewTableTreeCellEditor(this));
                // The root node is hidden, so the top-level rows are the projects' tasks.
                setRootVisible(false);
                setEditable(true);

                getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_INTERVAL_SELECTION);

                // Called for its side effect: it creates deleteAction before the selection
                // listener, added after this constructor, or the Delete key can use it.
                getMenuBarModel();

                addFocusListener();
            }

            protected void addFocusListener() {
                addFocusListener(new FocusAdapter() {
                    public void focusGained(FocusEvent e) {
                    }

                    public void focusLost(FocusEvent e) {
                    }
                });
            }

            /**
             * Builds the Edit menu with its Delete action on the first call and returns the same
             * model afterwards. The action starts disabled, and the selection listener enables it
             * while rows are selected.
             */
            public MenuBarModel getMenuBarModel() {
                if (menuBarModel == null) {
                    menuBarModel = new MenuBarModel();

                    MenuModel editModel = new MenuModel("Edit");

                    deleteAction = new AbstractAction("Delete") {
                        private TreeTableView treeTableView = TreeTableView.this;
                        private ConceptController deleteTaskController;

                        public void actionPerformed(ActionEvent e) {
                            if (deleteTaskController == null) {
                                deleteTaskController = new ConceptController(controller);
                            }
                            // The nodes are read when the action runs, from this view's tree only.
                            List nodes = treeTableView.getSelectedTaskNodes();
                            int size = nodes.size();

                            if (size > 0) {
                                // A single delete controller, built on the concept model's data
                                // services, serves the whole batch.
                                BasicDeleteController deleteController = new BasicDeleteController(controller.getConceptModel().getDataServices());
                                for (int i = 0; i < size; i++) {
                                    TaskNode node = (TaskNode) nodes.get(i);
                                    // The owner to delete from is the parent task when the node
                                    // sits under another task; otherwise it is the project
                                    // recorded on the node, as for top-level tasks whose tree
                                    // parent is the ProjectNode.
                                    AbstractNode parentNode = (AbstractNode) node.getParent();
                                    Concept parent = node.getProject();
                                    if (parentNode != null) {
                                        if (parentNode instanceof TaskNode) {
                                            parent = ((TaskNode) parentNode).getTask();
                                        }
                                    }
                                    Task task = node.getTask();
                                    deleteController.setConcept(parent, task);
                                    // only the last delete of the batch disposes the controller
                                    deleteController.disposeAfterDelete(i + 1 >= size);
                                    deleteController.delete();
                                    // This is set after each delete, so the first item runs with
                                    // the controller's initial confirmation setting and every
                                    // later item in the batch runs after
                                    // askForConfirmation(false).
                                    deleteController.askForConfirmation(false);
                                }
                            }

                        }
                    };

                    deleteAction.setEnabled(false);
                    editModel.addMenuItemAction(deleteAction);

                    menuBarModel.addMenuModel(editModel);
                }
                System.out.println("TASK VIEW GET MENU BAR MODEL");
                return menuBarModel;
            }

            /**
             * Forwards to the view, which passes it on to the outer panel's single inspector
             * group.
             */
            public InspectorGroup getInspectorGroup() {
                return TreeTableView.this.getInspectorGroup();
            }
        }

        protected class TitleUI extends BasicPanelUI {
            /**
             * Fills the whole pane white in place of the default background painting; the child
             * label is painted on top as usual.
             */
            public void paint(Graphics g, JComponent c) {
                g.setColor(Color.WHITE);
                g.fillRect(0, 0, c.getWidth(), c.getHeight());
            }
        }

        public void setBackground(Color color) {
            // The label is null while the JPanel superclass constructor installs the look-and-feel
            // colours, hence the check.
            super.setBackground(color);
            if (label != null) {
                label.setBackground(color);
            }
        }

        public void editCellAt(int row, int column) {
            // Starts editing at the path shown on the given row; the column is not used.
            getTreeTable().startEditingAtPath(getTreeTable().getPathForRow(row));
        }

        public TreePath getPathForRow(int row) {
            return getTreeTable().getPathForRow(row);
        }

        public int getRowForPath(TreePath path) {
            return getTreeTable().getRowForPath(path);
        }

        public int getSelectedRow() {
            // Returns the first entry of the tree's selection rows.
            return getTreeTable().getSelectionRows()[0];
        }

        public void setSelectedRow(int row) {
        };

        public void expandRow(int row) {
            getTreeTable().expandRow(row);
        }

        public void expandPath(TreePath path) {
            getTreeTable().expandPath(path);
        }

        public void stopEditing() {
            if (getTreeTable().isEditing()) {
            }
        }

        public Dimension getTitlePaneSize() {
            // Returns the title pane's current size; selectNode uses its height when scrolling to
            // a row.
            return titlePane.size();
        }

        public InspectorGroup getInspectorGroup() {
            // Both trees share the outer panel's single inspector group.
            return TasksViewAlternate.this.getInspectorGroup();
        }

        public void setTitle(String title) {
            label.setText(title);
        }

        public JTree getTreeTable() {
            return treeTable;
        }

        public ProjectTreeTableModel getTreeTableModel() {
            return projectTreeTableModel;
        }

        public ProjectNode createProjectNode(Project project) {
            return new ProjectNode(project);
        }

        public ProjectNode createProjectNode(List projects) {
            return new ProjectNode(projects);
        }

        public void setProject(Project project) {
            // Replacing the root discards every node built so far; new TaskNodes are created from
            // the projects' current tasks as the tree asks for them.
            getTreeTableModel().setRoot(createProjectNode(project));
        }

        public void setProject(List projects) {
            getTreeTableModel().setRoot(createProjectNode(projects));
        }

        /**
         * Maps the selected nodes to their tasks, keeping the first occurrence of each task in
         * selection order, so a task reached through two nodes is listed once. Returns an empty
         * list when nothing is selected.
         */
        public List getSelectedTasks() {
            List selTasks = new ArrayList();
            List selectedNodes = getSelectedTaskNodes();
            int size = selectedNodes.size();
            for (int i = 0; i < size; i++) {
                TaskNode node = (TaskNode) selectedNodes.get(i);
                Task task = node.getTask();
                if (!selTasks.contains(task)) {
                    selTasks.add(task);
                }
            }
            return selTasks;
        }

        /**
         * Each selected path is cast to end in a TaskNode; in the shown node classes the only
         * other node, ProjectNode, is used only as the root. Null paths and repeated nodes are
         * skipped, and a null selection gives an empty list.
         */
        public List getSelectedTaskNodes() {
            List selectedNodes = new ArrayList();

            TreePath[] paths = getTreeTable().getSelectionPaths();
            if (paths != null) {
                int size = paths.length;
                for (int i = 0; i < size; i++) {
                    TreePath path = paths[i];
                    if (path != null) {
                        TaskNode node = (TaskNode) path.getLastPathComponent();
                        if (node != null) {
                            if (!selectedNodes.contains(node)) {
                                selectedNodes.add(node);
                            }
                        }
                    }
                }
            }
            return selectedNodes;
        }

        /**
         * A tree model that takes its structure from each node's getChildren list, which is filled
         * on first access, rather than from the TreeNode accessors.
         */
        protected class ProjectTreeTableModel extends DefaultTreeModel {

            public ProjectTreeTableModel(TreeNode root) {
                super(null);
            }

            /**
             * Going through getChildren fills the node's child list on first access. An
             * out-of-range index or a node of another type is printed and yields null instead of
             * an exception.
             */
            public Object getChild(Object parent, int index) {
                Object object = null;
                try {
                    object = ((AbstractNode) parent).getChildren().get(index);

                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                return object;
            }

            /**
             * Fills the child list the same way; any failure is printed and counts as zero
             * children.
             */
            public int getChildCount(Object parent) {
                int count = 0;
                try {
                    count = ((AbstractNode) parent).getChildren().size();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                return count;
            }

            public String toString() {
                return getRoot().toString();
            }

            /**
             * The cell editor saves the edited text as the task's description, and a node shows
             * that description, so the edited node is only redrawn.
             */
            public void valueForPathChanged(TreePath path, Object newValue) {
                nodeChanged((TreeNode) path.getLastPathComponent());
            }

            /**
             * Searches the tasks under the root, so the root must be a ProjectNode.
             */
            public TreeNode getTreeNodeForConcept(Concept concept) {
                ProjectNode root = (ProjectNode) getRoot();
                return getTreeNodeForConcept(root.getChildren(), concept);
            }

            /**
             * A depth-first, pre-order search that stops at the first node whose task equals
             * concept and returns null when none matches. Descending into a non-leaf node builds
             * its children, so a search can create nodes the tree has not shown yet. For tasks [A
             * [A1, A2], B] and concept A2, it visits A, A1, A2 and never reaches B.
             */
            public TreeNode getTreeNodeForConcept(List nodes, Concept concept) {
                TreeNode node = null;
                int size = nodes.size();

                for (int i = 0; i < size; i++) {
                    TaskNode tNode = (TaskNode) nodes.get(i);
                    if (tNode.getTask().equals(concept)) {
                        node = tNode;
                    } else if (!tNode.isLeaf()) {
                        node = getTreeNodeForConcept(tNode.getChildren(), concept);
                    }
                    if (node != null) {
                        break;
                    }
                }
                return node;
            }
        };

        /**
         * Base for both node kinds. children stays null until a subclass's getChildren fills it;
         * the TreeNode accessors here read the field as it stands, so they depend on the model's
         * getChild and getChildCount having filled it first.
         */
        protected abstract class AbstractNode implements TreeNode {
            protected Vector children;

            protected TreeNode parent;

            public Enumeration children() {
                return children.elements();
            }

            public int getIndex(TreeNode node) {
                return children.indexOf(node);
            }

            public int getChildCount() {
                return children.size();
            }

            public TreeNode getChildAt(int childIndex) {
                return (TreeNode) children.get(childIndex);
            }

            public void setParent(AbstractNode node) {
                parent = node;
            }

            public TreeNode getParent() {
                return parent;
            }

            protected abstract List getChildren();

        }

        /**
         * A root over one or more projects. Its children are the top-level tasks of each project,
         * in list order, and each is tagged with the project it came from.
         */
        protected class ProjectNode extends AbstractNode {
            private List projects;

            public ProjectNode(Project project) {
                super();

                addProject(project);
            }

            public ProjectNode(List projects) {
                super();
                // Keeps the caller's list itself. The children are built from it once and cached,
                // so later changes to that list do not show up until a new root is set, while
                // getAllowsChildren and getProjects read the list live.
                this.projects = projects;
            }

            public void addProject(Project project) {
                if (projects == null) {
                    projects = new ArrayList();
                }
                projects.add(project);
            }

            public boolean getAllowsChildren() {
                // An empty or missing project list makes this node a leaf, so the hidden root
                // shows an empty tree.
                return (projects != null && projects.size() > 0) ? true : false;
            }

            protected List getChildren() {
                if (children == null) {
                    children = new Vector();

                    // Two projects with 2 and 3 tasks yield five TaskNodes: the first project's
                    // two, then the second project's three.
                    int numOfProjects = projects.size();
                    for (int j = 0; j < numOfProjects; j++) {
                        Project project = (Project) projects.get(j);
                        int size = project.getTasks().size();
                        for (int i = 0; i < size; i++) {
                            TaskNode node = new TaskNode((Task) project.getTasks().get(i));
                            node.setParent(this);
                            node.setProject(project);
                            children.add(node);
                        }
                    }
                }
                return children;
            }

            public List getProjects() {
                return projects;
            }

            public boolean isLeaf() {
                return !getAllowsChildren();
            }

            public String toString() {
                return "Projects";
            }
        }

        /**
         * Node for one task; its children mirror the task's subtasks.
         */
        protected class TaskNode extends AbstractNode {
            private Task task;

            private Project project;

            public TaskNode(Task task) {
                super();

                this.task = task;
            }

            public boolean getAllowsChildren() {
                // Reads the task's current subtask count, so the leaf state can disagree with a
                // child list that was already built if subtasks change afterwards.
                return task.getTasks().size() > 0;
            }

            protected List getChildren() {
                if (children == null) {
                    children = new Vector();
                    int size = task.getTasks().size();
                    for (int i = 0; i < size; i++) {
                        Task t = (Task) task.getTasks().get(i);
                        TaskNode node = new TaskNode(t);
                        node.setParent(this);
                        // Subtasks take the project of their parent node, so every node under a
                        // ProjectNode knows its top-level project, which the delete action uses as
                        // the owner when there is no parent task.
                        node.setProject(project);
                        children.add(node);
                    }
                }
                return children;
            }

            public void setParent(AbstractNode node) {
                parent = node;
            }

            public void setProject(Project project) {
                this.project = project;
            }

            public Project getProject() {
                return project;
            }

            public Task getTask() {
                return task;
            }

            public boolean isLeaf() {
                return !getAllowsChildren();
            }

            public String toString() {
                // JTree displays each row's toString, so rows show the task description, which is
                // also the text the cell editor writes.
                return task.getDescription();
            }
        }

        /**
         * Pairs the task cell renderer with a tree UI that paints full-width row backgrounds.
         */
        protected class ViewTreeTableCellRenderer extends TreeTableCellRenderer {
            public ViewTreeTableCellRenderer(TreeTableModel model) {
                super(model);

                setCellRenderer(new ViewTableTreeCellRenderer());

                setUI(new TreeUI());
            }

            protected class TreeUI extends KBasicTreeUI {
                protected void paintRowBackground(Graphics g, JTree tree, Rectangle rowBounds, int row) {
                    // A selected row in a tree without focus is filled with whatever colour the
                    // Graphics currently holds. Otherwise rows get alternating colours when
                    // paintAlternatingRowColor is set, and when it is not, only selected rows are
                    // painted.
                    if (tree.isRowSelected(row) && !TreeTableView.this.getTreeTable().hasFocus()) {
                        g.fillRect(rowBounds.x, rowBounds.y, rowBounds.width, rowBounds.height);
                    } else if (paintAlternatingRowColor) {
                        KUtilities.paintAlternatingRowBackgroundColor(g, 0, rowBounds.y, rowBounds.width, rowBounds.height, row, tree.isRowSelected(row));
                    } else if (tree.isRowSelected(row)) {
                        KUtilities.paintAlternatingRowBackgroundColor(g, 0, rowBounds.y, rowBounds.width, rowBounds.height, row, tree.isRowSelected(row));
                    }
                }
            }
        }

        /**
         * Text-only renderer for task rows.
         */
        protected class ViewTableTreeCellRenderer extends KDefaultTreeCellRenderer {
            final Icon documentIcon = new KFileIcon();

            Dimension rowSize = new Dimension();

            Font font = getFont();

            Font cvFont = new Font(getFont().getName(), Font.BOLD | Font.ITALIC, getFont().getSize());

            public ViewTableTreeCellRenderer() {
            }

            /**
             * @see javax.swing.tree.DefaultTreeCellRenderer#getTreeCellRendererComponent(javax.swing.JTree, java.lang.Object, boolean,
             * boolean, boolean, int, boolean)
             */
            public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded, boolean leaf, int row, boolean hasFocus) {
                super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);

                // The icon is removed after the superclass has configured the label, so leaves and
                // folders alike show text only.
                setIcon(null);
                return this;
            }
        }

        /**
         * Text editor for a task's description, started by a double-click.
         */
        protected class ViewTableTreeCellEditor extends DefaultCellEditor {
            private final JTree tree;

            private TaskController taskController;

            public ViewTableTreeCellEditor(JTree tree) {
                // The editor component is a TreeTableTextField, whose offsets move it right by the
                // row's indentation.
                super(new TreeTableTextField());

                // Two clicks start editing; isCellEditable compares the click count against this
                // value.
                setClickCountToStart(2);

                if (tree == null) {
                    throw new IllegalArgumentException("null tree");
                }
                this.tree = tree;

                // When the text field loses focus, the enclosing view's stopEditing is called.
                getComponent().addFocusListener(new FocusAdapter() {
                    public void focusLost(FocusEvent e) {
                        System.out.println("TEXT EDITOR LOST FOCUS");
                        stopEditing();
                    }
                });
            }

            /**
             * Configures the editor, offsetting the text field by the row's indentation.
             */
            public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
                // Both offsets take the x of the row's bounds in the tree, and all text is
                // selected so typing replaces it. For a row indented 40 pixels with 1-pixel
                // insets, the field moves 39 pixels right and becomes 39 pixels narrower.
                Component component = super.getTableCellEditorComponent(table, value, isSelected, row, column);
                Rectangle bounds = tree.getRowBounds(row);
                int offset = bounds.x;

                TreeTableTextField editor = (TreeTableTextField) getComponent();
                editor.leftOffset = offset;
                editor.rightOffset = offset;

                editor.selectAll();
                return component;
            }

            public boolean isCellEditable(EventObject e) {
                // A null event, as with a start requested from code, is accepted. Mouse events
                // need two or more clicks, and key and other events never start editing.
                if (e == null) {
                    return true;
                }
                if (e instanceof MouseEvent) {
                    return ((MouseEvent) e).getClickCount() >= clickCountToStart;
                }
                return false;
            }

            /**
             * Saves the edited text as the description of the edited task.
             */
            public boolean stopCellEditing() {
                // The row is looked up from the editing path and mapped back to a path; when the
                // edited row is no longer shown, this gives null and the save is skipped.
                int editingRow = getTreeTable().getRowForPath(getTreeTable().getEditingPath());
                TreePath path = getTreeTable().getPathForRow(editingRow);
                if (path != null) {
                    if (taskController == null) {
                        taskController = new TaskController(controller);
                    }

                    TaskNode node = (TaskNode) path.getLastPathComponent();
                    if (node != null) {
                        taskController.setConcept(node.getTask());
                        // The description is saved before super.stopCellEditing hands the value to
                        // the tree model.
                        taskController.setDescription(getCellEditorValue().toString());
                    } else {
                        System.out.println("--> TASK STOP EDITING [row=" + editingRow + "] falied to save value because the last component in the tree path was null.");
                    }
                } else {
                    System.out.println("--> TASK STOP EDITING [row=" + editingRow + "] falied to save value because the path was null.");
                }
                // Editing ends whether or not the value was saved.
                return super.stopCellEditing();
            }
        }

        protected class TableColumnModelProxy implements TableColumnModelListener {
            /**
             * @see javax.swing.event.TableColumnModelListener#columnAdded(javax.swing.event.TableColumnModelEvent)
             */
            public void columnAdded(TableColumnModelEvent e) {
            }

            /**
             * @see javax.swing.event.TableColumnModelListener#columnMarginChanged(javax.swing.event.ChangeEvent)
             */
            public void columnMarginChanged(ChangeEvent e) {
            }

            /**
             * @see javax.swing.event.TableColumnModelListener#columnMoved(javax.swing.event.TableColumnModelEvent)
             */
            public void columnMoved(TableColumnModelEvent e) {
            }

            /**
             * @see javax.swing.event.TableColumnModelListener#columnRemoved(javax.swing.event.TableColumnModelEvent)
             */
            public void columnRemoved(TableColumnModelEvent e) {
            }

            /**
             * @see javax.swing.event.TableColumnModelListener#columnSelectionChanged(javax.swing.event.ListSelectionEvent)
             */
            public void columnSelectionChanged(ListSelectionEvent e) {
            }
        }

        /**
         * Reports pressed tasks to the inspector and starts drags.
         */
        protected class TreeTableTreeMouseListener extends MouseInputAdapter {

            public void mousePressed(MouseEvent e) {
                // Rows are found by location, so a press below the last row gives -1 and fires
                // nothing.
                int selRow = getTreeTable().getRowForLocation(e.getPoint().x, e.getPoint().y);
                TreePath selPath = getTreeTable().getPathForRow(selRow);

                if (selRow != -1) {
                    Object lastPathComponent = selPath.getLastPathComponent();
                    TaskNode docNode = (TaskNode) lastPathComponent;
                    Task selected = docNode.getTask();

                    // Fires "selected" with the pressed task for the inspector.
                    fireSelectedPropertyChange(selected);
                }
            }

            public void mouseDragged(MouseEvent e) {
                JTree treeTable = (JTree) e.getSource();
                TransferHandler taskTransferHandler = treeTable.getTransferHandler();
                // Every drag event asks the tree's transfer handler to start a copy drag of the
                // selected tasks.
                taskTransferHandler.exportAsDrag(treeTable, e, TransferHandler.COPY);
            }

        };

        /**
         * Shows the double-arrow icon with the text to its left.
         */
        protected class StatusCellRenderer extends KDefaultTableCellRenderer {
            public final ImageIcon doubleArrowOn = Resources.getInstance().getIconResource("doublearrowon.png");

            public StatusCellRenderer() {
                setIcon(doubleArrowOn);
                setHorizontalTextPosition(SwingConstants.LEFT);
            }
        }

        /**
         * Button editor styled after a renderer; a single click opens a popup of choices for the
         * row's task, and the action command decides which choices.
         */
        protected class StatusCellEditor extends AbstractCellEditor implements TableCellEditor, ActionListener {
            private final JButton button;

            private TaskController taskController;

            public StatusCellEditor(KDefaultTableCellRenderer renderer, String actionCmd) {
                button = new JButton();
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
                // Before the first click there is no controller, so the button text is returned.
                // Afterwards the value comes from the controller's concept: its formatted status
                // when the command is "completed", and its formatted priority level otherwise.
                if (taskController != null) {
                    Concept concept = taskController.getConceptModel().getConcept();
                    if (button.getActionCommand().equals("completed")) {
                        return ConceptPropertyFormatter.getFormattedStatus(concept);
                    } else {
                        return ConceptPropertyFormatter.getFormattedPriorityLevel(concept);
                    }
                } else {
                    return button.getText();
                }
            }

            public boolean isCellEditable(EventObject e) {
                if (e instanceof MouseEvent) {
                    // Exactly one click starts editing, so a double click does not.
                    return ((MouseEvent) e).getClickCount() == 1;
                }
                return false;
            }

            public void actionPerformed(ActionEvent e) {
                if (taskController == null) {
                    taskController = new TaskController(controller);
                }
                // The task is found through the tree's editing path, so this editor must be active
                // on a tree row when the button fires.
                int editingRow = getTreeTable().getRowForPath(getTreeTable().getEditingPath());
                TreePath path = getTreeTable().getPathForRow(editingRow);

                TaskNode node = (TaskNode) path.getLastPathComponent();
                if (node != null) {
                    taskController.setConcept(node.getTask());

                    MenuItems.showPopupMenu(MenuItems.getPopupMenu(e.getActionCommand(), taskController), button);
                }
            }
        }

        protected class TreeTableSelectionListener implements TreeSelectionListener {
            /**
             * @see javax.swing.event.TreeSelectionListener#valueChanged(javax.swing.event.TreeSelectionEvent)
             */
            public void valueChanged(TreeSelectionEvent e) {
                // Read from the source selection model, so the value reflects the selection after
                // the change.
                boolean isEmpty = ((TreeSelectionModel) e.getSource()).isSelectionEmpty();
                // Delete is enabled whenever the selection is non-empty.
                deleteAction.setEnabled(!isEmpty);
                stopEditing();
            }
        }
    }

    /**
     * A text field whose bounds are shifted by offsets set by the cell editor. Its border uses the
     * table's selection colour, and its font is fixed at 11 points.
     */
    static class TreeTableTextField extends JTextField {
        protected int leftOffset;

        protected int rightOffset;

        public TreeTableTextField() {
            setBorder(BorderFactory.createMatteBorder(1, 1, 1, 1, KColor.TABLE_ROW_SELECTED_COLOR));
            setFont(new Font(getFont().getName(), getFont().getStyle(), 11));
        }

        public void reshape(int x, int y, int width, int height) {
            // The insets are subtracted so the field's text, not its border, lines up with the
            // row. With leftOffset and rightOffset both 20 and 1-pixel insets, x moves 19 pixels
            // right and the width shrinks by 19.
            int newLeftOffset = leftOffset - getInsets().left;
            int newRightOffset = rightOffset - getInsets().right;
            super.reshape(x + newLeftOffset, y, width - newRightOffset, height);
        }
    }

    /**
     * Proxy that holds back selection of task nodes until the canvas has finished loading.
     */
    protected class SelectProxy {
        /**
         * The latest concept requested while disabled; a new request overwrites an earlier one, so
         * only the last is replayed.
         */
        protected Concept concept;

        protected boolean enabled;

        /**
         * Once enabled, the upper tree is searched first, and the lower tree only when the upper
         * one has no matching node; a concept found in neither tree is dropped. Every enabled call
         * clears the stored concept.
         */
        public void select(Concept concept) {
            if (!enabled) {
                this.concept = concept;
            } else {
                TreeNode node = selectedProjectTasksView.getTreeTableModel().getTreeNodeForConcept(concept);
                System.out.println("ABSTRACT NODE VALUE = " + node);
                if (node != null) {
                    TreeNode[] nodes = selectedProjectTasksView.getTreeTableModel().getPathToRoot(node);
                    System.out.println("TREE NODES = " + nodes);
                    selectNode(selectedProjectTasksView, nodes);
                } else {
                    node = unselectedProjectTasksView.getTreeTableModel().getTreeNodeForConcept(concept);
                    System.out.println("ABSTRACT NODE VALUE = " + node);
                    if (node != null) {
                        TreeNode[] nodes = unselectedProjectTasksView.getTreeTableModel().getPathToRoot(node);
                        System.out.println("TREE NODES = " + nodes);
                        selectNode(unselectedProjectTasksView, nodes);
                    }
                }

                this.concept = null;
            }
        }

        public void select() {
            if (concept != null) {
                select(concept);
            }
        }

        public void setEnabled(boolean enabled) {
            this.enabled = enabled;
        }

        protected void selectNode(TreeTableView treeTableView, TreeNode[] nodes) {
            JTree treeTable = treeTableView.getTreeTable();
            if (treeTable != null && nodes != null) {
                TreePath path = null;

                // Each ancestor below the root is expanded in turn so the target row exists; the
                // hidden root itself is not expanded.
                for (int i = 0; i < nodes.length; i++) {
                    if (path == null) {
                        path = new TreePath(nodes[i]);
                    } else {
                        path = path.pathByAddingChild(nodes[i]);
                    }
                    if (i > 0) {
                        int row = treeTable.getRowForPath(path);
                        treeTable.expandRow(row);
                    }
                }

                int row = treeTable.getRowForPath(path);
                // Focus moves to the tree before the row is brought into view.
                treeTable.grabFocus();
                treeTableView.setSelectedRow(row);

                Rectangle bounds = treeTable.getRowBounds(row);
                // The target rectangle starts below the row, is lowered by twice the title pane's
                // height and has zero size, so scrolling brings that point into view. For a row at
                // y 40 that is 18 high and a 25-pixel title pane, it becomes a point at y 108.
                bounds.y += bounds.height + treeTableView.getTitlePaneSize().height * 2;
                bounds.width = 0;
                bounds.height = 0;
                scrollRectToVisible(bounds);
            }
        }
    }
}
