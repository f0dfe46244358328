package com.caltavel.ui;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.Timer;

/**
 * A dialog alerting the user to a lengthy operation.
 */
public class KProgressDialog extends JDialog {
    
    /** Delegate used to the handle visibility of the dialog with delay. */
    private WindowVisibilityDelegate windowVisibilityDelegate;
    /** Progress bar indicating completion. */
    private JProgressBar pbar = new JProgressBar();
    /** Dialog label. */
    private JLabel label;
    
    /**
     * Constructor that creates the dialog.
     * @param title Title for the dialog.
     * @param label Label for the progress bar.
     */
    public KProgressDialog(String title, String label) {
        this(title, label, true, 0, 100);
    }
	
    /**
     * @see #KProgressDialog(String,String)
     * @param delay Delay before the dialog should show (milliseconds).
     */
    public KProgressDialog(int delay, String title, String label) {
        // Same dialog, with a delegate that handles delayed display.
        this(title, label, true, 0, 100);
        windowVisibilityDelegate = new WindowVisibilityDelegate(delay, this);
    }
    
    /**
     * @see #KProgressDialog(String,String)
     * @param indeterminate True if the progress bar should indicate that the 
     * duration of the activity is unknown (vs. gradual progress toward completion).
     * @param minimum Minimum value.
     * @param maximum Maximum value.
     */
    public KProgressDialog(String title, String label, boolean indeterminate, int minimum, int maximum) {
        pbar.setIndeterminate(indeterminate);
        pbar.setMinimum(minimum);
        pbar.setMaximum(maximum);
        this.label = new JLabel(label);
        setTitle(title);
        setResizable(false);
        setModal(true);
        // A modal dialog the user cannot close; only code hides it.
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        JPanel pane = new JPanel(new BorderLayout());  
        pane.setBorder(BorderFactory.createEmptyBorder(15,15,15,15));
        pane.add(pbar, BorderLayout.SOUTH);
        pane.add(this.label, BorderLayout.NORTH);   
        setContentPane(pane);
        setSize(300, 100);
        setLocationRelativeTo(null);       
    }
    
    /**
     * Returns the progress bar associated with this dialog.
     * @return JProgressBar
     */
    public JProgressBar getProgressBar() {
        return pbar;
    }
    
    /**
     * Increase the progress.
     * @param value Increment to apply to the progress bar.
     */
    public void incrementProgress(int value) {
        // Adds to the current value; JProgressBar's model clamps the result to the min/max range.
        pbar.setValue(pbar.getValue() +  value);
    }
    
    /**
     * Set the dialog label text.
     * @param text Dialog label text.
     */
    public void setLabel(String text) {
        this.label.setText(text);
    }
    
    /**
     * Make the window visible (if necessary, after the delay).
     * @see java.awt.Window#show()
     */
    public void show() {
        // With a delegate, the first call starts the timer; the dialog shows once the timer has
        // fired and stopped.
        if (windowVisibilityDelegate != null) {
            if (windowVisibilityDelegate.timer == null) {
                windowVisibilityDelegate.start();
            } else if (!windowVisibilityDelegate.isRunning()) {
                super.show();
            }
        } else {
            super.show();
        }
    }
    
    /**
     * Ensures that the dialog does not subsequently show.
     * @see javax.swing.JDialog#hide()
     */
    public void hide() {
        // Stops any pending timer before hiding so the dialog does not reappear later.
        if (windowVisibilityDelegate != null && windowVisibilityDelegate.isRunning()) {
            windowVisibilityDelegate.stop();
        }
        super.hide();
    }

    /**
     * Ensures that the dialog does not subsequently show.
     * @see java.awt.Window#dispose()
     */
    public void dispose() {
        if (windowVisibilityDelegate != null && windowVisibilityDelegate.isRunning()) {
            windowVisibilityDelegate.stop();
        }
        super.dispose();
    }
    
    /**
     * Class to handle the show delay for an associated KProgressDialog.
     */
    class WindowVisibilityDelegate {
        /** Timer used to trigger the show after a specified delay. */
        private Timer timer;
        /** Component with a show method to invoke if the timer is not stopped. */
        private KProgressDialog dialog;
        /** The delay before the dialogs show method is called. */
        private int delay;
        /**
         * Constructor.
         * @param delay The delay before the dialogs show method is called.
         * @param dialog Component with a show method to invoke if the timer is not stopped.
         */
        public WindowVisibilityDelegate(int delay, KProgressDialog dialog) {
            this.dialog = dialog;
            this.delay = delay;
        }
        
        /**
         * Creates the timer.
         */
        public void start() {
            
            // Define the timer such that the dialogs show method will be invoked
            // after a delay as defined by the delay.
            timer = new Timer(delay, new ActionListener() {
                // Swing Timer actions run on the event dispatch thread.
                public void actionPerformed(ActionEvent e) {
                    show();
                }
            });
            timer.start();
        }
        
        /**
         * Tells whether or not the timer is running.
         * @return True if the timer is running, false if it's not.                  
         */
        public boolean isRunning() {
            // A timer not yet created counts as not running.
            return timer == null ? false : timer.isRunning();
        }
        
        /**
         * Stops the timer.
         */
        public void stop() {
            
            // Stop the timer.
            timer.stop();
        }
        
        public void show() {
            // Stopping first keeps the action from firing again; dialog.show then goes through the
            // outer show.
            stop();
            dialog.show();
        }
    }
}
