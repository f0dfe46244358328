package com.caltavel;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;

/**
 * The controller for the <code>UtilityView</code>.
 * 
 */
public class UtilityViewController {

    /** The key to get the desired dialog size. */
    public static final String DIALOG_SIZE_PROPERTY_KEY = "com.caltavel.utilities.dialog.size";

    /** The log4j category. */
    private static Logger LOG = Logger.getLogger(UtilityViewController.class);

    /** The view of the controller. */
    private UtilityView view;

    /** The dialog that the view is shown in. */
    private JDialog dialog;

    /** The parent window for the dialog. */
    private Frame parent;

    /** A temporary window holding the view until the dialog is built. */
    private JDialog tempFrame;

    /**
     * Create a new <code>UtilityViewController</code>.
     * 
     * @param view The <code>UtilityView</code> for the controller.
     */
    public UtilityViewController(UtilityView view) {
        this.view = view;

        // The view is parked in a zero-size, undecorated, off-screen window that is shown, so it
        // is displayable before the real dialog exists. buildDialog later moves the view into the
        // dialog, which takes it out of this window.
        tempFrame = new JDialog();
        tempFrame.getContentPane().add(view);
        tempFrame.setUndecorated(true);
        tempFrame.setSize(0, 0);
        tempFrame.setLocation(-100, -100);
        tempFrame.show();
    }

    /**
     * Get the <code>UtilityView</code> associated with this controller.
     * 
     * @return A <code>UtilityView</code> for the controller.
     */
    public UtilityView getView() {
        return view;
    }
    
    /**
     * Show or hide the view.
     * 
     * @param visible A <code>boolean</code> indicating whether to show or hide the
     * view.
     */
    public void setViewVisible(boolean visible) {
        view.setVisible(visible);
    }
    
    public boolean isViewVisible() {
        return view.isVisible();
    }

    /**
     * Display a utility view.
     * 
     * @param name A <code>String</code> containing the name of the view to show.
     */
    public void show(String name) {
        
        // Skips re-selecting the current tab, which avoids a redundant tab selection event.
        boolean isLoaded = name.equals(view.getCurrentView());
        if (!isLoaded) {
            view.show(name);
        }
        
        showDialog();
    }

    /**
     * Set the dialog's parent window.
     * 
     * @param parent The <code>Frame</code> to use for the dialog's
     * parent window.
     */
    public void setParentOfDialog(Frame parent) {
        this.parent = parent;    
        // The dialog is built only once. Setting a different parent after that changes the field
        // but not the existing dialog's owner.
        buildDialog(parent);
    }
    
    public void setParentOfDialog(Component c) {
        Window w = SwingUtilities.windowForComponent(c);
        // Windows that are not Frames are ignored, and the parent stays as it was.
        if (w instanceof Frame) {
            setParentOfDialog((Frame) w);
        }
    }

    /**
     * Show the utility view in a dialog.
     */
    public void showDialog() {
        if (dialog == null) {
            // If no parent has been set, the dialog is built with a null owner.
            buildDialog(parent);
        }

        if (!dialog.isVisible()) {
            dialog.show();
        }
    }

    /**
     * Build the dialog.
     */
    protected void buildDialog(Frame parent) {
        if (dialog == null) {
            dialog = new JDialog(parent, "Caltavel Viewer");
            // The dialog never takes focus, so keyboard focus stays in the main window while it is
            // shown.
            dialog.setFocusableWindowState(false);

            JPanel contentPane = new JPanel(new BorderLayout());
            contentPane.setBorder(BorderFactory.createEmptyBorder(15, 15, 15, 15));

            contentPane.add(getView(), BorderLayout.CENTER);

            JPanel btnPane = new JPanel();
            btnPane.setLayout(new BoxLayout(btnPane, BoxLayout.X_AXIS));
            btnPane.setBorder(BorderFactory.createEmptyBorder(10, 0, 0, 0));
            btnPane.add(Box.createHorizontalGlue());

            JButton closeBtn = new JButton(new AbstractAction("Close") {
                public void actionPerformed(ActionEvent e) {
                    // The dialog is hidden, not disposed, so later show calls reuse it.
                    dialog.hide();
                }
            });
            btnPane.add(closeBtn);

            contentPane.add(btnPane, BorderLayout.SOUTH);

            dialog.getRootPane().setDefaultButton(closeBtn);
            dialog.setContentPane(contentPane);

            dialog.setSize(new Dimension(400, 400));
            // A null reference centers the dialog on the screen.
            dialog.setLocationRelativeTo(null);
            // This runs only inside the one-time build. A second call to disposeTempFrame would
            // throw NullPointerException because tempFrame is then null.
            disposeTempFrame();
        }
    }

    public void hideDialog() {
        if (dialog != null) {
            dialog.hide();
        }
    }

    protected void disposeTempFrame() {
        tempFrame.dispose();
        tempFrame = null;
    }

}
