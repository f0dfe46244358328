/*
 * Builds a modal, fixed-size preferences dialog with a General tab and an Alerts tab, where each
 * control starts from a per-user PropertyList value or from the main toolbar and writes every
 * change back as soon as it is made. The constructor calls the panel builders in order and stacks
 * the panels they return. The toolbar and privacy builders also register window listeners on the
 * dialog, so their controls are reloaded each time the dialog is activated. The storage address is
 * saved when the dialog is deactivated or closing. The address field is the one piece of state
 * shared between a builder and those listeners. Any exception during construction is only logged,
 * and the dialog is left as far as it got.
 */
package com.caltavel;

import com.caltavel.ui.KShapeManager;
import com.caltavel.ui.KSimpleTabbedPane;
import com.caltavel.ui.VerticalFlowLayout;
import com.caltavel.ui.swing.KColor;
import com.caltavel.ui.toolbars.MainToolBar;
import com.caltavel.util.PropertyList;
import com.caltavel.util.Utilities;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import org.apache.log4j.Logger;

public class PreferencesPanel extends JDialog {
	private static transient Logger LOG = Logger.getLogger(PreferencesPanel.class);

	/**
	 * Created by createPrivacyPanel and read later by that panel's window listener and by
	 * loadStoragePeerAddress, so it is null until that builder has run.
	 */
	private JTextField address;
	/**
	 * Used only to fire a data access event after the picture-rendering preference changes.
	 */
	private DataServices ds;
	/**
	 * Holds the toolbar's user button group, which the toolbar checkboxes both read and change.
	 */
	private MainToolBar mainToolbar;	
	private KSimpleTabbedPane tabs = new KSimpleTabbedPane();

	public PreferencesPanel(Frame parent, DataServices ds, MainToolBar mainToolbar) {
		super(parent);

		this.ds = ds;
		this.mainToolbar = mainToolbar;
				
        setTitle("Preferences");

        // Being modal, showing the dialog blocks input to the parent frame until it is hidden.
        setModal(true);
        setResizable(false);

        // Tabs go NORTH and the Close row goes SOUTH, so the dialog's packed height is the sum of
        // the two.
        getContentPane().setLayout(new BorderLayout()); 
        
        ((JPanel)getContentPane()).setBorder(BorderFactory.createEmptyBorder(15, 15, 15, 15));
                
        // General Panel
        JPanel _panel = new JPanel(new VerticalFlowLayout());

		// Every section is built inside this block, so a failure in any builder skips all later
		// sections, the Close button and pack().
		try {			
			// Workspace
			_panel.add(createWorkspacePanel());
			// A 5-pixel strut separates each titled section on the General tab, but none follows
			// the last one.
			_panel.add(Box.createVerticalStrut(5));
			
			// Toolbar
			_panel.add(createToolbarPanel());
			_panel.add(Box.createVerticalStrut(5));
			
			// Reset Dialogs
			_panel.add(createResetDialogsPanel());
			_panel.add(Box.createVerticalStrut(5));
			
			// Privacy
			_panel.add(createPrivacyPanel());
			_panel.add(Box.createVerticalStrut(5));
			
			// Outgoing Email
			_panel.add(createEmailPanel());
			
			// Add tabs
			tabs.addTab("General", null, _panel, null);
			// The Alerts tab is built by the public createNotificationsPanel, unlike the private
			// General section builders.
			tabs.addTab("Alerts", null, createNotificationsPanel(), null);
			
			// Index 0 is the General tab added just above.
			tabs.tabTo(0);
			
	        getContentPane().add(tabs, BorderLayout.NORTH);
	        
	        JPanel btnPanel = new JPanel(new BorderLayout());
	        
	        final JButton closeBtn = new JButton("Close");
	        closeBtn.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					// Close only hides the dialog. Nothing has to be committed here, because each
					// checkbox and the shape combo already stored its value when it changed.
					PreferencesPanel.this.hide();
				}
	        });
	        
	        // A 15-pixel strut at NORTH keeps the Close button apart from the tabs.
	        btnPanel.add(Box.createVerticalStrut(15), BorderLayout.NORTH);
	        // Placing the button at EAST keeps it at its preferred width on the right edge.
	        btnPanel.add(closeBtn, BorderLayout.EAST);
	        
	        getContentPane().add(btnPanel, BorderLayout.SOUTH);
	        
			// pack() must come after all content is added so that the dialog is sized to fit it. A
			// null argument to setLocationRelativeTo centres the dialog on the screen.
			pack();
			setLocationRelativeTo(null);
			
			// Pressing Enter anywhere in the dialog triggers Close.
			getRootPane().setDefaultButton(closeBtn);
					
		} catch (Exception e) {
			// The message is empty, so only the stack trace identifies the failure.
			LOG.error("", e);
		}
	}
	
	/**
	 * The single button replaces the stored suppressed-dialog list with a new empty list rather
	 * than editing it, so every entry is dropped in one step.
	 */
	private JPanel createResetDialogsPanel() {
		JPanel panel = new JPanel();

		JButton resetBtn = new JButton("Reactivate All");
		resetBtn.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				PropertyList.forUser().put("com.caltavel.dialogs.suppressed", new ArrayList());
			}
		});		
		
		panel.add(resetBtn);
		
		panel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createLineBorder(KColor.COMPONENT_BORDER_COLOR), "Reactivate all Wizards and Help Dialogs"));
		
		return panel;
	}

	/**
	 * Stacks the default-shape combo above the picture checkbox, both indented 10 pixels inside a
	 * titled border.
	 */
	private JPanel createWorkspacePanel() {
		JPanel panel = new JPanel(new VerticalFlowLayout());
		
		JCheckBox ckShowImageFileAsPicture = new JCheckBox();
		// true is passed as the fallback to get for this key.
		ckShowImageFileAsPicture.setSelected(PropertyList.forUser().get("com.caltavel.ui.render.image", true));
		AbstractAction ckAction = new AbstractAction("Show pictures as images on my pages") {
			public void actionPerformed(ActionEvent e) {
				JCheckBox ck = (JCheckBox)e.getSource();
				PropertyList.forUser().put("com.caltavel.ui.render.image", ck.isSelected());
				// Fired after the put, so anything reacting to the event already sees the new
				// value. The action itself is passed as the source.
				ds.fireDataAccessEvent(911, this);
				if (ck.isSelected()) {
					// The confirmation appears only when the option is turned on, not when it is
					// turned off.
					Confirmation.confirmMessage("Workspace", "Pictures files will now be displayed as images on all pages.");
				}
			}
		};
		// setAction sets the box's text from the action name. Selection was set first, and
		// setSelected does not fire the action, so loading the stored value writes nothing back.
		ckShowImageFileAsPicture.setAction(ckAction);

		JPanel defaultShapePane = new JPanel(new BorderLayout());
		defaultShapePane.setBorder(BorderFactory.createEmptyBorder(0, 10, 0, 10));
		
		JLabel lbl = new JLabel("Default shape for ideas:");
		final JComboBox shapes = new JComboBox(KShapeManager.getShapeNames());
		// The first shape name is passed as the fallback for this key.
		shapes.setSelectedItem(PropertyList.forUser().get("com.caltavel.ui.shape.default", (String)KShapeManager.getShapeNames()[0]));
		// The listener is added after the initial setSelectedItem, so restoring the saved shape
		// does not write it back.
		shapes.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				PropertyList.forUser().put("com.caltavel.ui.shape.default", (String)shapes.getSelectedItem());
			}
		});
		
		defaultShapePane.add(lbl, BorderLayout.WEST);
		defaultShapePane.add(shapes, BorderLayout.CENTER);
		
		panel.add(defaultShapePane);
		
		JPanel ckPanel = new JPanel(new BorderLayout());
		ckPanel.setBorder(BorderFactory.createEmptyBorder(0, 10, 0, 10));
		ckPanel.add(ckShowImageFileAsPicture, BorderLayout.NORTH);
		
		panel.add(ckPanel);
		
		panel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createLineBorder(KColor.COMPONENT_BORDER_COLOR), "Workspace"));
		
		return panel;
	}
	
	/**
	 * Four checkboxes each add a named toolbar button to the user group or remove it. Each then
	 * calls showUserButtons so the toolbar reflects the change at once.
	 */
	private JPanel createToolbarPanel() {
		JPanel toolbarPanel = new JPanel(new BorderLayout());
		JPanel panel = new JPanel(new VerticalFlowLayout());

		final JCheckBox refreshCheckBox = new JCheckBox("Show Refresh button");

		refreshCheckBox.setSelected(mainToolbar.isButtonInUserGroup("com.caltavel.toolbar.button.refresh"));
		// The AbstractAction serves only as a listener here; the box's text comes from its
		// constructor, not from the action name.
		refreshCheckBox.addActionListener(new AbstractAction("Show Refresh button") {
			public void actionPerformed(ActionEvent e) {
				JCheckBox cb = (JCheckBox)e.getSource();
				boolean add = cb.isSelected();
				// true adds the button to the user group and false removes it.
				mainToolbar.addToButtonUserButtonGroup("com.caltavel.toolbar.button.refresh", add);
				mainToolbar.showUserButtons();
			}
		});
		panel.add(refreshCheckBox);

		final JCheckBox newProjectCheckBox = new JCheckBox("Show New Project button");
		newProjectCheckBox.setSelected(mainToolbar.isButtonInUserGroup("com.caltavel.toolbar.button.new.project"));
		newProjectCheckBox.addActionListener(new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				JCheckBox cb = (JCheckBox)e.getSource();
				boolean add = cb.isSelected();
				mainToolbar.addToButtonUserButtonGroup("com.caltavel.toolbar.button.new.project", add);
				mainToolbar.showUserButtons();
			}
		});
		panel.add(newProjectCheckBox);

		final JCheckBox conversationsCheckBox = new JCheckBox("Show Conversations button");
		conversationsCheckBox.setSelected(mainToolbar.isButtonInUserGroup("com.caltavel.toolbar.button.conversations"));
		conversationsCheckBox.addActionListener(new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				JCheckBox cb = (JCheckBox)e.getSource();
				boolean add = cb.isSelected();
				mainToolbar.addToButtonUserButtonGroup("com.caltavel.toolbar.button.conversations", add);
				mainToolbar.showUserButtons();
			}
		});
		panel.add(conversationsCheckBox);

		final JCheckBox sendDocumentsCheckBox = new JCheckBox("Show Send Documents button");
		sendDocumentsCheckBox.setSelected(mainToolbar.isButtonInUserGroup("com.caltavel.toolbar.button.send.documents"));
		sendDocumentsCheckBox.addActionListener(new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				JCheckBox cb = (JCheckBox)e.getSource();
				boolean add = cb.isSelected();
				mainToolbar.addToButtonUserButtonGroup("com.caltavel.toolbar.button.send.documents", add);
				mainToolbar.showUserButtons();
			}
		});
		panel.add(sendDocumentsCheckBox);

		panel.setBorder(BorderFactory.createEmptyBorder(0, 10, 0, 10));
		
		toolbarPanel.add(panel);
		
		toolbarPanel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createLineBorder(KColor.COMPONENT_BORDER_COLOR), "Toolbar"));
		
		// Reloads all four boxes from the toolbar each time the dialog is activated, so they match
		// the user group even if it changed while the dialog was hidden.
		addWindowListener(new WindowAdapter() {
			public void windowActivated(WindowEvent e) {
				refreshCheckBox.setSelected(mainToolbar.isButtonInUserGroup("com.caltavel.toolbar.button.refresh"));
				newProjectCheckBox.setSelected(mainToolbar.isButtonInUserGroup("com.caltavel.toolbar.button.new.project"));
				conversationsCheckBox.setSelected(mainToolbar.isButtonInUserGroup("com.caltavel.toolbar.button.conversations"));
				sendDocumentsCheckBox.setSelected(mainToolbar.isButtonInUserGroup("com.caltavel.toolbar.button.send.documents"));
			}
		});		
			
		return toolbarPanel;
	}
	
	private JPanel createPrivacyPanel() {
		JPanel peerPanel = new JPanel(new BorderLayout());
		JPanel panel = new JPanel(new VerticalFlowLayout());
		
		JLabel addressLabel = new JLabel("Address: ");
		
		address = new JTextField();
		// The field starts with the first stored storage peer, or empty when none is stored.
		address.setText(getStoragePeerAddress());
		address.setColumns(25);
		
		final JCheckBox save = new JCheckBox("Use a Private Storage Server");
		// false is the fallback, so the private server option starts off for a user with no stored
		// value.
		save.setSelected(PropertyList.forUser().get("com.caltavel.use.private.storage.server", false));
		save.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				PropertyList.forUser().put("com.caltavel.use.private.storage.server", save.isSelected());
			}
		});
		
		// Activation refreshes the field from storage. Both deactivation and closing push the
		// field's text back through storeStoragePeerAddress, which skips unchanged text.
		addWindowListener(new WindowAdapter() {
			public void windowActivated(WindowEvent e) {
				address.setText(getStoragePeerAddress());
			}
			public void windowDeactivated(WindowEvent e) {
				storeStoragePeerAddress(address.getText());
			}
			public void windowClosing(WindowEvent e) {
				storeStoragePeerAddress(address.getText());
			}			
		});

		panel.add(save);
		panel.add(address);
		panel.setBorder(BorderFactory.createEmptyBorder(0, 10, 0, 10));
		
		peerPanel.add(panel, BorderLayout.CENTER);
		
		peerPanel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createLineBorder(KColor.COMPONENT_BORDER_COLOR), "Privacy"));
		
		return peerPanel;
	}
	
	/**
	 * Reloads the shared address field from the first stored peer. It needs createPrivacyPanel to
	 * have created the field first.
	 */
	private void loadStoragePeerAddress() {
		address.setText(getStoragePeerAddress());
	}
	
	/**
	 * Returns element 0 of the stored peers, or an empty string when the list is empty.
	 */
	private String getStoragePeerAddress() {
		List sp = Utilities.getStoragePeers();
		
		if (sp.isEmpty()) {
			return "";
		} else {
			return (String)sp.get(0);
		}
	}
	
	private void storeStoragePeerAddress(String storagePeerAddress) {
		if (storagePeerAddress.trim().length() > 0) {
			// The untrimmed text is compared with the current first peer, so saving on every
			// deactivation adds nothing unless the text changed. For example, with first peer "a",
			// the text "a" does nothing, while "b" calls addPrivateStoragePeer("b").
			if (!getStoragePeerAddress().equals(storagePeerAddress)) {
				Utilities.addPrivateStoragePeer(storagePeerAddress);
			}
		} else {
			// A blank or whitespace-only field removes the whole stored peer list key instead of
			// adding an empty peer.
			PropertyList.forUser().remove("com.caltavel.storagepeers");
		}
	}
	
	/**
	 * Builds two indented checkboxes whose actions each store a boolean and show a confirmation
	 * only when the option is switched on.
	 */
	private JPanel createEmailPanel() {
		JPanel panel = new JPanel(new BorderLayout());
		
		JCheckBox ccSenderCkBox = new JCheckBox();
		// false is the fallback for the CC option.
		ccSenderCkBox.setSelected(PropertyList.forUser().get("com.caltavel.message.email.cc.sender", false));
		AbstractAction ccAction = new AbstractAction("Include me on the \"CC\" list") {
			public void actionPerformed(ActionEvent e) {
				JCheckBox ck = (JCheckBox)e.getSource();
				PropertyList.forUser().put("com.caltavel.message.email.cc.sender", ck.isSelected());
				if (ck.isSelected()) {
					Confirmation.confirmMessage("Outgoing Email", "You will now receive a copy of all Email Updates that are sent.");
				}
			}
		};
		ccSenderCkBox.setAction(ccAction);

		JCheckBox addCommentSenderCkBox = new JCheckBox();
		// true is the fallback for the add-comment option, the reverse of the CC option above.
		addCommentSenderCkBox.setSelected(PropertyList.forUser().get("com.caltavel.message.email.add.comment", true));
		AbstractAction addCommnetAction = new AbstractAction("Allow me to add a comment") {
			public void actionPerformed(ActionEvent e) {
				JCheckBox ck = (JCheckBox)e.getSource();
				PropertyList.forUser().put("com.caltavel.message.email.add.comment", ck.isSelected());
				if (ck.isSelected()) {
					Confirmation.confirmMessage("Outgoing Email", "You can now add your comments to each email update.");
				}
			}
		};
		addCommentSenderCkBox.setAction(addCommnetAction);
		
		JPanel ckPanel = new JPanel(new VerticalFlowLayout());
		ckPanel.add(ccSenderCkBox);
		ckPanel.add(addCommentSenderCkBox);
		ckPanel.setBorder(BorderFactory.createEmptyBorder(0, 10, 0, 10));
		
		panel.add(ckPanel, BorderLayout.CENTER);
		
		panel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createLineBorder(KColor.COMPONENT_BORDER_COLOR), "Outgoing Email"));
		
		return panel;
	}
	
	/**
	 * Each alert box is built around an action that stores its boolean under its own alerts key.
	 * The fallbacks are true for add, remove, change, title and position, and false for size,
	 * color, font, font alignment and line thickness.
	 */
	public JPanel createNotificationsPanel() {
		JPanel panel = new JPanel(new BorderLayout());
		
		JPanel centerPanel = new JPanel(new VerticalFlowLayout());
		
		// The action passed to the constructor supplies the label. setSelected is called
		// afterwards and does not fire the action, so loading the stored value writes nothing
		// back.
		final JCheckBox addEventsChBox = new JCheckBox(new AbstractAction("All add events") {
			public void actionPerformed(ActionEvent e) {
				PropertyList.forUser().put("com.caltavel.alerts.add", ((JCheckBox)e.getSource()).isSelected());
			}
		});
		addEventsChBox.setSelected(PropertyList.forUser().get("com.caltavel.alerts.add", true));
		
		final JCheckBox removeEventsChBox = new JCheckBox(new AbstractAction("All remove events") {
			public void actionPerformed(ActionEvent e) {
				PropertyList.forUser().put("com.caltavel.alerts.remove", ((JCheckBox)e.getSource()).isSelected());
			}
		});
		removeEventsChBox.setSelected(PropertyList.forUser().get("com.caltavel.alerts.remove", true));
		
		final JCheckBox changeEventsChBox = new JCheckBox(new AbstractAction("All change events") {
			public void actionPerformed(ActionEvent e) {
				PropertyList.forUser().put("com.caltavel.alerts.change", ((JCheckBox)e.getSource()).isSelected());
			}
		});
		changeEventsChBox.setSelected(PropertyList.forUser().get("com.caltavel.alerts.change", true));
		
		
		final JCheckBox changeTitleEventChBox = new JCheckBox(new AbstractAction("Title change") {
			public void actionPerformed(ActionEvent e) {
				PropertyList.forUser().put("com.caltavel.alerts.change.title", ((JCheckBox)e.getSource()).isSelected());
			}
		});
		changeTitleEventChBox.setSelected(PropertyList.forUser().get("com.caltavel.alerts.change.title", true));
		

		
		final JCheckBox changeLayoutEventChBox = new JCheckBox(new AbstractAction("Position change") {
			public void actionPerformed(ActionEvent e) {
				PropertyList.forUser().put("com.caltavel.alerts.change.position", ((JCheckBox)e.getSource()).isSelected());
			}
		});
		changeLayoutEventChBox.setSelected(PropertyList.forUser().get("com.caltavel.alerts.change.position", true));

		
		
		final JCheckBox changeSizeEventChBox = new JCheckBox(new AbstractAction("Size change") {
			public void actionPerformed(ActionEvent e) {
				PropertyList.forUser().put("com.caltavel.alerts.change.size", ((JCheckBox)e.getSource()).isSelected());
			}
		});
		changeSizeEventChBox.setSelected(PropertyList.forUser().get("com.caltavel.alerts.change.size", false));

		
		
		final JCheckBox changeColorEventChBox = new JCheckBox(new AbstractAction("Color change") {
			public void actionPerformed(ActionEvent e) {
				PropertyList.forUser().put("com.caltavel.alerts.change.color", ((JCheckBox)e.getSource()).isSelected());
			}
		});
		changeColorEventChBox.setSelected(PropertyList.forUser().get("com.caltavel.alerts.change.color", false));
		
		
		
		final JCheckBox changeFontEventChBox = new JCheckBox(new AbstractAction("Font change") {
			public void actionPerformed(ActionEvent e) {
				PropertyList.forUser().put("com.caltavel.alerts.change.font", ((JCheckBox)e.getSource()).isSelected());
			}
		});
		changeFontEventChBox.setSelected(PropertyList.forUser().get("com.caltavel.alerts.change.font", false));
		
		final JCheckBox changeAlignmentEventChBox = new JCheckBox(new AbstractAction("Font alignment change") {
			public void actionPerformed(ActionEvent e) {
				PropertyList.forUser().put("com.caltavel.alerts.change.font.alignment", ((JCheckBox)e.getSource()).isSelected());
			}
		});
		changeAlignmentEventChBox.setSelected(PropertyList.forUser().get("com.caltavel.alerts.change.font.alignment", false));
		
		final JCheckBox changeBorderStrokeChBox = new JCheckBox(new AbstractAction("Line thickness change") {
			public void actionPerformed(ActionEvent e) {
				PropertyList.forUser().put("com.caltavel.alerts.change.border.stroke", ((JCheckBox)e.getSource()).isSelected());
			}
		});
		changeBorderStrokeChBox.setSelected(PropertyList.forUser().get("com.caltavel.alerts.change.border.stroke", false));
		
		// The order of these adds is the top-to-bottom order of the boxes on the tab.
		centerPanel.add(addEventsChBox);
		centerPanel.add(removeEventsChBox);
		centerPanel.add(changeTitleEventChBox);
		centerPanel.add(changeLayoutEventChBox);
		centerPanel.add(changeSizeEventChBox);
		centerPanel.add(changeColorEventChBox);
		centerPanel.add(changeFontEventChBox);
		centerPanel.add(changeAlignmentEventChBox);
		centerPanel.add(changeBorderStrokeChBox);
		
		centerPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		
		// The two labels form a fixed two-line explanation placed above the checkboxes.
		JPanel descriptionPanel = new JPanel(new VerticalFlowLayout());
		descriptionPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		descriptionPanel.add(new JLabel("Use the follwing check boxes to control which type"));
		descriptionPanel.add(new JLabel("of changes you want to be notified about"));
		panel.add(descriptionPanel, BorderLayout.NORTH);
		
		panel.add(centerPanel, BorderLayout.CENTER);
		
		panel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createLineBorder(KColor.COMPONENT_BORDER_COLOR), "Alerts"));
		
		
		return panel;
	}	
}
