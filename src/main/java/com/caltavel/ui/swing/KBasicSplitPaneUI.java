/*
 * Makes split panes use the look and feel's divider; the rest is Swing's basic behaviour.
 */
package com.caltavel.ui.swing;

import javax.swing.JComponent;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicSplitPaneDivider;
import javax.swing.plaf.basic.BasicSplitPaneUI;

/**
 * Split pane UI with the look and feel's divider.
 */
public class KBasicSplitPaneUI extends BasicSplitPaneUI {

    public static ComponentUI createUI(JComponent c) {
        return new KBasicSplitPaneUI();
    }

    /**
     * The basic UI calls this when it installs, so each split pane gets its own divider.
     */
    public BasicSplitPaneDivider createDefaultDivider() {
        return new KBasicSplitPaneDivider(this);
    }
}
