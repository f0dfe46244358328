package com.caltavel.ui.swing;

import javax.swing.JComponent;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicPanelUI;

/**
 * Panel UI of the look and feel. Views subclass it to paint their own frames over the panel.
 */
public class KBasicPanelUI extends BasicPanelUI {

    /**
     * Each call builds a separate instance, so each panel has its own UI.
     */
    public static ComponentUI createUI(JComponent c) {
        return new KBasicPanelUI();
    }
}
