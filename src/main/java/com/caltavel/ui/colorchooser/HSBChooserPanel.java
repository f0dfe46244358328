/*
 * Builds an HSB chooser around one shared ColorModel: the wheel sits in the centre with RGB fields
 * below it, a SliderBar to the east and a TransparencyView along the bottom. Each child keeps
 * itself in step with the model, so a change made in one shows up in the others.
 */
package com.caltavel.ui.colorchooser;

import java.awt.BorderLayout;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JFrame;
import javax.swing.JPanel;

public class HSBChooserPanel extends ColorChooserPanel {

    private ColorWheel cw;

    public HSBChooserPanel(ColorModel colorModel) {
        setLayout(new BorderLayout());
        cw = new ColorWheel(colorModel);
        RGBValues rgbPane = new RGBValues(colorModel);

        JPanel centerPane = new JPanel(new BorderLayout());
        centerPane.add(cw, BorderLayout.CENTER);
        centerPane.add(rgbPane, BorderLayout.SOUTH);
        add(centerPane, BorderLayout.CENTER);

        add(new SliderBar(colorModel, 3), BorderLayout.EAST);
        TransparencyView transparencyView = new TransparencyView(colorModel);

        transparencyView.setBorder(BorderFactory.createEmptyBorder(10, 5, 5, 5));
        add(transparencyView, BorderLayout.SOUTH);
    }

    @Override
    public String getDisplayName() {
        return "Color Chooser";
    }

    @Override
    public Icon getToolbarIcon() {
        return null;
    }

    /**
     * The children follow the model on their own, so building and updating only need a layout pass
     * and a repaint.
     */
    @Override
    protected void buildChooser() {
        validate();
        repaint();
    }

    @Override
    public void updateChooser() {
        validate();
        repaint();      
    }

    /**
     * Opens the panel in a 300x300 frame with a fresh model, and exits on close.
     */
    public static void main(String[] args) {
        JFrame f = new JFrame();
        HSBChooserPanel cp = new HSBChooserPanel(new ColorModel());
        f.setSize(300, 300);
        f.getContentPane().add(cp);
        f.setLocationRelativeTo(null);
        f.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        f.show();
    }
}
