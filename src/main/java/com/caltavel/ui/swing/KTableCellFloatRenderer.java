/*
 * Right- and top-aligns table cell text, shows null as "0" and shows any other value through its
 * toString.
 */
package com.caltavel.ui.swing;

import javax.swing.SwingConstants;

public class KTableCellFloatRenderer extends KDefaultTableCellRenderer {
    public KTableCellFloatRenderer() {
        setHorizontalAlignment(SwingConstants.RIGHT);
        setVerticalAlignment(SwingConstants.TOP);
    }
    
    public void setValue(Object value) {
        setText((value == null) ? "0" : value.toString());
    }
}
