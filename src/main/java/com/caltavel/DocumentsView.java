/*
 * Shows the documents of the canvas-selected projects in one table and the documents of the
 * model's other projects in a second, grey table, stacked vertically in a panel that scrolls as a
 * whole. Canvas selection events fill SELECTED_PROJECTS_LIST through getChildProjects, and
 * updateView rebuilds both tables from that list; model update events rebuild them again or hand a
 * concept to SelectProxy, which holds a pending selection until loadFinished enables it. Each
 * TableView wraps a DocumentTable whose rows are DocumentNode objects pairing a document with the
 * project it was listed under; the renderers, the draft-picking cell editor, the context menu and
 * the drag exporter all read those nodes. setController has to run before the views can be filled,
 * since loadDefaultView, the add path and the node controllers read the controller field.
 */
package com.caltavel;

import com.caltavel.concept.Child;
import com.caltavel.concept.Concept;
import com.caltavel.concept.Document;
import com.caltavel.concept.Project;
import com.caltavel.controllers.DocumentController;
import com.caltavel.controllers.ProjectController;
import com.caltavel.datatransfer.DefaultDropTargetListener;
import com.caltavel.datatransfer.DocumentTransfer;
import com.caltavel.datatransfer.KTransferHandler;
import com.caltavel.event.CanvasLoadEvent;
import com.caltavel.event.CanvasLoadListener;
import com.caltavel.event.ConceptUpdateEvent;
import com.caltavel.event.ModelUpdateEvent;
import com.caltavel.models.ProjectModel;
import com.caltavel.search.IndexFiles;
import com.caltavel.search.SearchFiles;
import com.caltavel.security.acl.AclEntry;
import com.caltavel.security.acl.AclUser;
import com.caltavel.ui.AddFile;
import com.caltavel.ui.VerticalFlowLayout;
import com.caltavel.ui.dialogs.FileInputDialog;
import com.caltavel.ui.event.ConceptSelectionEvent;
import com.caltavel.ui.event.ConceptSelectionListener;
import com.caltavel.ui.inspector.ConceptInfoInspector;
import com.caltavel.ui.inspector.DocVersioningInspector;
import com.caltavel.ui.inspector.InspectorGroup;
import com.caltavel.ui.swing.KDefaultTableCellRenderer;
import com.caltavel.ui.swing.KUtilities;
import com.caltavel.ui.util.Resources;
import com.caltavel.util.Utilities;
import com.caltavel.versioning.DocVersioning;
import com.caltavel.versioning.Draft;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FileDialog;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics;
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
import java.awt.image.BufferedImage;
import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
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
import javax.swing.JMenu;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.Scrollable;
import javax.swing.SwingUtilities;
import javax.swing.TransferHandler;
import javax.swing.UIManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.MouseInputAdapter;
import javax.swing.event.TableColumnModelEvent;
import javax.swing.event.TableColumnModelListener;
import javax.swing.plaf.LabelUI;
import javax.swing.plaf.basic.BasicPanelUI;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;

import org.apache.log4j.Logger;

/**
 * Serves as the view, the model observer, the canvas load listener and the concept selection
 * listener at once; setController registers it as an observer of the controller's model.
 */
public class DocumentsView extends JPanel implements View, Observer, CanvasLoadListener, ConceptSelectionListener, Scrollable {

	private static transient Logger LOG = Logger.getLogger(DocumentsView.class);
	
	static final private List EMPTY_LIST = new ArrayList(0);
	
	/**
	 * Projects whose documents fill the top table. selectionChanged and loadDefaultView clear and
	 * refill this same list object, so updateView, canAdd, the AddFile methods and the
	 * "canvasSelectionChanged" listeners all see one shared, current list.
	 */
	private List SELECTED_PROJECTS_LIST = new ArrayList();
	
	/**
	 * Main controller set by setController; its model supplies the root project and receives this
	 * view as observer.
	 */
	private ProjectController controller;
	/**
	 * Second controller, made lazily by setControllersConcept and repointed at each target project
	 * just before a document is added to it.
	 */
	private ProjectController selectedProjectController;
	private TableView selectedProjectDocumentsView;
	private TableView unselectedProjectDocumentsView;
	private FileInputDialog fileInputDialog;
	private InspectorGroup inspectorGroup;
	private ListSelectionGroup selectGroup;
	private TableKeyListenerGroup tableKeyListenerGroup;
	/**
	 * Starts disabled because the boolean field defaults to false, so selections that arrive
	 * before loadFinished are only remembered.
	 */
	private SelectProxy selectProxy = new SelectProxy();
	private JPopupMenu popupMenu;
	private InspectorWindowController inspectorWindowController;
	
	/**
	 * Builds the top table first, then the bottom one, because getTableHeader reads the top table
	 * and the bottom view is given that header. Both selection models then join one
	 * ListSelectionGroup and both tables one key listener group.
	 */
	public DocumentsView(InspectorWindowController inspectorWindowController) {
		super();
		setLayout(new VerticalFlowLayout());
		this.inspectorWindowController = inspectorWindowController;
		
		selectedProjectDocumentsView = new TableView("Selected Idea");
		selectedProjectDocumentsView.setTransferHandler(new DocumentViewTransferHandler(selectedProjectDocumentsView));
		add(selectedProjectDocumentsView);
		
		// Passing the top table's header means the bottom table shows no header of its own and
		// mirrors the top columns through TableColumnModelProxy.
		unselectedProjectDocumentsView = new TableView("Rest of Page", getTableHeader());
 		unselectedProjectDocumentsView.setBackground(new Color(0x99, 0x99, 0x99));
		unselectedProjectDocumentsView.setTransferHandler(new DocumentViewTransferHandler(unselectedProjectDocumentsView));
		add(unselectedProjectDocumentsView);
		
		selectGroup = new ListSelectionGroup();
		selectGroup.addListSelectionModel(selectedProjectDocumentsView.getTable().getSelectionModel(), selectedProjectDocumentsView.getTable());
		selectGroup.addListSelectionModel(unselectedProjectDocumentsView.getTable().getSelectionModel(), unselectedProjectDocumentsView.getTable());
		
		tableKeyListenerGroup = new TableKeyListenerGroup();
		tableKeyListenerGroup.addTable(selectedProjectDocumentsView.getTable());
		tableKeyListenerGroup.addTable(unselectedProjectDocumentsView.getTable());
	}

	/**
	 * One key listener shared by both tables: Delete or Backspace removes the selection of
	 * whichever table holds focus. The tables list only records what was registered, for
	 * removeTable.
	 */
	protected class TableKeyListenerGroup extends KeyAdapter {
		
		List tables = new ArrayList();
		
		public TableKeyListenerGroup() {
		}
		public void addTable(JTable c) {
			c.addKeyListener(this);
			this.tables.add(c);
		}
		public void removeTable(JTable c) {
			c.removeKeyListener(this);
			this.tables.remove(c);
		}
		public void keyPressed(KeyEvent e) {
			if (e.getKeyCode() == KeyEvent.VK_DELETE || e.getKeyCode() == KeyEvent.VK_BACK_SPACE) {
				// Focus, not the event source, picks the table, so the delete always goes to the
				// view the user is working in; if neither table has focus the key does nothing.
				if (unselectedProjectDocumentsView.getTable().hasFocus()) {
					unselectedProjectDocumentsView.deleteSelected();
				}
				else if (selectedProjectDocumentsView.getTable().hasFocus()) {
					selectedProjectDocumentsView.deleteSelected();
				}
			}
		}
	}

	/**
	 * Delegates to the controller, so a controller has to be set first.
	 */
	public void setModel(Model m) {
		controller.setModel(m);
	}

	public Model getModel() {
		if (controller == null) return null;
		return controller.getModel();
	}

	/**
	 * The old model is looked up through the old controller before the field is reassigned, which
	 * is why removeObserver comes first. A non-null controller gets the observer registration and
	 * the default view; a "controller" property change carries old and new values.
	 */
	public void setController(Controller controller) {
		Controller old = this.controller;
		LOG.debug("Set controller");
		if (this.controller != null) {
			getModel().removeObserver(this);
		}
		this.controller = (ProjectController) controller;
		if (controller != null) {
			getModel().addObserver(this);
			loadDefaultView();
		}
		firePropertyChange("controller", old, controller);
	}

	public Controller getController() {
		return controller;
	}
	
	/**
	 * Built once and cached, and only when a controller exists, so the document seeding below
	 * happens on the first call only. The document controller is seeded with the last selected
	 * document of the focused table; with neither table focused it gets no document.
	 */
	public InspectorGroup getInspectorGroup() {

		if (inspectorGroup == null && controller != null) {
			inspectorGroup = new InspectorGroup();
			
			// use selected doc
			DocumentController docController = new DocumentController(controller);
			try {
				List selDocs = null;
				if (selectedProjectDocumentsView.getTable().hasFocus()) {
					selDocs = selectedProjectDocumentsView.getSelectedDocuments();
				}
				else if (unselectedProjectDocumentsView.getTable().hasFocus()) {
					selDocs = unselectedProjectDocumentsView.getSelectedDocuments();
				}
				if (selDocs != null && !selDocs.isEmpty()) {
					// Takes the last entry of the selection; with the tables in single-selection
					// mode this is the one selected document.
					Document doc = (Document) selDocs.get(selDocs.size()-1);
					docController.setDocument(doc);
				}
			}
			catch (Exception x) {
				x.printStackTrace();
			}
			DocVersioningInspector docInspector = new DocVersioningInspector(docController);
			ConceptInfoInspector conceptInfoInspector = new ConceptInfoInspector(docController);

			// Both inspectors listen for "selected", so later fireSelectedPropertyChange calls
			// from mousePressed update them without rebuilding the group.
			addPropertyChangeListener("selected", docInspector);
			addPropertyChangeListener("selected", conceptInfoInspector);
			
			inspectorGroup.add(docInspector);
			inspectorGroup.add(conceptInfoInspector);
		}
		return inspectorGroup;
	}
	
	/**
	 * The old value is null, so PropertyChangeSupport fires even when the same document is pressed
	 * twice in a row.
	 */
	protected void fireSelectedPropertyChange(Object newValue) {
		firePropertyChange("selected", null, newValue);
	}
	
	public void loadStarted(CanvasLoadEvent e) {
		LOG.debug("------- DOCUMENT VIEW LOAD STARTED -------");
	}
	public void loading(CanvasLoadEvent e) {
	}
	/**
	 * Enables the proxy and replays any concept that was stored while the canvas was loading.
	 */
	public void loadFinished(CanvasLoadEvent e) {
		LOG.debug("------- DOCUMENT VIEW LOAD FINSIHED -------");
		selectProxy.setEnabled(true);
		selectProxy.select();
	}
	
	/**
	 * Ignores adjusting events. The title counts the raw selection, while the table shows only
	 * project concepts: selecting one project plus one non-project concept titles "Selected Ideas"
	 * yet lists one project's documents and leaves canAdd true.
	 */
	public void selectionChanged(ConceptSelectionEvent e) {
		if (!e.isValueAdjusting()) {
			
			// Get selected projects and update the view based on that selection
			List selectedProjects = e.getSelectionModel().getSelected(e.getSelectionModel().getRelationshipSelectionFilter());
			int size = selectedProjects.size();
			if (size <= 1) {
				selectedProjectDocumentsView.setTitle("Selected Idea");
			}
			else {
				selectedProjectDocumentsView.setTitle("Selected Ideas");
			}
			// With a null exclusion list, getChildProjects only unwraps wrapper concepts and drops
			// non-project types.
			List projects = getChildProjects(selectedProjects, null);
			SELECTED_PROJECTS_LIST.clear();
			SELECTED_PROJECTS_LIST.addAll(projects);
			updateView(SELECTED_PROJECTS_LIST);

	    	getAddAction().setEnabled(canAdd());

			// Old value is null, so the event always fires; listeners get the shared list itself.
			firePropertyChange("canvasSelectionChanged", null, SELECTED_PROJECTS_LIST);
		}
	}
	
	/**
	 * Every event is cast to ConceptUpdateEvent. The load case resets to the root project, the
	 * document add, change and remove cases rebuild from the current selection, the four user and
	 * ACL cases rebuild only when the concept's type is 1002, and the select case routes the
	 * concept through SelectProxy. Any other type is ignored.
	 */
	public void update(ModelUpdateEvent e) {
		ConceptUpdateEvent event = (ConceptUpdateEvent)e;
		Concept concept = event.getConcept();
		int eventType = e.getType();

		switch(eventType) {
			// Load Model
			case 901:
				LOG.debug("------- DOCUMENT VIEW LOAD_PROJECT -------");
				loadDefaultView();
				break;
			case 103:
				LOG.debug("------- DOCUMENT VIEW ADD_DOCUMENT -------");
				updateView(SELECTED_PROJECTS_LIST);
				break;
			case 322:
				LOG.debug("------- DOCUMENT VIEW CHANGE_DOCUMENT -------");
				updateView(SELECTED_PROJECTS_LIST);
				break;
			case 203:
				LOG.debug("------- DOCUMENT VIEW REMOVE_DOCUMENT -------");
				updateView(SELECTED_PROJECTS_LIST);
				break;
			case 111:
				if (concept.getType() == 1002) {
					System.out.println("-------> DOCUMENT VIEW ADD_ACL_USER <-------");
					updateView(SELECTED_PROJECTS_LIST);
				}
				break;
			case 104:
				if (concept.getType() == 1002) {
					System.out.println("-------> DOCUMENT VIEW ADD_USER <-------");
					updateView(SELECTED_PROJECTS_LIST);
				}
				break;
			case 211:
				if (concept.getType() == 1002) {
					System.out.println("-------> DOCUMENT VIEW REMOVE_ACL_USER <-------");
					updateView(SELECTED_PROJECTS_LIST);
				}
				break;
			case 204:
				if (concept.getType() == 1002) {
					System.out.println("-------> DOCUMENT VIEW REMOVE_USER <-------");
					updateView(SELECTED_PROJECTS_LIST);
				}
				break;
			case 806:
				LOG.debug("-----> DOCUMENT SELECT PROJECT <-----");
				// Goes through the proxy, so a select during loading waits for loadFinished.
				selectProxy.select(concept);
				break;
		}
	}
	
	/**
	 * Resets to the model's root project alone, so the top table lists the root's documents and
	 * canAdd becomes true. Needs the model to be a ProjectModel.
	 */
	protected void loadDefaultView() {
		Project project = ((ProjectModel)getModel()).getProject();
 		SELECTED_PROJECTS_LIST.clear();
		SELECTED_PROJECTS_LIST.add(project);
		updateView(SELECTED_PROJECTS_LIST);
	}
	
	/**
	 * Rebuilds both tables from scratch. The top table gets each selected project's documents in
	 * list order; the bottom gets the root's direct children plus the root itself, minus the
	 * selected ones. Example: root R with children [P1, P3] and selection [P1]: top shows P1's
	 * documents, candidates are [P1, P3, R], bottom shows P3's then R's documents.
	 */
	public void updateView(List selectedProjects) {
		// Update selected project view w/ documents
		selectedProjectDocumentsView.clearList();
		for (int i = 0; i < selectedProjects.size(); i++) {
			Project project = (Project) selectedProjects.get(i);
			List documents = project.getDocuments().getConcepts();
			selectedProjectDocumentsView.addDocuments(project, documents);
		}
		
		// Get unselected projects and update list with any documents not from selected projects
		Project parent = ((ProjectModel)getModel()).getProject();
		// Copied into a new list so adding the root does not touch the project's own children
		// collection.
		List children = new ArrayList(parent.getChildren().getConcepts());
		children.add(parent);
		unselectedProjectDocumentsView.clearList();
		List others = getChildProjects(children, selectedProjects);
		for (int i = 0; i < others.size(); i++) {
			Project project = (Project) others.get(i);
			List documents = project.getDocuments().getConcepts();
			unselectedProjectDocumentsView.addDocuments(project, documents);
		}
	}
	
	/**
	 * Returns project concepts in input order, unwrapping wrappers and skipping anything contained
	 * in selectedProjects; null means exclude nothing. For wrapper entries the exclusion test is
	 * made against the wrapper itself before unwrapping; for direct entries it is made after the
	 * type check. A project listed twice is added twice, so its documents appear twice.
	 */
	protected List getChildProjects(List children, List selectedProjects) {
		int size = children.size();
		List projects = new ArrayList();
		for (int i = 0; i < size; i++) {
			Concept concept = (Concept) children.get(i);
			// 1004 wraps another concept; 1001 and 1008 are project concepts
			if (concept.getType() == 1004) {
				Child child = (Child) children.get(i);
				if (selectedProjects != null && selectedProjects.contains(child)) continue;
				Concept c = child.getConcept();
				if (c.getType() == 1001 || c.getType() == 1008) {
					projects.add(c);
				}
			}
			else {
				if (concept.getType() == 1001 || concept.getType() == 1008) {
					if (selectedProjects != null && selectedProjects.contains(concept)) continue;
					projects.add(concept);
				}
			}
		}
		return projects;
	}
	
	/**
	 * The top table's header, also installed on the bottom table.
	 */
	public JTableHeader getTableHeader() {
		return selectedProjectDocumentsView.getTable().getTableHeader();
	}

	public ListSelectionGroup getListSelectionGroup() {
		return selectGroup;
	}

	/////////////////////////////////////////////////////
	// SCROLLABLE
	/////////////////////////////////////////////////////

	public Dimension getPreferredScrollableViewportSize() {
		// The preferred size is used as is, so the viewport asks for the full stacked height.
		return getPreferredSize();
	}
	/**
	 * A fixed 12-pixel step, whatever the orientation or direction.
	 */
	public int getScrollableBlockIncrement(Rectangle r, int orietation, int direction) {
		return 12;
	}
	/**
	 * Tracks the viewport height only while empty; otherwise the panel keeps its preferred height
	 * and scrolls vertically.
	 */
	public boolean getScrollableTracksViewportHeight() {
		return getComponentCount() == 0;
	}
	/**
	 * Always matches the viewport width, so there is no horizontal scrolling and the tables shrink
	 * or grow with it.
	 */
	public boolean getScrollableTracksViewportWidth() {
		return true;
	}
	public int getScrollableUnitIncrement(Rectangle r, int orientation, int direction) {
		return 12;
	}
	
	/////////////////////////////////////////////////////
	// ACTIONS
	/////////////////////////////////////////////////////

	public boolean canAdd() {
		// Only allow to add doc if selection == 1
		return (SELECTED_PROJECTS_LIST.size() == 1);
	}

	public AbstractAction getAddAction() {
		return addAction;
	}

	/**
	 * Initialised with the fields before the constructor body runs; selectionChanged toggles its
	 * enabled state through canAdd.
	 */
	AbstractAction addAction = new AddAction("Document", null);

	protected FileDialog fileDialog;
	protected AddFile addFile;

	class AddAction extends AbstractAction {
		public AddAction(String name, Icon icon) {
			super(name, icon);
		}
		/**
		 * getFile returns null on cancel or for a missing file, in which case nothing is added.
		 */
		public void actionPerformed(ActionEvent e) {
			File file = getFile(null); 
			if (file != null) {
				getAddFile().add(file);
			}
		}
	}

	/**
	 * Preselects a directory or a file when startingFile is given. If the dialog is already
	 * showing, the call hides it and returns null. Otherwise the AWT FileDialog is modal, so show
	 * blocks until the user closes it; a cancel leaves getFile null and yields null, as does a
	 * chosen path that does not exist.
	 */
	protected File getFile(File startingFile) {

		FileDialog fileDialog = getFileDialog();
		if (startingFile != null) {
			if (startingFile.isDirectory()) {
				fileDialog.setDirectory(startingFile.getPath());
			}
			else {
				fileDialog.setFile(startingFile.getPath());
			}
		}
		if (!fileDialog.isVisible()) {
			fileDialog.show();
			String directory = fileDialog.getDirectory();
			String file = fileDialog.getFile();
			if (directory != null && file != null) {
				File f = new File(directory, file);
				if (f.exists()) {
					return f;
				}
			}
		}
		else {
			fileDialog.hide();
		}
		return null;
	}

	/**
	 * Created once with the window ancestor as owner; the cast assumes that window is a Frame.
	 */
	protected FileDialog getFileDialog() {
		if (fileDialog == null) {
			fileDialog = new FileDialog((Frame)SwingUtilities.windowForComponent(this), "Select A File");
		}
		return fileDialog;
	}

	/**
	 * Built once around the search and index singletons and the same AddFile used by the add
	 * action, so files chosen there reach the selected projects too.
	 */
	protected FileInputDialog getFileInputDialog() {
		if (fileInputDialog == null) {
			fileInputDialog = new FileInputDialog((Frame)SwingUtilities.windowForComponent(this), SearchFiles.getInstance(), IndexFiles.getInstance(), getAddFile());
		}
		return fileInputDialog;
	}

	/**
	 * Built once; it reads SELECTED_PROJECTS_LIST at call time, so it always targets the current
	 * selection. Each file is added to each project in the list, unwrapping wrapper concepts and
	 * skipping non-project types: two files and one project give two addDocument calls.
	 */
	protected AddFile getAddFile() {
		if (addFile == null) {
			addFile = new AddFile() {

				public void add(File f) {
					LOG.debug("add file. (" + f + ")");
					// Wraps the single file in a one-element array so both paths share one loop.
					add(new File[] { f });
				}
				public void add(File[] f) {
					for (int i = 0; i < f.length; i++) {
						int size = SELECTED_PROJECTS_LIST.size();
						for (int j = 0; j < size; j++) {
							LOG.debug("add file. (" + f[i] + ")");
							File file = f[i];
							Concept c = (Concept) SELECTED_PROJECTS_LIST.get(j);
							if (c.getType() == 1004) {
								c = ((Child) c).getConcept();
							}
							if (c.getType() == 1001 || c.getType() == 1008) {
								LOG.debug("SELECTED PROJECT="+c.getTitle());
								Project project = (Project) c;
								setControllersConcept(project);
								// setControllersConcept has just repointed the shared controller,
								// so the document goes to this project.
								selectedProjectController.addDocument(file);
							}
						}
					}
				}
				// Same project loop as for files, with the URL's string form used as the document
				// title.
				public void add(URL url) {
					LOG.debug("add url. (" + url + ")");
					int size = SELECTED_PROJECTS_LIST.size();
					for (int i = 0; i < size; i++) {
						Concept c = (Concept) SELECTED_PROJECTS_LIST.get(i);
						if (c.getType() == 1004) {
							c = ((Child) c).getConcept();
						}
						if (c.getType() == 1001 || c.getType() == 1008) {
							LOG.debug("SELECTED PROJECT="+c.getTitle());
							Project project = (Project) c;
							setControllersConcept(project);
							selectedProjectController.addDocument(url, url.toString());
						}
					}
				}
			};
		}
		return addFile;
	}

	/**
	 * The controller is made from the main controller on first use, so a main controller has to be
	 * set by then.
	 */
	public void setControllersConcept(Project p) {
		if (selectedProjectController == null) {
			selectedProjectController = new ProjectController(controller);
		}
		selectedProjectController.setConcept(p);
	}
	
	/////////////////////////////////////////////////////
	// DOCUMENT TRANSFER HANDLER
	/////////////////////////////////////////////////////

	protected class DocumentViewTransferHandler extends KTransferHandler {
		
		private TableView tableView;
		
		public DocumentViewTransferHandler(TableView tableView) {
			super(tableView.getTable(), new DefaultDropTargetListener() {
				public boolean acceptDrag(DropTargetDragEvent e) {
					return false;
				}
				public boolean acceptDrop(DropTargetDropEvent e) {
					return false;
				}
			});
			this.tableView = tableView;
		}
		
		public boolean canImport(JComponent c, DataFlavor[] flavors) {
			return false;
		}

		/**
		 * The documents come from this handler's own table view rather than from the component
		 * argument.
		 */
		public void exportToClipboard(JComponent c , Clipboard clip, int action) {
			if (canExportToClipboard(c, action)) {
				clip.setContents(createDocumentTransferable(), null);
			}
		}

		protected Transferable createTransferable(JComponent c) {
			return createDocumentTransferable();
		}

		public Transferable createDocumentTransferable() {
			
			// Taken at call time and already de-duplicated by getSelectedDocuments.
			List selectedDocs = tableView.getSelectedDocuments();
			DocumentTransfer docTransfer = new DocumentTransfer(selectedDocs);
			
			for (int i = 0; i < selectedDocs.size(); i++){
				System.out.println("--> Document [title="+((Document)selectedDocs.get(i)).getTitle()+"]");
			}
			
			return docTransfer;
		}
	}

	/////////////////////////////////////////////////////
	// TABLE VIEW
	/////////////////////////////////////////////////////

	protected class TableView extends JPanel {

		protected Icon multiParentIcon = Resources.getInstance().getIconResource("multiparenton.png");

		protected DocumentTableModel documentTableModel;
		protected JTable documentTable;
		
		protected JLabel label;
		protected MenuBarModel menuBarModel;
		protected Action deleteAction;
		protected JPanel titlePane;
		
		public TableView(String title) {
			this(title, null);
		}
		
		/**
		 * The table is added without a scroll pane, so its full height joins the outer panel,
		 * which scrolls as a whole; the zero preferred viewport size fits that. Columns are name
		 * (at least 125 pixels), owner (at least 75, with editor) and modified date. With a shared
		 * header, the table mirrors the header's column model and shares its column selection
		 * model.
		 */
		public TableView(String title, JTableHeader tableHeader) {
			super();

			setLayout(new BorderLayout());

			titlePane = new JPanel(new BorderLayout());
			titlePane.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
			titlePane.setUI(new TitleUI());
			
			label = new JLabel(title, JLabel.CENTER);
			label.setUI((LabelUI) TitleLabelUI.createUI(label));
	 		label.setBackground(TitleLabelUI.DEFAULT_BACKGROUND);
			Font font = new Font(label.getFont().getName(), Font.PLAIN, 10);
			label.setFont(font);
	 		label.setBorder(BorderFactory.createEmptyBorder(1, 10, 1, 10));
	 		label.addMouseListener(new MouseAdapter() {
	 			public void mouseClicked(MouseEvent e) {
	 				selectGroup.clearSelection();
	 			}
	 		});
	 		
	 		titlePane.add(label, BorderLayout.CENTER);
	 		add(titlePane, BorderLayout.NORTH);

			// Add Document Table
			documentTableModel = new DocumentTableModel();
			documentTable = new DocumentTable(this, documentTableModel, tableHeader);
			documentTable.getTableHeader().setReorderingAllowed(false);
			if (tableHeader != null) {
				documentTable = new DocumentTable(this, documentTableModel, tableHeader);
				// The proxy copies column changes and widths from the shared header's columns onto
				// this table's own column model.
				tableHeader.getColumnModel().addColumnModelListener(new TableColumnModelProxy());
				documentTable.getColumnModel().setSelectionModel(tableHeader.getColumnModel().getSelectionModel());
			}
			documentTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
			documentTable.setAutoResizeMode(JTable.AUTO_RESIZE_SUBSEQUENT_COLUMNS);
			documentTable.setPreferredScrollableViewportSize(new Dimension(0,0));
			documentTable.getColumnModel().getColumn(0).setMinWidth(125);
			documentTable.getColumnModel().getColumn(0).setCellRenderer(new DocumentNameTableCellRenderer());
			documentTable.getColumnModel().getColumn(1).setMinWidth(75);
			documentTable.getColumnModel().getColumn(1).setCellRenderer(new AuthorsTableCellRenderer());
			documentTable.getColumnModel().getColumn(1).setCellEditor(new AuthorsTableCellEditor());
			documentTable.getColumnModel().getColumn(2).setMinWidth(0);
			documentTable.getSelectionModel().addListSelectionListener( new TableSelectionListener());
			MouseInputAdapter tableMouseListner = new TableMouseListener();
			documentTable.addMouseListener(tableMouseListner);
			documentTable.addMouseMotionListener(tableMouseListner);
			add(documentTable, BorderLayout.CENTER);
		}
		
		/**
		 * deleteAction is assigned only in DocumentTable.getMenuBarModel, so that must have run
		 * before this is called.
		 */
		public void deleteSelected() {
			deleteAction.actionPerformed(null);
		}
		
		/**
		 * Supplies the menu bar model and inspector group for the table, and swaps selection
		 * colours from UIManager on focus changes; on focus loss any edit in progress is committed
		 * first.
		 */
		protected class DocumentTable extends JTable implements MenuBarControllerModel, Inspectable {
		
			private TableView tableView;
			
			public DocumentTable(TableView tableView, TableModel model, JTableHeader tableHeader) {
				super(model);
				if (tableHeader != null) {
					setTableHeader(tableHeader);
				}
				this.tableView = tableView;
				addFocusListener(new FocusAdapter() {
					public void focusGained(FocusEvent e) {
						setSelectionBackground(UIManager.getColor("Table.selectionBackground"));
						setSelectionForeground(UIManager.getColor("Table.selectionForeground"));
					}
					public void focusLost(FocusEvent e) {
						if (isEditing()) {
							getCellEditor().stopCellEditing();
						}
						setSelectionBackground(UIManager.getColor("Table.noFocusSelectionBackground"));
						setSelectionForeground(UIManager.getColor("Table.noFocusSelectionForeground"));
					}
				});
			}
			/**
			 * Built once per TableView, since menuBarModel and deleteAction are fields of the
			 * enclosing view. The delete action removes each selected node's document from the
			 * project it was listed under.
			 */
			public MenuBarModel getMenuBarModel() {
				if (menuBarModel == null) {
					menuBarModel = new MenuBarModel();
					// Create Edit Menu
					MenuModel editModel = new MenuModel("Edit");
					deleteAction = new AbstractAction("Delete") {
						private TableView tableView = TableView.this;
						public void actionPerformed(ActionEvent e) {
							List nodes = tableView.getSelectedDocumentNodes();
							int size = nodes.size();
							if (size > 0) {
								BasicDeleteController deleteController = new BasicDeleteController(controller.getConceptModel().getDataServices());
								deleteController.showProgressDialog(false);
								for (int i = 0; i < size; i++) {
									DocumentNode node = (DocumentNode)nodes.get(i);
									Project project = node.getProject();
									Document doc = node.getDocument();
									deleteController.setConcept(project, doc);
									// Only the last deletion disposes the controller: for three
									// nodes, i=0 and i=1 pass false and i=2 passes true.
									deleteController.disposeAfterDelete(i+1 >= size);
									deleteController.delete();
									// Confirmation is turned off after the first delete, so any
									// prompt the controller gives by default comes only for the
									// first document.
									deleteController.askForConfirmation(false);
								}
							}
						}
					};
					// Stays disabled until TableSelectionListener sees a non-empty selection.
					deleteAction.setEnabled(false);
					editModel.addMenuItemAction(deleteAction);
					menuBarModel.addMenuModel(editModel);
				}
				return menuBarModel;
			}
			public InspectorGroup getInspectorGroup() {
				return tableView.getInspectorGroup();
			}
		}

		public void setTransferHandler(TransferHandler handler) {
			documentTable.setTransferHandler(handler);
		}

		public JTable getTable() {
			return documentTable;
		}

		/**
		 * Can run from the JPanel constructor before label is assigned, hence the null check;
		 * afterwards the title label follows the panel colour, which is how the bottom view's
		 * title turns grey.
		 */
		public void setBackground(Color color) {
			super.setBackground(color);
			if (label != null) {
				label.setBackground(color);
			}
		}

		public InspectorGroup getInspectorGroup() {
			return DocumentsView.this.getInspectorGroup();
		}

		public void setTitle(String title) {
			label.setText(title);
		}
		
		/**
		 * Reads the node from column 0 of each selected row and keeps each Document once, in
		 * selection order.
		 */
		public List getSelectedDocuments() {
			List selectedDocs = new ArrayList();
			int[] rows = documentTable.getSelectedRows();
			int size = rows.length;
			for (int i = 0; i < size; i++) {
				DocumentNode node = (DocumentNode) documentTableModel.getValueAt(rows[i], 0);
				Document doc = node.getDocument();
				if (!selectedDocs.contains(doc)) {
					selectedDocs.add(doc);
				}
			}
			return selectedDocs;
		}
		
		/**
		 * De-duplicates through DocumentNode.equals, which compares documents only, so two nodes
		 * of one document under different projects count once.
		 */
		public List getSelectedDocumentNodes() {
			List selectedNodes = new ArrayList();
			int[] rows = documentTable.getSelectedRows();
			int size = rows.length;
			for (int i = 0; i < size; i++) {
				DocumentNode node = (DocumentNode) documentTableModel.getValueAt(rows[i], 0);
				if (!selectedNodes.contains(node)) {
					selectedNodes.add(node);
				}
			}
			return selectedNodes;
		}

		/**
		 * Selects exactly one row; JTable rejects a row outside the model's range.
		 */
		public void setSelectedRow(int row) {
			documentTable.setRowSelectionInterval(row, row);
		}

		public Dimension getTitlePaneSize() {
			return titlePane.size();
		}
		
		/**
		 * Returns -1 when the concept is not listed in this table.
		 */
		public int getRowForConcept(Concept concept) {
			return documentTableModel.getRowForConcept(concept);
		}
		
		public void addDocuments(Project project, List documents) {
			documentTableModel.addDocuments(project, documents);
		}

		public void clearList() {
			documentTableModel.clear();
		}
		
		/////////////////////////////////////////////////////
		// TITLE UI
		/////////////////////////////////////////////////////

		protected class TitleUI extends BasicPanelUI {
	
			/**
			 * Fills the whole title pane white, whatever its background property says.
			 */
			public void paint(Graphics g, JComponent c) {
				g.setColor(Color.WHITE);
				g.fillRect(0,0,c.getWidth(),c.getHeight());
			}
		}
		
		/////////////////////////////////////////////////////
		// DOCUMENT TABLE MODEL
		/////////////////////////////////////////////////////

		protected class DocumentTableModel extends AbstractTableModel {
			/**
			 * Rows in insertion order; only appended to or cleared, never edited in place.
			 */
			private List nodes = new ArrayList();
			
			public DocumentTableModel() {
			}
			
			public String getColumnName(int column) {
				switch (column) {
					case 0: return "Name";
					case 1: return "From";
					case 2: return "Modified";
					case 3: return "Modified";
					default: return "Column "+column;
				}
			}

			public Class getColumnClass(int column) {
				switch (column) {
					case 0: return String.class;
					case 1: return String.class;
					case 2: return CustomDateFormat.class;
					default: return Object.class;
				}
			}

			/**
			 * Columns 0 and 1 return the node itself so their renderers see the whole node; column
			 * 2 wraps the document's modified date, not a draft's, in a new CustomDateFormat on
			 * each call. Out-of-range rows yield an empty string.
			 */
			public Object getValueAt(int rowIndex, int columnIndex) {
				if (rowIndex >= 0 && rowIndex < nodes.size()) {
					DocumentNode node = (DocumentNode)nodes.get(rowIndex);
					switch (columnIndex) {
						case 0: return node;
						case 1: return node;
						case 2: return new CustomDateFormat(new Date(node.getDocument().getModifiedDate()));
						default: return "";
					}
				}
				return "";
			}
			
			public int getRowCount() {
				return nodes.size();
			}

			public int getColumnCount() {
				return 3;
			}

			/**
			 * Only the owner column can be edited, and AuthorsTableCellEditor narrows that
			 * further.
			 */
			public boolean isCellEditable(int rowIndex, int columnIndex) {
				return columnIndex == 1;
			}

			/**
			 * Compares through DocumentNode.equals, which matches a bare Document, so a document
			 * finds its first row; a project or other concept gives -1.
			 */
			public int getRowForConcept(Concept c) {
				for (int i = 0; i < nodes.size(); i++) {
					if (nodes.get(i).equals(c)) {
						return i;
					}
				}
				return -1;
			}
			
			/**
			 * Appends one node per document tagged with the project and fires a single insert
			 * covering only the new rows: with 4 rows, adding 3 fires rows 4 to 6. An empty list
			 * fires nothing.
			 */
			public void addDocuments(Project project, List documents) {
				int oldNodeSize = nodes.size();
				for (int i = 0; i < documents.size(); i++) {
					nodes.add(new DocumentNode(project, (Document) documents.get(i)));
				}
				if (nodes.size() > oldNodeSize) {
					fireTableRowsInserted(oldNodeSize, nodes.size() - 1);
				}
			}
			
			/**
			 * A full data-change event, as every row is gone.
			 */
			public void clear() {
				nodes.clear();
				fireTableDataChanged();
			}
			
		}

		/**
		 * The four sharing icons that getSharedIcon picks between.
		 */
		protected Icon sharedIncompleteOnIcon = Resources.getInstance().getIconResource("fileshareincompleteon.png");
		protected Icon sharedIncompleteOffIcon = Resources.getInstance().getIconResource("fileshareincompleteoff.png");
		protected Icon sharedOnIcon = Resources.getInstance().getIconResource("fileshareon.png");
		protected Icon sharedOffIcon = Resources.getInstance().getIconResource("fileshareoff.png");

		/**
		 * One DocumentController shared by every node of this view, made by the first node.
		 * getDocumentController repoints it at the calling node's document, so a returned
		 * controller stays valid for that node only until another node asks.
		 */
		private DocumentController docController;

		/**
		 * A table row: a document, the project it was listed under, and an optional draft chosen
		 * in the owner editor; a set draft overrides the owner name, path and modified date.
		 */
		protected class DocumentNode {
			
			private DocVersioning versioning;
			private Document document;
			private Project project;
			private Draft draft;
			
			List unsharedUsers;
			
			public DocumentNode(Document document) {
				this(null, document);
			}
			public DocumentNode(Project project, Document document) {
				this.document = document;
				this.project = project;
				if (docController == null) {
					docController = new DocumentController(DocumentsView.this.controller);
				}
			}
			public void setProject(Project project) {
				this.project = project;
			}
			public Project getProject() {
				return project;
			}
			public Document getDocument() {
				return document;
			}
			public String toString() {
				return document.getTitle();
			}
			/**
			 * The draft possessor's name once a draft is chosen, else the owner from the
			 * document's ACL.
			 */
			public String getOwnersName() {
				if (draft == null) {
					return document.getAcl().getOwner().getName();
				}
				return draft.getPossessor().getName();
			}
			public boolean isOwner() {
				return getDocumentController().isOwner();
			}
			public boolean isPublic() {
				return document.isPublic();
			}
			/**
			 * True when the document's ACL has an entry for this project's ID; needs a project,
			 * which the one-argument constructor leaves null.
			 */
			public boolean isShared() {
				return document.getAcl().hasEntry(project.getID());
			}
			public boolean canShare() {
				return getDocumentController().canShare();
			}
			public boolean isVersionable() {
				return getDocumentController(). getDocumentModel().isVersionable();
			}
			/**
			 * Versionable and holding at least one draft.
			 */
			public boolean isEditable() {
				return isVersionable() && !getDocumentController(). getDocumentModel().getDrafts().isEmpty();
			}
			public DocumentController getDocumentController() {
				if (docController == null) {
					docController = new DocumentController(DocumentsView.this.controller);
				}
				docController.setDocument(document);
				return docController;
			}
			public void setDraft(Draft draft) {
				this.draft = draft;
			}
			public Draft getDraft() {
				return draft;
			}
			/**
			 * True when no draft is chosen, or when the chosen draft's location equals the
			 * document's own path.
			 */
			public boolean isLocalDraft() {
				return document.getDocumentPath().equals(getDocumentPath());
			}
			public String getDocumentPath() {
				if (draft == null) {
					return document.getDocumentPath();
				}
				return draft.getLocation();
			}
			public long getModifiedDate() {
				if (draft == null) {
					return document.getModifiedDate();
				}
				return draft.getModified();
			}
			/**
			 * URL documents always count as present; otherwise the effective path is resolved, and
			 * an unresolvable path counts as missing.
			 */
			public boolean exists() {
				if (getDocument().isURL()) {
					return true;
				}
				else {
					File file = Utilities.resolveLink(getDocumentPath());
					if (file != null) {
						return file.exists();
					}
				}
				return false;
			}
			/**
			 * Icon for the resolved file's type, or the generic icon when the path does not
			 * resolve.
			 */
			public Icon getIcon() {
				File file = Utilities.resolveLink(getDocumentPath());
				if (file != null) {
					return com.caltavel.ui.util.Utilities.getFileIcon(file);
				}
				return com.caltavel.ui.util.Utilities.getGenericIcon();
			}
			/**
			 * Editable nodes use the "on" pair, others the "off" pair; within a pair the complete
			 * icon shows only when no project member lacks access. Example: editable, with one
			 * project entry missing from the document ACL, gives sharedIncompleteOnIcon.
			 */
			public Icon getSharedIcon() {
				if (isEditable()) {
					if (getUnSharedUsers().isEmpty()) {
						return sharedOnIcon;
					}
					return sharedIncompleteOnIcon;
				}
				if (getUnSharedUsers().isEmpty()) {
					return sharedOffIcon;
				}
				return sharedIncompleteOffIcon;
			}
			/**
			 * Reuses one list per node and clears it on each call, so an earlier result changes
			 * with the next call. It is filled only when the document is shared and the current
			 * user owns it: project ACL entries whose principal has no entry in the document ACL.
			 * Project entries for three principals with one on the document gives the other two.
			 */
			public List getUnSharedUsers() {
				if (unsharedUsers == null) {
					unsharedUsers = new ArrayList();
				}
				unsharedUsers.clear();
				
				if (isShared() && isOwner()) {
				
					AclEntry[] projectEntries = project.getAcl().getEntries();
					
					for (int i = 0; i < projectEntries.length; i++) {
				
						AclEntry entry = projectEntries[i];
						if (!document.getAcl().hasEntry(entry.getPrincipal().getID())) {
							unsharedUsers.add(entry);
						}
						
					}
					return unsharedUsers;
				}
				return unsharedUsers;
			}
			/**
			 * Matches another node or a bare Document by document alone, ignoring project and
			 * draft, which lets getRowForConcept and the list lookups accept either.
			 */
			public boolean equals(Object o) {
				if (o instanceof DocumentNode) {
					DocumentNode node = (DocumentNode) o;
					return document.equals(node.getDocument());
				}
				if (o instanceof Document) {
					Document doc = (Document) o;
					return document.equals(doc);
				}
				return false;
			}
		}
		
		protected class TableColumnModelProxy implements TableColumnModelListener {
			public void columnAdded(TableColumnModelEvent e) {
				documentTable.getColumnModel().addColumn(documentTable.getColumnModel().getColumn(e.getFromIndex()));
			}
			/**
			 * Copies each width by index from the source model; a failure for one index is caught
			 * so the other columns are still copied. Top widths [200, 90, 110] become the bottom
			 * table's widths.
			 */
			public void columnMarginChanged(ChangeEvent e) {
				TableColumnModel model = (TableColumnModel) e.getSource();
				int size = model.getColumnCount();
				for (int i = 0; i < size; i++) {
					TableColumn column = model.getColumn(i);
					try {
						TableColumn correspondingColumn = documentTable.getColumnModel().getColumn(i);
						correspondingColumn.setWidth(column.getWidth());
					}
					catch (Exception x) {
						x.printStackTrace();
					}
				}
			}
			/**
			 * Replays the move on this table's model with the same indices.
			 */
			public void columnMoved(TableColumnModelEvent e) {
				documentTable.getColumnModel().moveColumn(e.getFromIndex(), e.getToIndex());
			}
			public void columnRemoved(TableColumnModelEvent e) {
				documentTable.getColumnModel().removeColumn(documentTable.getColumnModel().getColumn(e.getFromIndex()));
			}
			public void columnSelectionChanged(ListSelectionEvent e) {
			}
		}

		/////////////////////////////////////////////////////
		// RENDERERS AND EDITORS
		/////////////////////////////////////////////////////

		protected class DocumentNameTableCellRenderer extends KDefaultTableCellRenderer {
		
			/**
			 * The normal font is captured once at construction; the missing-file font is its
			 * italic twin at the same size.
			 */
			Font font = getFont();
			Font missingFileFont = new Font(getFont().getName(), Font.ITALIC, getFont().getSize());
			
			public DocumentNameTableCellRenderer() {
			}
			public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
				super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
				if (!(value instanceof DocumentNode)) {
					return this;
				}
				
				// text color
				DocumentNode node = (DocumentNode) value;
				// When not selected, the background is left as the base renderer set it.
				if (isSelected) {
					setBackground(table.getSelectionBackground());
					setForeground(table.getSelectionForeground());
				}
				else {
					setForeground(table.getForeground());
				}
 				setIcon(node.getIcon());
				if (node.exists()) {
					setFont(font);
				}
				else {
					setForeground(Color.RED);
					setFont(missingFileFont);
				}
				setText(node.toString());

				return this;
			}
		}
		
		/**
		 * Label on the left and an unfocusable icon button on the right; one instance is reused by
		 * the owner renderer and another by the editor.
		 */
		protected class CellLabelAndButtonPane extends JPanel {
	
			protected JLabel label;
			protected JButton button;
			
			public CellLabelAndButtonPane() {
				super();
				setLayout(new BorderLayout());
				putClientProperty("Panel.useBackground", "true");
				setBorder(BorderFactory.createEmptyBorder(0, 5, 0, 0));
				
				label = new JLabel("", JLabel.LEFT);
				Font font = new Font(label.getFont().getName(), label.getFont().getStyle(), label.getFont().getSize());
				label.setFont(font);
				
				button = new JButton(sharedOnIcon);
				button.setBorder(BorderFactory.createEmptyBorder(0, 5, 0, 5));
				button.setHorizontalAlignment(JButton.RIGHT);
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
		}
	
		/**
		 * Shows the owner name, plus the sharing button when the document is shared; the one pane
		 * is reused for every row.
		 */
		protected class AuthorsTableCellRenderer extends CellLabelAndButtonPane implements TableCellRenderer {
		
			protected AuthorsTableCellRenderer() {
				super();
			}
	
			public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
				if (!(value instanceof DocumentNode)) {
					return this;
				}
				
				if (!isSelected) {
					getLabel().setForeground(table.getForeground());
				}
				else {
					getLabel().setForeground(Color.WHITE);
				}
	 			// Alternating row background is applied before the node checks so every row gets
	 			// it.
	 			KUtilities.setCellRendererComponentAlternatingBackgroundColor(this, row, isSelected);
				DocumentNode node = (DocumentNode)value;
				// The icon is refreshed only for shared nodes, because for others the button is
				// hidden below and whatever icon it last had is never seen.
				if (node.isShared()) {
					getButton().setIcon(node.getSharedIcon());
				}
				// Without focus, the table's selection colours are the no-focus ones DocumentTable
				// installed on focus loss.
				if (!table.hasFocus() && isSelected) {
					getLabel().setForeground(table.getSelectionForeground());
					setBackground(table.getSelectionBackground());
				}
				getButton().setVisible(node.isShared());
				getLabel().setText(node.getOwnersName());
				return this;
			}
		}
	
		/**
		 * Makes the owner cell's button open a popup listing the local draft first and then each
		 * draft; choosing one sets it on the node, opens it and ends editing.
		 */
		protected class AuthorsTableCellEditor extends AbstractCellEditor implements TableCellEditor {
	
			private CellLabelAndButtonPane editorPane;
			private JPopupMenu popupMenu;
			private DocumentNode node;
			
			public AuthorsTableCellEditor() {
				super();
				
				editorPane = new CellLabelAndButtonPane();
				
				// The listener reads popupMenu only when clicked, by which time the field below
				// has been assigned.
				editorPane.getButton().addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						
						List documentDraftObjects = node.getDocumentController().getDocumentModel().getDrafts();
						if(documentDraftObjects.size() > 0){
							
							// Rebuilt on every click, so the list reflects the drafts at that
							// moment.
							popupMenu.removeAll();
							
							// local draft first, then the others
							Draft localDraft = node.getDocumentController().getDocumentModel().getVersionController().getLocalDraft();  
							popupMenu.add(new DraftOpener(localDraft, true));
							
							for (int i = 0; i < documentDraftObjects.size(); i++){
								Draft draft = (Draft)documentDraftObjects.get(i);
								popupMenu.add(new DraftOpener(draft));
							}
							popupMenu.show((Component)e.getSource(),0,0);
						}
					}
				});
				popupMenu = new JPopupMenu();
			}
			
			/**
			 * Menu item for one draft. Its label is the possessor's name, with " - Owner" appended
			 * when that name equals the document ACL owner's name. It reads the editor's current
			 * node when built.
			 */
			class DraftOpener extends AbstractAction {
				private Draft draft;
				private boolean isLocalDraft;
			
				public DraftOpener(Draft draft) {
					this(draft, false);
				}
				
				public DraftOpener(Draft draft, boolean isLocalDraft) {
					this.draft = draft;
					String name = draft.getPossessor().getName();
					if (node.getDocument().getAcl().getOwner().getName().equals(name))
						name += " - Owner";
					putValue(AbstractAction.NAME, name);
					this.isLocalDraft = isLocalDraft;
				}
				
				/**
				 * The local draft opens through open(), any other through openVersionOrDraft at
				 * its location; stopping the edit lets the renderer show the new owner name, which
				 * now comes from the draft.
				 */
				public void actionPerformed(ActionEvent e) {
					System.out.println("Location="+draft.getLocation());
					node.setDraft(draft);
					if (!isLocalDraft) {
						node.getDocumentController().openVersionOrDraft(new File(draft.getLocation()));
					} else { 
						node.getDocumentController().open();
					}
					stopCellEditing();
				}
			}
			
			/**
			 * AbstractTableModel.setValueAt does nothing, so this committed value is discarded.
			 */
			public Object getCellEditorValue() {
				return node.getOwnersName();
			}
			
			/**
			 * Editing starts only from a mouse event, and only when the node is shared, so its
			 * button shows, and has drafts. The node is taken from the row under the mouse.
			 */
			public boolean isCellEditable(EventObject anEvent) {
				if (anEvent instanceof MouseEvent) {
					MouseEvent e = (MouseEvent) anEvent;
					
					Component c = (Component) e.getSource();
					Point point = e.getPoint();
					JTable table = (JTable)c;
					// Column 1 returns the node itself; it is kept so shouldSelectCell and the
					// button listener work on the row that was clicked.
					this.node = (DocumentNode) table.getModel().getValueAt(table.rowAtPoint(point), 1);
					System.out.println("NODE = "+this.node);
					if (this.node != null) {
						return this.node.isShared() && this.node.isEditable();
					}
				}
				return false;
			}
	
			
			/**
			 * Once a node is known, the row is selected only if its document is editable; before
			 * that, selection proceeds.
			 */
			public boolean shouldSelectCell(EventObject anEvent) {
				if (node != null)
					return node.isEditable();
				return true;
			}
			
			/**
			 * A focused table uses black on white for an unselected row and selection colours for
			 * a selected one; an unfocused table always uses selection colours. The passed node
			 * replaces the one from isCellEditable.
			 */
			public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
				if (!(value instanceof DocumentNode)) {
					return editorPane;
				}
				
				node = (DocumentNode)value;
				if (table.hasFocus()) {
					if (!isSelected) {
						editorPane.getLabel().setForeground(Color.BLACK);
						editorPane.setBackground(Color.WHITE);
					}
					else {
						editorPane.getLabel().setForeground(table.getSelectionForeground());
						editorPane.setBackground(table.getSelectionBackground());
					}
				}
				else {
					editorPane.getLabel().setForeground(table.getSelectionForeground());
					editorPane.setBackground(table.getSelectionBackground());
				}
				if (node.isShared()) {
					editorPane.getButton().setIcon(node.getSharedIcon());
				}
				editorPane.getButton().setVisible(node.isShared());
				editorPane.getLabel().setText(node.getOwnersName());
	 
				return editorPane;
			}
		}
		
		/////////////////////////////////////////////////////
		// TABLE MOUSE LISTENER
		/////////////////////////////////////////////////////
		
		protected class TableMouseListener extends MouseInputAdapter {
			Point pressedPoint;

			private ShareDocumentAction shareDocumentAction;
			private ShareWithDocumentMenu shareWithDocumentMenu;
			private ShowInfoAction showInfoAction;

			/**
			 * Each press sends the row's document to the inspectors. A right click first takes
			 * focus, so the inspector seeding and the Delete key then target this table; a double
			 * click opens the local copy or the chosen draft's path.
			 */
			public void mousePressed(MouseEvent e) {
				pressedPoint = e.getPoint();
				int selRow = documentTable.rowAtPoint(e.getPoint());
				DocumentNode docNode = (DocumentNode) documentTableModel.getValueAt(selRow, 0);
				
				if (docNode != null) {
					Document selected = docNode.getDocument();
					fireSelectedPropertyChange(selected);
					if (Utilities.isRightClick(e)) {
						documentTable.grabFocus();
						buildContextMenu(docNode);
						showContextMenu((Component)e.getSource(), pressedPoint.x, pressedPoint.y);
					}
					else if (e.getClickCount() == 2) {
						if (docNode.isLocalDraft()){
							docNode.getDocumentController().open();
						} else { 
							docNode.getDocumentController().openVersionOrDraft(docNode.getDocumentPath());
						}
					}
				}
			}
			
			/**
			 * Starts a copy drag with a ghost image: a label of the title and file icon, sized to
			 * column 0's width and the row height, painted into a compatible image.
			 */
			public void mouseDragged(MouseEvent e) {
				JTable table = (JTable)e.getSource();
				DocumentViewTransferHandler th = (DocumentViewTransferHandler) table.getTransferHandler();
				
				int selRow = documentTable.rowAtPoint(e.getPoint());
				DocumentNode docNode = (DocumentNode) documentTableModel.getValueAt(selRow, 0);
				Document selected = docNode.getDocument();
				if (selected != null) {
					// Set up the ghost image for DnD
					JLabel c = new JLabel(selected.getTitle());
					c.setIcon(com.caltavel.ui.util.Utilities.getFileIcon(Utilities.resolveLink(selected.getDocumentPath())));
					c.setOpaque(false);
					int w = table.getColumnModel().getColumn(0).getWidth();
					int h = table.getRowHeight(selRow);
					c.setSize(w, h);
					
					BufferedImage img = table.getGraphicsConfiguration().createCompatibleImage(c.getWidth(), c.getHeight());
					c.paint(img.getGraphics());
					ImageIcon icon = new ImageIcon(img);
					th.setVisualRepresentation(icon);
					
					// for determining the "grabbed" position in ghost image
					// adjust the grabbed position
					Rectangle tableCellBounds = table.getCellRect(selRow, 0, true);
					// Turns the pressed point from table coordinates into one relative to the
					// cell's corner: pressed at (40, 57) with the cell at (0, 48) gives (40, 9).
					pressedPoint.x -= tableCellBounds.getLocation().x;
					pressedPoint.y -= tableCellBounds.getLocation().y;
					
					th.setCursorLocation(pressedPoint != null ? pressedPoint : e.getPoint());
				}
				th.exportAsDrag(table, e, TransferHandler.COPY);
			}
			
			/**
			 * The popup and its three fixed entries are created once and reused; popupMenu is the
			 * outer view's field, so both tables share it. The missing-document item, with a
			 * separator, leads the menu only when the file is missing and the user owns it.
			 */
			public void buildContextMenu(DocumentNode node) {
				if (popupMenu == null) {
					popupMenu = new JPopupMenu();
				}
				if (shareDocumentAction == null) {
					shareDocumentAction = new ShareDocumentAction();
				}
				if (showInfoAction == null) {
					showInfoAction = new ShowInfoAction(inspectorWindowController);
				}
				if (shareWithDocumentMenu == null) {
					shareWithDocumentMenu = new ShareWithDocumentMenu();
				}
				shareDocumentAction.setDocumentNode(node);
				shareWithDocumentMenu.setDocumentNode(node);
				popupMenu.removeAll();
				
				if (!node.exists() && node.isOwner()) {
					popupMenu.add(new MissingDocumentAction(node));
					popupMenu.addSeparator();
				}
				
				popupMenu.add(shareDocumentAction);
				popupMenu.add(shareWithDocumentMenu);
				popupMenu.add(showInfoAction);
			}
			
			public void showContextMenu(Component parent, int x, int y) {
				popupMenu.show(parent, x, y);
			}

			private class MissingDocumentAction extends AbstractAction {
				
				private DocumentNode node;
				
				public MissingDocumentAction(DocumentNode node) {
					super("Locate missing document");
					this.node = node;
				}
				
				/**
				 * Opens the file dialog at the missing file's folder when that folder still
				 * exists, otherwise without a preselection.
				 */
				public void actionPerformed(ActionEvent e) {
					File missingFile = Utilities.resolveLink(node.getDocumentPath());
					File missingFileDirectory = missingFile != null ? missingFile.getParentFile() : missingFile;
					File file = getFile(missingFileDirectory != null && missingFileDirectory.exists() ? missingFileDirectory : null);
					if (file != null) {
						try {
							// Extensions are compared with their dot and case-sensitively, so
							// ".doc" versus ".pdf" or ".DOC" is rejected. A name without a dot
							// makes substring throw; the catch then skips the check and the path
							// is still updated.
							String oldFileType = node.getDocumentPath().substring(node.getDocumentPath().lastIndexOf("."));
							String newFileType = file.getName().substring(file.getName().lastIndexOf("."));
							if (!oldFileType.equals(newFileType)) {
								Confirmation.confirmMessage("", "The selected file must be the same type as the missing file.");
								return;
							}
						}
						catch (Exception x) {
						}
						node.getDocumentController().setDocumentPath(file);
	    			}
				}
				
			}
			
			class ShareDocumentAction extends AbstractAction {
				
				private DocumentNode node;
				private boolean shareWithTeam;
				
				public ShareDocumentAction() {
					super("Share with project team");
				}

				/**
				 * Non-owners get a disabled share item. For owners the item offers sharing only
				 * when the document is not yet shared, can be shared, its project is public and
				 * the file exists; otherwise it reads "Make this private", which only reports that
				 * it is unsupported.
				 */
				public void setDocumentNode(DocumentNode node) {
					this.node = node;
					if (!node.isOwner()) {
						putValue(AbstractAction.NAME, "Share with project team");
						shareWithTeam = true;
						setEnabled(false);
					}
					else {
						setEnabled(true);
						if (!node.isShared() && node.canShare() && node.getProject().isPublic() && node.exists()) {
							putValue(AbstractAction.NAME, "Share with project team");
							shareWithTeam = true;
						}
						else {
							putValue(AbstractAction.NAME, "Make this private");
							shareWithTeam = false;
						}
					}
				}

				public void actionPerformed(ActionEvent e) {
					if (shareWithTeam) {
						node.getDocumentController().shareWith(node.getProject());
					}
					else {
						JOptionPane.showMessageDialog(null, "Not supported at this time.");
					}
				}
			}
			
			class ShareWithDocumentMenu extends JMenu {
				
				private DocumentNode node;
				
				public ShareWithDocumentMenu() {
					super("Share with...");
				}

				/**
				 * Disabled when nobody lacks access; items are rebuilt only when enabled, so a
				 * disabled menu may hold entries from an earlier node but cannot be opened.
				 */
				public void setDocumentNode(DocumentNode node) {
					this.node = node;					
		
					List unsharedUsers = node.getUnSharedUsers();
					setEnabled(unsharedUsers.size() > 0);
					if (isEnabled()) {
						buildMenuList(unsharedUsers);
					}
				}
				
				public void buildMenuList(List unsharedUsers) {
					removeAll();
					for (int i = 0; i < unsharedUsers.size(); i++) {
						AclEntry aclEntry = (AclEntry)unsharedUsers.get(i);
						add(new ShareWithDocumentAction(node, aclEntry));						
					}
				}
			}

			/**
			 * Grants one project member access to the document with the permissions that member's
			 * project entry carries; the principal is assumed to be an AclUser.
			 */
			class ShareWithDocumentAction extends AbstractAction {
				
				private AclEntry aclEntry;
				private DocumentNode node;
				
				public ShareWithDocumentAction(DocumentNode node, AclEntry aclEntry) {
					super(aclEntry.getPrincipal().getName());
					this.node = node;
					this.aclEntry = aclEntry;
				}

				public void actionPerformed(ActionEvent e) {
					AclUser aclUser = (AclUser) aclEntry.getPrincipal();
					node.getDocumentController().addUser(aclUser.getUser(), aclEntry.getPermissions(), false, false);
				}
			}
	
			class ShowInfoAction extends AbstractAction {
				
				InspectorWindowController iwc;

				public ShowInfoAction(InspectorWindowController iwc) {
					super("Show info");
					this.iwc = iwc;
				}

				/**
				 * Asks the inspector window controller to show panel 1.
				 */
				public void actionPerformed(ActionEvent e) {
					iwc.showInspectorPanel(1);
				}
			}
			
		}
		
		/////////////////////////////////////////////////////
		// TABLE SELECTION LISTENER
		/////////////////////////////////////////////////////

		protected class TableSelectionListener implements ListSelectionListener {
			/**
			 * Ignores adjusting events and does nothing until getMenuBarModel has created
			 * deleteAction.
			 */
			public void valueChanged(ListSelectionEvent e) {
				if (!e.getValueIsAdjusting() && deleteAction != null) {
					boolean isEmpty = ((ListSelectionModel)e.getSource()).isSelectionEmpty();
					deleteAction.setEnabled(!isEmpty);
				}
			}
		}
	}
	
	/**
	 * Defers selection: while disabled it keeps only the latest concept, later calls overwriting
	 * it; once enabled it selects at once and forgets the concept. The top table is searched
	 * first, then the bottom one; if neither lists it, nothing is selected.
	 */
	protected class SelectProxy {
		
		protected Concept concept;
		
		protected boolean enabled;
		
		public void select(Concept concept) {
			if (!enabled) {
				this.concept = concept;
			}
			else {
				int row = selectedProjectDocumentsView.getRowForConcept(concept);
				if (row != -1) {
					selectNode(selectedProjectDocumentsView, row);
				}
				else {
					row = unselectedProjectDocumentsView.getRowForConcept(concept);
					if (row != -1) {
						selectNode(unselectedProjectDocumentsView, row);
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
		
		/**
		 * The cell rectangle is shifted down by one row height plus twice the title pane height
		 * and shrunk to a point before the outer panel scrolls to it: a row at y=64 of height 16
		 * with a 26-pixel title pane gives y=132.
		 */
		protected void selectNode(TableView tableView, int row) {
			tableView.getTable().grabFocus();
			tableView.setSelectedRow(row);
			Rectangle bounds = tableView.getTable().getCellRect(row, 0, true);
			bounds.y += bounds.height + tableView.getTitlePaneSize().height * 2;
			bounds.width = 0;
			bounds.height = 0;
			scrollRectToVisible(bounds);
		}
	}	
}
