package com.fenvedex;

import com.fenvedex.jdo.OID;

import java.util.Date;
import java.util.Stack;

/**
 * Base node of the explorer tree. Subclasses supply the kind, the children and the editing rules,
 * and items order by index through compareTo.
 */
public abstract class TreeItem implements EditableTree, Comparable
{
	public static final int KIND_PRIMARY = 1;
	public static final int KIND_SECONDARY = 2;
	public static final int KIND_TERTIARY = 3;
	public static final int KIND_QUATERNARY = 4;

	/**
	 * The value represented by this item.
	 */
	Object object;
	
	/**
	 * The possible data type. May be null.
	 */
	ClassMetaBase dataType;
	
	/**
	 * Used for the display name of items that have no element type.
	 */
	String key;
	
	/**
	 * The type of the item's value, as given on construction.
	 */
	ClassMetaBase elementType;
	
	TreeItem parent;
	int index;
	
	/**
	 * A state object that is shared through the structure of tree-items.
	 */
	SharedState context;
	
	/**
	 * Label of the item. Refreshed from the parent as an index label 
	 * (e.g. "[3] ").
	 */
	String title;

	/**
	 * Additional text describing the item. Not kept for each item, but 
	 * created when needed.
	 */
	String displayName;
	
	private ComponentRegistry style;
	private String stringValue;

	/**
	 * Creates a partial item that is missing parent and title information.
	 */
	TreeItem(Object object, ClassMetaBase dataType)
	{
		this.object = object;
		this.elementType = dataType;
	}

	/**
	 * Completes an item built by the constructor. It must run before setViewSettings or getStyle,
	 * which read context. Children share the parent's SharedState, and only a root gets a new one.
	 */
	final void initialize(
		ClassMetaBase dataType, String key, String title, TreeItem parent, int index)
	{
		this.parent = parent;
		this.index = index;
		
		if (parent != null)
		{
			this.context = parent.context;
		}
		else
		{
			this.context = new SharedState();
		}

		this.dataType = dataType;
		this.key = key;
		this.title = title;
	}

	public synchronized void close()
	{
	}

	public void setViewSettings(ChangeTracker viewSettings, boolean readOnly)
	{
		context.viewSettings = viewSettings;
		context.readOnly = readOnly;
	}

	/*----------------------------------------------------------------------------*/

	public final String getTitle()
	{
		return title;
	}

	public final String getPath(String basePath)
	{
		StringBuffer path = new StringBuffer(256);
		path.append(basePath);

		// The stack runs from this item up to the root, so the root ends up at the top.
		Stack parentStack = new Stack();
		TreeItem item = this;
		
		while (item != null)
		{
			parentStack.add(item);
			item = item.getParent();
		}
		
		// Starting at size - 1 with i-- > 0 leaves out the root and appends titles from the root's
		// child down to this item. For example, with basePath "db", the chain root > "Person" >
		// "[3] " gives "db => Person[3] ".
		int i = parentStack.size() - 1;
		while (i-- > 0)
		{
			String name = ((TreeItem) parentStack.get(i)).getTitle();
			if (!name.startsWith("["))
			{
				name = " => " + name;
			}
			path.append(name);
		}

		return path.toString();
	}

	public final Object getObject()
	{
		return object;
	}

	/**
	 * Returns 0 when there is no value or no positive id, so callers can treat 0 as "no id".
	 */
	public final long getObjectId()
	{
		PersistenceContext store = getSession().getStore();
		if (object != null)
		{
			OID oid = (OID) store.getObjectId(object);
			if (oid != null && oid.id > 0)
			{
				return oid.id;
			}
		}
		return 0;

	}

	public final ClassMetaBase getDataType()
	{
		return dataType;
	}

	public final ClassMetaBase getElementType()
	{
		return elementType;
	}

	/*********/

	public final String getDisplayName()
	{
		if (displayName == null)
		{
			computeDisplayName();
		}

		return displayName;
	}

	protected void computeDisplayName()
	{
		if (elementType == null)
		{
			displayName = Util.getSimpleName(key);
		}
		else
		{
			String displayFullName;
			// For a ClassMeta the data type's name is shown instead of the element type's.
			if (dataType instanceof ClassMeta)
			{
				displayFullName = dataType.getDisplayName();
			}
			else
			{
				displayFullName = elementType.getDisplayName();
			}

			if (displayFullName != null)
			{
				String name = Util.getSimpleName(displayFullName);

				// Appends the id when there is one, e.g. "Person#12".
				long id = getObjectId();
				if (id > 0)
				{
					name = name + "#" + id;
				}

				displayName = name;
			}
			else
			{
				displayName = ""; // to avoid recomputing if not available
			}
		}
	}

	public final ComponentRegistry getStyle()
	{
		if (style == null)
		{
			style = createStyle();
		}
		return style;
	}

	/**
	 * getKind must return one of the four KIND constants; any other value is an internal error.
	 * The result is cached by getStyle, so readOnly is taken from the first call only.
	 */
	private final ComponentRegistry createStyle()
	{
		AppContext ctx = AppContext.getInstance();
		boolean readOnly = context.readOnly;

		switch (getKind())
		{
		case KIND_PRIMARY:
			return ctx.getSimpleFieldsPanel(readOnly);

		case KIND_SECONDARY:
			return ctx.getUserObjectsPanel(readOnly);

		case KIND_TERTIARY:
			return ctx.getCollectionsPanel(readOnly);
			
		case KIND_QUATERNARY:
			return ctx.getMapEntriesPanel(readOnly);
		}

		throw Logger.newInternalException();
	}

	public abstract int getKind();

	/*********/

	/**
	 * Returns true if the item has a non-null value.
	 */
	public boolean hasValue(boolean left)
	{
		return object != null;
	}

	/**
	 * Returns null for root item.
	 */
	public final TreeItem getParent()
	{
		return parent;
	}

	public final int getIndex()
	{
		return index;
	}

	/*********/

	/**
	 * Returns true if the item has no children.
	 */
	public boolean isLeaf()
	{
		return getChildCount() == 0;
	}

	public abstract int getChildCount();

	public abstract TreeItem getChild(int index);

	/*********/

	/**
	 * Returns the data type of the child at the given index, or null if unknown.
	 */
	ClassMetaBase getDataTypeAt(int index)
	{
		return null;
	}

	/**
	 * Returns the display name of the child's data type, or 
	 * "java.lang.Object" if unknown.
	 */
	String getClassNameAt(int index)
	{
		ClassMetaBase dataType = getDataTypeAt(index);
		if (dataType != null)
		{
			return dataType.getDisplayName();
		}
		else
		{
			return "java.lang.Object";
		}
	}

	String formatIndex(int index)
	{
		return "[" + index + "] ";
	}

	/**
	 * Takes the data type and title again from the parent's slot at this index, and drops the
	 * cached strings so they are rebuilt lazily. A root keeps its own title.
	 */
	public void refresh()
	{
		if (parent != null)
		{
			dataType = parent.getDataTypeAt(index);
			title = parent.formatIndex(index);
		}

		stringValue = null;
		displayName = null;
	}

	/*********/

	/**
	 * Returns true if the parent allows editing this item.
	 */
	public boolean isEditable()
	{
		return parent != null && parent.canEditChild(this, index);
	}

	boolean canEditChild(TreeItem child, int index)
	{
		return true;
	}

	public Object getValue2()
	{
		return object;
	}

	/** Returns null if the item has no custom editor */
	public CellEditor getEditor()
	{
		return null;
	}

	/**
	 * Sets the converted value in the parent and returns the parent's object,
	 * or null if the item is not editable.
	 */
	public final Object setValue2(Object newValue)
	{
		// convertValue runs first, so if it throws, neither this item nor the parent changes.
		if (isEditable())
		{
			object = convertValue(newValue);
			parent.setChildValue(index, object);
			return parent.getObject();
		}

		return null;
	}

	/** Does nothing by default */
	public void setChildValue(int index, Object newValue)
	{
	}

	/** May raise exception to avoid invalid values */
	protected Object convertValue(Object newValue)
	{
		return newValue;
	}

	/*********/

	public boolean isExpandable()
	{
		return false;
	}

	public void insertChild()
	{
		throw Logger.newInternalException();
	}

	/**
	 * Returns true if the parent allows removing this item.
	 */
	public final boolean canRemove()
	{
		return parent != null && parent.canRemoveChild(this, index);
	}

	/**
	 * By default only items holding a non-null value can be removed.
	 */
	boolean canRemoveChild(TreeItem child, int index)
	{
		return child.hasValue(true);
	}

	public void removeChild(int index)
	{
		throw Logger.newInternalException();
	}

	public boolean canReorder(int oldIndex, int newIndex)
	{
		return false;
	}

	public boolean reorder(int oldIndex, int newIndex)
	{
		return false;
	}

	/*********/
	
	public final boolean canDelete()
	{
		return hasValue(true) && parent != null && parent.canDeleteChild(this, index);
	}
	
	final boolean canDeleteChild(TreeItem child, int index)
	{
		return canEditChild(child, index);
	}
	
	/*********/
	
	/** 
	 * Accepts a single node whose element type fits this item's data type.
	 */
	public boolean canAcceptDrop(TreeItem[] nodes)
	{
		// An empty or multi-node drop is refused. A null data type accepts any single node.
		return nodes.length == 1 && (dataType == null || dataType.isAssignableFrom(nodes[0].getElementType()));
	}

	/** 
	 * Refreshes the explorer after a drop.
	 */
	public void drop(TreeItem[] nodes)
	{
		ExplorerWindow.instance.refresh(16);
	}

	/*********/

	public final int compareTo(Object o)
	{
		// Orders by index only, so two items at the same index compare as 0.
		return index - ((TreeItem) o).index;
	}

	/**
	 * The string representation of its value.
	 */
	public String toString()
	{
		if (stringValue == null)
		{
			stringValue = toString(object);
		}

		return stringValue;
	}

	/**
	 * Strings are decoded, shown with newlines as '|' and quoted, so "a\nb" becomes "a|b" in
	 * quotes.
	 */
	static String toString(Object object)
	{
		if (object == null)
		{
			return "null";
		}

		if (object instanceof String)
		{
			AppContext ctx = AppContext.getInstance();
			String string = ctx.decode((String) object);
			string = string.replace('\n', '|');
			return "\"" + string + "\"";
		}

		if (object instanceof Character)
		{
			AppContext ctx = AppContext.getInstance();
			return ctx.decode((Character) object).toString();
		}
		
		if (object instanceof java.util.Date)
		{
			return Util.formatDate((java.util.Date) object);
		}

		return object.toString();
	}

	/**
	 * Unlike toString, a string value comes back decoded but without quotes or newline
	 * replacement.
	 */
	public final String getDecodedValue()
	{
		if (object instanceof String)
		{
			return AppContext.getInstance().decode((String) object);
		}

		return toString();
	}

	/*********/

	final ExplorerWindow getApplication()
	{
		return ExplorerWindow.instance;
	}

	final SessionManager getSession()
	{
		return ExplorerWindow.instance.getDatabase();
	}

	/*********/

	/**
	 * A state object that is shared by a family of tree-items.
	 */
	protected static class SharedState
	{
		public ChangeTracker viewSettings;
		public boolean readOnly;
	}

	/**
	 * A displayable object label of the form "#id".
	 */
	static final class ObjectIdLabel
	{
		private String text;

		ObjectIdLabel(long id)
		{
			this.text = "#" + id;
		}
		
		public String toString()
		{
			return text;
		}
	}

	/**
	 * Two items are equal when they share the index, or hold the same non-null object, and their
	 * parents are equal all the way up. A root equals only another root.
	 */
	public boolean equals(Object o)
	{
		if (this == o)
		{
			return true;
		}

		if (!(o instanceof TreeItem))
		{
			return false;
		}

		TreeItem t = (TreeItem) o;

		// They differ only if the indices differ and the objects are not the same non-null
		// reference.
		if (index != t.index && (object != t.object || object == null))
		{
			return false;
		}

		if (parent == t.parent)
		{
			return true;
		}
		else if (parent == null)
		{
			return false;
		}

		return parent.equals(t.parent);
	}
}
