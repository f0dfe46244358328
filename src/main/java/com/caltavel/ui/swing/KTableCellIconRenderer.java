/*
 * Centres an icon in a table cell; a value that is an Icon is shown, and anything else, null
 * included, clears the icon.
 */
package com.caltavel.ui.swing;

import javax.swing.Icon;
import javax.swing.SwingConstants;

public class KTableCellIconRenderer extends KDefaultTableCellRenderer {
    public KTableCellIconRenderer() {
        setHorizontalAlignment(SwingConstants.CENTER);
    }
    
    public void setValue(Object value) {
        setIcon((value instanceof Icon) ? (Icon) value : null);
    }
}
