package com.caltavel.ui;

import com.caltavel.ui.treetable.AbstractTreeTableModel;
import com.caltavel.ui.treetable.DefaultTreeTableModel;
import com.caltavel.ui.treetable.ListToTreeSelectionModelWrapper;
import com.caltavel.ui.treetable.TreeTableCellEditor;
import com.caltavel.ui.treetable.TreeTableCellRenderer;
import com.caltavel.ui.treetable.TreeTableModel;
import com.caltavel.ui.treetable.TreeTableModelAdapter;
import com.caltavel.ui.treetable.TreeTableSorter;

import java.awt.Component;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Enumeration;
import java.util.EventObject;

import javax.swing.Icon;
import javax.swing.JTable;
import javax.swing.JTree;
import javax.swing.ListSelectionModel;
import javax.swing.plaf.UIResource;
import javax.swing.plaf.basic.BasicTreeUI;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

/**
 * A JTable whose hierarchical column is painted by a JTree, the TreeTableCellRenderer. Tree
 * operations are delegated to that renderer. The table and the tree are given the same
 * ListToTreeSelectionModelWrapper for selection.
 */
public class KTreeTable extends JTable {
    /**
     * the renderer
     */
    private TreeTableCellRenderer renderer = null;
    private Icon collapsedIcon = null;
    private Icon expandedIcon = null;
    private Icon closedIcon = null;
    private Icon openIcon = null;
    private Icon leafIcon = null;

    /**
     * Creates a tree table with a default model.
     */
    public KTreeTable() {
        this(new DefaultTreeTableModel());
    }

    /**
     * Constructs a KTreeTable using the specified <code>TreeTableModel</code>.
     *
     * @param treeModel a TreeTableModel
     */
    public KTreeTable(TreeTableModel treeModel) {
        this(treeModel, new TreeTableCellRenderer(treeModel));
    }

    /**
     * Constructs a KTreeTable using the specified model and renderer.
     *
     * @param treeModel The tree table model
     * @param renderer The tree table cell renderer
     */
    public KTreeTable(TreeTableModel treeModel, TreeTableCellRenderer renderer) {
        this(treeModel, renderer, null);
    }
    
    public KTreeTable(TreeTableModel treeModel, TreeTableCellRenderer renderer, JTableHeader tableHeader) {
        super(null);

        // The header is installed before the model because the sorter is built around
        // getTableHeader().
        if (tableHeader != null)
            setTableHeader(tableHeader);
        
        setModel(new TreeTableModelAdapter(new TreeTableSorter(treeModel, getTableHeader(), renderer), renderer));
        
        // The renderer must have been built on this same model instance; the check is by identity.
        if (treeModel != renderer.getModel()) {
            throw new IllegalArgumentException("Mismatched TreeTableModel");
        }
        
        init(renderer);
        
        setDefaultEditor(AbstractTreeTableModel.hierarchicalColumnClass, new TreeTableCellEditor(renderer));
        
        setShowGrid(false);
        
        // Force the renderer to be setup correctly.
        setRowHeight(getRowHeight());
        setRowMargin(getRowMargin());
    }
    
    /**
     * Returns the tree used for routing events and drawing.
     * @return the tree used for routing events and drawing
     */
    public JTree getTree() {
        return renderer;
    }

    public void setShowHorizontalLines(boolean show) {
        super.setShowHorizontalLines(show);
    }
    
    public void setShowVerticalLines(boolean show) {
        super.setShowVerticalLines(show);
    }

    /**
     * The event goes to the tree first, so a click on an expand handle toggles the node before
     * editing starts. An edited hierarchical cell is repainted because the editor sits over the
     * tree.
     */
    public boolean editCellAt(int row, int column, EventObject e) {
        expandOrCollapseNode(e);
        
        boolean canEdit = super.editCellAt(row, column, e);
        if (canEdit && isHierarchical(column)) {
            repaint(getCellRect(row, column, false));
        }        
        return canEdit;
    }
    
    /**
     * For a plain or left-button mouse event, forwards a press and a release,
     * translated into the coordinates of the last hierarchical column, to the
     * tree renderer so that it can expand or collapse the node under the mouse.
     *
     * @param e an EventObject to examine.
     */
    private void expandOrCollapseNode(EventObject e) {
        if (e instanceof MouseEvent) {
            MouseEvent me = (MouseEvent) e;
            // Only events with no modifiers or with exactly button 1 are forwarded; with shift or
            // ctrl also held, nothing is forwarded.
            if (me.getModifiers() == 0 || me.getModifiers() == InputEvent.BUTTON1_MASK) {
                int count = getColumnCount();
                // Scans from the right, so only the last hierarchical column receives the event.
                for (int i=count-1; i >= 0; i--) {
                    if (isHierarchical(i)) {
                        // The tree temporarily uses the table's row pitch so that y maps to the
                        // same row in both. Example: row height 20 and margin 1 normally give the
                        // tree 22; during dispatch it uses 20, so y=45 is row 2 in both. The saved
                        // height is restored afterwards.
                        int savedHeight = renderer.getRowHeight();
                        renderer.setRowHeight(getRowHeight());
                        MouseEvent pressed = new MouseEvent(renderer, me.getID(), me.getWhen(), me.getModifiers(), 
                                                    me.getX() - getCellRect(0, i, false).x, me.getY(), 
                                                    me.getClickCount(), me.isPopupTrigger());
                        renderer.dispatchEvent(pressed);
                        // A matching release follows so the tree sees a complete press and release
                        // pair.
                        MouseEvent released  = new MouseEvent(renderer, MouseEvent.MOUSE_RELEASED, pressed.getWhen(), pressed.getModifiers(), 
                                                    pressed.getX(), pressed.getY(), pressed.getClickCount(), pressed.isPopupTrigger());
                        renderer.dispatchEvent(released);
                        renderer.setRowHeight(savedHeight);
                        break;
                    }
                }
            }
        }
    }

    public int getEditingRow() {
        // Returns -1 for the hierarchical column, so the table UI still paints the tree cell under
        // the editor. realEditingRow returns the true row.
        return (isHierarchical(editingColumn)) ? -1 : editingRow;
    }
    
    public int realEditingRow() {
        return editingRow;
    }

    /**
     * Sets the tree table's model. The TreeTableModel must first be set at 
     * construction time.
     *
     * @param treeModel a new tree table model.
     */
    public void setTreeTableModel(TreeTableModel treeModel) {
	// The tree gets the new model first; the sorter, the adapter and the hierarchical editor are
	// then rebuilt around the same renderer.
	renderer.setModel(treeModel);
        setModel(new TreeTableModelAdapter(new TreeTableSorter(treeModel, getTableHeader(), renderer), renderer));
  
        if(treeModel != renderer.getModel())
            throw new IllegalArgumentException("Mismatched TreeTableModel");
        
        setDefaultEditor(AbstractTreeTableModel.hierarchicalColumnClass, 
                 new TreeTableCellEditor(renderer));
        
        setRowHeight(getRowHeight());
        setRowMargin(getRowMargin());
    }
    
    /**
     * Returns the tree table model. Note that this is not the same as 
     * TableModel returned by getModel().
     *
     * @return the TreeTableModel
     */
    public TreeTableModel getTreeTableModel() {
        return ((TreeTableModelAdapter) getModel()).getTreeTableModel();
    }

    /**
     * Variable row heights are not supported; the tree renderer uses a
     * single row height for all rows.
     */
    public final void setRowHeight(int row, int rowHeight) {
        throw new UnsupportedOperationException("variable height rows not supported");
    }
    
    public void setRowHeight(int rowHeight) {
        super.setRowHeight(rowHeight);
        adjustTreeRowHeight();
    }
    
    public void setColumnMargin(int columnMargin) {
        getColumnModel().setColumnMargin(columnMargin);
    }
    
    public void setRowMargin(int rowMargin) {
        super.setRowMargin(rowMargin);
        adjustTreeRowHeight();
    }
    
    private void adjustTreeRowHeight() {
        // Example: row height 16 and margin 1 give 16 + 2 = 18.
        int treeRowHeight  = rowHeight + (rowMargin << 1); // row height plus the margin on both sides
        // The renderer is null while JTable's constructor runs.
        if (renderer != null && renderer.getRowHeight() != treeRowHeight)
            renderer.setRowHeight(treeRowHeight);
    }
    
    /**
     * Sets the table's selection mode and maps it to the matching selection
     * mode of the tree renderer.
     *
     * @see		javax.swing.JTable#setSelectionMode
     * @see 		javax.swing.ListSelectionModel#setSelectionMode
     */
    public void setSelectionMode(int mode) {
        // Modes outside the three ListSelectionModel constants map the tree to single selection.
        if(renderer != null) {
            switch(mode) {
                case ListSelectionModel.SINGLE_SELECTION:
                    renderer.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
                    break;
        
                case ListSelectionModel.SINGLE_INTERVAL_SELECTION:
                    renderer.getSelectionModel().setSelectionMode(TreeSelectionModel.CONTIGUOUS_TREE_SELECTION);
                    break;

                case ListSelectionModel.MULTIPLE_INTERVAL_SELECTION:
                    renderer.getSelectionModel().setSelectionMode(TreeSelectionModel.DISCONTIGUOUS_TREE_SELECTION);
                    break;

                default:
                    renderer.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
            }
        }
        super.setSelectionMode(mode);
    }

    // re-applies any custom tree icons before a hierarchical cell is rendered
    public Component prepareRenderer(TableCellRenderer renderer, int row, int column) {
        if(isHierarchical(column)) {
            if (collapsedIcon != null)
                setCollapsedIcon(collapsedIcon);
            if (expandedIcon != null)
                setExpandedIcon(expandedIcon);
            if (openIcon != null)
                setOpenIcon(openIcon);
            if (closedIcon != null)
                setClosedIcon(closedIcon);
            if (leafIcon != null)
                setLeafIcon(leafIcon);
        }

        Component component = super.prepareRenderer(renderer, row, column);
        return applyRenderer(component, row, column);
    }
    
    protected Component applyRenderer(Component component, int row, int column) {
        if(component == null) {
            // A null component from super.prepareRenderer is rejected.
            throw new IllegalArgumentException("null component");
        }
        
        if (isHierarchical(column)) {
            TreeCellRenderer tcr = renderer.getCellRenderer();
            if (tcr instanceof DefaultTreeCellRenderer) {
                DefaultTreeCellRenderer dtcr = (DefaultTreeCellRenderer) tcr;
                // these force the renderer to match its hosting container
                if(isCellSelected(row, column)) {
                    dtcr.setTextSelectionColor(component.getForeground());
                    dtcr.setBackgroundSelectionColor(component.getBackground());
                } else {
                    dtcr.setTextNonSelectionColor(component.getForeground());
                    dtcr.setBackgroundNonSelectionColor(component.getBackground());
                }
            }
        }
        return component;
    }
    
    /**
     * Sets the cell renderer of the underlying tree renderer.
     */
    public void setCellRenderer(TreeCellRenderer cellRenderer) {
        if(renderer != null) {
            renderer.setCellRenderer(cellRenderer);
        }
    }
    
    public void setCollapsedIcon(Icon icon) {
        // Fails with ClassCastException when the tree UI is not a BasicTreeUI. The error is
        // printed and the icon is not stored, so prepareRenderer only re-applies icons that were
        // applied successfully.
        try {
            ((BasicTreeUI) renderer.getUI()).setCollapsedIcon(icon);
            collapsedIcon = icon;
        }
        catch (ClassCastException ex) {
            System.err.println(ex);
        }
    }
    
    public void setExpandedIcon(Icon icon) {
        try {
            ((BasicTreeUI) renderer.getUI()).setExpandedIcon(icon);
            expandedIcon = icon;
        }
        catch (ClassCastException ex) {
            System.err.println(ex);
        }
    }
    
    public void setOpenIcon(Icon icon) {
        // Fails the same way when the tree cell renderer is not a DefaultTreeCellRenderer.
        try {
            ((DefaultTreeCellRenderer) renderer.getCellRenderer()).setOpenIcon(icon);
            openIcon = icon;
        }
        catch (ClassCastException ex) {
            System.err.println(ex);
        }
    }
    
    public void setClosedIcon(Icon icon) {
        try {
            ((DefaultTreeCellRenderer) renderer.getCellRenderer()).setClosedIcon(icon);
            closedIcon = icon;
        }
        catch (ClassCastException ex) {
            System.err.println(ex);
        }
    }
    
    public void setLeafIcon(Icon icon) {
        try {
            ((DefaultTreeCellRenderer) renderer.getCellRenderer()).setLeafIcon(icon);
            leafIcon = icon;
        }
        catch (ClassCastException ex) {
            System.err.println(ex);
        }
    }
    
    public void clearSelection() {
        // Clears the tree's selection as well as the table's.
        if (renderer != null)
            renderer.clearSelection();
        super.clearSelection();
    }
    
    public void collapseAll() {
    }
    
    public void expandAll() {
    }
    
    public void collapsePath(TreePath path) {
        renderer.collapsePath(path);
    }

    public void expandPath(TreePath path) {
        renderer.expandPath(path);
    }

    public void collapseRow(int row) {
        renderer.collapseRow(row);
    }
    
    public void expandRow(int row) {
        renderer.expandRow(row);
    }
    
    public void setRootVisible(boolean visible) {
        renderer.setRootVisible(visible);
    }
    
    public boolean isRootVisible() {
        return renderer.isRootVisible();
    }

    public boolean isVisible(TreePath path) {
        return renderer.isVisible(path);
    }

    public boolean isExpanded(TreePath path) {
        return renderer.isExpanded(path);
    }
    
    public boolean isExpanded(int row) {
        return renderer.isExpanded(row);
    }
    
    public boolean isCollapsed(TreePath path) {
        return renderer.isCollapsed(path);
    }
    
    public boolean isCollapsed(int row) {
        return renderer.isCollapsed(row);
    }
    
    public Enumeration getExpandedDescendants(TreePath parent) {
        return renderer.getExpandedDescendants(parent);
    }
    
    public void setExpandsSelectedPaths(boolean expand) {
        renderer.setExpandsSelectedPaths(expand);
    }
    
    public boolean getExpandsSelectedPaths() {
        return renderer.getExpandsSelectedPaths();
    }
    
    /**
     * The row is found through the table, so this returns null outside any row.
     */
    public TreePath getPathForLocation(int x, int y) {
        int row = rowAtPoint(new Point(x, y));
        if (row == -1)
            return null;
        return renderer.getPathForRow(row);
    }
    
    public TreePath getPathForRow(int row) {
        return renderer.getPathForRow(row);
    }
    
    public int getRowForPath(TreePath path) {
        return renderer.getRowForPath(path);
    }
    
    public void setScrollsOnExpand(boolean scroll) {
        renderer.setScrollsOnExpand(scroll);
    }
    
    public void startEditingAtPath(TreePath path) {
        renderer.startEditingAtPath(path);
    }
    
    public boolean getScrollsOnExpand() {
        return renderer.getScrollsOnExpand();
    }
    
    public void setShowsRootHandles(boolean visible) {
        renderer.setShowsRootHandles(visible);
    }
    
    public boolean getShowsRootHandles() {
        return renderer.getShowsRootHandles();
    }
    
    public TreeSelectionModel getTreeSelectionModel() {
        return renderer.getSelectionModel();
    }
    
    public void sizeColumnsToFit(int resizingColumn) {
        super.sizeColumnsToFit(resizingColumn);
        // keep an active editor in the hierarchical column aligned with its cell
        if ((getEditingColumn() != -1) && isHierarchical(editingColumn)) {
            // Uses realEditingRow because getEditingRow returns -1 for the hierarchical column.
            Rectangle cellRect = getCellRect(realEditingRow(), getEditingColumn(), false);
            Component component = getEditorComponent();
            component.setBounds(cellRect);
            component.validate();
        }
    }
    
    /**
     * Overridden to message super and forward the method to the tree. 
     * Since the tree is not actually in the component hieachy it will
     * never receive this unless we forward it in this manner.
     */
    public void updateUI() {
        super.updateUI();
    if(renderer != null)
    {
            renderer.updateUI();

            // Do this so that the editor is updated with the appropriate UI.
            setDefaultEditor(AbstractTreeTableModel.hierarchicalColumnClass, 
                            new TreeTableCellEditor(renderer));
    }

        // The tree's background replaces the table's only when it is unset or a look-and-feel
        // default, so a background set by the program is kept.
        if(getBackground() == null || getBackground() instanceof UIResource) {
            if (renderer != null)
                setBackground(renderer.getBackground());
        }
    }
    
    /**
     * Returns true if the specified column in the table represents a set of
     * hierarchical data (i.e. it is the one that includes nodes).
     *
     * @param column a column in this JTreeTable
     * @return true if the specified column is hierarchical.
     */
    public boolean isHierarchical(int column) {
        // Any column whose class is hierarchicalColumnClass or a subclass of it counts as
        // hierarchical.
        return AbstractTreeTableModel.hierarchicalColumnClass.isAssignableFrom(getColumnClass(column));
    }

    private final void init(TreeTableCellRenderer renderer) {
        // Binds the renderer to this table. The tree gets the selection wrapper itself and the
        // table gets its list view.
        this.renderer = renderer;
        ListToTreeSelectionModelWrapper selectionWrapper = new ListToTreeSelectionModelWrapper(renderer);
        
        if (renderer != null) {
            renderer.bind(this);
            renderer.setSelectionModel(selectionWrapper);
        }
        setSelectionModel(selectionWrapper.getListSelectionModel());
        setDefaultRenderer(AbstractTreeTableModel.hierarchicalColumnClass, renderer);
        // The tree is not in the component hierarchy, so a JTree.lineStyle client property set on
        // the table is copied to it.
        PropertyChangeListener l = new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent evt) {
                KTreeTable.this.renderer.putClientProperty(evt.getPropertyName(), evt.getNewValue());
            }
        };
        addPropertyChangeListener("JTree.lineStyle", l);
    }
}
