/*
 * Shows an object graph as a JTree. ValueWrapperFactory wraps the root object into a TreeItem, and
 * the inner ItemModel answers the tree's questions by delegating to the items. refresh rebuilds
 * the root and tells each registered model listener that the structure changed. isPathEditable
 * installs each item's own cell editor, valueForPathChanged stores the edited value, and
 * BrowserActions exposes the selection and can re-root the view on a selected item.
 */
package com.fenvedex;

import java.awt.Component;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;

import javax.jdo.JDODataStoreException;
import javax.swing.JComponent;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

/**
 * The object browser: a tree of an object, a class extent or a query result, whose branches are
 * the fields, elements and entries of the values (tree items), followed by references and
 * collections as they are expanded. Values are edited in place with their cell editors.
 */
public final class BrowserView extends JTree implements ContentView, ObjectView
{
	private String label;
	private Object rootObject;
	private Object objectId;
	private TreeItem root;
	private final ArrayList listeners = new ArrayList();
	private final ObjectActions actions = new BrowserActions();

	public BrowserView(String id)
	{
		// The object is looked up by ID here; storing objectId afterwards makes each later refresh
		// look it up again.
		this(ExplorerWindow.instance.lookup(id), "[" + id + "]");
		objectId = id;
	}

	public BrowserView(Object target, String label)
	{
		this.label = label;
		this.rootObject = target;
		// The model reads the root field, which stays null until initialize calls refresh.
		setModel(new ItemModel());
		setEditable(true);
		// When editing is interrupted, for example by a selection change, the edited value is
		// committed instead of discarded.
		setInvokesStopCellEditing(true);
		setCellRenderer(new ItemRenderer());
		addFocusListener(ExplorerWindow.instance);
		addMouseListener(new MouseAdapter()
		{
			public void mousePressed(MouseEvent e)
			{
				if (SwingUtilities.isRightMouseButton(e))
				{
					TreePath path = getPathForLocation(e.getX(), e.getY());
					// A right click on a row outside the selection selects that row only, while a
					// click inside the selection keeps a multiple selection intact.
					if (path != null && !isPathSelected(path)) setSelectionPath(path);
					requestFocus();
					java.awt.Point p = e.getPoint();
					// The popup menu takes screen coordinates, so the click point is converted
					// from this component's coordinates.
					SwingUtilities.convertPointToScreen(p, BrowserView.this);
					ExplorerWindow.instance.showPopupMenu(ExplorerWindow.instance.getViewerMenu(), p);
				}
			}
		});
	}

	public String getIconName(boolean expanded)
	{
		return expanded ? "browser_f.gif" : "browser.gif";
	}

	public String getTitle()
	{
		return "Object Browser - " + label;
	}

	public String getShortTitle()
	{
		return "Browser - " + label;
	}

	public void initialize()
	{
		AppContext.getInstance().getGeneralPanel().applyTo(this);
		refresh();
	}

	/**
	 * Builds the tree again from the root object; a root given by ID is read again, and the
	 * window is closed when it no longer exists.
	 */
	public void refresh()
	{
		try
		{
			if (objectId != null)
			{
				// A failed lookup throws JDODataStoreException, which the catch below handles.
				rootObject = ExplorerWindow.instance.lookup((String) objectId);
			}
			// The old root is closed before it is replaced.
			if (root != null) root.close();
			root = ValueWrapperFactory.wrapValue(rootObject, label);
			root.setViewSettings(ChangeTracker.getInstance(), false);
			TreeModelEvent event = new TreeModelEvent(this, new Object[] {root});
			// Walks the listeners from last to first.
			for (int i = listeners.size(); i-- > 0;)
			{
				((TreeModelListener) listeners.get(i)).treeStructureChanged(event);
			}
			// Row 0 is the root, so its first level of children is shown.
			expandRow(0);
		}
		catch (JDODataStoreException e)
		{
			QueryFrame.closeIfMissing(this);
		}
	}

	public void close()
	{
		if (root != null) root.close();
		root = null;
	}

	public ObjectActions getActions()
	{
		return actions;
	}

	public void commit()
	{
		clearSelection();
	}

	public void rollback()
	{
	}

	private TreeItem[] getSelectedItems()
	{
		TreePath[] paths = getSelectionPaths();
		// An empty selection gives an empty array, not null.
		if (paths == null) return new TreeItem[0];
		TreeItem[] items = new TreeItem[paths.length];
		for (int i = 0; i < paths.length; i++)
		{
			items[i] = (TreeItem) paths[i].getLastPathComponent();
		}
		return items;
	}

	/**
	 * Each item edits its value with its own cell editor; items without one are not editable.
	 */
	public boolean isPathEditable(TreePath path)
	{
		TreeItem item = (TreeItem) path.getLastPathComponent();
		if (item.getEditor() == null || !item.isEditable()) return false;
		// The tree's editor is swapped for each path, and it is given its owner, item and current
		// value before editing starts.
		setCellEditor(item.getEditor());
		CellEditor editor = (CellEditor) getCellEditor();
		editor.setOwnerComponent(this);
		editor.setFieldInfo(item);
		editor.setValue(item.getValue2());
		return true;
	}

	private final class ItemModel implements TreeModel
	{
		public Object getRoot()
		{
			return root;
		}

		public Object getChild(Object parent, int index)
		{
			return ((TreeItem) parent).getChild(index);
		}

		public int getChildCount(Object parent)
		{
			return ((TreeItem) parent).getChildCount();
		}

		public boolean isLeaf(Object node)
		{
			return ((TreeItem) node).isLeaf();
		}

		public int getIndexOfChild(Object parent, Object child)
		{
			// The index comes from the child item itself; the parent argument is not used.
			return ((TreeItem) child).getIndex();
		}

		/** Stores an edited value and refreshes the views. */
		public void valueForPathChanged(TreePath path, Object newValue)
		{
			try
			{
				((TreeItem) path.getLastPathComponent()).setValue2(newValue);
				// After the item stores the value, every open view is refreshed; a
				// RuntimeException from storing or refreshing is shown as an edit error.
				ExplorerWindow.instance.refresh(EditableTree.REFRESH_VIEWS);
			}
			catch (RuntimeException e)
			{
				ExplorerWindow.showMessageDialog("Edit Error", e);
			}
		}

		public void addTreeModelListener(TreeModelListener l)
		{
			listeners.add(l);
		}

		public void removeTreeModelListener(TreeModelListener l)
		{
			listeners.remove(l);
		}
	}

	private static final class ItemRenderer extends DefaultTreeCellRenderer
	{
		public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected,
			boolean expanded, boolean leaf, int row, boolean hasFocus)
		{
			Component c = super.getTreeCellRendererComponent(tree, value, selected, expanded,
				leaf, row, hasFocus);
			if (value instanceof TreeItem)
			{
				TreeItem item = (TreeItem) value;
				// When the title is empty, the outer trim removes the leading space.
				setText((item.getTitle().trim() + " " + item.toString()).trim());
				setFont(item.getStyle().getFont());
			}
			return c;
		}
	}

	private final class BrowserActions extends ObjectActions
	{
		public JComponent getComponent()
		{
			return BrowserView.this;
		}

		public String[] getHeaderNames()
		{
			return new String[] {AppContext.getInstance().getBrowserViewName()};
		}

		public TreeItem[] getSelection()
		{
			return getSelectedItems();
		}

		public boolean canRename()
		{
			return true;
		}

		public void onSelect()
		{
			TreePath path = getSelectionPath();
			// Starts editing at the lead selected path, if there is one.
			if (path != null) startEditingAtPath(path);
		}

		public boolean canEnableDefault()
		{
			return true;
		}

		public void onHide()
		{
			TreeItem[] items = getSelection();
			if (items.length == 1 && items[0] != null && items[0].isExpandable())
			{
				// Re-roots the view on the chosen item: clearing objectId makes refresh use the
				// object directly instead of looking it up by ID, and the label is extended with
				// the item's path.
				rootObject = items[0].getObject();
				objectId = null;
				label = items[0].getPath(label);
				refresh();
				QueryFrame.updateTitle(BrowserView.this);
			}
		}

		public String getTitle()
		{
			return label;
		}
	}
}
