/*
 * Swing panel that lists the remarks attached to the concepts selected on the canvas, one
 * collapsible, editable cell per remark, stacked vertically. Selection events are filtered by
 * permission into selectedProjects and republished as property changes. The nested RemarksUI
 * listens for those properties and rebuilds, adds, removes or refreshes RemarkCell components,
 * recycling released cells through a pool. Model update events are translated by type code into
 * the same property names, so model changes reach the cells by the same route. SelectProxy holds
 * back remark selection until a canvas load finishes, then scrolls to the matching cell and
 * flashes it.
 */
package com.caltavel;

import com.caltavel.concept.Child;
import com.caltavel.concept.Concept;
import com.caltavel.concept.Remark;
import com.caltavel.controllers.ConceptController;
import com.caltavel.controllers.ProjectController;
import com.caltavel.controllers.RemarkController;
import com.caltavel.event.CanvasLoadEvent;
import com.caltavel.event.CanvasLoadListener;
import com.caltavel.event.ConceptUpdateEvent;
import com.caltavel.event.ModelUpdateEvent;
import com.caltavel.security.acl.AclEntry;
import com.caltavel.security.acl.AclUser;
import com.caltavel.ui.VerticalFlowLayout;
import com.caltavel.ui.event.ConceptSelectionEvent;
import com.caltavel.ui.event.ConceptSelectionListener;
import com.caltavel.ui.inspector.ConceptInfoInspector;
import com.caltavel.ui.inspector.InspectorGroup;
import com.caltavel.ui.swing.KBasicPanelUI;
import com.caltavel.ui.swing.KColor;
import com.caltavel.ui.util.Resources;
import com.caltavel.util.PropertyList;
import com.caltavel.util.Utilities;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTextArea;
import javax.swing.Scrollable;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.plaf.LabelUI;
import javax.swing.plaf.basic.BasicTextAreaUI;
import javax.swing.text.Document;

import org.apache.log4j.Logger;

/**
 * Serves as a View observing the project model, as a listener for canvas loads and concept
 * selection, and as a Scrollable client whose sizing rules are the Scrollable methods below.
 */
public class RemarksView extends JPanel implements View, Observer,
		CanvasLoadListener, ConceptSelectionListener, Scrollable
{
	private static transient Logger LOG = Logger.getLogger(RemarksView.class);

	/**
	 * Project controller supplied through setController; its model is the one this view observes,
	 * and each cell's RemarkController is built from it.
	 */
	private ProjectController controller;
	private InspectorGroup inspectorGroup;
	private SelectProxy selectProxy = new SelectProxy();
	/**
	 * Cell whose text area currently has focus; set in that cell's focusGained, cleared in
	 * focusLost, and read by the getSelectedRemark...Action methods.
	 */
	private RemarksUI.RemarkCell editingRemarkCell;
	private InspectorWindowController inspectorWindowController;
	/**
	 * Selection left after permission filtering in selectionChanged; canAdd and AddAction read it,
	 * so AddAction relies on canAdd having limited the enabled state to one element.
	 */
	private List selectedProjects;
	private ProjectView projectView;
	/**
	 * Previous value of selectedProjects, passed as the old value of the selection property
	 * changes.
	 */
	List oldSelectedProjects;

	public RemarksView(ProjectView projectView)
	{
		super();
		setLayout(new VerticalFlowLayout());
		// RemarksUI.installUI runs inside setUI and registers the property listeners, so the UI
		// must be in place before any of these properties is fired.
		setUI(new RemarksUI());
		this.projectView = projectView;
		this.inspectorWindowController = projectView
				.getInspectorWindowController();
	}

	public void selectRemark(Remark remark)
	{
		selectProxy.select(remark);
	}

	public void setModel(Model model)
	{
		controller.setModel(model);
	}

	public Model getModel()
	{
		if (controller == null)
		{
			return null;
		}
		return controller.getModel();
	}

	/**
	 * Moves the observer registration from the old model to the new one; the old model is detached
	 * before the field is replaced because getModel reads the field. Passing null leaves the view
	 * detached.
	 */
	public void setController(Controller controller)
	{
		if (this.controller != null)
		{
			getModel().removeObserver(this);
		}
		this.controller = (ProjectController) controller;
		if (controller != null)
		{
			getModel().addObserver(this);
		}
	}

	public Controller getController()
	{
		return controller;
	}

	/**
	 * Built lazily on the first call made after a controller exists, and null before that. Its
	 * ConceptInfoInspector listens to the "selected" property, so it follows
	 * fireSelectedPropertyChange: null on load start and on selection change, the focused remark
	 * when a cell's text area gains focus.
	 */
	public InspectorGroup getInspectorGroup()
	{
		if (inspectorGroup == null && controller != null)
		{
			inspectorGroup = new InspectorGroup();
			RemarkController remarkContoller = new RemarkController(controller);
			ConceptInfoInspector conceptInfoInspector = new ConceptInfoInspector(
					remarkContoller);
			addPropertyChangeListener("selected", conceptInfoInspector);
			inspectorGroup.add(conceptInfoInspector);
		}
		return inspectorGroup;
	}

	/**
	 * The old value is null, so the event is fired on every call, even when the same concept or
	 * null is reported twice in a row.
	 */
	protected void fireSelectedPropertyChange(Concept concept)
	{
		firePropertyChange("selected", null, concept);
	}

	// -- CanvasLoadListener Implementation

	public void loadStarted(CanvasLoadEvent e)
	{
		LOG.debug("------- REMARKS VIEW LOAD STARTED -------");
		// Clears the inspector's selection while the canvas reloads.
		fireSelectedPropertyChange(null);
	}

	public void loading(CanvasLoadEvent e)
	{
	}

	public void loadFinished(CanvasLoadEvent e)
	{
		LOG.debug("------- REMARKS VIEW LOAD FINSIHED -------");
		// Enabling before replaying lets select() act on a remark that SelectProxy stored while
		// disabled; the replay then clears that stored remark.
		selectProxy.setEnabled(true);
		selectProxy.select();
	}

	// -- ConceptSelectionListener
	public void selectionChanged(ConceptSelectionEvent e)
	{
		// Events still marked as adjusting are skipped, so the work happens once, after the
		// selection settles.
		if (!e.isValueAdjusting())
		{
			fireSelectedPropertyChange(null);
			selectedProjects = e.getSelectionModel().getSelected(
					e.getSelectionModel().getRemarkableItemsSelectionFilter());
			// Items failing checkPermission for the local user with argument 2 are removed in
			// place; i-- keeps the index on the element that shifted into slot i. Example: for [A,
			// B, C] with B denied, B goes at i=1, i drops to 0, and the loop resumes at 1 with C.
			for (int i = 0; i < selectedProjects.size(); i++)
			{
				if (!((Concept) selectedProjects.get(i)).checkPermission(
						controller.getProjectModel().getLocalUser().getID(),
						2))
				{
					selectedProjects.remove(i);
					i--;
				}
			}

			// A selection made up only of the project loaded in the project view counts as empty,
			// so its remarks are not listed and canAdd returns false.
			if (selectedProjects.size() == 1
					&& selectedProjects.get(0).equals(
							projectView.getLoadedProject()))
			{
				selectedProjects.clear();
			}

			// Drives RemarksUI.updateView. Component.firePropertyChange skips the event when old
			// and new are non-null and equal, so a selection list with the same contents as before
			// does not rebuild the cells.
			firePropertyChange("canvasSelection", oldSelectedProjects,
					selectedProjects);
			// The add action is enabled exactly when one item remains after filtering.
			this.getAddAction().setEnabled(canAdd());
			
			firePropertyChange("canvasSelectionChanged", oldSelectedProjects,
					selectedProjects);
			firePropertyChange("model", oldSelectedProjects, selectedProjects);
			oldSelectedProjects = selectedProjects;
		}
	}

	public void update(ModelUpdateEvent e)
	{
		// The cast assumes every update delivered to this view is a ConceptUpdateEvent.
		ConceptUpdateEvent event = (ConceptUpdateEvent) e;
		Concept concept = event.getConcept();

		// concept type 1006 is a remark
		switch (e.getType())
		{
		// Codes 104, 111, 204, 211 and 301 each end in RemarksUI.updateRemark, which refreshes
		// text, title and editability of the matching cell; the type check keeps changes to
		// concepts that are not remarks away from the cells.
		case 104:
		{
			if (concept.getType() == 1006)
			{
				firePropertyChange("addUser", null, concept);
			}
			break;
		}
		// The "added" listener builds a cell for the remark and appends it, using the UI's current
		// selectedConcept as holder.
		case 106:
		{
			// The event's value is the remark; its concept is the one that holds it.
			firePropertyChange("added", concept, event.getValue());
			break;
		}
		case 111:
		{
			if (concept.getType() == 1006)
			{
				firePropertyChange("addAclUser", null, concept);
			}
			break;
		}
		case 204:
		{
			if (concept.getType() == 1006)
			{
				firePropertyChange("removeUser", null, concept);
			}
			break;
		}
		// The "removed" listener finds the cell by remark equality, drops its collapsed-state
		// entry and removes it.
		case 206:
		{
			// The event's value is the remark; its concept is the one that holds it.
			firePropertyChange("removed", concept, event.getValue());
			break;
		}
		case 211:
			if (concept.getType() == 1006)
			{
				firePropertyChange("removeAclUser", null, concept);
			}
			break;
		case 301:
		{
			if (concept.getType() == 1006)
			{
				firePropertyChange("changedTitle", null, concept);
			}
			break;
		}
		case 808:
		{
			// Routed through SelectProxy, so before a canvas load finishes the remark is only
			// remembered.
			selectProxy.select(concept);
			break;
		}
		case 901:
		{
			// "loaded" makes RemarksUI list only this concept's remarks; the one-element list then
			// announces it as the canvas selection.
			firePropertyChange("loaded", null, concept);
			List selList = new ArrayList();
			selList.add(concept);
			firePropertyChange("canvasSelectionChanged", null, selList);
			break;
		}
		default:
			break;
		}

	}

	/**
	 * Zero preferred viewport size, so the enclosing viewport takes its size from its own
	 * container instead of from this panel.
	 */
	private final static Dimension EMPTY_DIMENSION = new Dimension(0, 0);

	public Dimension getPreferredScrollableViewportSize()
	{
		return EMPTY_DIMENSION;
	}

	public int getScrollableBlockIncrement(Rectangle visibleRect,
			int orientation, int direction)
	{
		// Scrolls a fixed 12 pixels per block, the same step as per unit.
		return 12;
	}

	public boolean getScrollableTracksViewportHeight()
	{
		// While empty, the panel stretches to the viewport height so RemarksUI.paint fills the
		// visible area with white; once cells exist, it keeps its preferred height and scrolls
		// vertically.
		return getComponentCount() == 0;
	}

	public boolean getScrollableTracksViewportWidth()
	{
		// Width always follows the viewport, so cells are laid out at the visible width, wrapping
		// text areas wrap there, and the panel is not scrolled horizontally.
		return true;
	}

	public int getScrollableUnitIncrement(Rectangle visibleRect,
			int orientation, int direction)
	{
		return 12;
	}

	public boolean canAdd()
	{
		// Adding needs exactly one target; zero or several items, or no selection event yet, give
		// false.
		if (selectedProjects != null && selectedProjects.size() == 1)
		{
			return true;
		}
		return false;
	}

	public AbstractAction getAddAction()
	{
		return addAction;
	}

	/**
	 * Shared instance returned by getAddAction; selectionChanged sets its enabled state from
	 * canAdd.
	 */
	AbstractAction addAction = new AddAction("Note", null);

	class AddAction extends AbstractAction
	{
		private ConceptController cController;

		public AddAction(String name, Icon icon)
		{
			super(name, icon);
		}

		public void actionPerformed(ActionEvent e)
		{
			// The ConceptController is created on first use and reused afterwards; with no project
			// controller the action does nothing.
			if (cController == null && controller != null)
			{
				cController = new ConceptController(controller);
			}
			if (cController != null)
			{
				// Takes the first selected item; canAdd has limited the enabled state to a
				// selection of one.
				Concept concept = (Concept) selectedProjects.get(0);

				if (concept == null)
				{
					return;
				}

				// Type 1004 items are Child wrappers and are replaced by the concept they wrap
				// before the type test.
				if (concept.getType() == 1004)
				{
					concept = ((Child) concept).getConcept();
				}

				// Only types 1001, 1002 and 1008 receive a new remark, created with empty text;
				// other types are ignored without notice.
				if (concept.getType() == 1001
						|| concept.getType() == 1002
						|| concept.getType() == 1008)
				{
					cController.setConcept(concept);
					cController.addRemark("");
				}

			}

		}

	}

	/**
	 * This and the two methods below return the actions of the cell whose text area has focus, or
	 * null when none has it, so callers must handle null.
	 */
	public Action getSelectedRemarkSaveAction()
	{
		if (editingRemarkCell != null)
		{
			return editingRemarkCell.getSaveAction();
		}
		return null;
	}

	public Action getSelectedRemarkDeleteAction()
	{
		if (editingRemarkCell != null)
		{
			return editingRemarkCell.getDeleteAction();
		}
		return null;
	}

	public Action getSelectedRemarkShareAction()
	{
		if (editingRemarkCell != null)
		{
			return editingRemarkCell.getShareAction();
		}
		return null;
	}

	/**
	 * Look-and-feel delegate that owns the cell list. Its property listeners turn the view's
	 * property changes into cell additions, removals and refreshes, and it keeps a pool of
	 * released cells for reuse.
	 */
	protected class RemarksUI extends KBasicPanelUI
	{
		/**
		 * Pool of uninstalled RemarkCells; uninstall appends to it and createCell takes from the
		 * front.
		 */
		protected List remarkCellStore = new ArrayList();
		protected Icon deleteIcon = Resources.getInstance().getIconResource(
				"deleteon.png");
		protected RemarksView view;
		/**
		 * First concept of the latest selection or the loaded concept; cells made for the "added"
		 * event get it as holder.
		 */
		protected Concept selectedConcept;
		protected List selectedConcepts;

		public RemarksUI()
		{
			super();
		}

		public RemarksUI(RemarksView view)
		{
			super();
			this.view = view;
			addListeners();
		}

		/**
		 * The view is bound and the listeners are added here because RemarksView uses the
		 * no-argument constructor.
		 */
		public void installUI(JComponent c)
		{
			super.installUI(c);
			view = (RemarksView) c;
			addListeners();
		}

		public void uninstallUI(JComponent c)
		{
			super.uninstallUI(c);
		}

		protected void installDefaults(JPanel p)
		{
			super.installDefaults(p);
		}

		protected void uninstallDefaults(JPanel p)
		{
			super.uninstallDefaults(p);
		}

		protected void addListeners()
		{
			// The new value is the filtered selection list, and the whole cell list is rebuilt
			// from it; selectedConcept keeps its earlier value when the list is empty.
			view.addPropertyChangeListener("canvasSelection",
					new PropertyChangeListener()
					{
						public void propertyChange(PropertyChangeEvent e)
						{
							RemarksUI.this.selectedConcepts = (List) e
									.getNewValue();
							if (!RemarksUI.this.selectedConcepts.isEmpty())
							{
								RemarksUI.this.selectedConcept = (Concept) RemarksUI.this.selectedConcepts
										.get(0);
							}
							updateView(RemarksUI.this.selectedConcepts);
						}
					});

			view.addPropertyChangeListener("loaded",
					new PropertyChangeListener()
					{
						public void propertyChange(PropertyChangeEvent e)
						{
							// This list may be the same object RemarksView holds as
							// selectedProjects, since canvasSelection passes that list, so
							// clearing and refilling it changes that list as well.
							if (RemarksUI.this.selectedConcepts == null)
							{
								RemarksUI.this.selectedConcepts = new ArrayList();
							}
							RemarksUI.this.selectedConcepts.clear();
							RemarksUI.this.selectedConcepts.add(e.getNewValue());

							if (!RemarksUI.this.selectedConcepts.isEmpty())
							{
								RemarksUI.this.selectedConcept = (Concept) RemarksUI.this.selectedConcepts
										.get(0);
							}
							updateView(RemarksUI.this.selectedConcepts);
						}
					});

			view.addPropertyChangeListener("added",
					new PropertyChangeListener()
					{
						public void propertyChange(PropertyChangeEvent e)
						{
							Concept c = (Concept) e.getOldValue();

							Remark remark = (Remark) e.getNewValue();
							// The holder handed to the cell is the UI's selectedConcept.
							final RemarkCell cell = (RemarkCell) createCell(
									remark, RemarksUI.this.selectedConcept);

							RemarksUI.this.view.add(cell);
							RemarksUI.this.view.validate();
							RemarksUI.this.view.repaint();
							// Focus is requested only for editable cells, so a note the user may
							// change is ready for typing; RemarkCell.requestFocus defers again, so
							// the grab happens two event-queue turns later.
							if (cell.isEditable())
							{
								SwingUtilities.invokeLater(new Runnable()
								{
									public void run()
									{
										cell.requestFocus();
									}
								});
							}
							if (RemarksUI.this.view.getParent() != null)
							{
								RemarksUI.this.view.getParent().validate();
								RemarksUI.this.view.getParent().repaint();
							}
						}
					});

			view.addPropertyChangeListener("removed",
					new PropertyChangeListener()
					{
						public void propertyChange(PropertyChangeEvent e)
						{
							Remark remark = (Remark) e.getNewValue();
							// The index i is passed directly to RemarksView.this.remove, so the
							// scanned array must list the view's children in container order.
							final Component[] components = getComponents();
							final int size = components.length;
							for (int i = 0; i < size; i++)
							{
								final Component c = components[i];
								if (c instanceof RemarkCell)
								{
									RemarkCell cell = (RemarkCell) c;
									if (cell.getRemark().equals(remark))
									{
										// Drops the remark's ID from the collapsed list stored
										// under its holder concept's ID; the list is written back
										// only when something was removed.
										PropertyList plist = PropertyList
												.forClass(RemarksView.class);
										List list = plist.get(cell
												.getConcept().getID(),
												new ArrayList());
										if (list.remove(cell.getRemark()
												.getID()))
										{
											plist.put(cell.getConcept().getID(),
													list);
										}
										final int ind = i;
										RemarksView.this.remove(ind);
										RemarksView.this.getParent()
												.validate();
										RemarksView.this.getParent().repaint();
										break;
									}
								}
							}
						}
					});

			// This listener and the four below all do the same thing: refresh the cell showing the
			// remark carried as the event's new value.
			view.addPropertyChangeListener("changedTitle",
					new PropertyChangeListener()
					{
						public void propertyChange(PropertyChangeEvent e)
						{
							Remark remark = (Remark) e.getNewValue();
							updateRemark(remark);
						}
					});

			view.addPropertyChangeListener("addUser",
					new PropertyChangeListener()
					{
						public void propertyChange(PropertyChangeEvent e)
						{
							Remark remark = (Remark) e.getNewValue();
							updateRemark(remark);
						}
					});

			view.addPropertyChangeListener("addAclUser",
					new PropertyChangeListener()
					{
						public void propertyChange(PropertyChangeEvent e)
						{
							Remark remark = (Remark) e.getNewValue();
							updateRemark(remark);
						}
					});

			view.addPropertyChangeListener("removeUser",
					new PropertyChangeListener()
					{
						public void propertyChange(PropertyChangeEvent e)
						{
							Remark remark = (Remark) e.getNewValue();
							updateRemark(remark);
						}
					});

			view.addPropertyChangeListener("removeAclUser",
					new PropertyChangeListener()
					{
						public void propertyChange(PropertyChangeEvent e)
						{
							Remark remark = (Remark) e.getNewValue();
							updateRemark(remark);
						}
					});
		}

		/**
		 * Refreshes the first cell whose remark equals the argument; when no cell shows it,
		 * nothing changes.
		 */
		public void updateRemark(Remark remark)
		{
			Component[] components = getComponents();
			int size = components.length;
			for (int i = 0; i < size; i++)
			{
				Component c = components[i];
				if (c instanceof RemarkCell)
				{
					RemarkCell cell = (RemarkCell) c;
					if (cell.getRemark().equals(remark))
					{
						cell.setText();
						cell.setTitle();
						cell.updateEditable();
						break;
					}
				}
			}
		}

		/**
		 * Fills the whole component with white instead of delegating, so the gaps between and
		 * below cells are white.
		 */
		public void paint(Graphics g, JComponent c)
		{
			g.setColor(Color.white);
			g.fillRect(0, 0, c.getWidth(), c.getHeight());
		}

		/**
		 * Every existing cell is uninstalled into the pool before removeAll so createCell can
		 * reuse it; then one cell per remark of each concept is appended, Child items unwrapped
		 * first and null concepts skipped. Example: two concepts holding 3 and 2 remarks give five
		 * cells in selection order.
		 */
		protected void updateView(List concepts)
		{
			Component[] components = view.getComponents();
			for (int j = 0; j < components.length; j++)
			{
				Component c = components[j];
				if (c instanceof RemarkCell)
				{
					RemarkCell cell = (RemarkCell) c;
					cell.uninstall();
				}
			}
			view.removeAll();

			for (int j = 0; j < concepts.size(); j++)
			{
				Concept concept = (Concept) concepts.get(j);
				if (concept instanceof Child)
				{
					concept = ((Child) concept).getConcept();
				}
				if (concept != null)
				{
					final int size = concept.getRemarks().size();
					for (int i = 0; i < size; i++)
					{
						Remark remark = (Remark) concept.getRemarks().get(i);
						view.add(createCell(remark, concept));
					}
				}
			}

			RemarksView.this.validate();
			RemarksView.this.repaint();
			view.getParent().validate();
			view.getParent().repaint();

		}

		/**
		 * A new cell gets its own RemarkController bound to the remark, while a pooled cell is
		 * rebound through install. The concept argument is the holder, used for collapsed-state
		 * keys, sharing and deletion.
		 */
		protected JPanel createCell(Remark remark, Concept concept)
		{
			RemarkCell cell = null;
			if (remarkCellStore.isEmpty())
			{
				RemarkController c = new RemarkController(controller);
				c.setConcept(remark);
				cell = new RemarkCell(c, concept);
			}
			else
			{
				cell = (RemarkCell) remarkCellStore.remove(0);
				cell.install(remark, concept);
			}
			return cell;
		}

		protected void addBackToCellStore(RemarkCell cell)
		{
			remarkCellStore.add(cell);
		}

		/**
		 * One remark shown as a title bar (expand button, date and title label, delete button)
		 * above a wrapping text area; the remark's title is the editable text, and each cell keeps
		 * its own RemarkController.
		 */
		public class RemarkCell extends JPanel implements View, Observer,
				ActionListener
		{
			private final Icon collapsedIcon = Resources.getInstance()
					.getIconResource("eastarrow.png");
			private final Icon expandedIcon = Resources.getInstance()
					.getIconResource("southarrow.png");
			private final Icon expandedPressedIcon = Resources.getInstance()
					.getIconResource("eastpressedarrow.png");
			private final Icon collapsedPressedIcon = Resources.getInstance()
					.getIconResource("southpressedarrow.png");
			private final Icon deleteIcon = Resources.getInstance()
					.getIconResource("deleteon.png");
			private final Icon deleteOffIcon = Resources.getInstance()
					.getIconResource("deleteoff.png");
			private final Icon deletePressIcon = Resources.getInstance()
					.getIconResource("deletepress.png");
			private final Icon deleteOverIcon = Resources.getInstance()
					.getIconResource("deleteover.png");

			private JLabel titleLabel;
			private JTextArea textPane;
			private JPanel toolsPane;
			private JButton deleteButton;
			private JButton expandButton;
			private JButton saveButton;
			private JCheckBox shareRemarkCheckBox;

			/**
			 * Set from isOwner in setController, then replaced by canModify through
			 * updateEditable.
			 */
			private boolean isEditable = false;
			private RemarkController controller;
			private Concept concept;
			private ContextMenuController contextMenuController;

			public RemarkCell(RemarkController rcontroller, Concept concept)
			{
				super();
				this.concept = concept;
				setLayout(new BorderLayout());
				setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
				putClientProperty("Panel.useBackground", "true");

				// super is called directly because this class's setBackground recolors only the
				// text area.
				super.setBackground(Color.WHITE);

				contextMenuController = new ContextMenuController();

				titleLabel = new JLabel();
				titleLabel.setUI((LabelUI) TitleLabelUI.createUI(titleLabel));
				titleLabel.setBackground(new Color(185, 185, 185));
				titleLabel.setForeground(Color.white);
				Font font = new Font(titleLabel.getFont().getFamily(),
						Font.PLAIN, 10);
				titleLabel.setBorder(BorderFactory.createEmptyBorder(1, 10, 1,
						10));
				titleLabel.setFont(font);

				deleteButton = createButton(deleteIcon, deletePressIcon,
						deleteOverIcon, "Removes this Note");
				deleteButton.setDisabledIcon(deleteOffIcon);
				deleteButton.setActionCommand("delete");
				deleteButton.addActionListener(this);

				expandButton = createButton(expandedIcon, expandedIcon,
						expandedPressedIcon, "Expand this Note");
				expandButton.setActionCommand("collapse");
				expandButton.addActionListener(this);

				JPanel titlePane = new JPanel(new BorderLayout());
				titlePane.setBackground(Color.WHITE);
				titlePane.putClientProperty("Panel.useBackground", "true");
				titlePane.add(expandButton, BorderLayout.WEST);
				titlePane.add(titleLabel, BorderLayout.CENTER);
				titlePane.add(deleteButton, BorderLayout.EAST);

				textPane = new InspectableTextArea();
				textPane.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
				textPane.setLineWrap(true);
				textPane.setWrapStyleWord(true);

				// On focus, the cell becomes the editing cell, scrolls into view, reports its
				// remark as the "selected" concept and recomputes save and share states, so the
				// view's exported actions match this cell.
				textPane.addFocusListener(new FocusAdapter()
				{
					public void focusGained(FocusEvent e)
					{
						editingRemarkCell = RemarkCell.this;
						scrollTo();
						fireSelectedPropertyChange(getRemark());
						getSaveAction().setEnabled(
								!getRemark().getTitle().equals(getText()));

						getShareAction().setEnabled(
								contextMenuController.canShare());
					}

					public void focusLost(FocusEvent e)
					{
						editingRemarkCell = null;
					}
				});

				toolsPane = new JPanel(new FlowLayout(FlowLayout.RIGHT, 0, 0));
				toolsPane.setBorder(BorderFactory.createMatteBorder(0, 0, 1, 0,
						KColor.COMPONENT_BORDER_COLOR));

				saveButton = new JButton("Save");
				saveButton.setToolTipText("Saves the remarks changes");
				saveButton.putClientProperty("Button.small", "true");
				saveButton.updateUI();

				saveButton.setActionCommand("save");
				saveButton.addActionListener(this);
				saveButton.setEnabled(false);
				saveButton.setFocusable(false);
				saveButton.setBorder(BorderFactory.createEmptyBorder(3, 10, 3,
						10));

				shareRemarkCheckBox = new JCheckBox("Share with project team");
				shareRemarkCheckBox
						.setToolTipText("Allows others in the team to view this remark");
				shareRemarkCheckBox.setEnabled(false);
				shareRemarkCheckBox.setFocusable(false);
				shareRemarkCheckBox.setFont(font);
				shareRemarkCheckBox.setBorder(BorderFactory.createEmptyBorder(3, 10, 3,
						10));

				toolsPane.add(shareRemarkCheckBox);
				toolsPane.add(saveButton);

				add(titlePane, BorderLayout.NORTH);
				add(textPane, BorderLayout.CENTER);

				setController(rcontroller);
				updateEditable();
				textPane.getDocument().addDocumentListener(
						createDocumentListener());
				textPane.grabFocus();
			}

			/**
			 * Field initializers run before the constructor body, so this action and the two below
			 * already exist when the constructor and the document listener use them; the getter
			 * sees a null field and creates the action.
			 */
			private AbstractAction saveAction = getSaveAction();

			public AbstractAction getSaveAction()
			{
				if (saveAction == null)
				{
					saveAction = new AbstractAction("Save")
					{
						public void actionPerformed(ActionEvent e)
						{
							RemarkCell.this.save();
						}
					};
					// Starts disabled; the document listener and focusGained enable it when the
					// text differs from the stored title.
					saveAction.setEnabled(false);
				}
				return saveAction;
			}

			private AbstractAction deleteAction = getDeleteAction();

			public AbstractAction getDeleteAction()
			{
				if (deleteAction == null)
				{
					deleteAction = new AbstractAction("Delete")
					{
						public void actionPerformed(ActionEvent e)
						{
							RemarkCell.this.delete();
						}
					};
				}
				return deleteAction;
			}

			private AbstractAction shareAction = getShareAction();

			public AbstractAction getShareAction()
			{
				if (shareAction == null)
				{
					shareAction = new AbstractAction("Share")
					{
						public void actionPerformed(ActionEvent e)
						{
							// Opens the context menu at the top-left corner of the component that
							// fired the action.
							contextMenuController.showContextMenu(
									(Component) e.getSource(), 0, 0);
						}
					};
					shareAction.setEnabled(false);
				}
				return shareAction;
			}

			/**
			 * save and delete go through actionPerformed with the same commands the buttons send.
			 */
			public void save()
			{
				actionPerformed(new ActionEvent(this, ActionEvent.ACTION_FIRST,
						"save"));
			}

			public void delete()
			{
				actionPerformed(new ActionEvent(this, ActionEvent.ACTION_FIRST,
						"delete"));
			}

			public void setForeground(Color color)
			{
				super.setForeground(color);
				if (textPane != null)
				{
					textPane.setForeground(color);
				}
			}

			/**
			 * Only the text area is recolored and the panel stays white, which is why
			 * SelectProxy's flash tints just the text. The null checks matter because JPanel's
			 * constructor can set colors before textPane is assigned.
			 */
			public void setBackground(Color color)
			{
				if (textPane != null)
				{
					textPane.setBackground(color);
				}
			}

			public void selectAll()
			{
				textPane.selectAll();
			}

			public void scrollTo()
			{
				// A zero-size rectangle at y equal to the height asks enclosing scroll panes to
				// bring the cell's bottom edge into view.
				scrollRectToVisible(new Rectangle(0, getHeight(), 0, 0));
			}

			/**
			 * Puts the cell back in the pool expanded, with delete and share disabled, text
			 * cleared and the model observer removed; the controller stays for reuse by install.
			 */
			public void uninstall()
			{
				setCollapsed(false);
				deleteAction.setEnabled(false);
				shareAction.setEnabled(false);
				textPane.setText("");
				addBackToCellStore(this);
				if (controller != null)
				{
					getModel().removeObserver(this);
				}
			}

			/**
			 * Rebinds a pooled cell: the collapsed state is looked up in the list stored under the
			 * holder concept's ID, delete is re-enabled, and an existing controller gets the new
			 * remark and the observer that uninstall removed.
			 */
			public void install(Remark remark, Concept concept)
			{
				PropertyList plist = PropertyList.forClass(RemarksView.class);
				List list = plist.get(concept.getID(), new ArrayList());
				setCollapsed(list.contains(remark.getID()));
				deleteAction.setEnabled(true);
				this.concept = concept;
				if (controller == null)
				{
					RemarkController c = new RemarkController(
							RemarksView.this.controller);
					setController(c);
				}
				else
				{
					setRemark(remark);
					getModel().addObserver(this);
				}
				updateEditable();
			}

			public void setModel(Model model)
			{
				controller.setModel(model);
			}

			public Model getModel()
			{
				if (controller == null)
				{
					return null;
				}
				return controller.getModel();
			}

			/**
			 * Moves observer registration as in RemarksView.setController, then refreshes title
			 * and text from the new controller's remark.
			 */
			public void setController(Controller controller)
			{
				if (this.controller != null)
				{
					getModel().removeObserver(this);
				}
				this.controller = (RemarkController) controller;
				if (controller != null)
				{
					getModel().addObserver(this);
					setTitle();
					setText();
					isEditable = this.controller.isOwner();
				}
			}

			public Controller getController()
			{
				return controller;
			}

			public Remark getRemark()
			{
				return controller.getRemark();
			}

			public void setRemark(Remark remark)
			{
				controller.setConcept(remark);
				setTitle();
				setText();
			}

			public Concept getConcept()
			{
				return concept;
			}

			public void update(ModelUpdateEvent e)
			{
			}

			public boolean isEditable()
			{
				return isEditable;
			}

			public void setIsEditable(boolean isEditable)
			{
				this.isEditable = isEditable;
				textPane.setEditable(isEditable);
			}

			/**
			 * canModify decides editing; it is rechecked on construction, on install and on each
			 * user, ACL or title change through updateRemark.
			 */
			public void updateEditable()
			{
				setIsEditable(controller.canModify());
			}

			/**
			 * Reads the whole document; any failure yields an empty string, which the save checks
			 * treat as changed text unless the title is empty too.
			 */
			public String getText()
			{
				try
				{
					Document doc = textPane.getDocument();
					return doc.getText(0, doc.getLength());
				}
				catch (Exception ex)
				{
					return "";
				}
			}

			/**
			 * Overrides the component method to defer grabFocus on the text area to a later
			 * event-queue turn, after the pending layout from an add.
			 */
			public void requestFocus()
			{
				SwingUtilities.invokeLater(new Runnable()
				{
					public void run()
					{
						RemarkCell.this.textPane.grabFocus();
					}
				});
			}

			protected void updateComponentAvailability(Component c)
			{
				c.setEnabled(isEditable());
			}

			protected Icon sharedIncompleteOffIcon = Resources.getInstance()
					.getIconResource("fileshareincompleteoff.png");
			protected Icon sharedOffIcon = Resources.getInstance()
					.getIconResource("fileshareoff.png");

			/**
			 * A remark titled Call back shows as its CustomDateFormat creation date followed by "
			 * - Call back".
			 */
			protected void setTitle()
			{
				titleLabel.setText(CustomDateFormat.getInstance().format(
						getRemark().getCreatedDate())
						+ " - " + getRemark().getTitle());
			}

			/**
			 * The text area shows the remark's title and save writes the edited text back as the
			 * title, so title and note text are one field.
			 */
			protected void setText()
			{
				textPane.setText(getRemark().getTitle());
			}

			/**
			 * isCollapsed reads the text area's visibility, so hiding the text area is what
			 * records the collapsed state.
			 */
			public void setCollapsed(boolean collapsed)
			{
				textPane.setVisible(!collapsed);
				toolsPane.setVisible(!collapsed);
				expandButton.setToolTipText(!collapsed ? "Expands this Note"
						: "Collapses this Note");
				setExpandButtonIcons();
			}

			public boolean isCollapsed()
			{
				return !textPane.isVisible();
			}

			/**
			 * Borderless, unfocusable, transparent icon button, so clicking it does not take focus
			 * from the text area.
			 */
			protected JButton createButton(Icon on, Icon over, Icon press,
					String tip)
			{
				JButton button = new JButton(on);
				button.setRolloverIcon(over);
				button.setPressedIcon(press);
				button.setVerticalAlignment(SwingConstants.CENTER);
				button.setRolloverEnabled(true);
				button.setBorderPainted(false);
				button.setBorder(BorderFactory.createEmptyBorder(0, 3, 0, 3));
				button.setFocusable(false);
				button.setOpaque(false);
				button.setToolTipText(tip);

				return button;
			}

			protected void setExpandButtonIcons()
			{
				boolean collapsed = isCollapsed();
				expandButton.setIcon(collapsed ? collapsedIcon : expandedIcon);
				expandButton.setRolloverIcon(collapsed ? collapsedIcon
						: expandedIcon);
				expandButton
						.setPressedIcon(collapsed ? expandedPressedIcon
								: collapsedPressedIcon);
			}

			public void actionPerformed(ActionEvent e)
			{
				String cmd = e.getActionCommand();
				// Toggles, then records the new state under the holder concept's ID: a collapsed
				// remark's ID is added once, an expanded one's removed, and put runs only when the
				// list changed. Example: collapsing remark R under concept C turns the empty list
				// into [R], stored under C.
				if ("collapse".equals(cmd))
				{
					setCollapsed(!isCollapsed());
					PropertyList plist = PropertyList.forClass(RemarksView.class);
					List list = plist.get(concept.getID(), new ArrayList());
					if (isCollapsed())
					{
						if (!list.contains(getRemark().getID()))
						{
							list.add(getRemark().getID());
							plist.put(concept.getID(), list);
						}
					}
					else
					{
						if (list.remove(getRemark().getID()))
						{
							plist.put(concept.getID(), list);
						}
					}
				}
				else if ("save".equals(cmd))
				{
					// Stores the text as the remark's title and refreshes the label; save stays
					// disabled until the next edit, and share is rechecked because it depends on
					// non-blank text.
					controller.setTitle(getText());
					setTitle();
					saveAction.setEnabled(false);
					shareAction.setEnabled(contextMenuController.canShare());
				}
				else if ("delete".equals(cmd))
				{
					// Deletion goes through BasicDeleteController with the data services, the
					// holder concept and the remark; this cell is not removed here.
					BasicDeleteController basicDelete = new BasicDeleteController(
							controller.getConceptModel().getDataServices(),
							concept, getRemark());
					basicDelete.delete();
					saveAction.setEnabled(false);
				}

			}

			protected DocumentListener createDocumentListener()
			{
				return new DocumentListener()
				{
					public void changedUpdate(DocumentEvent e)
					{
						enableSaveButton(e);
					}

					public void insertUpdate(DocumentEvent e)
					{
						enableSaveButton(e);
					}

					public void removeUpdate(DocumentEvent e)
					{
						enableSaveButton(e);
					}

					// Save is enabled only for editable cells whose text differs from the stored
					// title. Example: with title "abc", typing "d" enables it and deleting the "d"
					// disables it again; for read-only cells the state is left unchanged.
					public void enableSaveButton(DocumentEvent e)
					{
						if (isEditable())
						{
							if (getRemark().getTitle().equals(getText()))
							{
								saveAction.setEnabled(false);
							}
							else
							{
								saveAction.setEnabled(true);
							}
						}
					}
				};
			}

			/**
			 * Builds and shows this cell's share popup; mousePressed opens it on right click.
			 */
			protected class ContextMenuController extends MouseAdapter
			{
				JPopupMenu popupMenu;
				private ShareAction shareAction;
				private ShowInfoAction showInfoAction;
				private ShareWithMenu shareWithMenu;

				public void mousePressed(MouseEvent e)
				{
					if (Utilities.isRightClick(e))
					{
						showContextMenu((Component) e.getSource(), e.getPoint().x,
								e.getPoint().y);
					}
				}

				/**
				 * Sharing needs controller permission, a public holder concept and non-blank text;
				 * text of only spaces counts as blank after trim.
				 */
				public boolean canShare()
				{
					if (RemarkCell.this.controller.canShare()
							&& RemarkCell.this.getConcept().isPublic()
							&& RemarkCell.this.getText().trim().length() > 0)
					{
						return true;
					}
					return false;
				}

				public void buildContextMenu()
				{
					// Popup and items are created once and re-enabled on every build; removeAll
					// followed by the two adds keeps the order Share, then Share with.
					if (popupMenu == null)
					{
						popupMenu = new JPopupMenu();
					}
					if (shareAction == null)
					{
						shareAction = new ShareAction();
					}
					if (shareWithMenu == null)
					{
						shareWithMenu = new ShareWithMenu();
					}
					shareAction.setEnabled();
					shareWithMenu.setEnabled();
					popupMenu.removeAll();
					popupMenu.add(shareAction);
					popupMenu.add(shareWithMenu);
				}

				public void showContextMenu(Component parent, int x, int y)
				{
					// Focusing the text area first makes this cell the editing cell before the
					// menu appears.
					RemarkCell.this.textPane.grabFocus();
					buildContextMenu();
					popupMenu.show(parent, x, y);
				}

				class ShareAction extends AbstractAction
				{
					boolean shareWithTeam = false;

					public ShareAction()
					{
						super("Share with project team");
					}

					/**
					 * Overloads setEnabled(boolean) with a recomputation: enabled only when
					 * canShare holds and the remark is not yet shared with the holder concept, in
					 * which case actionPerformed shares with the team; once shared it stays
					 * disabled with shareWithTeam false.
					 */
					public void setEnabled()
					{
						if (!ContextMenuController.this.canShare())
						{
							putValue(NAME, "Share with project team");
							shareWithTeam = true;
							super.setEnabled(false);
						}
						else
						{
							super.setEnabled(true);
							if (!RemarkCell.this.controller
									.isSharedWith(RemarkCell.this.getConcept()))
							{
								putValue(NAME, "Share with project team");
								shareWithTeam = true;
							}
							else
							{
								super.setEnabled(false);
								shareWithTeam = false;
							}
						}
					}

					public void actionPerformed(ActionEvent e)
					{
						if (shareWithTeam)
						{
							RemarkCell.this.controller
									.shareWith(RemarkCell.this.getConcept());
						}
						else
						{
							JOptionPane
									.showMessageDialog(null,
											"Not supported at this time.");
						}
					}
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

					public ShareWithMenu()
					{
						super("Share with...");
					}

					/**
					 * Starts disabled and is enabled only when the remark is shared with the
					 * holder concept but the share is incomplete; its items are then rebuilt from
					 * the missing ACL entries.
					 */
					public void setEnabled()
					{
						this.setEnabled(false);
						if (RemarkCell.this.controller
								.isSharedWith(RemarkCell.this.getConcept())
								&& !RemarkCell.this.controller
										.isShareComplete(RemarkCell.this
												.getConcept()))
						{
							List unsharedUsers = RemarkCell.this.controller
									.getMissingUsers(RemarkCell.this
											.getConcept());

							buildMenuList(unsharedUsers);
							this.setEnabled(true);
						}
					}

					/**
					 * Replaces earlier items with one item per entry; an empty list leaves an
					 * enabled menu with no items.
					 */
					public void buildMenuList(List unsharedUsers)
					{
						this.removeAll();
						for (int i = 0; i < unsharedUsers.size(); i++)
						{
							AclEntry aclEntry = (AclEntry) unsharedUsers.get(i);
							this.add(new ShareWithAction(aclEntry));
						}
					}

				}

				class ShareWithAction extends AbstractAction
				{
					private AclEntry aclEntry;

					public ShareWithAction(AclEntry aclEntry)
					{
						// The menu item is labeled with the principal's name.
						super(aclEntry.getPrincipal().getName());
						this.aclEntry = aclEntry;
					}

					public void actionPerformed(ActionEvent e)
					{
						// Casts the principal to AclUser and adds that user with the entry's
						// permissions.
						AclUser aclUser = (AclUser) aclEntry.getPrincipal();
						RemarkCell.this.controller.addUser(aclUser.getUser(),
								aclEntry.getPermissions(), false, false);
					}
				}
			}

			public boolean equals(Object o)
			{
				if (this == o)
				{
					return true;
				}
				if (o instanceof RemarkCell)
				{
					RemarkCell cell = (RemarkCell) o;
					this.concept.equals(cell.getConcept());
				}
				if (o instanceof Concept)
				{
					Concept concept = (Concept) o;
					this.concept.equals(concept);
				}
				return false;
			}

		}

		/**
		 * Forces the basic text area UI whatever the look and feel, and reports the view's
		 * inspector group so the inspector follows the focused note.
		 */
		protected class InspectableTextArea extends JTextArea implements
				Inspectable
		{
			public InspectableTextArea()
			{
				super();
				setUI(new BasicTextAreaUI());
			}

			public InspectorGroup getInspectorGroup()
			{
				return RemarksView.this.getInspectorGroup();
			}
		}

	}

	/**
	 * Disabled until loadFinished; while disabled, select only remembers the latest concept,
	 * replacing any earlier one.
	 */
	protected class SelectProxy
	{
		protected Concept concept;
		protected boolean enabled;
		protected Timer timer;
		protected CellSelectionAnimation cellSelectionAnimation;
		/**
		 * Number of fade-in and fade-out pulses per selection; runs counts finished pulses and is
		 * shared with CellSelectionAnimation.
		 */
		protected int maxRuns = 2;
		protected int runs = 0;

		public void select(Concept concept)
		{
			// Finds the first cell whose remark equals the concept, scrolls to it and starts the
			// flash; the pending concept is cleared whether or not a cell matched.
			if (enabled)
			{
				System.out.println("--> REMARK SELECTED <--");
				// The cast means only Remark instances may be passed while enabled.
				Remark remark = (Remark) concept;
				final Component[] components = getComponents();
				final int size = components.length;
				for (int i = 0; i < size; i++)
				{
					Component c = components[i];
					if (c instanceof RemarksUI.RemarkCell)
					{
						RemarksUI.RemarkCell cell = (RemarksUI.RemarkCell) c;
						if (cell.getRemark().equals(remark))
						{
							cell.scrollTo();

							// Timer and animation are created once and reused; a later selection
							// only retargets the same animation.
							if (timer == null)
							{
								cellSelectionAnimation = new CellSelectionAnimation();
								timer = new Timer(100, cellSelectionAnimation);
							}
							cellSelectionAnimation.setCell(cell);
							timer.start();
							break;
						}
					}
				}
				this.concept = null;
			}
			else
			{
				this.concept = concept;
			}
		}

		public void select()
		{
			if (concept != null)
			{
				select(concept);
			}
		}

		public void setEnabled(boolean enabled)
		{
			this.enabled = enabled;
		}

		protected void flashBackground()
		{
		}

		class CellSelectionAnimation implements ActionListener
		{
			RemarksUI.RemarkCell cell;
			Color background = Color.LIGHT_GRAY;
			int alpha = 0;
			int alphaIncrement = 10;
			int maxAlpha = 150;
			boolean maxAlphaReached = false;

			/**
			 * Each 100 ms tick paints the current alpha and then steps by 10. One pulse paints 0,
			 * 10 ... 150 (16 ticks) and then 140 ... 10 (14 ticks), reaching 0 after 30 ticks,
			 * about 3 seconds; with maxRuns 2 the flash lasts about 6 seconds.
			 */
			public void actionPerformed(ActionEvent e)
			{
				cell.setBackground(new Color(255, 128, 0, alpha));
				cell.repaint();

				if (alpha < maxAlpha && !maxAlphaReached)
				{
					alpha += alphaIncrement;
				}
				else
				{
					maxAlphaReached = true;
					alpha -= alphaIncrement;
				}
				// Each return to zero counts one pulse and starts the next fade-in.
				if (alpha <= 0)
				{
					runs++;
					maxAlphaReached = false;
					alpha = 0;
				}
				// After maxRuns pulses the timer stops, the text area returns to white and runs
				// resets for the next selection.
				if (alpha <= 0 && runs == maxRuns)
				{
					timer.stop();
					cell.setBackground(Color.WHITE);
					cell.repaint();
					runs = 0;
				}
			}

			public void setCell(RemarksUI.RemarkCell cell)
			{
				this.cell = cell;
			}
		}

	}

}
