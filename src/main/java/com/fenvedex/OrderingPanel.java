package com.fenvedex;

/**
 * The Ordering tab of the query form: the ordering expressions, each ascending or descending.
 */
public class OrderingPanel extends ClausePanel {

    private static final Object[] DIRECTIONS = {"ascending", "descending"};

    public OrderingPanel(QueryPanel panel) {
        super(panel);
    }

    protected int getColumnCount() {
        return 2;
    }

    protected String getColumnName(int column) {
        return (column == 0) ? "Expression" : "Order";
    }

    protected Object[] getColumnChoices(int column) {
        // Only the Order column has choices; the expression column gets null.
        return (column == 1) ? DIRECTIONS : null;
    }

    /** "expression ascending", ascending when no order is chosen. */
    protected String getRowText(Object[] r) {
        // A blank expression drops the row. For example, " x " with "descending" gives "x
        // descending".
        if (r[0] == null || r[0].toString().trim().length() == 0) return null;
        String order = (r[1] == null) ? "ascending" : r[1].toString();
        return r[0].toString().trim() + " " + order;
    }
}
