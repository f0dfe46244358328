/*
 * Wraps a four-row DefaultTableModel in a KSortableTable and sorts it by clicking the header. The
 * model holds two names that differ only in case and one null count. click hands a click event at
 * an x position straight to the header's mouse listeners, so the sort has happened when it
 * returns. assertColumn checks the row count and each value of one column in view order.
 */
package com.caltavel.ui.table;

import static org.junit.Assert.assertEquals;

import com.caltavel.ui.KSortableTable;

import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.table.DefaultTableModel;
import javax.swing.table.JTableHeader;

import org.junit.Before;
import org.junit.Test;

public class TableSorterTest {

    private DefaultTableModel model;
    private KSortableTable table;

    @Before
    public void setUp() {
        model = new DefaultTableModel(new Object[][] {
            { "pear", new Integer(10) },
            { "Apple", new Integer(2) },
            { "fig", null },
            { "apple", new Integer(2) },
        }, new Object[] { "name", "count" });
        table = new KSortableTable(model);
        // Sizes are set by hand with both columns 100 wide, so an x of 50 falls in column 0 and
        // 150 in column 1.
        table.setSize(200, 100);
        table.getTableHeader().setSize(200, 20);
        table.getColumnModel().getColumn(0).setWidth(100);
        table.getColumnModel().getColumn(1).setWidth(100);
    }

    /** A click on a header sorts the table by that column, the next reverses it, the next restores. */
    @Test
    public void headerClicksSortTheTable() {
        click(150);
        // Ascending by count puts null first. The equal counts keep model order, Apple (model row
        // 1) before apple (model row 3), so view row 1 maps back to model row 1.
        assertColumn(1, new Object[] { null, new Integer(2), new Integer(2), new Integer(10) });
        assertEquals("Apple", table.getValueAt(1, 0));
        assertEquals("apple", table.getValueAt(2, 0));
        assertEquals(1, table.convertSelectedRowToModel(1));
        click(150);
        // The second click reverses the order and puts null last; the third click shows model
        // order again.
        assertColumn(1, new Object[] { new Integer(10), new Integer(2), new Integer(2), null });
        click(150);
        assertColumn(0, new Object[] { "pear", "Apple", "fig", "apple" });
        // A click on the name column starts a new ascending sort by names.
        click(50);
        assertColumn(0, new Object[] { "Apple", "apple", "fig", "pear" });
    }

    @Test
    public void viewAndModelIndicesAreInverse() {
        TableSorter sorter = table.getTableSorter();
        sorter.setSortingStatus(0, TableSorter.DESCENDING);
        for (int view = 0; view < sorter.getRowCount(); view++) {
            // For every row, mapping a view row to the model and back returns the same view row.
            assertEquals(view, sorter.viewIndex(sorter.modelIndex(view)));
        }
        // Descending by name puts pear, model row 0, first. View row 4 is past the last row, so no
        // model row is found and -1 comes back.
        assertEquals(0, sorter.viewIndex(0));
        assertEquals(-1, table.convertSelectedRowToModel(4));
    }

    /** A change of the model is sorted in at once, and edits reach the model's row. */
    @Test
    public void modelChangesAreSortedIn() {
        TableSorter sorter = table.getTableSorter();
        sorter.setSortingStatus(1, TableSorter.ASCENDING);
        model.addRow(new Object[] { "kiwi", new Integer(5) });
        // The added kiwi row, count 5, shows at once between the 2s and the 10, as view row 3.
        assertColumn(1, new Object[] { null, new Integer(2), new Integer(2), new Integer(5), new Integer(10) });
        table.setValueAt("lime", 3, 0);
        // Editing view row 3 writes model row 4, where kiwi was appended.
        assertEquals("lime", model.getValueAt(4, 0));
    }

    private void click(int x) {
        JTableHeader header = table.getTableHeader();
        // A single click, with click count 1, at height 5 inside the 20-pixel header.
        MouseEvent e = new MouseEvent(header, MouseEvent.MOUSE_CLICKED, 0, 0, x, 5, 1, false);
        MouseListener[] listeners = header.getMouseListeners();
        for (int i = 0; i < listeners.length; i++) {
            listeners[i].mouseClicked(e);
        }
    }

    private void assertColumn(int column, Object[] expected) {
        assertEquals(expected.length, table.getRowCount());
        for (int row = 0; row < expected.length; row++) {
            assertEquals("row " + row, expected[row], table.getValueAt(row, column));
        }
    }
}
