/*
 * Presents a three-step wizard panel (Welcome, Invite Person, Finished) for sending an invitation
 * through the project's invitations view. A tab pane with hidden tabs holds the steps, and one
 * ButtonController routes the Continue, Back, Cancel, Finished and Don't show again commands,
 * moving between tabs and relabelling the Continue button. The invitations view's "invited"
 * property change jumps straight to the Finished step. showDialog wraps the panel in a modal
 * dialog and closes it when the panel fires its "finished" or "cancel" property change, and the
 * checkbox lets the user suppress the wizard through a list kept in the user property list.
 */
package com.caltavel;

import com.caltavel.ui.KSimpleTabbedPane;
import com.caltavel.ui.util.Resources;
import com.caltavel.util.PropertyList;
import com.caltavel.util.Utilities;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

public class AddBuddyWizard extends JPanel {
    private KSimpleTabbedPane tabs;
    private InvitationsView invitationsView;
    private ProjectView projectView;
    private JLabel welcomeText;
    private JTextArea welcomeMsg;
    private JTextArea confirmationMsg;
    private JCheckBox dontShowMessageAgain;
    private JButton continueButton;
    private JButton cancelButton;
    private JButton backButton;
    private ActionListener buttonController;
    
    /**
     * Defaults used unless a constructor gets a non-null replacement; init reads them, so each
     * constructor sets them before calling init.
     */
    private String title = "New Buddy Wizard.";
    private String msg = "This wizard will help you set up a Buddy relationship with other Caltavel users.  You can have as many Caltavel Buddies as you like, and you and your Buddies can share as many Documents, Ideas, Tasks and Notes as you like!\nClick the Continue button to proceed with using this Wizard...";

    
    public AddBuddyWizard(ProjectView projectView) {
        this.projectView = projectView;
        init();
    }
    
    public AddBuddyWizard(ProjectView projectView, String title) {
        this.projectView = projectView;
        if (title != null) {
        	this.title = title;
        }

        init();
    }

    public AddBuddyWizard(ProjectView projectView, String title, String msg) {
        this.projectView = projectView;
        if (title != null) {
        	this.title = title;
        }
        if (msg != null) {
        	this.msg = msg;
        }

        init();
    }
    
    
    protected void init() {

        setLayout(new BorderLayout());
        
        welcomeText = new JLabel();
        welcomeText.setText(title);
        welcomeText.setFont(new Font(welcomeText.getFont().getName(),Font.PLAIN, 14));
        welcomeText.setIcon(Resources.getInstance().getIconResource("flower19x19.png"));
        welcomeText.setHorizontalAlignment(SwingConstants.CENTER);
        welcomeText.setBorder(BorderFactory.createEmptyBorder(0, 0, 10, 0));
        add(welcomeText, BorderLayout.NORTH);
        
        tabs = new KSimpleTabbedPane();
        // With the tabs hidden, the only ways between steps are the wizard's buttons and the
        // invited event.
        tabs.setShowTabs(false);
        add(tabs, BorderLayout.CENTER);
 
        welcomeMsg = new JTextArea(getWelcomeMsg());
        welcomeMsg.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        welcomeMsg.setWrapStyleWord(true);
        welcomeMsg.setLineWrap(true);
        welcomeMsg.setOpaque(false);
        welcomeMsg.setFocusable(false);
        welcomeMsg.setEditable(false);
        tabs.addTab("Welcome", null, welcomeMsg, null);
        
        invitationsView = projectView.getInvitationsView();
        // Fires once the invitation is sent: the wizard skips to Finished and Continue becomes an
        // enabled Finished button, which is how the user gets past Invite Person, where Continue
        // is disabled.
        invitationsView.addPropertyChangeListener("invited", new PropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent e) {
				tabs.tabTo("Finished");
 	            continueButton.setText("Finished");
	            continueButton.setActionCommand("finished");
	            continueButton.setEnabled(true);			
			}        	
        });
        tabs.addTab("Invite Person", null, invitationsView.getSendInviationsView(), null);

        confirmationMsg = new JTextArea(getConfirmationMsg());
        confirmationMsg.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        confirmationMsg.setWrapStyleWord(true);
        confirmationMsg.setLineWrap(true);
        confirmationMsg.setOpaque(false);
        confirmationMsg.setFocusable(false);
        confirmationMsg.setEditable(false);
        tabs.addTab("Finished", null, confirmationMsg, null);

        add(createButtonPane(), BorderLayout.SOUTH);

    }
        
    /**
     * Hooks for the text of the first and last steps; init calls them while the panel is being
     * constructed.
     */
    protected String getWelcomeMsg() {
    	return msg;
    }
    
    protected String getConfirmationMsg() {
    	return "A invitation has been created, "
				+ "you will be notified when the invitee has answered the invitation, to become a Caltavel Buddy, and can start sharing documents and other items at that time. ";
    }
    
    protected JPanel createButtonPane() {
        JPanel pane = new JPanel();
        pane.setLayout(new BoxLayout(pane, BoxLayout.X_AXIS));
        pane.setBorder(BorderFactory.createEmptyBorder(10, 0, 0, 0));

        // One controller serves all three buttons and the checkbox, dispatching on each one's
        // action command.
        buttonController = new ButtonController();

        dontShowMessageAgain = new JCheckBox();
        dontShowMessageAgain.setText("Don't show again");
        dontShowMessageAgain.setActionCommand("neverAgain");
        dontShowMessageAgain.addActionListener(buttonController);
        pane.add(dontShowMessageAgain);
        
        pane.add(Box.createHorizontalGlue());

        continueButton = new JButton();
        continueButton.setText("Continue");
        continueButton.setActionCommand("continue");
        continueButton.addActionListener(buttonController);
        
        cancelButton = new JButton();
        cancelButton.setText("Cancel");
        cancelButton.setActionCommand("cancel");
        cancelButton.addActionListener(buttonController);

        
        backButton = new JButton();
        backButton.setText("Back");
        backButton.setEnabled(false);
        backButton.setActionCommand("back");
        backButton.addActionListener(buttonController);

        
        // Button order follows the platform: Continue, Back, Cancel elsewhere and Cancel, Back,
        // Continue on Mac OS X.
        if (!Utilities.isMacOSX()) {
            pane.add(continueButton);
            pane.add(backButton);
            pane.add(cancelButton);
            
        } else {
            pane.add(cancelButton);
            pane.add(backButton);
            pane.add(continueButton);
        }
        
        return pane;
    }
    
    class ButtonController implements ActionListener {
        public void actionPerformed(ActionEvent e) {
        	
            String cmd = e.getActionCommand();
            // Worked path: from Welcome, Continue shows Invite Person and enables Back; since
            // Finished still lies ahead, Continue stays disabled until the invited event. When the
            // new tab is the last one, Continue is re-enabled as Finished.
            if (cmd.equals("continue")) {
				backButton.setEnabled(true);
				tabs.tabForward();
	            continueButton.setEnabled(false);	            

	            if (!tabs.canTabForward()) {
		            continueButton.setText("Finished");
		            continueButton.setActionCommand("finished");
		            continueButton.setEnabled(true);
	            }
            } else if (cmd.equals("back")) {
            	// Going back always restores Continue, because the tab being left may have
            	// disabled or relabelled it; Back is disabled once the first tab is reached.
            	tabs.tabBackward();
	            if (!tabs.canTabBackward()) {
	            	backButton.setEnabled(false);
	            }
	            continueButton.setText("Continue");
	            continueButton.setActionCommand("continue");
	            continueButton.setEnabled(true);
	            continueButton.grabFocus();
            } else if (cmd.equals("cancel")) {
                // The panel only announces the outcome; closing the window is left to listeners
                // such as those showDialog registers.
                firePropertyChange("cancel", null, Boolean.valueOf(true));
            } else if (cmd.equals("neverAgain")) {
                // Keeps this class's name in the user's suppressed-dialogs list in step with the
                // checkbox, adding it only once and removing it only when present, and writes the
                // list back only when it changed.
                PropertyList pList = PropertyList.forUser();
                List list  = pList.get("com.caltavel.dialogs.suppressed", new ArrayList());
                String id =  AddBuddyWizard.class.getName();
                if (dontShowMessageAgain.isSelected()) {
                    if (!list.contains(id)) {
                        list.add(id);
                        pList.put("com.caltavel.dialogs.suppressed", list);
                    }
                } else {
                    if (list.contains(id)) {
                        list.remove(id);
                        pList.put("com.caltavel.dialogs.suppressed", list);

                    }
                }
            } else if (cmd.equals("finished")) {
                firePropertyChange("finished", null, Boolean.valueOf(true));
            }

        }
    }
    
    public void showWizard(Component parent, String title) {
        // Hiding the checkbox removes the option and also makes showDialog skip the suppression
        // check, so this path always shows the wizard.
        dontShowMessageAgain.setVisible(false);
        showDialog((Frame)SwingUtilities.windowForComponent(parent), title);        
    }
    
    public void showDialog(Component parent, String title) {
        // The parent's window must be a Frame, otherwise the cast throws.
        showDialog((Frame)SwingUtilities.windowForComponent(parent), title);
    }
	
    public void showDialog(Frame parent, String title) {
        if (dontShowMessageAgain.isVisible()) {
            PropertyList pList = PropertyList.forUser();
            List list  = pList.get("com.caltavel.dialogs.suppressed", new ArrayList());
            // Returns without showing anything when the class name is in the suppressed list.
            if (list.contains(getClass().getName())) {
            	return;
            }            		
        }
        
        final JDialog dialog = new JDialog(parent, title);
        invitationsView.setOfflineUserDialogParent(dialog);
        dialog.getContentPane().add(this);
        ((JComponent)dialog.getContentPane()).setBorder(BorderFactory.createEmptyBorder(15, 15, 15, 15));
        // Pressing Enter triggers Continue.
        dialog.getRootPane().setDefaultButton(continueButton);
        dialog.setModal(true);
		dialog.setSize(new Dimension(450, 350));
		dialog.setLocationRelativeTo(null);
		
		// These listeners are added before show because the modal show blocks until the dialog is
		// disposed; the disposals here are what end that call.
		addPropertyChangeListener("finished", new PropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent e) {
				dialog.dispose();
			}
			
		});
		
		addPropertyChangeListener("cancel", new PropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent e) {
				dialog.dispose();
			}
			
		});
		
		continueButton.grabFocus();
		dialog.show();
        
    }
    
}
