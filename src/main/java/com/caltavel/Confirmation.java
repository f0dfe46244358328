/*
 * Builds and shows modal Swing option dialogs and turns the user's choice into an int code. Each
 * confirm method picks a title, a message, button models, and a default and a focused button, then
 * passes them to showConfirmDialog. That method wraps each model in a button whose action writes
 * the model's value into a new JOptionPane, then reads the value back after the dialog closes.
 * Static fields carry state between calls: the parent component and the checkbox label and preset
 * apply to the next dialog only, and the checkbox result stays readable through isYesToAll until
 * the next dialog starts. Input dialogs return typed text, or null.
 */
package com.caltavel;

import com.caltavel.ui.VerticalFlowLayout;
import com.caltavel.ui.swing.KBasicTextAreaUI;
import com.caltavel.ui.util.Resources;
import com.caltavel.util.PropertyList;
import com.caltavel.util.Utilities;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

public class Confirmation {
	/**
	 * Smallest preferred width in pixels for a dialog button; createOptionPaneButton widens any
	 * narrower button to this.
	 */
	protected static final int DEFAULT_BUTTON_WIDTH = 80;

	/**
	 * Used as both the minimum and the preferred size of every confirm dialog; its width is also
	 * the space budget for the strut next to the checkbox.
	 */
	protected static final Dimension DEFAULT_MINIMUM_SIZE = new Dimension(450, 135);
	protected static final Dimension DEFAULT_MAXIMUM_SIZE = Toolkit.getDefaultToolkit().getScreenSize();

	/**
	 * These result codes reuse the JOptionPane values, so YES and OK are both 0 and cannot be told
	 * apart by value alone.
	 */
	public static final int YES = JOptionPane.YES_OPTION;
	public static final int NO = JOptionPane.NO_OPTION;
	public static final int CANCELLED = JOptionPane.CANCEL_OPTION;
	public static final int OK = JOptionPane.OK_OPTION;
	public static final int CLOSED = JOptionPane.CLOSED_OPTION;
	/**
	 * Differs from every JOptionPane code; it comes back only from a button model with value 3,
	 * because convertOptionResultToConfirmationResult passes unknown Integers through unchanged.
	 */
	public static final int YES_TO_ALL = 3;

	public static final OptionPaneButtonModel OK_OPTION = new OptionPaneButtonModel("Ok",
			JOptionPane.OK_OPTION);
	public static final OptionPaneButtonModel CANCEL_OPTION = new OptionPaneButtonModel("Cancel",
			JOptionPane.CANCEL_OPTION);
	public static final OptionPaneButtonModel YES_OPTION = new OptionPaneButtonModel("Yes", YES);
	public static final OptionPaneButtonModel NO_OPTION = new OptionPaneButtonModel("No", NO);

	public static OptionPaneButtonModel[] OK_CANCEL_OPTIONS;

	public static OptionPaneButtonModel[] YES_NO_OPTIONS;
	public static OptionPaneButtonModel[] YES_NO_CANCEL_OPTIONS;

	/**
	 * One-shot settings for the checkbox in the next showConfirmDialog call. A null label falls
	 * back to "Yes to all", and that call resets both fields once the dialog is built.
	 */
	public static String yesToAllOptionMsg = null;
	public static boolean selectYesToAllOption = false;

	static {
		// Button order depends on the platform: on Mac OS X the affirmative button comes first,
		// and elsewhere it comes last, with Cancel first.
		if (Utilities.isMacOSX()) {
			OK_CANCEL_OPTIONS = new OptionPaneButtonModel[] { OK_OPTION, CANCEL_OPTION };

			YES_NO_OPTIONS = new OptionPaneButtonModel[] { YES_OPTION, NO_OPTION };
			YES_NO_CANCEL_OPTIONS = new OptionPaneButtonModel[] { YES_OPTION, NO_OPTION, CANCEL_OPTION };
		} else {
			OK_CANCEL_OPTIONS = new OptionPaneButtonModel[] { CANCEL_OPTION, OK_OPTION };

			YES_NO_OPTIONS = new OptionPaneButtonModel[] { NO_OPTION, YES_OPTION };
			YES_NO_CANCEL_OPTIONS = new OptionPaneButtonModel[] { CANCEL_OPTION, NO_OPTION, YES_OPTION };
		}
	}

	/**
	 * Adds the key to the per-user list of suppressed dialogs and writes the list back. A key that
	 * is already present leaves the stored list untouched, so the list holds no duplicates.
	 */
	public static void disableConfimation(String key) {
		PropertyList pList = PropertyList.forUser();
		List list = pList.get("com.caltavel.dialogs.suppressed", new ArrayList());
		if (!list.contains(key)) {
			list.add(key);
			pList.put("com.caltavel.dialogs.suppressed", list);
		}
	}

	/**
	 * Returns false once disableConfimation has stored the key. A missing list counts as empty, so
	 * every key starts out enabled.
	 */
	public static boolean isConfirmationEnabled(String key) {
		PropertyList pList = PropertyList.forUser();
		List list = pList.get("com.caltavel.dialogs.suppressed", new ArrayList());
		return !list.contains(key);
	}

	/**
	 * Owner of the next confirm dialog only. showConfirmDialog sets it back to null after each
	 * dialog, so a caller must set it again before every call.
	 */
	private static Component parentComponent;
	/**
	 * Checkbox state from the last confirm dialog; it is reset to false when the next one starts.
	 */
	private static boolean isYesToAll = false;

	public static void setParentComponent(Component parent) {
		parentComponent = parent;
	}

	public static int confirmDelete(String msg) {
		return confirmDelete(msg, false);
	}

	/**
	 * With the select-all option, the dialog gains a Cancel button and the checkbox, and Cancel
	 * becomes the default button. Without it, Yes is the default. No gets the focus in both cases.
	 */
	public static int confirmDelete(String msg, boolean showSelectAllOption) {
		return showConfirmDialog("Confirm Delete", msg,
				showSelectAllOption ? YES_NO_CANCEL_OPTIONS : YES_NO_OPTIONS,
				showSelectAllOption ? CANCEL_OPTION : YES_OPTION, NO_OPTION,
				showSelectAllOption);
	}

	public static int confirmRollback() {
		return showConfirmDialog("Confirm Rollback",
				("Are you sure you want to permanently rollback the current version to the previous version?"),
				YES_NO_OPTIONS, NO_OPTION, YES_OPTION, false);
	}

	public static int confirmSyncDraft(String msg) {
		return showConfirmDialog("Update Version", msg, YES_NO_OPTIONS, NO_OPTION, YES_OPTION, false);
	}

	public static int confirmInvite(String inviteesName) {
		return showConfirmDialog("Confirm Invitation", ("Do you want to invite \"" + inviteesName
				+ "\" to be a Caltavel buddy?  "), YES_NO_OPTIONS, CANCEL_OPTION, OK_OPTION, false);
	}

	public static int confirmAcceptingInvitation(String invitersName) {
		return showConfirmDialog("Confirm Acceptance",
				("Do you want to accept an invitation from \"" + invitersName + "\" to be a Caltavel buddy?  "),
				YES_NO_OPTIONS, NO_OPTION, YES_OPTION, false);
	}

	public static int confirmDecliningInvitation(String invitersName) {
		return showConfirmDialog("Confirm Rejection",
				("Do you want to reject an invitation from \"" + invitersName + "\" to be a Caltavel buddy?  "),
				YES_NO_OPTIONS, NO_OPTION, YES_OPTION, false);
	}

	/**
	 * Try Again carries 0 and Close carries 1, so the result is YES for Try Again and NO for
	 * Close. The default NO_OPTION matches Close and the focus YES_OPTION matches Try Again, both
	 * by value.
	 */
	public static int confirmNetworkFailedToStart() {
		return showConfirmDialog("Network Failed", ("Failed to connect to Caltavel network."),
				new OptionPaneButtonModel[] { new OptionPaneButtonModel("Try Again", 0),
						new OptionPaneButtonModel("Close", 1), }, NO_OPTION, YES_OPTION, false);
	}

	/**
	 * The defaults are passed as Integers, which OptionPaneButtonAction.equals matches by value: 1
	 * makes No the default button and 0 puts the focus on Yes. The true flag adds the checkbox,
	 * whose state is read back through isYesToAll.
	 */
	public static int confirmAddUserToConcept(String msg) {
		return showConfirmDialog("Add User", msg, new OptionPaneButtonModel[] { new OptionPaneButtonModel("Yes", 0),
				new OptionPaneButtonModel("No", 1), new OptionPaneButtonModel("Cancel", 2) }, new Integer(1),
				new Integer(0), true);
	}

	/**
	 * Start new conversation returns NO (1) and Add to current conversation returns YES (0). The
	 * default button is Start new conversation and the focus goes to Add to current conversation.
	 */
	public static int confirmAddUserToIMSession(String name) {
		return showConfirmDialog("Add Person", "Would you like to add " + name
				+ " to the current conversation or start a new conversation?", new OptionPaneButtonModel[] {
				new OptionPaneButtonModel("Start new conversation", 1),
				new OptionPaneButtonModel("Add to current conversation", 0), CANCEL_OPTION }, NO_OPTION, YES_OPTION,
				false);
	}

	public static int confirmNetworkIsNotRunning() {
		return showConfirmDialog("Network Not Running",
				"The network is not running and the message could not be sent.",
				new OptionPaneButtonModel[] { OK_OPTION }, OK_OPTION, OK_OPTION, false);
	}

	public static int confirmGenericMessage(String title, String msg) {
		return showConfirmDialog(title, msg, new OptionPaneButtonModel[] { OK_OPTION }, OK_OPTION, OK_OPTION, false);
	}

	public static int confirmMessage(String title, String msg) {
		return showConfirmDialog(title, msg, new OptionPaneButtonModel[] { OK_OPTION }, OK_OPTION, OK_OPTION, false);
	}

	/**
	 * A null default and a null focus match no button, so no initial value or focus is set
	 * explicitly.
	 */
	public static int confirmMessage(String title, String msg, OptionPaneButtonModel[] options) {
		return showConfirmDialog(title, msg, options, null, null, false);
	}

	public static int confirmMessage(String title, String msg, OptionPaneButtonModel[] options,
			OptionPaneButtonModel defaultButton, OptionPaneButtonModel focusedButton) {
		return showConfirmDialog(title, msg, options, defaultButton, focusedButton, false);
	}

	public static int confirmChangeUserPermissions() {
		return showConfirmDialog(
				"Change User Permissions",
				("If the item you have selected has other items associated with it, or contained within it, do you want to add this Buddy to all of them?"),
				YES_NO_CANCEL_OPTIONS, NO_OPTION, YES_OPTION, false);
	}

	public static int confirmShare() {
		return confirmShare("Include any private items?");
	}

	/**
	 * A null text skips the dialog and returns 0, which is the same code as YES.
	 */
	public static int confirmShare(String text) {
		if (text != null) {
			return showConfirmDialog("Share", text, YES_NO_OPTIONS, NO_OPTION, YES_OPTION, false);
		} else {
			return 0;
		}
	}

	/**
	 * The label is set just before the call because showConfirmDialog clears it. Whether the box
	 * was ticked is read afterwards with isYesToAll.
	 */
	public static int confirmMessageWithDisableOption(String title, String msg) {
		yesToAllOptionMsg = "Don't show again";
		selectYesToAllOption = false;
		return showConfirmDialog(title, msg, new OptionPaneButtonModel[] { OK_OPTION }, OK_OPTION, OK_OPTION, true);
	}

	public static int confirmMessageWithDisableOption(String title, String msg, OptionPaneButtonModel[] options,
			OptionPaneButtonModel defaultButton, OptionPaneButtonModel focusedButton) {
		yesToAllOptionMsg = "Don't show again";
		selectYesToAllOption = false;
		return showConfirmDialog(title, msg, options, defaultButton, focusedButton, true);
	}

	public static boolean isYesToAll() {
		return isYesToAll;
	}

	/**
	 * A null value maps to CANCELLED and each known Integer maps to its code; 0 takes the YES
	 * branch, which equals OK anyway. Any other Integer, such as 3, passes through unchanged.
	 * CLOSED (-1) and any value that is not an Integer stay CLOSED, because newResult starts
	 * there.
	 */
	protected static int convertOptionResultToConfirmationResult(Object value) {
		int newResult = CLOSED;
		if (value == null) {
			newResult = CANCELLED;
		} else if (value instanceof Integer) {
			int result = ((Integer) value).intValue();
			if (result == JOptionPane.CLOSED_OPTION) {
				result = CLOSED;
			} else if (result == JOptionPane.YES_OPTION) {
				newResult = YES;
			} else if (result == JOptionPane.NO_OPTION) {
				newResult = NO;
			} else if (result == JOptionPane.CANCEL_OPTION) {
				newResult = CANCELLED;
			} else if (result == JOptionPane.OK_OPTION) {
				newResult = OK;
			} else {
				newResult = result;
			}
		}
		return newResult;
	}

	protected static int showConfirmDialog(String title, String msg, OptionPaneButtonModel[] models,
			Object defaultModel, Object defaultFocus, boolean includeSelectAllButton) {
		// A new pane is built for every call. The pane is held at 450 by 135 for its minimum and
		// preferred size, and can grow up to the screen size.
		JOptionPane optionPane = new JOptionPane();
		optionPane.setIcon(Resources.getInstance().getIconResource("caltavel.gif"));
		optionPane.setMinimumSize(DEFAULT_MINIMUM_SIZE);
		optionPane.setMaximumSize(DEFAULT_MAXIMUM_SIZE);
		optionPane.setPreferredSize(DEFAULT_MINIMUM_SIZE);

		JTextArea label = new JTextArea();
		label.setUI(new KBasicTextAreaUI());
		label.setOpaque(false);
		label.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
		String text = msg;
		label.setText(text);
	
		label.setFont(new Font(label.getFont().getName(), label.getFont().getStyle(), 12));
		Object[] msgObjs = { text };
		// The input value starts as Boolean false, so the Boolean cast after the dialog holds even
		// when no checkbox is added.
		isYesToAll = false;
		optionPane.setInputValue(new Boolean(isYesToAll));
		// Long messages are cut: a 300-character message is shown as its first 255 characters
		// followed by "...".
		if (text.length() > 255) {
			text = text.substring(0, 255) + "...";
		}
		optionPane.setMessage(text);

		Object[] options = null;
		// The extra slot at the end holds the checkbox panel.
		if (includeSelectAllButton) {
			options = new Object[models.length + 1];
		} else {
			options = new Object[models.length];
		}

		int buttonsTotalWidth = 0;

		for (int i = 0; i < models.length; i++) {
			JButton button = createOptionPaneButton(models[i], optionPane);

			// The button widths are summed here to size the strut beside the checkbox.
			buttonsTotalWidth += (int) button.getPreferredSize().getWidth();

			options[i] = button;
		}

		if (includeSelectAllButton) {
			JCheckBox checkBox = createCheckBox(optionPane, ((yesToAllOptionMsg == null) ? "Yes to all"
					: yesToAllOptionMsg));
			checkBox.setSelected(selectYesToAllOption);
			optionPane.setInputValue(new Boolean(checkBox.isSelected()));

			JPanel cbp = new JPanel();
			cbp.setLayout(new BoxLayout(cbp, BoxLayout.X_AXIS));
			cbp.add(checkBox);
			// Pushes the buttons right by the space left over. With two 80-pixel buttons and a
			// 120-pixel checkbox, the strut is 450 - 160 - 120 - 30 = 140 pixels.
			cbp.add(Box.createHorizontalStrut((int) DEFAULT_MINIMUM_SIZE.getWidth() - buttonsTotalWidth
					- (int) checkBox.getPreferredSize().getWidth() - 30));

			options[options.length - 1] = cbp;
		}

		// Cleared here so the label and the preset apply to this dialog only.
		yesToAllOptionMsg = null;
		selectYesToAllOption = false;

		optionPane.setOptions(options);

		// Marks as the initial value the button whose action equals defaultModel. Equality is by
		// value, so either a model or an Integer works, and a null default selects nothing.
		for (int i = 0; i < options.length; i++) {
			Object option = options[i];

			if (option instanceof AbstractButton) {
				AbstractButton button = (AbstractButton) option;

				Action action = button.getAction();

				if ((action != null) && (action.equals(defaultModel))) {
					optionPane.setInitialValue(button);
				}
			}
		}

		JDialog dialog = optionPane.createDialog(parentComponent, title);

		// Focus goes to the first button that matches defaultFocus by value. This loop runs after
		// createDialog, once the buttons are inside the dialog.
		for (int i = 0; i < options.length; i++) {
			Object option = options[i];

			if (option instanceof AbstractButton) {
				AbstractButton button = (AbstractButton) option;

				Action action = button.getAction();

				if ((action != null) && (action.equals(defaultFocus))) {
					button.grabFocus();
					break;
				}
			}
		}

		// Blocks until the modal dialog closes. The pane's value then holds the Integer written by
		// the action of the button that was pressed.
		dialog.show();

		Object value = optionPane.getValue();
		int result = convertOptionResultToConfirmationResult(value);

		// This step can only turn the flag on; it was reset at the start of this call.
		if (((Boolean) optionPane.getInputValue()).booleanValue()) {
			isYesToAll = true;
		}
		parentComponent = null;
		return result;
	}

	/**
	 * Returns the typed text unchanged, or null when the user cancels, closes the dialog, or
	 * enters only whitespace.
	 */
	public static String showInputDialog(String message, String title, String defaultValue) {
		final JOptionPane optionPane = new JOptionPane();

		optionPane.setIcon(Resources.getInstance().getIconResource("caltavel.gif"));

		optionPane.setMessage(message);
		optionPane.setWantsInput(true);
		optionPane.setInitialSelectionValue(defaultValue);

		optionPane.setOptionType(JOptionPane.OK_CANCEL_OPTION);

		JDialog dialog = optionPane.createDialog(null, title);
		dialog.setModal(true);
		dialog.show();
		// closing the dialog leaves no Integer value
		Object selected = optionPane.getValue();
		int result = (selected instanceof Integer) ? ((Integer) selected).intValue() : JOptionPane.CLOSED_OPTION;
		if (result == JOptionPane.OK_OPTION) {
			String value = (String) optionPane.getInputValue();
			if ((value != null) && (value.trim().length() > 0)) {
				return value;
			}
		}
		return null;
	}

	/**
	 * Uses OK and Cancel as the button labels.
	 */
	public static String showTextAreaInputDialog(String message, String title, String defaultValue) {
		return showTextAreaInputDialog(message, title, defaultValue, new String[] { "OK", "Cancel" });
	}

	/**
	 * Display a dialog with a text input box.
	 * 
	 * @param message
	 *            a descriptive message to prompt the user for input
	 * @param title
	 *            title for the dialog
	 * @param defaultValue
	 *            default entry for the input area
	 * @return user's input, or <code>null</code> meaning canceled or invalid
	 *         input (e.g., cancel is pressed, or OK was pressed and the input
	 *         area had nothing but whitespace).
	 */
	public static String showTextAreaInputDialog(String message, String title, String defaultValue,
			String[] buttonsLbls) {
		final JPanel pane = new JPanel(new BorderLayout());

		JTextArea textArea = new JTextArea();
		JScrollPane scrollPane = new JScrollPane(textArea, JScrollPane.VERTICAL_SCROLLBAR_ALWAYS,
				JScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS);
		scrollPane.setPreferredSize(new Dimension(350, 150));
		textArea.setText(defaultValue);

		JLabel label = new JLabel(message);
		label.setBorder(BorderFactory.createEmptyBorder(5, 0, 10, 0));
		pane.add(label, BorderLayout.NORTH);
		pane.add(scrollPane, BorderLayout.CENTER);
		textArea.selectAll();

		int result = JOptionPane.showOptionDialog(null, pane, title, JOptionPane.DEFAULT_OPTION,
				JOptionPane.INFORMATION_MESSAGE, Resources.getInstance().getIconResource("caltavel.gif"), buttonsLbls,
				textArea);
		// Index 0 is the first entry in buttonsLbls, which is OK by default. Closing the window
		// returns -1 and so gives null. A non-blank text is returned untrimmed.
		if (result == 0) {
			String value = textArea.getText();
			if ((value != null) && (value.trim().length() > 0)) {
				return value;
			}
		}

		return null;
	}

	/**
	 * Display a dialog asking for the name and an optional description of a
	 * new project.
	 * 
	 * @param defaultProjectTitle
	 *            initial entry for the project name
	 * @return the name and the description, or <code>null</code> when
	 *         cancelled or the name had nothing but whitespace.
	 */
	public static String[] showNewProjectConfimation(String defaultProjectTitle) {
		final JPanel pane = new JPanel(new VerticalFlowLayout());

		final JPanel descriptionPane = new JPanel(new BorderLayout());

		JTextArea textArea = new JTextArea();
		JScrollPane scrollPane = new JScrollPane(textArea, JScrollPane.VERTICAL_SCROLLBAR_ALWAYS,
				JScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS);
		scrollPane.setPreferredSize(new Dimension(350, 150));

		JLabel lbl0 = new JLabel("Enter description of project (optional)");
		lbl0.setBorder(BorderFactory.createEmptyBorder(0, 0, 3, 0));

		descriptionPane.add(lbl0, BorderLayout.NORTH);
		descriptionPane.add(scrollPane, BorderLayout.CENTER);
		textArea.selectAll();

		JPanel titlePane = new JPanel(new BorderLayout());
		JTextField textField = new JTextField();
		textField.setText(defaultProjectTitle);

		JPanel labelPane = new JPanel(new VerticalFlowLayout());

		JLabel lbl1 = new JLabel("This wizard can help you add a project to this Collection.");
		lbl1.setBorder(BorderFactory.createEmptyBorder(0, 0, 10, 0));
		labelPane.add(lbl1);

		JLabel lbl2 = new JLabel("Enter name of project:");
		lbl2.setBorder(BorderFactory.createEmptyBorder(0, 0, 3, 0));
		labelPane.add(lbl2);
		titlePane.add(labelPane, BorderLayout.NORTH);
		titlePane.add(textField, BorderLayout.CENTER);
		titlePane.setBorder(BorderFactory.createEmptyBorder(0, 0, 10, 0));

		pane.add(titlePane);
		pane.add(descriptionPane);

		int result = JOptionPane.showOptionDialog(null, pane, "New Project", JOptionPane.DEFAULT_OPTION,
				JOptionPane.INFORMATION_MESSAGE, Resources.getInstance().getIconResource("caltavel.gif"), new Object[] {
						"OK", "Cancel" }, textArea);
		// The name must contain more than whitespace. The description may be empty and is returned
		// as typed.
		if (result == 0) {
			String value = textField.getText();
			if ((value != null) && (value.trim().length() > 0)) {
				return new String[] { value, textArea.getText() };
			}
		}

		return null;
	}

	/**
	 * Each toggle copies the box state into the pane's input value, which showConfirmDialog reads
	 * after the dialog closes.
	 */
	protected static JCheckBox createCheckBox(final JOptionPane optionPane, String label) {
		JCheckBox checkBox = new JCheckBox(label);
		checkBox.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				optionPane.setInputValue(new Boolean(((JCheckBox) e.getSource()).isSelected()));
			}
		});
		return checkBox;
	}

	/**
	 * The font is set to 12 point before the width check, so the check measures the final text. A
	 * button narrower than 80 pixels, such as Ok, is widened to 80, while Start new conversation
	 * keeps its own width.
	 */
	protected static JButton createOptionPaneButton(OptionPaneButtonModel model, JOptionPane optionPane) {
		JButton button = new JButton(new OptionPaneButtonAction(model, optionPane));
		button.setToolTipText(model.getToolTip());
		button.setFont(new Font(button.getFont().getName(), button.getFont().getStyle(), 12));

		if (button.getPreferredSize().width < DEFAULT_BUTTON_WIDTH) {
			button.setPreferredSize(new Dimension(DEFAULT_BUTTON_WIDTH, button.getPreferredSize().height));
		}

		return button;
	}

	/**
	 * Button action that stores its int as the pane's value. Setting the value closes a dialog
	 * made by createDialog, and the value becomes the dialog's result.
	 */
	protected static class OptionPaneButtonAction extends AbstractAction {
		private int value;
		private JOptionPane optionPane;

		public OptionPaneButtonAction(OptionPaneButtonModel model, JOptionPane optionPane) {
			this(model.getLabel(), model.getValue(), optionPane);
		}

		public OptionPaneButtonAction(String label, int value, JOptionPane optionPane) {
			super(label);
			this.value = value;
			this.optionPane = optionPane;
		}

		public void actionPerformed(ActionEvent e) {
			optionPane.setValue(new Integer(value));
		}

		/**
		 * Lets showConfirmDialog find a button from either a model or an Integer by comparing
		 * values only. Two models with the same value, such as OK and YES, therefore match the
		 * same buttons.
		 */
		public boolean equals(Object obj) {
			if (obj == this) {
				return true;
			}

			if (obj instanceof OptionPaneButtonModel) {
				OptionPaneButtonModel model = (OptionPaneButtonModel) obj;
				return model.getValue() == value;
			}

			if (obj instanceof Integer) {
				int i = ((Integer) obj).intValue();
				return i == value;
			}

			return false;
		}
	}

	/**
	 * Holds the label, the result value and an optional tooltip for one dialog button; the tooltip
	 * stays null unless it is set.
	 */
	public static class OptionPaneButtonModel {
		private String label;
		private int value;
		private String toolTip;

		public OptionPaneButtonModel(String label, int value) {
			this.label = label;
			this.value = value;
		}

		public OptionPaneButtonModel(String label, int value, String toolTip) {
			this.label = label;
			this.value = value;
			this.toolTip = toolTip;
		}

		public String getLabel() {
			return label;
		}

		public int getValue() {
			return value;
		}

		public String getToolTip() {
			return toolTip;
		}

		public void setToolTip(String tip) {
			toolTip = tip;
		}
	}
}
