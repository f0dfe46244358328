/*
 * Abstract panel UI contract for a title bar with left, center and right component slots and
 * access to the bar's container.
 */
package com.caltavel.ui.laf;

import java.awt.Container;

import javax.swing.JComponent;
import javax.swing.plaf.PanelUI;

public abstract class TitledPanelUI extends PanelUI {
    public abstract void addRightComponent(JComponent component);
    public abstract void addLeftComponent(JComponent component);
    public abstract void addCenterComponent(JComponent component);
    public abstract Container getTitleBar();
}
