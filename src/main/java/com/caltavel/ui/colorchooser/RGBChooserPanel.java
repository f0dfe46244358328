/*
 * A chooser panel with no controls: its build and update hooks print a line to stdout, then
 * revalidate and repaint.
 */
package com.caltavel.ui.colorchooser;

import javax.swing.Icon;

public class RGBChooserPanel extends ColorChooserPanel {

    public RGBChooserPanel() {}

    @Override
    protected void buildChooser() {
        System.out.println("RGB - buildChooser");
        validate();
        repaint();

    }

    @Override
    public void updateChooser() {
        System.out.println("RGB - updateChooser");
        validate();
        repaint();
    }

    @Override
    public String getDisplayName() {
        return "RGB";
    }

    @Override
    public Icon getToolbarIcon() {
        return null;
    }

}
