/*
 * Registers a BasicEditorPaneUI subclass that changes no behaviour; createUI returns a new
 * instance per component.
 */
package com.caltavel.ui.swing;

import javax.swing.JComponent;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicEditorPaneUI;

public class KBasicEditorPaneUI extends BasicEditorPaneUI {

	public static ComponentUI createUI(JComponent c) {
		return new KBasicEditorPaneUI();
	}

}
