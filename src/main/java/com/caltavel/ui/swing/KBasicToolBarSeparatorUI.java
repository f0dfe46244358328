package com.caltavel.ui.swing;

import javax.swing.JComponent;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicToolBarSeparatorUI;

/**
 * Tool bar separator UI of the look and feel; its fonts, borders, icons and colours come from the look and feel's
 * defaults.
 */
public class KBasicToolBarSeparatorUI extends BasicToolBarSeparatorUI {

    /**
     * Each toolbar separator gets a new instance.
     */
    public static ComponentUI createUI(JComponent c) {
        return new KBasicToolBarSeparatorUI();
    }
}
