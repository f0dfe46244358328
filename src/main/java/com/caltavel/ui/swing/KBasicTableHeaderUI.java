package com.caltavel.ui.swing;

import javax.swing.JComponent;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.UIResource;
import javax.swing.plaf.basic.BasicTableHeaderUI;

/**
 * Table header UI of the look and feel: header cells painted by KTableHeaderCellRenderer where the
 * header still has Swing's own renderer.
 */
public class KBasicTableHeaderUI extends BasicTableHeaderUI {

    public static ComponentUI createUI(JComponent c) {
        return new KBasicTableHeaderUI();
    }

    protected void installDefaults() {
        super.installDefaults();
        // Only a UIResource renderer is replaced, so a renderer the application set survives a
        // look and feel change.
        if (header.getDefaultRenderer() instanceof UIResource) {
            header.setDefaultRenderer(new KTableHeaderCellRenderer());
        }
    }
}
