package com.caltavel.ui.swing;

import javax.swing.JComponent;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicCheckBoxMenuItemUI;

/**
 * Check box menu item UI of the look and feel; its fonts, borders, icons and colours come from the look and feel's
 * defaults.
 */
public class KBasicCheckBoxMenuItemUI extends BasicCheckBoxMenuItemUI {

    /**
     * Each call builds a new UI, so no check box menu item shares its UI with another.
     */
    public static ComponentUI createUI(JComponent c) {
        return new KBasicCheckBoxMenuItemUI();
    }
}
