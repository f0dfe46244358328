/*
 * Provides a Swing panel that lists the contents of one project's trash can and lets the user
 * restore or permanently remove selected items. The can to show is chosen in setTrashCan, which
 * rebuilds the table model from the can's garbage list. It is called when a canvas finishes
 * loading and when a data-access trash event names a matching can. Both buttons look up the
 * concept the can is being used by before acting and do nothing if that lookup yields null.
 * Concepts dropped onto the table or scroll pane are removed from the project through the canvas
 * view's project controller.
 */
package com.caltavel;

import com.caltavel.concept.Child;
import com.caltavel.concept.Concept;
import com.caltavel.concept.Trash;
import com.caltavel.dataaccess.DataAccess;
import com.caltavel.dataaccess.event.DataAccessEvent;
import com.caltavel.dataaccess.event.DataAccessEventListener;
import com.caltavel.datatransfer.DefaultDropTargetListener;
import com.caltavel.datatransfer.KTransferHandler;
import com.caltavel.event.CanvasLoadEvent;
import com.caltavel.event.CanvasLoadListener;
import com.caltavel.ui.swing.KColor;
import com.caltavel.util.Utilities;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Point;
import java.awt.datatransfer.DataFlavor;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ScrollPaneConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;

import org.apache.log4j.Logger;

/**
 * Shows the contents of the trash can.
 * 
 */
public class TrashPane extends JPanel implements CanvasLoadListener {
	private static transient Logger LOG = Logger.getLogger(TrashPane.class);

	private DataAccess da;

	private Trash can;

	/**
	 * Nothing in this class reads or writes this field.
	 */
	@SuppressWarnings("unused")
	private boolean visible;

	/**
	 * Created lazily on the first call to show() and reused by later calls.
	 */
	private JFrame window;

	private JScrollPane scrollPane;

	private JTable table;

	private CanvasView canvasView;

	private Model model;

	private JPanel btnPanel;

	private JButton btnRestore;

	private JButton btnRemove;

	private UserServices userServices;
	
	/**
	 * Project title taken from the last loadFinished; the model puts it in the column header.
	 */
	private String title;

	public TrashPane(DataAccess dataAccess, UserServices _userServices,
			CanvasView canvasView) {

		this.da = dataAccess;
		this.userServices = _userServices;

		this.canvasView = canvasView;

		// Registered before the table and model exist, so a trash event can reach the listener
		// while the pane is still being built.
		da.addDataAccessListener(new TrashCanListener());

		table = new JTable();

		model = new Model();
		table.setModel(model);

		scrollPane = new JScrollPane(table,
				ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS,
				ScrollPaneConstants.HORIZONTAL_SCROLLBAR_ALWAYS);
		scrollPane.setBorder(BorderFactory
				.createLineBorder(KColor.COMPONENT_BORDER_COLOR));
		// Width 200 with height 0 leaves the height to the BorderLayout centre slot.
		scrollPane.setPreferredSize(new Dimension(200, 0));

		setLayout(new BorderLayout());
		add(scrollPane, BorderLayout.CENTER);

		// One handler is shared by the table and the scroll pane, so a drop is accepted both on
		// rows and on the empty viewport below them.
		TrashTransferHandler trashTransferHandler = new TrashTransferHandler(
				scrollPane, new TrashDropTargetListener());

		table.setTransferHandler(trashTransferHandler);
		scrollPane.setTransferHandler(trashTransferHandler);

		btnRestore = new JButton(new AbstractAction("Restore") {
			public void actionPerformed(ActionEvent e) {
				LOG.debug("Restore Selection");

				int[] selRows = table.getSelectedRows();

				String beingUsedBy = can.getBeingUsedBy();
				// Items are restored into the concept the can is being used by; if that lookup
				// returns null the click does nothing.
				Concept beingUsedByConcept = da.select().concept(beingUsedBy);

				if (beingUsedByConcept != null) {
					// The IDs are copied out first, because restoring can fire a trash event that
					// rebuilds the model and clears the selection while the loop runs.
					List conceptsToRestoreIDs = new ArrayList(selRows.length);

					for (int i = 0; i < selRows.length; i++) {
						conceptsToRestoreIDs.add(model
								.getValueOfIdAt(selRows[i]));
					}

					for (int i = 0; i < conceptsToRestoreIDs.size(); i++) {
						// Each item is checked on its own, so one click can restore some items and
						// report others.
						if (da.select().authorized(
								userServices.getLocalUser(),
								2,
								da.select().concept(
										(String) conceptsToRestoreIDs.get(i)))) {
							da.restore().concept(
									userServices.getLocalUser(),
									beingUsedByConcept.getID(),
									(String) conceptsToRestoreIDs.get(i));
						} else {
							try {
								// The refusal names the item by its title, cut to 25 characters by
								// Utilities.truncateString; any exception from the dialog is
								// ignored so the loop goes on.
								Confirmation
										.confirmMessage(
												"Restore",
												"Sorry, you are no longer a team member for \""
														+ Utilities
																.truncateString(
																		da
																				.select()
																				.concept(
																						(String) conceptsToRestoreIDs
																								.get(i))
																				.getTitle(),
																		25)
														+ "\" so you cannot restore it.");
							} catch (Exception ex) {
							}
						}
					}
				}
			}
		});

		btnRestore.setEnabled(false);

		btnRemove = new JButton(new AbstractAction("Remove") {
			public void actionPerformed(ActionEvent e) {
				// A result of 1 from the confirmation dialog cancels the whole removal before
				// anything is read.
				if (Confirmation.confirmDelete("Remove the selected items from the trash? This can't be undone.") == 1) {
					return;
				}

				LOG.debug("Remove Selection");

				int[] selRows = table.getSelectedRows();

				String beingUsedBy = can.getBeingUsedBy();
				Concept beingUsedByConcept = da.select().concept(beingUsedBy);

				if (beingUsedByConcept != null) {

					// The global can is looked up by its fixed ID; it receives items that are left
					// with no location after removal.
					Trash gTrashCan = da.select()
							.trash("global-trash", true);
					Trash conceptToBeRemoveFrom = da.select().trash(
							beingUsedByConcept.getID());

					List conceptsToRemoveIDs = new ArrayList(selRows.length);

					for (int i = 0; i < selRows.length; i++) {
						// IDs are collected before any removal, for the same reason as in Restore.
						conceptsToRemoveIDs.add(model.getValueOfIdAt(selRows[i]));
					}

					for (int i = 0; i < conceptsToRemoveIDs.size(); i++) {
						Concept conceptToRemove = da.select().concept(
								(String) conceptsToRemoveIDs.get(i));

						if (conceptToRemove != null) {
							da.remove().trash(
									userServices.getLocalUser(),
									conceptToBeRemoveFrom, conceptToRemove);

							// Checked after the removal from this project's can; for example, an
							// item that is still placed on another canvas keeps a location and is
							// not moved to the global can.
							if (conceptToRemove.getLocations().size() == 0) {
								da.add().trash(
										userServices.getLocalUser(),
										gTrashCan, conceptToRemove);
							}
						} else
							LOG.warn("Concept to remove is null.");
					}
				}
			}
		});
		btnRemove.setEnabled(false);

		btnPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		btnPanel.add(btnRestore);
		btnPanel.add(btnRemove);

		// Both buttons are enabled exactly when at least one row is selected; clearing the
		// selection therefore disables them again.
		table.getSelectionModel().addListSelectionListener(
				new ListSelectionListener() {
					public void valueChanged(ListSelectionEvent e) {
						btnRestore.setEnabled(table.getSelectedRows().length > 0);
						btnRemove.setEnabled(table.getSelectedRows().length > 0);
					}
				});

		add(btnPanel, BorderLayout.SOUTH);
	}

	/**
	 * Replaces the whole model; passing null leaves an empty table, and trashUpdated still runs in
	 * both cases.
	 */
	public void setTrashCan(Trash can) {
		this.can = can;

		model.clear();

		if (can != null) {
			this.can = can;

			List garbage = can.getGarbage();

			for (int i = 0; i < garbage.size(); i++) {
				Concept garbageItem = (Concept) garbage.get(i);

				String title = garbageItem.getTitle();

				// A title that trims to empty is replaced by a type name: for a Child, the type
				// name of the concept it wraps; otherwise, the item's own type name.
				if (title.trim().length() == 0) {
					if (garbageItem instanceof Child)
						title = ((Child) garbageItem).getConcept()
								.typeToString();
					else
						title = garbageItem.typeToString();
				}

				// Column 0 holds the shown title and column 1 the concept ID, which getValueOfIdAt
				// reads for the buttons.
				model.addRow(new String[] { title, garbageItem.getID() });
			}
		}

		trashUpdated();
	}

	/**
	 * Clears the selection before the rebuild so row indexes from the old contents are not kept
	 * and the buttons are disabled.
	 */
	private void refreshTrashCan() {
		table.getSelectionModel().clearSelection();
		setTrashCan(can);
	}

	@Override
	public void show() {
		// The frame is built once with a fixed size and position; this panel becomes its content
		// pane.
		if (window == null) {
			window = new JFrame();
			window.setContentPane(this);
			window.setSize(300, 300);
			window.setLocation(new Point(0, 325));
		}

		window.show();
	}

	/**
	 * False when no can is set, and also when the set can is empty.
	 */
	public boolean hasTrash() {
		return (can != null && can.getGarbage().size() > 0);
	}

	/**
	 * Each row is a two-element String array; only the first element is shown, in one column.
	 */
	class Model extends AbstractTableModel {
		private List items = new ArrayList();

		public Model() {
			super();
		}

		public void clear() {
			items.clear();
			// A structure change, rather than a row change, makes the table re-read the column
			// header, which depends on title.
			fireTableStructureChanged();
		}

		public void addRow(Object o) {
			items.add(o);
			fireTableStructureChanged();
		}

		public int getRowCount() {
			return items.size();
		}

		public int getColumnCount() {
			return 1;
		}

		public String getColumnName(int col) {
			return title + " Trash Items";
		}

		public Object getValueAt(int row, int column) {
			return ((String[]) items.get(row))[0];
		}

		public String getValueOfIdAt(int row) {
			return ((String[]) items.get(row))[1];
		}
	}

	public void trashUpdated() {

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.caltavel.event.CanvasLoadListener#loadStarted(com.caltavel.event.CanvasLoadEvent)
	 */
	public void loadStarted(CanvasLoadEvent e) {

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.caltavel.event.CanvasLoadListener#loading(com.caltavel.event.CanvasLoadEvent)
	 */
	public void loading(CanvasLoadEvent e) {

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.caltavel.event.CanvasLoadListener#loadFinished(com.caltavel.event.CanvasLoadEvent)
	 */
	public void loadFinished(CanvasLoadEvent e) {
		// Assumes the event source is an AnimatedCanvasLoader; any other source makes this cast
		// throw.
		AnimatedCanvasLoader loader = (AnimatedCanvasLoader) e.getSource();
		Concept c = loader.getProject();
		title = c.getTitle();

		// The window title is updated only if show() has already created the frame.
		if (window != null) {
			window.setTitle(c.getTitle() + " Trash Can - "
					+ userServices.getLocalUser().getFormattedName());
		}

		Trash can = null;

		// With no data access the can stays null, so the table is cleared.
		if (da != null)
			can = da.select().trash(c.getID());

		setTrashCan(can);
	}

	/**
	 * Handles trash can updated call backs.
	 */
	class TrashCanListener implements DataAccessEventListener {
		/*
		 * (non-Javadoc)
		 * 
		 * @see com.caltavel.dataaccess.event.DataAccessEventListener#dataAccessCallback(com.caltavel.dataaccess.event.DataAccessEvent)
		 */
		public void dataAccessCallback(DataAccessEvent dae) {
			// Only events of types 109 and 209 are handled, and their source is treated as a
			// Trash.
			if (dae.getType() == 109
					|| dae.getType() == 209) {
				Trash _can = (Trash) dae.getSource();

				// With no can shown yet, the first can reported is adopted; later events for a can
				// with a different ID are ignored.
				if (can == null) {
					setTrashCan(_can);
				} else if (can.getID().equals(_can.getID())) {
					refreshTrashCan();
				}
			}
		}
	}

	/**
	 * Trash transfer handler.
	 * 
	 */
	class TrashTransferHandler extends KTransferHandler {
		/**
		 * @param c
		 * @param dropTargetListener
		 */
		public TrashTransferHandler(JComponent c,
				DefaultDropTargetListener dropTargetListener) {
			super(c, dropTargetListener);

		}

		// Only moves are offered.
		public int getSourceActions(JComponent c) {
			return 2;
		}

		/**
		 * @see com.caltavel.datatransfer.KTransferHandler#canImport(javax.swing.JComponent, java.awt.datatransfer.DataFlavor[])
		 */
		public boolean canImport(JComponent c, DataFlavor[] flavors) {
			// Every drop is accepted whatever its flavors; what is done with it is decided by
			// TrashDropTargetListener.
			return true;
		}

		/**
		 * 
		 * @see com.caltavel.datatransfer.KTransferHandler#canExportToClipboard(javax.swing.JComponent,
		 *      int)
		 */
		public boolean canExportToClipboard(JComponent c, int action) {
			return false;
		}
	}

	/**
	 * Handles trash can drops.
	 */
	class TrashDropTargetListener extends DefaultDropTargetListener {
		/**
		 * @see com.caltavel.datatransfer.DefaultDropTargetListener#importConcepts(java.util.List)
		 */
		public void importConcepts(List concepts) {
			// An exception ends the loop, so concepts after the failing one are not removed; the
			// stack trace is printed and not rethrown.
			try {
				for (int i = 0; i < concepts.size(); i++) {
					Concept concept = (Concept) concepts.get(i);
					
					canvasView.getProjectController().removeConcept(concept);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
