/*
 * Collects the text of a note in a modal dialog and hands it to an AddRemarkAction. showDialog
 * attaches the Add and Cancel buttons, wraps the panel in a dialog and blocks until one of them is
 * pressed. Add passes the text area's contents to the action, runs the action with the button's
 * event and closes the dialog; Cancel only closes it.
 */
package com.caltavel;

import com.caltavel.ui.actions.AddRemarkAction;
import com.caltavel.util.Utilities;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

public class AddRemarkView extends JPanel {
	private AddRemarkAction addRemarkAction;
	private JTextArea remarkTxtArea;
	private JButton addBtn;
	private JButton cancelBtn;

	public AddRemarkView(AddRemarkAction action) {
		addRemarkAction = action;
		setLayout(new BorderLayout());

		remarkTxtArea = new JTextArea();

		add(new JLabel("Note"), BorderLayout.NORTH);
		add(remarkTxtArea, BorderLayout.CENTER);

	}

	public void showDialog(Component parent, String title) {
		showDialog((Frame) SwingUtilities.windowForComponent(parent), title);
	}

	public void showDialog(Frame parent, String title) {
		final JDialog dialog = new JDialog(parent, title);
		// Must run before the listeners below, since createDialogButtonPane is what creates addBtn
		// and cancelBtn.
		add(createDialogButtonPane(), BorderLayout.SOUTH);

		dialog.getContentPane().add(this);
		((JComponent) dialog.getContentPane()).setBorder(BorderFactory
				.createEmptyBorder(15, 15, 15, 15));

		addBtn.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// The text is set before actionPerformed so that the action sees the current note.
				addRemarkAction.setText(remarkTxtArea.getText());
				addRemarkAction.actionPerformed(e);
				dialog.dispose();
			}
		});

		cancelBtn.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				dialog.dispose();
			}
		});

		// Enter presses Add, even though focus starts on Cancel.
		dialog.getRootPane().setDefaultButton(addBtn);
		dialog.setModal(true);
		dialog.setSize(new Dimension(450, 350));
		dialog.setLocationRelativeTo(null);
		cancelBtn.grabFocus();

		dialog.show();

	}

	protected JPanel createDialogButtonPane() {
		JPanel buttonPane = new JPanel();
		buttonPane.setBorder(BorderFactory.createEmptyBorder(10, 0, 0, 0));
		buttonPane.setLayout(new BoxLayout(buttonPane, BoxLayout.X_AXIS));
		buttonPane.add(Box.createHorizontalGlue());

		addBtn = new JButton("Add");
		cancelBtn = new JButton("Cancel");

		// Platform order is Add then Cancel elsewhere and Cancel then Add on Mac OS X, with both
		// pushed to the right by the glue.
		if (!Utilities.isMacOSX()) {
			buttonPane.add(addBtn);
			buttonPane.add(cancelBtn);
		} else {
			buttonPane.add(cancelBtn);
			buttonPane.add(addBtn);
		}

		return buttonPane;
	}

}
