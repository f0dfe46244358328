/*
 * Cell editor that edits its value in a modal dialog placed next to its text field. Focusing the
 * field or selecting the cell calls showDialog. showDialog builds the dialog around the subclass's
 * createEditorComponent, loads the current value through setValue, and keeps the dialog inside the
 * application frame. Disposing the dialog through OK, Cancel, Escape or closing the window
 * triggers windowClosed. windowClosed cancels editing and clears the dialog field so that a later
 * showDialog builds a new dialog. OK also queues stopCellEditing on the event thread.
 */
package com.fenvedex;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.IllegalComponentStateException;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.EventObject;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.BevelBorder;

abstract class DialogCellEditor extends CellEditor
{
	JButton okButton = new JButton("OK");
	/**
	 * Field initializers run after super(...), so editorComponent already holds the JTextField
	 * passed to the superclass when this cast runs.
	 */
	JTextField textField = (JTextField) editorComponent;
	/**
	 * Non-null only while a dialog exists, and showDialog uses it as the guard against opening a
	 * second one.
	 */
	private JDialog dialog;
	private String title;
	private Object value;

	DialogCellEditor(String title)
	{
		super(new JTextField());

		textField.setBorder(UIManager.getBorder("Tree.editorBorder"));
		textField.addFocusListener(new FocusAdapter()
		{
			public void focusGained(FocusEvent e) {
				try {
					showDialog();
				}
				catch (IllegalComponentStateException ex) {
					// thrown if the text-field is not showing on the screen; the unshown dialog is
					// disposed, so windowClosed clears it for the next showDialog
					dialog.dispose();
				}
			}
		});

		this.title = title;
	}

	/**
	 * Opens the editing dialog when the cell is selected.
	 */
	public boolean shouldSelectCell(EventObject event)
	{
		showDialog();
		return true;
	}

	public void showDialog()
	{
		// Focus and cell selection can both call this while a dialog is open, so repeat calls
		// return here.
		if (dialog != null)
		{
			return;
		}

		// The dialog is modal, so show() at the end blocks until the dialog is disposed.
		dialog = new JDialog(ExplorerWindow.getFrame(), title, true);
		dialog.getContentPane().setLayout(new BorderLayout());
		dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		dialog.addWindowListener(new DialogWindowListener(this));

		JPanel outerPanel = new JPanel();
		outerPanel.setLayout(new BorderLayout());
		// Escape acts like Cancel while any component inside the panel has focus.
		outerPanel.registerKeyboardAction(
			new CancelListener(),
			KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
			JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);

		outerPanel.setLayout(new BorderLayout());
		dialog.getContentPane().add(outerPanel);

		JComponent component = createEditorComponent();

		outerPanel.add(component, BorderLayout.CENTER);
		// A 10-pixel matte border in the dialog's background colour keeps the lowered bevel away
		// from the dialog edges.
		component.setBorder(
			BorderFactory.createCompoundBorder(
				BorderFactory.createMatteBorder(10, 10, 10, 10, dialog.getBackground()),
				BorderFactory.createBevelBorder(
					BevelBorder.LOWERED, Color.white, Color.lightGray, Color.black, Color.gray)));

		outerPanel.setBackground(component.getBackground());

		JPanel eastPanel = new JPanel();
		outerPanel.add(eastPanel, BorderLayout.EAST);
		eastPanel.setLayout(new StackLayout(5));

		eastPanel.add(okButton);
		okButton.addActionListener(new OkListener());

		JButton cancelButton = new JButton("Cancel");
		eastPanel.add(cancelButton);
		cancelButton.addActionListener(new CancelListener());

		eastPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

		// The current field value is loaded into the editor component before pack() sizes the
		// dialog.
		if (fieldInfo != null)
		{
			setValue(fieldInfo.getValue2());
		}

		dialog.pack();
		Dimension dialogSize = dialog.getSize();

		// Throws IllegalComponentStateException when the text field is not on screen, which the
		// focus handler catches.
		Point locationInTree = textField.getLocationOnScreen();
		Dimension treeSize = textField.getSize();

		int x = locationInTree.x;
		// By default the dialog is left-aligned with the field and placed 2 pixels below it.
		int y = locationInTree.y + treeSize.height + 2;

		// Try to keep fully within the application window
		if (ExplorerWindow.instance != null)
		{
			Frame frame = ExplorerWindow.getFrame();

			Point framePos = frame.getLocationOnScreen();
			Dimension frameSize = frame.getSize();

			// For example, with the field at y=700 and height 20, a dialog of height 200 and the
			// frame bottom at 800: 722+200 exceeds 800, so the dialog flips above to
			// y=700-200-2=498, clamped at 0.
			if (y + dialogSize.height > framePos.y + frameSize.height)
			{
				y = locationInTree.y - dialogSize.height - 2;
				if (y < 0)
				{
					y = 0;
				}
			}

			// If the dialog would pass the frame's right edge, it is right-aligned with the field
			// instead, clamped at 0.
			if (x + dialogSize.width > framePos.x + frameSize.width)
			{
				x = locationInTree.x + treeSize.width - dialogSize.width;
				if (x < 0)
				{
					x = 0;
				}
			}
		}

		dialog.setBounds(x, y, dialogSize.width, dialogSize.height);
		dialog.show();
	}

	abstract JComponent createEditorComponent();

	public void forwardKeyToEditor(KeyEvent e, Component component)
	{
	}

	public abstract void setValue(Object value);

	/*-------------------------------------------------------------------*/

	class OkListener implements ActionListener
	{
		public void actionPerformed(ActionEvent e)
		{
			// stopCellEditing is queued to run later on the event thread and is not called here
			// directly.
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					stopCellEditing();
				}
			});

			dialog.dispose();
		}
	}

	class CancelListener implements ActionListener
	{
		public void actionPerformed(ActionEvent e)
		{
			dialog.dispose();
		}
	}

	/*-------------------------------------------------------------------*/

	static class DialogWindowListener extends WindowAdapter
	{
		private final DialogCellEditor cellEditor;

		DialogWindowListener(DialogCellEditor cellEditor)
		{
			this.cellEditor = cellEditor;
		}

		/**
		 * Runs for every disposal, OK included. Clearing dialog lets the next showDialog build a
		 * new one.
		 */
		public void windowClosed(WindowEvent e)
		{
			cellEditor.cancelCellEditing();
			cellEditor.dialog = null;
		}
	}
}
