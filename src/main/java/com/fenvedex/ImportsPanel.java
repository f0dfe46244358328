package com.fenvedex;

/**
 * The Imports tab of the query form: the classes or packages (a.b.*) the query imports.
 */
public class ImportsPanel extends ClausePanel {

    public ImportsPanel(QueryPanel panel) {
        super(panel);
    }

    protected int getColumnCount() {
        return 1;
    }

    protected String getColumnName(int column) {
        return "Import";
    }

    protected String getSeparator() {
        return "; ";
    }

    /** "import name". */
    protected String getRowText(Object[] r) {
        // A null or blank cell gives null, so that row adds no import.
        if (r[0] == null || r[0].toString().trim().length() == 0) return null;
        return "import " + r[0].toString().trim();
    }
}
