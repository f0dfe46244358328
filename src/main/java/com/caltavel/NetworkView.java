/*
 * Status strip for the network: a label with the status text in the centre and a circular progress
 * bar in its own panel on the east side. Callers reach the label to attach mouse listeners and set
 * its text and colour, and can give the progress pane a border.
 */
package com.caltavel;

import com.caltavel.ui.swing.KCircularProgressBar;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.border.Border;

public class NetworkView extends javax.swing.JPanel {

    protected static Icon icon;

    protected KCircularProgressBar progressBar;
    protected JPanel progressBarPane;
    protected JLabel label;

    public NetworkView() {
        setLayout(new BorderLayout());
        label = new JLabel();
        label.setHorizontalTextPosition(JLabel.RIGHT);
        // Keeps the label's current font family but makes it plain 11 point.
        label.setFont(new Font(label.getFont().getName(), Font.PLAIN, 11));
        progressBar = new KCircularProgressBar();
        progressBar.setOpaque(false);
        progressBarPane = new JPanel();
        progressBarPane.add(progressBar);
        add(label, BorderLayout.CENTER);
        add(progressBarPane, BorderLayout.EAST);
    }

    public JLabel getLabel() {
        return label;
    }
    
    public void setLabel(String text) {
        label.setText(text);
    }

    public void setProgressBarBorder(Border border) {
        progressBarPane.setBorder(border);
    }

    public void setLabelForeground(Color color) {
        label.setForeground(color);
    }
    
    public JProgressBar getProgressBar() {
        return progressBar;
    }

    /**
     * Sets or clears the "useMainWindowBackground" client property on both this panel and the
     * progress pane; clearing passes null, which removes the property.
     */
    public void useMainWindowBackground(boolean useMainWindowBackground) {
        if (useMainWindowBackground) {
            putClientProperty("useMainWindowBackground", "true");
            progressBarPane.putClientProperty("useMainWindowBackground", "true");
        } else {
            putClientProperty("useMainWindowBackground", null);
            progressBarPane.putClientProperty("useMainWindowBackground", null);
        }
    }
}
