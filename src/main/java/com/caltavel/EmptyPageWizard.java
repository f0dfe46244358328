/*
 * Builds a modal, tab-driven dialog for an empty page that walks the user through adding a
 * document, importing process templates or naming a new project on the current project view. The
 * tab strip is hidden, so users move between steps only through the shared Continue, Back and
 * Cancel buttons. ButtonController handles those buttons, and their action commands are rewritten
 * at each step. The command of the selected choice, kept in choiceCmd, doubles as the name of the
 * tab to show. Finishing or leaving for the previous page is reported as a "finished" property
 * change, which showDialog turns into disposing the dialog; a user-level property list records
 * whether the dialog is suppressed.
 */
package com.caltavel;

import com.caltavel.concept.Concept;
import com.caltavel.concept.Document;
import com.caltavel.exec.ExecFactory;
import com.caltavel.ui.KSimpleTabbedPane;
import com.caltavel.ui.VerticalFlowLayout;
import com.caltavel.ui.actions.AddDocumentAction;
import com.caltavel.ui.actions.AddProjectAction;
import com.caltavel.ui.actions.ImportTemplateAction;
import com.caltavel.ui.util.Resources;
import com.caltavel.util.PropertyList;
import com.caltavel.util.Utilities;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import org.apache.log4j.Logger;

/**
 * The panel is placed into a JDialog by showDialog; the tabs, buttons and state fields below are
 * shared by the pane builders and the two controllers.
 */
public class EmptyPageWizard extends JPanel {
	private static transient Logger LOG = Logger.getLogger(EmptyPageWizard.class);
	/**
	 * Holds one pane per step; each tab name is the string that tabTo is called with.
	 */
	private KSimpleTabbedPane tabs;

	private JLabel welcomeText;
	private JLabel parentPageLabel;
	private JLabel parentPageName;
	private JTextArea nextActionChoicesLabel;
	private JRadioButton useTemplateChoiceButton;
	private JRadioButton addDocChoiceButton;
	private JRadioButton addIdeaChoiceButton;
	private JRadioButton addBuddyWizardButton;
	private JButton addBuddyBtn;
	private JCheckBox dontShowMessageAgain;
	private JPanel buttonPanel;
	private JButton continueButton, cancelButton, backButton, returnToPerviousPgButton;
	/**
	 * Command of the last clicked choice radio button, such as "document" or "template", and also
	 * the tab name passed to tabTo on Continue; it stays null until a choice is clicked, which
	 * showDialog ensures through doClick.
	 */
	private String choiceCmd;
	private ActionListener choicesController;
	private ActionListener buttonController;
	private ImportTemplate importTemplate;
	private AddDocumentAction addDocumentAction;
	private AddProjectAction addProjectAction;
	private ImportTemplateAction importTemplateAction;
	private ProjectView projectView;
	private String title = "Caltavel Wizard.";
	private JLabel addBuddyLbl;
	private JTextField newDocumentPathTxtFld;
	private JTextField newProjectTitleTxtFld;

	public EmptyPageWizard(ProjectView projectView) {
		this.projectView = projectView;
		initComponents();
	}

	public EmptyPageWizard(ProjectView projectView, String title) {
		this.projectView = projectView;
		this.title = title;
		initComponents();
	}

	/**
	 * Builds every widget once; createAddBuddyPane has to run before createRunAgainPane because
	 * the latter reads the font of addBuddyLbl.
	 */
	private void initComponents() {
		setLayout(new BorderLayout());

		tabs = new KSimpleTabbedPane();
		// With the headers hidden, steps change only when the controllers call tabTo or
		// tabBackward.
		tabs.setShowTabs(false);
		add(tabs, BorderLayout.CENTER);

		// The event listeners.
		choicesController = new ChoicesController();
		// One listener only records the chosen option; the other drives all navigation and
		// completion through action commands.
		buttonController = new ButtonController();

		welcomeText = new JLabel();
		parentPageLabel = new JLabel();
		parentPageName = new JLabel();
		nextActionChoicesLabel = new JTextArea();
		useTemplateChoiceButton = new JRadioButton();
		addDocChoiceButton = new JRadioButton();
		addIdeaChoiceButton = new JRadioButton();
		addBuddyWizardButton = new JRadioButton();
		dontShowMessageAgain = new JCheckBox();
		buttonPanel = new JPanel();
		continueButton = new JButton();
		cancelButton = new JButton();
		backButton = new JButton();
		returnToPerviousPgButton = new JButton();

		welcomeText.setText(title);
		welcomeText.setFont(new Font(welcomeText.getFont().getName(), Font.PLAIN, 14));
		welcomeText.setIcon(Resources.getInstance().getIconResource("flower19x19.png"));
		welcomeText.setHorizontalAlignment(JLabel.CENTER);
		welcomeText.setBorder(BorderFactory.createEmptyBorder(0, 0, 10, 0));
		add(welcomeText, BorderLayout.NORTH);

		add(createButtonPane(), BorderLayout.SOUTH);

		// Group the radio buttons for the choices to be made.
		ButtonGroup choiceButtonsGroup = new ButtonGroup();
		choiceButtonsGroup.add(useTemplateChoiceButton);
		choiceButtonsGroup.add(addDocChoiceButton);
		choiceButtonsGroup.add(addIdeaChoiceButton);
		choiceButtonsGroup.add(addBuddyWizardButton);

		// Tab names match the choice commands and the "runagain" command, since ButtonController
		// switches with tabTo using those strings; the insertion order also fixes the indices the
		// back handler tests, with addbuddy at 4 and runagain at 5.
		tabs.addTab("Options", null, createChoicesPane(), null);
		tabs.addTab("template", null, createAddTemplatePane(), null);
		tabs.addTab("document", null, createAddDocumentPane(), null);
		tabs.addTab("project", null, createNewProjectPane(), null);
		tabs.addTab("addbuddy", null, createAddBuddyPane(), null);
		tabs.addTab("runagain", null, createRunAgainPane(), null);
	}

	/**
	 * Adds a listener rather than replacing one; ButtonController still receives the same click
	 * and fires a "cancel" property change.
	 */
	public void setCancelAction(ActionListener l) {
		cancelButton.addActionListener(l);
	}

	/**
	 * Returns to the Options step with the start-state commands; used by the run-again button.
	 * Clearing the path may fire the document listener and disable Continue, so Continue is
	 * re-enabled afterwards.
	 */
	protected void reset() {
		newDocumentPathTxtFld.setText("");
		backButton.setActionCommand("goBack");
		backButton.setEnabled(true);
		continueButton.setText("Continue");
		continueButton.setActionCommand("continue");
		continueButton.setEnabled(true);
		tabs.tabTo("Options");
	}

	protected JPanel createRunAgainPane() {
		JPanel pane = new JPanel();
		pane.setLayout(new BorderLayout());
		JPanel innerPane = new JPanel();
		innerPane.setLayout(new VerticalFlowLayout(VerticalFlowLayout.TOP));
		
		JLabel lbl = new JLabel("You can add another document, or user a process template", JLabel.CENTER);
		// Takes the font name from addBuddyLbl, so this builder depends on createAddBuddyPane
		// having already run.
		lbl.setFont(new Font(addBuddyLbl.getFont().getName(), Font.PLAIN, 12));
		innerPane.add(lbl);

		// Add a button that restarts the wizard
		JButton addBuddyBtn = new JButton(new AbstractAction("Add Another Document or Process template") {
			public void actionPerformed(ActionEvent e) {
				reset();
			}
		});
		
		JPanel buttonPane = new JPanel();
		buttonPane.setLayout(new BoxLayout(buttonPane, BoxLayout.X_AXIS));
		buttonPane.add(Box.createHorizontalGlue());
		buttonPane.add(addBuddyBtn);
		buttonPane.add(Box.createHorizontalGlue());
		innerPane.add(buttonPane);
		pane.add(innerPane, BorderLayout.CENTER);
		
		return pane;

	}
	
	protected JPanel createAddBuddyPane() {
		JPanel pane = new JPanel();
		pane.setLayout(new BorderLayout());
		JPanel innerPane = new JPanel();
		innerPane.setLayout(new VerticalFlowLayout(VerticalFlowLayout.TOP));
		
		addBuddyLbl = new JLabel("You can now share this item with your buddies.", JLabel.CENTER);
		addBuddyLbl.setBorder(BorderFactory.createEmptyBorder(0, 0, 10, 0));
		addBuddyLbl.setFont(new Font(addBuddyLbl.getFont().getName(), Font.PLAIN, 12));
		innerPane.add(addBuddyLbl);

		// Add a button to add a buddy
		JButton addBuddyBtn = new JButton(new AbstractAction("Add Buddy") {
			public void actionPerformed(ActionEvent e) {
				
				// A buddy can be added only when exactly one item is selected on the canvas; zero
				// or several selections show a message and jump to the run-again step with Back
				// disabled.
				if(projectView.getCanvasView().getSelectionModel().getSelectionCount() == 1) {
					//then check if the item is not the projectview.
					Concept selectedConcept = (Concept)projectView.getCanvasView().getSelectionModel().getSelected().get(0);
					// When the single selection is the loaded project itself, nothing happens and
					// the wizard stays on this step.
					if(!projectView.getCanvasView().getLoadedProject().equals(selectedConcept)) {
						//then give a chance to add the users.
						AddUserView addUserView = new AddUserView(projectView);
						// The modal wizard is hidden while the user dialog runs, then switched to
						// the run-again step and shown again; this relies on the dialog field
						// having been set by showDialog.
						dialog.hide();
						addUserView.showDialog(dialog, true, dialog, true);
						
						
						tabs.tabTo("runagain");
						continueButton.setText("Finished");
						continueButton.setActionCommand("close");
						continueButton.setEnabled(true);
						backButton.setEnabled(true);
						dialog.show();
						return;
						
					}
				} else {
					//then show a dialog to that effect.
					Confirmation.confirmMessage("Add Buddy", "Can't add a buddy because an single item must be selected.");
					tabs.tabTo("runagain");
					continueButton.setText("Finished");
					continueButton.setActionCommand("close");
					continueButton.setEnabled(true);
					backButton.setEnabled(false);
				}
			}
		});
		
		JPanel buttonPane = new JPanel();
		buttonPane.setLayout(new BoxLayout(buttonPane, BoxLayout.X_AXIS));
		buttonPane.add(Box.createHorizontalGlue());
		buttonPane.add(addBuddyBtn);
		buttonPane.add(Box.createHorizontalGlue());
		innerPane.add(buttonPane);
		pane.add(innerPane, BorderLayout.CENTER);
		
		return pane;

	}

	/**
	 * The "main" pane that contains the choices.
	 * @return A JPanel with the choices.
	 */
	protected JPanel createChoicesPane() {
		JPanel pane = new JPanel();
		pane.setLayout(new BorderLayout());
		JPanel choicesPane = new JPanel();
		choicesPane.setLayout(new VerticalFlowLayout(VerticalFlowLayout.TOP));
		//the message to the user
		nextActionChoicesLabel.setOpaque(false);
		// A non-editable, transparent text area serves as a two-line label.
		nextActionChoicesLabel.setEditable(false);
		nextActionChoicesLabel.setRows(2);
		nextActionChoicesLabel.setBorder(BorderFactory.createEmptyBorder(3,3,3,3));
		nextActionChoicesLabel.setText("The Caltavel Wizard can help you set up your new project.\nPlease choose one of the following actions:");
		nextActionChoicesLabel.setFont(new Font(nextActionChoicesLabel.getFont().getName(), Font.PLAIN, 12));
		pane.add(nextActionChoicesLabel,BorderLayout.NORTH);

		// Choice 1
		addDocChoiceButton.setText("Add a document to this page");
		// Each choice's command names both the tab it leads to and the branch ButtonController
		// runs under "finished".
		addDocChoiceButton.setActionCommand("document");
		addDocChoiceButton.addActionListener(choicesController);
		choicesPane.add(addDocChoiceButton);

		// Choice 2
		useTemplateChoiceButton.setText("Use a process template to set up this page");
		useTemplateChoiceButton.setActionCommand("template");
		useTemplateChoiceButton.addActionListener(choicesController);
		choicesPane.add(useTemplateChoiceButton);
		
		final JLabel onlineHelpLbl = new JLabel("Click here for Online Help");
		onlineHelpLbl.setForeground(Color.BLUE);
		// The hand cursor on hover makes the label read as a link; a click asks the exec helper to
		// open the help page without waiting for it.
		onlineHelpLbl.addMouseListener(new MouseAdapter() {
			private final String onlineHelpURL = "http://www.help-site.example/support";
			public void mouseEntered(MouseEvent e) {
				onlineHelpLbl.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
			}
			
			public void mouseExited(MouseEvent e) {
				onlineHelpLbl.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
			}
			
			public void mouseClicked(MouseEvent e) {
				//then open the browser
				try {
					// The browser is not waited for, so the interface stays live while it runs.
					// Failures are only logged.
					ExecFactory.getExec().execDocument(onlineHelpURL);
				} catch (Exception x) {
					LOG.error("", x);
				}
				
			}

		});
		// A 100-pixel strut separates the help link from the choices.
		choicesPane.add(Box.createVerticalStrut(100));
		choicesPane.add(onlineHelpLbl);
		//add the bottom panel
		pane.add(choicesPane, BorderLayout.CENTER);
		JPanel buttonPane = new JPanel();
		buttonPane.setBorder(BorderFactory.createEmptyBorder(5,5,5,5));
		buttonPane.setLayout(new BoxLayout(buttonPane, BoxLayout.X_AXIS));
		buttonPane.add(Box.createHorizontalGlue());
		// Its "goBack" command makes ButtonController step the navigation history back and close
		// the wizard; showDialog enables it only when backward navigation is possible.
		returnToPerviousPgButton.setText("Return to previous page");
		returnToPerviousPgButton.setActionCommand("goBack");
		returnToPerviousPgButton.addActionListener(buttonController);
		
		pane.add(buttonPane, BorderLayout.SOUTH);
		
		return pane;
	}

	/**
	 * Create and return the bottom button panel with the "don't show again"
	 * check box and the continue, back and cancel buttons.
	 * 
	 * @return A JPanel with the buttons created.
	 */
	protected JPanel createButtonPane() {
		JPanel pane = new JPanel();
		pane.setLayout(new BoxLayout(pane, BoxLayout.X_AXIS));
		pane.setBorder(BorderFactory.createEmptyBorder(10, 0, 0, 0));
		dontShowMessageAgain.setText("Don't show again");
		// The "neverAgain" command adds or removes this class in the stored suppression list,
		// depending on the box's state.
		dontShowMessageAgain.setActionCommand("neverAgain");
		dontShowMessageAgain.addActionListener(buttonController);
		pane.add(dontShowMessageAgain);
		pane.add(Box.createHorizontalGlue());

		continueButton.setText("Continue");
		continueButton.setActionCommand("continue");
		continueButton.addActionListener(buttonController);

		cancelButton.setText("Cancel");
		cancelButton.setActionCommand("cancel");
		cancelButton.addActionListener(buttonController);

		backButton.setText("Back");
		backButton.setActionCommand("goBack");
		backButton.addActionListener(buttonController);

		// On Mac OS X the order is reversed so Continue sits at the right edge.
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

	/**
	 * Create JPanel that allows users to select a template.
	 */
	protected JPanel createAddTemplatePane() {
		JPanel pane = new JPanel();
		pane.setOpaque(false);
		pane.setLayout(new BorderLayout());
		importTemplate = new ImportTemplate();
		importTemplate.setOpaque(false);
		// Continue is enabled only while at least one template row is selected, rechecked on each
		// mouse click in the table.
		importTemplate.getTemplatesTable().addMouseListener(new MouseAdapter() {

			public void mouseClicked(MouseEvent e) {
				
				int[] row = importTemplate.getTemplatesTable().getSelectedRows();
				continueButton.setEnabled(row.length > 0);
			}
		});
		pane.add(importTemplate, BorderLayout.CENTER);

		JLabel title = new JLabel("Select a template to add.", JLabel.CENTER);
		title.setFont(new Font(title.getFont().getName(), Font.PLAIN, 12));
		title.setBorder(BorderFactory.createEmptyBorder(0, 0, 10, 0));
		pane.add(title, BorderLayout.NORTH);
		return pane;
	}

	/**
	 * Create a JPanel that allows users to add a document.
	 * 
	 * @return A JPanel with the document path field.
	 */
	protected JPanel createAddDocumentPane() {
		JPanel pane = new JPanel();
		pane.setOpaque(false);
		pane.setLayout(new VerticalFlowLayout(VerticalFlowLayout.TOP));
		newDocumentPathTxtFld = new JTextField();
		// Keeps Continue enabled only while the path field holds text: typing "a" gives length 1
		// and enables it, deleting it back to length 0 disables it. Whitespace-only text counts as
		// non-empty here, unlike the trimmed check in ButtonController.
		newDocumentPathTxtFld.getDocument().addDocumentListener(new DocumentListener() {
			public void changedUpdate(DocumentEvent e) {
				continueButton.setEnabled(!isEmpty(e));
			}

			public void insertUpdate(DocumentEvent e) {
				continueButton.setEnabled(!isEmpty(e));
			}

			public void removeUpdate(DocumentEvent e) {
				continueButton.setEnabled(!isEmpty(e));
			}
			
			public boolean isEmpty(DocumentEvent e) {
				return e.getDocument().getLength() == 0;
			}
		});
		
		JButton button = new JButton(new AbstractAction("Select File", null) {
			public void actionPerformed(ActionEvent e) {
				// The action is created on first use and reused; its chooser result fills the path
				// field, and a null result clears it.
				if (addDocumentAction == null)
					addDocumentAction = new AddDocumentAction("", null, projectView);
				File file = addDocumentAction.getFile(null);
				newDocumentPathTxtFld.setText(file != null ? file.getPath() : "");
			}
		});

		JPanel contentPane = new JPanel();
		contentPane.setOpaque(false);
		contentPane.setLayout(new BoxLayout(contentPane, BoxLayout.X_AXIS));
		contentPane.add(newDocumentPathTxtFld);
		contentPane.add(button);
		pane.add(new JLabel("Enter file path or select a file:"));
		pane.add(contentPane);
		return pane;
	}

	/**
	 * Create a JPanel that allows users to enter a title for a new project or page.
	 * 
	 * @return A JPanel with the title field.
	 */
	protected JPanel createNewProjectPane() {
		JPanel pane = new JPanel();
		pane.setOpaque(false);
		pane.setLayout(new VerticalFlowLayout(VerticalFlowLayout.TOP));
		JLabel label = new JLabel("Enter a name:");
		newProjectTitleTxtFld = new JTextField();
		// Same rule as the document path: Continue follows whether the title field has any
		// characters.
		newProjectTitleTxtFld.getDocument().addDocumentListener(new DocumentListener() {
			public void changedUpdate(DocumentEvent e) {
				continueButton.setEnabled(!isEmpty(e));
			}

			public void insertUpdate(DocumentEvent e) {
				continueButton.setEnabled(!isEmpty(e));
			}

			public void removeUpdate(DocumentEvent e) {
				continueButton.setEnabled(!isEmpty(e));
			}
			
			public boolean isEmpty(DocumentEvent e) {
				return e.getDocument().getLength() == 0;
			}
		});
		pane.add(label);
		pane.add(newProjectTitleTxtFld);
		return pane;
	}
	
	/**
	 * Inner class that records the choice the user has selected.
	 */
	class ChoicesController implements ActionListener {
		public void actionPerformed(ActionEvent e) {
			// Only records the choice; nothing moves until Continue is pressed.
			choiceCmd = e.getActionCommand();
		}
	}

	/**
	 * Inner class handling the wizard's button and check box events.
	 * 
	 */
	class ButtonController implements ActionListener {
		public void actionPerformed(ActionEvent e) {
			// Continue's command goes from "continue" on Options to "finished" on a choice step,
			// or to "runagain" and "close" around the buddy steps; Back's goes from "goBack" at
			// the start to "back" after leaving Options.
			String cmd = e.getActionCommand();
			if (cmd.equals("continue")) {
				// Once past the first step, Back returns within the wizard instead of leaving the
				// page.
				backButton.setActionCommand("back");
				if (choiceCmd.equals("template")) {
					// Templates are loaded from resources only while the list is empty, so later
					// visits keep the existing list.
					if (importTemplate.getTemplateFiles().isEmpty())
						importTemplate.setTemplateFiles(Resources.getInstance().getTemplateFiles());
				}
				backButton.setEnabled(true);
				
				//then go the tabs
				tabs.tabTo(choiceCmd);
				// The document and project steps start with Continue enabled only if their field
				// already holds non-blank text, such as a path kept from an earlier visit; the
				// template step starts disabled until a row is clicked.
				if (choiceCmd.equals("document")) {
					continueButton.setEnabled(newDocumentPathTxtFld.getText().trim().length() != 0);
				} else if (choiceCmd.equals("project")) {
					continueButton.setEnabled(newProjectTitleTxtFld.getText().trim().length() != 0);
				} else if(choiceCmd.equals("buddy")) {
					dialog.hide();
					new AddBuddyWizard(projectView).showWizard(dialog, "New Buddy Wizard");
					//reset the back button.
					backButton.setActionCommand("goBack");
					Confirmation.confirmMessage("New Wizard Message", "You now can select another option from the New Wizard or press the cancel button to close the wizard.");
					dialog.show();
					return;
				} else {
					continueButton.setEnabled(false);
					
				}
				continueButton.setText("Continue");
				// The next press of Continue runs the "finished" branch for the current choice.
				continueButton.setActionCommand("finished");
			} else if (cmd.equals("back")) {
				//then check if it has been opened from the wizard or 
				//from "goBack".
				if(!isWizard) {
					// Outside wizard mode Back reverts to "goBack", so a second press leaves for
					// the previous page; in wizard mode Back is disabled after one step back.
					backButton.setActionCommand("goBack");
				} else {
					backButton.setEnabled(false);
				}
				
				// On addbuddy (index 4) the tab stays and Continue leads to runagain; on runagain
				// (5) tabBackward returns to addbuddy. Any other index goes back to Options with
				// command "continue".
				int selectedTabIndex = tabs.getSelectedTabIndex();
				switch (selectedTabIndex) {
				case 4:
					continueButton.setText("Continue");
					continueButton.setActionCommand("runagain");
					backButton.setEnabled(false);
					break;
				case 5:
					tabs.tabBackward();
					continueButton.setText("Continue");
					continueButton.setActionCommand("runagain");
					backButton.setEnabled(false);
					break;
				default:
					tabs.tabTo(0);
					continueButton.setText("Continue");
					continueButton.setActionCommand("continue");
					break;
				}
				continueButton.setEnabled(true);
			} else if (cmd.equals("cancel")) {
				// Other property listeners learn of cancelling here; the dialog itself is disposed
				// by the listener from setCancelAction.
				firePropertyChange("cancel", null, new Boolean(true));
			} else if (cmd.equals("neverAgain")) {
				// Suppression is a list of class names under one user property key; the list is
				// written back only when it changed, so repeated toggles never store duplicates.
				PropertyList pList = PropertyList.forUser();
				List list = pList.get("com.caltavel.dialogs.suppressed", new ArrayList());
				String id = EmptyPageWizard.class.getName();
				if (dontShowMessageAgain.isSelected()) {
					if (!list.contains(id)) {
						list.add(id);
						pList.put("com.caltavel.dialogs.suppressed", list);
					}
				} else if (list.contains(id)) {
					list.remove(id);
					pList.put("com.caltavel.dialogs.suppressed", list);
				}
			} else if (cmd.equals("finished")) {
				// Each branch validates its input and returns early on failure, leaving the wizard
				// open; only a completed branch reaches the "finished" event that closes it.
				if (choiceCmd.equals("template")) {
					ImportTemplate.ImportTemplateResult result = importTemplate.getImportTemplateResult();
					List templatesFiles = result.getTemplateFiles();
					// The selection comes from the import result, so an empty list keeps the user
					// on this step with a prompt.
					if (templatesFiles.isEmpty()) {
						Confirmation.confirmMessage("", "Select a template to add.");
						return;
					}
					// Templates are imported into the loaded project for the local user, after the
					// canvas selection is cleared.
					projectView.getCanvasView().unselectAll();
					importTemplateAction = new ImportTemplateAction(null, null);
					importTemplateAction.setTemplateFiles(templatesFiles);
					importTemplateAction.importTemplates(projectView.getApplication().getDataServices().getDataAccess(), projectView.getCanvasView().getLoadedProject(), projectView.getApplication().getUserServices().getLocalUser());
				} else if (choiceCmd.equals("document")) {
					// The path is used as typed, untrimmed; a missing file keeps the wizard open.
					File file = new File(newDocumentPathTxtFld.getText());
					if (!file.exists()) {
						Confirmation.confirmMessage("", "Document does not exists, choose a different document.");
						return;
					}
					// the action is only created by "Select File"; a typed path needs it too
					if (addDocumentAction == null)
						addDocumentAction = new AddDocumentAction("", null, projectView);
					// A true result from canAdd is treated as the file already being on the page:
					// a message is shown, that document is selected, and the wizard stays open.
					if (addDocumentAction.canAdd(file)) {
						Confirmation.confirmMessage("Document already exists", "The document \""+Utilities.truncateString(file.getName(), 25)+"\" already exists on this page. Please choose another document or cancel the wizard.");
						Document doc = addDocumentAction.getDocument(file);
						projectView.getCanvasView().select(doc);
						return;
					}
					// After the add controller adds the file, the resulting document is looked up
					// and selected on the canvas.
					addDocumentAction.getAddController().add(file);
					Document doc = addDocumentAction.getDocument(file);
					projectView.getCanvasView().select(doc);
				} else if (choiceCmd.equals("project")) {
					String projectTitle = newProjectTitleTxtFld.getText();
					// A blank or whitespace-only title keeps the wizard open with a prompt.
					if (projectTitle.trim().length() <= 0) {
						Confirmation.confirmMessage("", "Enter a title for the new project.");
						return;
					}
					addProjectAction = new AddProjectAction(projectView.getCanvasView());
					addProjectAction.addNewShape(projectTitle);
				}
				// showDialog's listener disposes the dialog on this event.
				firePropertyChange("finished", null, new Boolean(true));
			} else if(cmd.equals("runagain")) {
				// Shows the restart step; Continue, now labelled Finished, switches to "close".
				tabs.tabTo("runagain");
				continueButton.setText("Finished");
				continueButton.setActionCommand("close");
				continueButton.setEnabled(true);
				backButton.setEnabled(true);
			} else if(cmd.equals("close")) {
				firePropertyChange("finished", null, new Boolean(true));
			} else if(cmd.equals("goBack")) {
				// Steps back in the project's navigation history when possible, then closes; with
				// no history the wizard just closes.
				if(!projectView.getNavigationController().canGoBackward()) {
					firePropertyChange("finished", null, new Boolean(true));
					return;
				} else {
					projectView.getNavigationController().backward();
					firePropertyChange("finished", null, new Boolean(true));
				}
			}
		}
	}

	/**
	 * Set only by showWizard; decides whether Back is disabled or reverts to "goBack" in the back
	 * handler.
	 */
	private boolean isWizard = false;
	
	/**
	 * Display the panel as a wizard.
	 * 
	 * @param parent - a Component
	 * @param title - a String
	 */
	public void showWizard(Component parent, String title) {
		// Wizard mode hides the check box, so showDialog skips its suppression check and the
		// dialog always appears.
		isWizard = true;
		//remove the "don't show check"
		dontShowMessageAgain.setVisible(false);
		//remove the "return to previous page" button.
		returnToPerviousPgButton.setVisible(false);
		//disable the "back button".
		backButton.setEnabled(false);
		// Resolves the parent component to its window, cast to Frame, and delegates.
		showDialog((Frame) SwingUtilities.windowForComponent(parent), title);
	}
	
	/**
	 * @param parent
	 * @param title
	 */
	public void showDialog(Component parent, String title) {
		showDialog((Frame) SwingUtilities.windowForComponent(parent), title);
	}

	/**
	 * Created on each showDialog call; the buddy handlers hide and reshow it, and cancel or
	 * "finished" disposes it.
	 */
	private JDialog dialog;

	/**
	 * @param parent
	 * @param title
	 */
	public void showDialog(Frame parent, String title) {
		// When the check box is visible, a stored suppression entry for this class returns before
		// any dialog is built.
		if (dontShowMessageAgain.isVisible()) {
			PropertyList pList = PropertyList.forUser();
			List list = pList.get("com.caltavel.dialogs.suppressed", new ArrayList());
			if (list.contains(getClass().getName()))
				return;
		}

		dialog = new JDialog(parent, title);
		dialog.getContentPane().add(this);
		((JComponent) dialog.getContentPane()).setBorder(BorderFactory.createEmptyBorder(15, 15, 15, 15));
		setCancelAction(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				dialog.dispose();
			}
		});
		// Pressing Enter triggers Continue.
		dialog.getRootPane().setDefaultButton(continueButton);
		// Being modal, dialog.show() at the end blocks the caller until the dialog is disposed.
		dialog.setModal(true);
		dialog.setSize(new Dimension(500, 400));
		dialog.setLocationRelativeTo(null);
		// Clicking the document choice in code fires choicesController, so choiceCmd is "document"
		// before Continue can be pressed.
		addDocChoiceButton.doClick();

		// Any "finished" event closes the dialog, whether it comes from a completed step, the
		// close command or goBack.
		addPropertyChangeListener("finished", new PropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent e) {
				dialog.dispose();
			}
		});
		
		returnToPerviousPgButton.grabFocus();
		// The return button is enabled only when the navigation controller can go backward.
		returnToPerviousPgButton.setEnabled(projectView.getNavigationController().canGoBackward());
		dialog.show();
	}
}
