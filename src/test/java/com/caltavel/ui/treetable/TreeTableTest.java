/*
 * Builds a task tree in a two-column model and shows it in a KTreeTable; the tree is Project,
 * holding Write (with Draft and Outline) and Review. The table's model is a TreeTableSorter around
 * that model, and the table rows follow the tree's visible rows. Edits through the table reach the
 * nodes, and insertions into the model are sorted into the tree. A fresh tree and table are built
 * for each test.
 */
package com.caltavel.ui.treetable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.caltavel.ui.KTreeTable;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

import org.junit.Before;
import org.junit.Test;

public class TreeTableTest {

    /** Tasks with a priority: the title column is the tree, the second column the priority. */
    static class TaskModel extends DefaultTreeTableModel {
        TaskModel(DefaultMutableTreeNode root) {
            super(root);
        }

        public int getColumnCount() {
            return 2;
        }

        public String getColumnName(int column) {
            return column == 0 ? "Title" : "Priority";
        }

        public Class getColumnClass(int column) {
            // The priority column holds Integers, which the sorter compares as numbers.
            return column == 0 ? hierarchicalColumnClass : Integer.class;
        }

        public Object getValueAt(Object node, int column) {
            // Each node's user object is an Object[] of title and priority, indexed by column.
            Object[] task = (Object[]) ((DefaultMutableTreeNode) node).getUserObject();
            return task[column];
        }

        public void setValueAt(Object value, Object node, int column) {
            ((Object[]) ((DefaultMutableTreeNode) node).getUserObject())[column] = value;
            // The array is changed in place, then nodeChanged reports the node to the model's
            // listeners.
            nodeChanged((DefaultMutableTreeNode) node);
        }
    }

    private DefaultMutableTreeNode root, write, review, draft, outline;
    private TaskModel model;
    private KTreeTable table;

    @Before
    public void setUp() {
        root = node("Project", 0);
        write = node("Write", 3);
        review = node("Review", 1);
        draft = node("Draft", 2);
        outline = node("Outline", 5);
        root.add(write);
        root.add(review);
        write.add(draft);
        write.add(outline);
        model = new TaskModel(root);
        // The root starts expanded with its children collapsed, giving three rows: Project, Write
        // and Review.
        table = new KTreeTable(model);
    }

    /** The table shows a row per row of the tree, expanded nodes with their children. */
    @Test
    public void adapterMapsRowsToTheTreesRows() {
        assertEquals(3, table.getRowCount());
        assertEquals("Project", table.getValueAt(0, 0));
        assertEquals(new Integer(1), table.getValueAt(2, 1));
        // Expanding Write puts Draft and Outline between it and Review, making five rows.
        table.expandRow(1);
        assertEquals(5, table.getRowCount());
        assertEquals("Draft", table.getValueAt(2, 0));
        assertEquals("Review", table.getValueAt(4, 0));
        assertTrue(table.isHierarchical(0));

        table.setValueAt("Write up", 1, 0);
        // The edit through the table lands in the node's own array.
        assertEquals("Write up", ((Object[]) write.getUserObject())[0]);
    }

    /** Sorting by a column orders every node's children and keeps expanded nodes open. */
    @Test
    public void sorterOrdersChildrenAndKeepsExpansion() {
        table.expandRow(1);
        TreeTableSorter sorter = (TreeTableSorter) table.getTreeTableModel();
        // Ascending by priority orders each level on its own: Review 1 comes before Write 3, and
        // under Write, Draft 2 comes before Outline 5. Write stays expanded, so there are still
        // five rows.
        sorter.sortByColumn(1, TreeTableSorter.ASCENDING);
        assertEquals(5, table.getRowCount());
        assertEquals("Review", table.getValueAt(1, 0));
        assertEquals("Write", table.getValueAt(2, 0));
        assertEquals("Draft", table.getValueAt(3, 0));
        assertEquals("Outline", table.getValueAt(4, 0));
        // Descending gives Write 3, Outline 5, Draft 2 and Review 1 from row 1 down.
        sorter.sortByColumn(1, TreeTableSorter.DESCENDING);
        assertEquals("Write", table.getValueAt(1, 0));
        assertEquals("Outline", table.getValueAt(2, 0));

        // a task added to the model is sorted in
        DefaultMutableTreeNode urgent = node("Urgent", 9);
        // Urgent, priority 9, is inserted at index 2 of the root. Under the descending order it is
        // sorted to the first child, row 1 of the tree, which now has six rows.
        model.insertNodeInto(urgent, root, 2);
        assertEquals(6, table.getTree().getRowCount());
        assertEquals("Urgent", table.getTree().getPathForRow(1).getLastPathComponent().toString());
    }

    /** The table's row selection is the tree's path selection. */
    @Test
    public void tableSelectionSelectsTheTreePath() {
        table.expandRow(1);
        // With Write expanded and no sorting, row 3 is Outline.
        table.setRowSelectionInterval(3, 3);
        TreePath selected = table.getTree().getSelectionPath();
        assertSame(outline, selected.getLastPathComponent());
        assertSame(write, table.getPathForRow(1).getLastPathComponent());
    }

    @Test
    public void valuesCompareByKindThenByText() {
        assertTrue(TreeTableSorter.compareValues(null, "a") < 0);
        // 9 comes before 10, which shows that Integers compare as numbers; as text, "10" would
        // come first.
        assertTrue(TreeTableSorter.compareValues(new Integer(9), new Integer(10)) < 0);
        assertTrue(TreeTableSorter.compareValues("b", "A") > 0);
        // An Integer against a String gives the order of "9" and "10" as text, which is positive.
        assertTrue(TreeTableSorter.compareValues(new Integer(9), "10") > 0);
    }

    private static DefaultMutableTreeNode node(String title, int priority) {
        return new DefaultMutableTreeNode(new Object[] { title, new Integer(priority) }) {
            public String toString() {
                // The node's string form is its title, which the tree-path check after the
                // insertion reads.
                return (String) ((Object[]) getUserObject())[0];
            }
        };
    }
}
