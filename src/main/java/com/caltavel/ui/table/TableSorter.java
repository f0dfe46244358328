package com.caltavel.ui.table;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Arrays;
import java.util.Comparator;

import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableModel;

/**
 * Shows a table model's rows sorted by one column, chosen by a click on the table header: the
 * first click on a column sorts ascending, the next descending, the next shows the model's own
 * order again. Values that are Comparable of one kind compare as such, others by their text; empty
 * cells come first; rows with equal values keep the model's order. viewIndex and modelIndex
 * translate row numbers between the two orders.
 */
public class TableSorter extends AbstractTableModel {

    public static final int NOT_SORTED = 0;
    public static final int ASCENDING = 1;
    public static final int DESCENDING = -1;

    private TableModel tableModel;
    private JTableHeader tableHeader;
    /**
     * -1 means no column. A column outside the model's range leaves rows in model order.
     */
    private int sortColumn = -1;
    private int direction = NOT_SORTED;
    /** viewToModel[view row] = model row; null until asked for after a change. */
    private Integer[] viewToModel;
    /**
     * The inverse of viewToModel, built on demand by viewIndex and cleared together with it.
     */
    private int[] modelToView;

    private MouseAdapter headerListener = new MouseAdapter() {
        public void mouseClicked(MouseEvent e) {
            // Returns -1 for a point to the right of the last column.
            int viewColumn = tableHeader.getColumnModel().getColumnIndexAtX(e.getX());
            if (viewColumn != -1) {
                // The view column is turned into a model column, so sorting still follows the
                // right data after columns are dragged.
                int column = tableHeader.getColumnModel().getColumn(viewColumn).getModelIndex();
                int next = column != sortColumn ? ASCENDING
                        : direction == ASCENDING ? DESCENDING : direction == DESCENDING ? NOT_SORTED : ASCENDING;
                setSortingStatus(column, next);
            }
        }
    };

    private TableModelListener modelListener = new TableModelListener() {
        public void tableChanged(TableModelEvent e) {
            // Any change can alter values or the row count, so both mappings are dropped and
            // rebuilt on the next access.
            clearSortingState();
            if (direction == NOT_SORTED) {
                // Unsorted view rows equal model rows, so the event is passed on with its own row
                // range.
                fireTableChanged(new TableModelEvent(TableSorter.this, e.getFirstRow(), e.getLastRow(),
                        e.getColumn(), e.getType()));
            } else {
                // While sorted, the changed rows may now sit elsewhere, so a full data change is
                // reported.
                fireTableDataChanged();
            }
        }
    };

    public TableSorter(TableModel tableModel) {
        setTableModel(tableModel);
    }

    public TableSorter(TableModel tableModel, JTableHeader tableHeader) {
        setTableModel(tableModel);
        setTableHeader(tableHeader);
    }

    public TableModel getTableModel() {
        return tableModel;
    }

    /**
     * The listener moves from the old model to the new one, so only one model ever reports to this
     * sorter.
     */
    public void setTableModel(TableModel tableModel) {
        if (this.tableModel != null) {
            this.tableModel.removeTableModelListener(modelListener);
        }
        this.tableModel = tableModel;
        if (tableModel != null) {
            tableModel.addTableModelListener(modelListener);
        }
        clearSortingState();
        fireTableStructureChanged();
    }

    public JTableHeader getTableHeader() {
        return tableHeader;
    }

    public void setTableHeader(JTableHeader tableHeader) {
        if (this.tableHeader != null) {
            this.tableHeader.removeMouseListener(headerListener);
        }
        this.tableHeader = tableHeader;
        if (tableHeader != null) {
            tableHeader.addMouseListener(headerListener);
        }
    }

    public int getSortingColumn() {
        return sortColumn;
    }

    public int getSortingStatus() {
        return direction;
    }

    public boolean isSorting() {
        return direction != NOT_SORTED;
    }

    /** direction: ASCENDING, DESCENDING or NOT_SORTED. */
    public void setSortingStatus(int column, int direction) {
        this.sortColumn = column;
        this.direction = direction;
        clearSortingState();
        // A full change is reported because every row may have moved.
        fireTableDataChanged();
        if (tableHeader != null) {
            tableHeader.repaint();
        }
    }

    private void clearSortingState() {
        viewToModel = null;
        modelToView = null;
    }

    private Integer[] getViewToModel() {
        if (viewToModel == null) {
            int rows = tableModel.getRowCount();
            viewToModel = new Integer[rows];
            for (int i = 0; i < rows; i++) {
                // Integer objects are used because Arrays.sort on objects is a stable merge sort,
                // which keeps equal rows in model order.
                viewToModel[i] = new Integer(i);
            }
            if (isSorting() && sortColumn >= 0 && sortColumn < tableModel.getColumnCount()) {
                Arrays.sort(viewToModel, new Comparator() {
                    public int compare(Object a, Object b) {
                        int rowA = ((Integer) a).intValue();
                        int rowB = ((Integer) b).intValue();
                        // For descending, multiplying by -1 reverses the null rule as well, so
                        // empty cells come last.
                        return direction * compareValues(tableModel.getValueAt(rowA, sortColumn),
                                tableModel.getValueAt(rowB, sortColumn));
                    }
                });
            }
        }
        return viewToModel;
    }

    static int compareValues(Object a, Object b) {
        if (a == null || b == null) {
            // A null cell sorts before any value: (null, x) gives -1, (x, null) gives 1 and (null,
            // null) gives 0.
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        // Comparable is used only when b is an instance of a's class. An Integer against a Long
        // falls to text, where "10" sorts before "9".
        if (a instanceof Comparable && a.getClass().isInstance(b)) {
            return ((Comparable) a).compareTo(b);
        }
        // The text comparison ignores case, so "abc" and "ABC" are equal and keep their model
        // order.
        return String.valueOf(a).compareToIgnoreCase(String.valueOf(b));
    }

    /** The model row shown in the view row. */
    public int modelIndex(int viewIndex) {
        // A view row outside 0 to getRowCount()-1 throws ArrayIndexOutOfBoundsException.
        return getViewToModel()[viewIndex].intValue();
    }

    /** The view row showing the model row. */
    public int viewIndex(int modelIndex) {
        if (modelToView == null) {
            Integer[] v2m = getViewToModel();
            modelToView = new int[v2m.length];
            for (int i = 0; i < v2m.length; i++) {
                // Inverts the mapping, e.g. viewToModel {2,0,1} gives modelToView {1,2,0}.
                modelToView[v2m[i].intValue()] = i;
            }
        }
        return modelToView[modelIndex];
    }

    public int getRowCount() {
        return tableModel == null ? 0 : tableModel.getRowCount();
    }

    public int getColumnCount() {
        return tableModel == null ? 0 : tableModel.getColumnCount();
    }

    public String getColumnName(int column) {
        // Only rows are reordered; columns pass straight through.
        return tableModel.getColumnName(column);
    }

    public Class getColumnClass(int column) {
        return tableModel.getColumnClass(column);
    }

    public boolean isCellEditable(int row, int column) {
        return tableModel.isCellEditable(modelIndex(row), column);
    }

    public Object getValueAt(int row, int column) {
        return tableModel.getValueAt(modelIndex(row), column);
    }

    public void setValueAt(Object value, int row, int column) {
        tableModel.setValueAt(value, modelIndex(row), column);
    }
}
