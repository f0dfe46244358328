package com.fenvedex;

import java.awt.BorderLayout;
import java.util.ArrayList;

import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellEditor;

/**
 * A tab of the query form that declares one clause of the query (parameters, variables,
 * ordering or imports) as rows of a small table. The last row is always empty, for a new entry;
 * subclasses give the columns and how rows become the clause text.
 */
public abstract class ClausePanel extends JPanel {

    /** The query form. */
    protected final QueryPanel panel;

    /** The rows: one Object[] of getColumnCount() values each, the last one empty. */
    protected final ArrayList rows = new ArrayList();

    /**
     * The model reads and writes rows directly, so rows and the table always show the same data.
     */
    protected final ClauseTableModel tableModel = new ClauseTableModel();

    private final JTable table;

    public ClausePanel(QueryPanel panel) {
        super(new BorderLayout());
        this.panel = panel;
        // Called from the constructor, so subclasses must answer getColumnCount without their own
        // fields, which are not set yet.
        rows.add(new Object[getColumnCount()]);
        table = new JTable(tableModel) {
            public TableCellEditor getCellEditor(int row, int column) {
                // The base getEditor never returns null, so the default editor is used only when a
                // subclass override returns null.
                TableCellEditor editor = getEditor(row, column);
                return (editor != null) ? editor : super.getCellEditor(row, column);
            }
        };
        table.setRowHeight(table.getRowHeight() + 2);
        JScrollPane scroll = new JScrollPane(table);
        scroll.setPreferredSize(new java.awt.Dimension(200, 100));
        add(scroll, BorderLayout.CENTER);
    }

    // Hooks of the subclasses

    protected abstract int getColumnCount();

    protected abstract String getColumnName(int column);

    protected boolean isCellEditable(int row, int column) {
        return isColumnEditable(column);
    }

    protected boolean isColumnEditable(int column) {
        return true;
    }

    /** The values a column offers in a combo box, or null for free text. */
    protected Object[] getColumnChoices(int column) {
        // By default the choices are getRowValues, which is null, so the cell takes free text.
        return getRowValues(column);
    }

    protected Object[] getRowValues(int column) {
        return null;
    }

    protected boolean isTypeColumn(int column) {
        return false;
    }

    protected CellEditor getEditor(int row, int column) {
        Object[] choices = getColumnChoices(column);
        if (choices != null) {
            JComboBox combo = new JComboBox(choices);
            combo.setEditable(true);
            return new CellEditor(combo) {};
        }
        // A new editor is built on every request, so no editor state carries from one cell to
        // another.
        return new TextFieldEditor();
    }

    /** Called after a cell of the row was changed. */
    protected void commitEdit(int row, int column) {
    }

    /** The value of a row as an argument of the query. */
    protected Object resolveValue(Object[] r) {
        // By default the value is the last column of the row.
        return r[r.length - 1];
    }

    protected MemberDescriptor createProperty(Object[] r) {
        return newRow(r);
    }

    /** The completion entry of a row (a declared parameter or variable), or null. */
    protected MemberDescriptor newRow(Object[] values) {
        return null;
    }

    /** The separator of the declarations in the clause text. */
    protected String getSeparator() {
        return ", ";
    }

    /** The text of one row in the clause; null leaves the row out. */
    protected String getRowText(Object[] r) {
        StringBuffer text = new StringBuffer();
        // Only the first two columns count. A blank in either drops the row, e.g. {" int ", "age"}
        // gives "int age" and {"int", " "} gives null.
        for (int i = 0; i < 2 && i < r.length; i++) {
            if (r[i] == null || r[i].toString().trim().length() == 0) return null;
            if (i > 0) text.append(' ');
            text.append(r[i].toString().trim());
        }
        return text.toString();
    }

    // Used by the query form

    /** The clause, e.g. "String name, int age"; empty with no complete row. */
    public String getText() {
        StringBuffer text = new StringBuffer();
        // Stops before the last row, which is always the empty entry row.
        for (int i = 0; i < rows.size() - 1; i++) {
            String row = getRowText((Object[]) rows.get(i));
            if (row == null) continue;
            if (text.length() > 0) text.append(getSeparator());
            text.append(row);
        }
        return text.toString();
    }

    /** The values of the rows, in order, as arguments of the query. */
    public Object[] getArguments() {
        ArrayList args = new ArrayList();
        for (int i = 0; i < rows.size() - 1; i++) {
            Object[] r = (Object[]) rows.get(i);
            // Rows left out of the text are also left out of the arguments, so the arguments line
            // up with the declarations.
            if (getRowText(r) == null) continue;
            args.add(resolveValue(r));
        }
        return args.toArray();
    }

    /** Adds the declared names that start with prefix to the completion list. */
    public void addCompletions(String prefix, ArrayList list) {
        for (int i = 0; i < rows.size() - 1; i++) {
            Object[] r = (Object[]) rows.get(i);
            // Needs both the first and second column; the second is matched against the prefix
            // case-sensitively.
            if (r[0] == null || r[1] == null) continue;
            if (r[1].toString().startsWith(prefix)) {
                MemberDescriptor property = createProperty(r);
                if (property != null) list.add(property);
            }
        }
    }

    public void clearSelection() {
        // Stops any edit first so a value being typed is stored before the selection is cleared.
        if (table.isEditing()) table.getCellEditor().stopCellEditing();
        table.clearSelection();
    }

    public void updateFonts() {
        AppContext.getInstance().getLeftTabsPanel().applyTo(table);
    }

    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        table.setEnabled(enabled);
    }

    /** Empties the clause. */
    public void resetForm() {
        rows.clear();
        // Restores the rule that there is always one empty last row.
        rows.add(new Object[getColumnCount()]);
        tableModel.fireTableDataChanged();
    }

    protected final class ClauseTableModel extends AbstractTableModel {

        public int getRowCount() {
            return rows.size();
        }

        public int getColumnCount() {
            return ClausePanel.this.getColumnCount();
        }

        public String getColumnName(int column) {
            return ClausePanel.this.getColumnName(column);
        }

        public Object getValueAt(int row, int column) {
            return ((Object[]) rows.get(row))[column];
        }

        public boolean isCellEditable(int row, int column) {
            return ClausePanel.this.isCellEditable(row, column);
        }

        public void setValueAt(Object value, int row, int column) {
            ((Object[]) rows.get(row))[column] = value;
            // commitEdit sees the new value before a new row is added and before any table event
            // is fired.
            commitEdit(row, column);
            // Filling the empty last row adds a new empty one below it.
            if (row == rows.size() - 1 && value != null && value.toString().length() > 0) {
                rows.add(new Object[ClausePanel.this.getColumnCount()]);
                fireTableRowsInserted(row + 1, row + 1);
            }
            fireTableCellUpdated(row, column);
            panel.updateSuggestions();
        }
    }
}
