/*
 * A modal, non-resizable progress dialog with a label above a JProgressBar. It is centered on
 * screen at 300 by 100 pixels. Because a modal dialog blocks the caller once it is shown, it calls
 * the opened() hook when the window first opens, so a subclass can start its work there.
 */
package com.caltavel.ui.dialogs;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.BorderFactory;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;

public class ProgressDialog extends JDialog {

    private JProgressBar pbar = new JProgressBar();
    private JLabel label;

    public ProgressDialog() {
        // Defaults to a bar with no parent and no title that runs in indeterminate mode with a
        // range of 0 to 0.
        this(null, "", "Progressing", true, 0, 0);
    }

    public ProgressDialog(Frame parent, String title, String label) {
        this(parent, title, label, true, 0, 0);
    }

    public ProgressDialog(Frame parent, String title, String label, boolean indeterminate, int min, int max) {
        super(parent, title);
        pbar.setIndeterminate(indeterminate);
        pbar.setMinimum(min);
        pbar.setMaximum(max);

        this.label = new JLabel(label);
        setTitle(title);
        setResizable(false);
        setModal(true);
        JPanel pane = new JPanel(new BorderLayout());
        pane.setBorder(BorderFactory.createEmptyBorder(15, 15, 15, 15));
        pane.add(pbar, BorderLayout.SOUTH);
        pane.add(this.label, BorderLayout.NORTH);

        setContentPane(pane);
        setSize(300, 100);
        setLocationRelativeTo(null);
        addWindowListener(new WindowAdapter() {

            public void windowOpened(WindowEvent e) {
                opened();
            }
        });

    }

    public JProgressBar getProgressBar() {
        return pbar;
    }

    /**
     * Adds a step to the current value, e.g. a value of 40 with a step of 5 becomes 45. A negative
     * step moves the bar back.
     */
    public void incrementProgress(int value) {
        pbar.setValue(pbar.getValue() + value);
    }

    public void setLabel(String text) {
        label.setText(text);
    }

    public void setMin(int min) {
        pbar.setMinimum(min);
    }

    /**
     * Also resets the value to 0, so setting a new maximum starts a fresh run.
     */
    public void setMax(int max) {
        pbar.setMaximum(max);
        pbar.setValue(0);
    }
    /**
     * Grows the maximum by the given amount without changing the current value, for work whose
     * total becomes known in steps.
     */
    public void incrementMax(int max) {
        pbar.setMaximum(pbar.getMaximum() + max);
    }
    public void setIndeterminate(boolean indeterminate) {
        pbar.setIndeterminate(indeterminate);
    }

    /**
     * Left empty here. It runs from windowOpened, and subclasses can override it.
     */
    public void opened() {
    }
}
