/*
 * Replaces the inherited noFocusBorder with KBorderFactory's list cell border; all else is
 * DefaultListCellRenderer.
 */
package com.caltavel.ui.swing;

import javax.swing.DefaultListCellRenderer;

public class KDefaultListCellRenderer extends DefaultListCellRenderer {
    
    public KDefaultListCellRenderer() {
        noFocusBorder = KBorderFactory.getListCellBorder();
    }
}
