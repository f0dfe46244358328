/*
 * Defines a two-column table of types and names for a clause panel; only the type column is
 * editable, and it offers the query panel's type names as its choices.
 */
package com.fenvedex;

public class AttributeTableModel extends ClausePanel {
    
    

    public AttributeTableModel(QueryPanel panel) {
	super(panel);
    }



    protected int getColumnCount() {
        return 2;
    }


    protected String getColumnName(int column) {
        switch (column) {
        case 0: return "Type";
        case 1: return "Name";
        default:
            throw Logger.newInternalException();
        }
    }


    protected boolean isColumnEditable(int column) {
        return column == 0;
    }


    protected Object[] getRowValues(int column) {
        if (column == 0) {
            return panel.getTypeNames();
        }
        else {
            return super.getRowValues(column);
        }
    }


    protected String getSeparator() {
        return "; ";
    }


    protected MemberDescriptor newRow(Object[] values) {
        // Row values follow the column order, so values[0] is the type and values[1] the name;
        // each new row passes true as its third argument.
        return new MemberDescriptor(values[0].toString(), values[1].toString(), true);
    }
}
