package com.caltavel.ui.swing;

import javax.swing.JComponent;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.UIResource;
import javax.swing.plaf.basic.BasicTableUI;

/**
 * Table UI of the look and feel: cells of the look and feel's default renderer, with alternating
 * row colours, where the table still has Swing's own renderer.
 */
public class KBasicTableUI extends BasicTableUI {

    public static ComponentUI createUI(JComponent c) {
        return new KBasicTableUI();
    }

    protected void installDefaults() {
        super.installDefaults();
        // Only the Object.class renderer is swapped, and only while it is a UIResource; renderers
        // the application set and renderers for other column classes stay.
        if (table.getDefaultRenderer(Object.class) instanceof UIResource) {
            table.setDefaultRenderer(Object.class, KDefaultTableCellRenderer.createDefaultTableCellRenderer());
        }
    }
}
