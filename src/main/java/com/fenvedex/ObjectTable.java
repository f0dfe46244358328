/*
 * Swing table showing a root value as rows of TreeItem children. The root can be an array,
 * collection, map, extent metadata or a single object. Column 0 holds row numbers and the other
 * columns hold field names. set builds an ObjectTableModel, whose ColumnNames derives the columns
 * from the element classes; refresh re-fetches the root by object id and calls set again. The
 * selection is cached in selectedObjects, which listeners clear on change, and ObjectTableActions
 * exposes it to the explorer's menus. Edits go through getCellEditor and the model's setValueAt,
 * which sets updating around the global refresh so this table's own refresh is skipped.
 */
package com.fenvedex;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.IllegalComponentStateException;
import java.awt.Point;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

import javax.jdo.JDODataStoreException;
import javax.jdo.JDOHelper;
import javax.jdo.spi.PersistenceCapable;
import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

public final class ObjectTable extends JTable implements ContentView, ObjectView
{
    private String label;
    private Object rootObject;
    /**
     * When non-null, refresh re-fetches rootObject by this id; set overwrites it with JDOHelper's
     * id for the new data, which is null for non-persistent values.
     */
    private Object objectId;

	ObjectTableModel tableModel;

    private DefaultTableCellRenderer rowRenderer;

    
    /**
     * Built lazily by getSelectedObjects and reset to null by the column listener, showContextMenu
     * and HeaderMouseListener.
     */
    TreeItem[] selectedObjects; // cached selection, cleared when the selection changes


    private ObjectActions actions = new ObjectTableActions();
	/**
	 * One-shot flag set by onSelect, so the next getCellEditor uses a plain TextFieldEditor
	 * instead of the item's own editor.
	 */
	private boolean editRequested;
	/**
	 * True only while setValueAt runs the explorer refresh; refresh returns early while it is set.
	 */
	private boolean updating;


	public ObjectTable(String id)
    {
		// The id string is resolved to the roots and shown in brackets as the label; keeping it as
		// objectId lets refresh look it up again with getObjectById.
		this(ExplorerWindow.instance.lookup(id), "[" + id + "]");
		objectId = id;
    }

	public ObjectTable(Object roots, String label)
	{
		this.label = label;
		rootObject = roots;

		addFocusListener(ExplorerWindow.instance);
		addMouseListener(new DoubleClickListener(this));

		final ListSelectionModel columnSelection = getColumnModel().getSelectionModel();
        columnSelection.addListSelectionListener(new ListSelectionListener()
        {
            public void valueChanged(ListSelectionEvent e)
            {
                if (columnSelection.isSelectedIndex(0))
                {	// selecting the row number column selects all columns
                    columnSelection.setSelectionInterval(0, getColumnCount() - 1);
                }
				// Any column selection change, including the widening above, invalidates the
				// cached selection.
				selectedObjects = null;
            }
        });

        getTableHeader().addMouseListener(new HeaderMouseListener(this, columnSelection));
		addMouseListener(new PopupMouseListener(this));
	}


    /**
     * Wraps all event dispatch. Datastore errors and other throwables become message dialogs,
     * while NullPointerException and IllegalComponentStateException are dropped without notice.
     */
    public void processEvent(AWTEvent e)
    {
        try
        {
            super.processEvent(e);
        }
        catch (JDODataStoreException ex)
        {
            ExplorerWindow.showMessageDialog("Data Store Error", ex);
        }
        catch (NullPointerException ex)
        {
			// ignore
        }
		catch (IllegalComponentStateException ex)
		{
			// ignore
		}
        catch (Throwable ex)
        {
            ExplorerWindow.showMessageDialog("Unexpected Exception", ex);
        }
    }

    public Dimension getPreferredSize()
    {
        try
        {
             return super.getPreferredSize();
        }
        catch (JDODataStoreException ex)
        {
            // A datastore failure while measuring gives a zero size instead of escaping from
            // layout.
            return new Dimension(0, 0);
        }
    }

    public void paint(final Graphics g)
    {
         try
        {
            super.paint(g);
        }
        catch (final JDODataStoreException x)
        {
            // The dialog is posted to run later rather than being opened from inside paint.
            SwingUtilities.invokeLater(new Runnable()
            {
                public void run()
                {
                    ExplorerWindow.showMessageDialog("Data Store Error", x);
                }
            });
        }
    }


    public void set(Object data)
    {
        // Each call replaces the model, so column names and row items are rebuilt from the data.
        tableModel = new ObjectTableModel(this, data);
        objectId = JDOHelper.getObjectId(data);

        setModel(tableModel);
		tableChanged(null); // force the table to be immediately refreshed

        // With no rows or columns there is no column 0 to configure, so selection and renderer
        // setup are skipped.
        if ((getRowCount() == 0) || (getColumnCount() == 0)) return;

        setRowSelectionAllowed(true);
        setColumnSelectionAllowed(true);
        setCellSelectionEnabled(true);

        // Column 0 is the row-number column: it is fixed at 50 pixels and drawn centered with a
        // lowered bevel.
        TableColumn column = columnModel.getColumn(0);
        column.setPreferredWidth(50);
        column.setMaxWidth(50);
        sizeColumnsToFit(-1);

        rowRenderer = new DefaultTableCellRenderer();
        rowRenderer.setHorizontalAlignment(SwingConstants.CENTER);
        rowRenderer.setBorder(BorderFactory.createLoweredBevelBorder());
        column.setCellRenderer(rowRenderer);
    }

    public String getIconName(boolean expanded)
    {
        return "table_f.gif";
    }

    public String getTitle()
    {
        return "Object Table - " + label;
    }

    public String getShortTitle()
    {
        return "Table - " + label;
    }

    public void refresh()
    {
        try
        {
			// Skipped while setValueAt is running its global refresh, so the table being edited is
			// not rebuilt beneath the edit.
			if (updating) return;

			if (objectId != null)
            {
				try
				{
					rootObject = ExplorerWindow.instance.getDatabase().getPersistenceManager().getObjectById(objectId, true);
				}
				catch (Throwable e)
				{
					// If the object can no longer be fetched, the table is handed to
					// closeIfMissing and nothing is rebuilt.
					QueryFrame.closeIfMissing(this);
					return;
				}
			}

			// For an extent the label follows the class name, and the frame title is updated only
			// when the label actually changes.
			if (rootObject instanceof ClassMeta)
			{
				ClassMeta root = (ClassMeta) rootObject;

				String t = "Extent of " + root.getClassName();
				if (!t.equals(label))
				{
					label = t;
					QueryFrame.updateTitle(this);
				}
			}

			set(rootObject);
        }
		catch (Throwable e)
		{
			QueryFrame.closeIfMissing(this);
		}
    }

	public void initialize()
	{
        AppContext context = AppContext.getInstance();
		context.getGeneralPanel().applyTo(this);

		ComponentRegistry binder = context.getHeaderPanel();
		binder.applyTo(getTableHeader());
		binder.applyTo(rowRenderer);

		// Row height follows the tallest font from AppContext, set before refresh fills the table.
		super.setRowHeight(AppContext.getInstance().getMaxFontHeight(true));

		refresh();
	}

    public synchronized void close()
	{
		// Closes the root item and drops the model; synchronized, so concurrent closes do not both
		// close the same root.
		if (tableModel != null)
		{
			TreeItem root = tableModel.getRoot();
			if (root != null) root.close();

			tableModel = null;
		}
    }

	final void showContextMenu(Point location)
	{
		int row = rowAtPoint(location);
		int col = columnAtPoint(location);

		// Right-clicking outside the current selection replaces it with just the clicked cell;
		// right-clicking inside it keeps a multi-cell selection for the menu.
		if (!isRowSelected(row) || !isColumnSelected(col))
		{
			getSelectionModel().clearSelection();
			setRowSelectionInterval(row, row);
			setColumnSelectionInterval(col, col);
		}

		requestFocus();
		selectedObjects = null;

		SwingUtilities.convertPointToScreen(location, this);
        ExplorerWindow.instance.showPopupMenu(ExplorerWindow.instance.getViewerMenu(), location);
	}


	public Component prepareRenderer(TableCellRenderer renderer, int row, int column)
	{
		Component comp;
		int modelCol = convertColumnIndexToModel(column);

		// Model column 0 is drawn as a raised, header-styled cell inside a panel; every other
		// column renders its TreeItem's text with the item's own style and font.
		if (modelCol > 0)
		{
			boolean selected = isCellSelected(row, column);
			TreeItem item = (TreeItem) getValueAt(row, column);
            ComponentRegistry style = item.getStyle();

            String text;
			style.applyTo((DefaultTableCellRenderer) renderer);

			if (item != null)
			{
				text = item.toString();
				// An empty string or "{}" falls back to the display name; for example, an object
				// whose toString gives "{}" shows its display name instead.
				if ((text == null) || (text.length() == 0) || ("{}".equals(text)))
				{
					text = item.getDisplayName();
				}
			}
			else
			{
				text = "null";
			}

			comp = renderer.getTableCellRendererComponent(this, text, selected, false, row, column);
			comp.setFont(style.getFont());

			if (comp instanceof JComponent)
			{
				((JComponent) comp).setBorder(BorderFactory.createEmptyBorder(0, 3, 0, 0));
			}
		}
		else
		{
			JComponent c = (JComponent) renderer.getTableCellRendererComponent(this, getValueAt(row, column), false, false, row, column);

            AppContext.getInstance().getHeaderPanel().applyTo(c);

			JPanel panel = new JPanel();
			panel.setLayout(new BorderLayout());

			c.setBorder(ComponentBinder.getRaisedBorder());
			panel.add(c, "Center");

			comp = panel;
		}

		return comp;
	}

    public TableCellEditor getCellEditor(int row, int column)
    {
        TreeItem item = (TreeItem) getValueAt(row, column);

		CellEditor editor; 
        // The flag is cleared as it is read, so only the one edit started by onSelect gets the
        // text field.
        if (editRequested)
        {
            editRequested = false;
            editor = new TextFieldEditor();
        }
        else
        {
            editor = item.getEditor();
        }

        editor.setOwnerComponent(this);
        editor.setFieldInfo(item);

        editor.getComponent().setFont(AppContext.getInstance().getSimpleFieldsPanel(true).getFont());

		// The editor starts from getValue2, the same value setValueAt compares against to detect a
		// change.
		editor.setValue(item.getValue2());

        return editor;
	}


	public ObjectActions getActions()
	{
		return actions;
	}

	public void commit()
	{
		// Commit only clears the row selection; the table's data is reloaded by refresh, not here.
		getSelectionModel().clearSelection();
	}

	public void rollback()
	{
	}


	/**
	 * If the selected columns run from column 0 or 1 through the last column, each selected row
	 * counts as one whole object taken from the model's row child. Otherwise each selected cell is
	 * returned in row-major order; for example, rows {2,5} and columns {1,3} give cells (2,1),
	 * (2,3), (5,1), (5,3) at indexes 0 to 3. Values that are not TreeItems become null entries.
	 * The result stays cached until a listener clears it.
	 */
	private TreeItem[] getSelectedObjects()
	{
		if (selectedObjects != null) return selectedObjects;

		ListSelectionModel colSel = getColumnModel().getSelectionModel();
		if ((colSel.getMinSelectionIndex() <= 1) && (colSel.getMaxSelectionIndex() == getColumnCount() - 1))
		{
			int[] rows = getSelectedRows();
			selectedObjects = new TreeItem[rows.length];

			for (int i = rows.length; --i >= 0; )
			{
				Object o = tableModel.getValueAt(rows[i]);
                selectedObjects[i] = (o instanceof TreeItem) ? (TreeItem) o : null;
			}
		}
		else
		{
			int[] rows = getSelectedRows();
			int[] cols = getSelectedColumns();
			selectedObjects = new TreeItem[rows.length * cols.length];

			for (int i = rows.length; --i >= 0; )
			{
				for (int j = cols.length; --j >= 0; )
				{
					Object o = getValueAt(rows[i], cols[j]);
                    selectedObjects[i * cols.length + j] = (o instanceof TreeItem) ? (TreeItem) o : null;
				}
			}
		}

		return selectedObjects;
	}


	private final class ObjectTableActions extends ObjectActions
	{
		public JComponent getComponent()
		{
			return ObjectTable.this;
		}

		public String[] getHeaderNames()
		{
			return new String[] {AppContext.getInstance().getTableViewName()};
		}

		public TreeItem[] getSelection()
		{
			return getSelectedObjects();
		}

		public void onChildMoved(TreeItem parent, int idx)
        {
            // Acts only for moves under this table's root. The column listener widens the 0 to 1
            // selection to every column, so the whole row ends up selected.
            if (parent.getObject() == rootObject)
			{
				setRowSelectionInterval(idx, idx);
				getColumnModel().getSelectionModel().setSelectionInterval(0, 1);
			}
        }

		public void onSelect()
		{
            final int r = getSelectedRow();
            final int c = getSelectedColumn();

			// Only when a cell is selected; the flag makes getCellEditor use a text field for this
			// edit.
			if ((r >= 0) && (c >= 0))
			{
				editRequested = true;
				editCellAt(r, c);
			}
		}

		public boolean canEnableDefault()
		{
			return true;
		}

		public boolean canRename()
		{
			return true;
		}

		public void print()
		{
		}

		public void onHide()
		{
			TreeItem[] items = getSelection();
			// Drills into a single expandable selection: the table is rebuilt around its object
			// and the label is extended with its path.
			if ((items.length == 1) && (items[0] != null) && (items[0].isExpandable()))
			{
				set(items[0].getObject());

				label = items[0].getPath(label);
				QueryFrame.updateTitle(ObjectTable.this);
			}
		}

		public String getTitle()
		{
			return label;
		}

		protected TreeItem findContainerNode()
		{
			int i = getSelectedRow();
			// Uses the selected row's child of the root, or row 0 when nothing is selected but
			// rows exist; only an empty table falls back to the inherited lookup.
			if ((i < 0) && (getRowCount() > 0)) i = 0;

			if (i >= 0)
			{
				return tableModel.getRoot().getChild(i);
			}
			else
			{
				return super.findContainerNode();
			}
		}
	}


	/**
	 * Derives column names for a root. An extent uses its class's configured names. Arrays and
	 * collections merge the names of their distinct element classes, walking the classes from last
	 * first-seen to first and skipping duplicate names; for example, elements of classes A then B
	 * give B's names, then A's new ones. If any element is not PersistenceCapable, columnNames
	 * stays null and a single "Object" column is shown.
	 */
	private final class ColumnNames extends ChangeTracker
	{
		private String[] columnNames; // null if unknown


		ColumnNames(Object rootObject)
		{
			ClassGroup type = AppContext.getInstance().getTableView();

			Object[] objects;
			if (rootObject instanceof Object[])
			{
				objects = (Object[]) rootObject;
			}
			else
			if (rootObject instanceof Collection)
			{
				objects = ((Collection) rootObject).toArray();
			}
			else
			if (rootObject instanceof ClassMeta)
			{
				columnNames = type.getOrAddClass(((ClassMeta) rootObject)).getColumnNames();
				return;
			}
			else
			{
				throw Logger.newInternalException();
			}

			ArrayList info = new ArrayList(8);
			ClassInfoRegistry registry = ExplorerWindow.instance.getDatabase().getMetadata();

			for (int i = 0; i < objects.length; i++)
			{
				Object o = objects[i];

				if (!(o instanceof PersistenceCapable)) return; // no column names for non-persistent elements

				ClassMetaBase meta = registry.getClassInfoFor(o);

				if (!info.contains(meta))
				{
					info.add(meta);
				}
			}

			ArrayList names = new ArrayList(16);

			for (int i = info.size(); --i >= 0; )
			{
				Object o = info.get(i);

				String[] s;
				if (o instanceof ClassMeta)
				{
					s = type.getOrAddClass((ClassMeta) o).getColumnNames();
				}
				else
				{
					s = (String[]) o;
				}

				for (int j = 0; j < s.length; j++)
				{
					if (!names.contains(s[j]))
					{
						names.add(s[j]);
					}
				}
			}

			columnNames = (String[]) names.toArray(new String[names.size()]);
		}

		protected ClassEntry lookupInfo(ClassMeta meta)
		{
			return AppContext.getInstance().getTableView().getOrAddClass(meta);
		}

		int getColumnCount2()
		{
			// A null name list still yields one data column, so the table keeps a column for the
			// row item itself.
			return (columnNames == null) ? 1 : columnNames.length;
		}

		String[] getColumnNameList()
		{
			return columnNames;
		}

		protected String[] getNames(ClassEntry ci, boolean supportedOnly)
		{
			// Only the full, unfiltered request gets this table's own names; the supported-only
			// query keeps the inherited answer.
			if (supportedOnly)
			{
				return super.getNames(ci, supportedOnly);
			}

			return columnNames;
		}
	}


	static final class ObjectTableModel extends AbstractTableModel
	{
        TreeItem root;

		private final ObjectTable table;
		private ColumnNames columns;


		public ObjectTableModel(ObjectTable table, Object roots)
		{
			this.table = table;

			if (roots == null) throw new NullPointerException();

			// Anything that is not a collection, map, extent or array is wrapped in a one-element
			// array. Array.getLength throws IllegalArgumentException for non-arrays, and that
			// throw is the test used.
			if (!(roots instanceof Collection) && !(roots instanceof Map) && !(roots instanceof ClassMeta))
			{
				try
				{
					Array.getLength(roots);
				}
				catch (IllegalArgumentException iae)
				{
					roots = new Object[] {roots};
				}
			}

			root = ValueWrapperFactory.wrapValue(roots, "");
			// Column names are computed from the same roots value as the tree, after wrapping, so
			// a single object gets its own field names as columns. A map has none: its rows show
			// key and value.
			if (!(roots instanceof Map)) columns = table.new ColumnNames(roots);

			root.setViewSettings(columns, true);
		}

		TreeItem getRoot()
		{
			return root;
		}

		public int getRowCount()
		{
			return (root == null) ? 0 : root.getChildCount();
		}

		public int getColumnCount()
		{
			// An empty root has no columns at all, not even the row-number column.
			if (getRowCount() == 0) return 0;

			// Without ColumnNames there are 3 columns (row number, key, value) when the root wraps
			// a map, and 2 otherwise. With names it is one plus their count; for example, 4 names
			// give 5 columns.
			if (columns == null)
			{
				return (root.getObject() instanceof Map) ? 3 : 2;
			}

			return 1 + columns.getColumnCount2();
		}

		public String getColumnName(int columnIndex)
		{
			if (columnIndex == 0)
			{
				return " ";
			}
			else
			if (columns != null)
			{
				return (columns.getColumnNameList() != null) ? columns.getColumnNameList()[columnIndex - 1] : "Object";
			}
			else
			{
				return (columnIndex == 1) ? "Key" : "AbstractValue";
			}
        }

		public Object getValueAt(int rowIndex)
		{
			return root.getChild(rowIndex);
		}

		public Object getValueAt(int rowIndex, int columnIndex)
		{
			// Column 0 shows the row index as text. A row whose item has no children, or a table
			// with a null name list, shows the whole row item in every other column. Otherwise
			// view column n shows the row's child n-1.
			if (columnIndex == 0) return String.valueOf(rowIndex);

			columnIndex--;
			TreeItem child = root.getChild(rowIndex);

			if ((child.getChildCount() == 0) || (columns != null) && (columns.getColumnNameList() == null))
			{
				return child;
			}
			else
			{
				return child.getChild(columnIndex);
			}
		}

		public boolean isCellEditable(int rowIndex, int columnIndex)
		{
            // Remote sessions and the row-number column are never editable; other cells also need
            // an editable item with an editor.
            if (ExplorerWindow.instance.isRemote() || (columnIndex == 0)) return false;

            TreeItem o = (TreeItem) getValueAt(rowIndex, columnIndex);
            return o.isEditable() && (o.getEditor() != null);
        }

		public void setValueAt(Object aValue, int rowIndex, int columnIndex)
		{
			try
			{
                TreeItem o = (TreeItem) getValueAt(rowIndex, columnIndex);
				// Unchanged values are skipped. The explorer refreshes only when setValue2 returns
				// non-null, with updating set so this table's own refresh returns at once; any
				// failure ends in the Edit Error dialog.
				if (!aValue.equals(o.getValue2()))
				{
					if (o.setValue2(aValue) != null)
					{
						table.updating = true;

						ExplorerWindow.instance.refresh(16);

						table.updating = false;
					}
				}

				table.requestFocus();
			}
			catch (Exception e)
			{
				ExplorerWindow.showMessageDialog("Edit Error", e);
			}
		}
	}
}
