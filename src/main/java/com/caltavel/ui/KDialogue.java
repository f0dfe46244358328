/*
 * A scrollable Swing panel that shows each DialogueModel row as a KTitledTextArea in a vertical
 * stack, with the title from column 0 and the text from column 1. Remarks made by addNewRemark go
 * to the top of the panel and stay in newlyCreatedRemarkList until saved. viewToModel and
 * modelToView shift indices by that list's size, so unsaved remarks must stay at the front of the
 * component order. The save and delete buttons write to the model, and DialogueListener applies
 * change and removal events to the matching component. After each change update() revalidates and
 * repaints.
 */
package com.caltavel.ui;

import com.caltavel.ui.event.DialogueModelAdapter;
import com.caltavel.ui.event.DialogueModelEvent;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.Scrollable;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

public class KDialogue extends JPanel implements Scrollable {

	private static final Dimension EMPTY_DIMENSION = new Dimension(0, 0);
	private static final Icon SAVE_ON = new ImageIcon(
			KDialogue.class.getClassLoader().getResource(
					"com/caltavel/ui/resources/images/saveon.png"));
	private static final Icon SAVE_PRESS = new ImageIcon(
			KDialogue.class.getClassLoader().getResource(
					"com/caltavel/ui/resources/images/savepress.png"));

	private static final Icon DELETE_ON = new ImageIcon(
			KDialogue.class.getClassLoader().getResource(
					"com/caltavel/ui/resources/images/deleteover.png"));
	private static final Icon DELETE_OVER = new ImageIcon(
			KDialogue.class.getClassLoader().getResource(
					"com/caltavel/ui/resources/images/deletepress.png"));
	private static final Icon DELETE_PRESS = new ImageIcon(
			KDialogue.class.getClassLoader().getResource(
					"com/caltavel/ui/resources/images/deletepress.png"));

	private DialogueModel model;
	/**
	 * Remarks that are not yet in the model. They occupy panel indices 0 to size-1.
	 */
	private List newlyCreatedRemarkList;
	private boolean validateParent = false;
	private DialogueListener dialogueListener = new DialogueListener();

	/**
	 * setModel ignores null, so the panel starts empty and has no model.
	 */
	public KDialogue() {
		this(null);
	}

	public KDialogue(DialogueModel model) {
		initComponents(model);
	}

	protected void initComponents(DialogueModel model) {
		this.setLayout(new VerticalFlowLayout());
		newlyCreatedRemarkList = new ArrayList();
		setModel(model);
	}

	/**
	 * A null model is ignored. The old listener is detached before the new one is added, so the
	 * old model's events stop reaching this view. Unsaved remarks are discarded along with all
	 * components.
	 */
	public void setModel(DialogueModel model) {
		if (model != null) {
			if (this.model != null)
				this.model.removeDialogueModelListener(dialogueListener);
			removeAll();
			newlyCreatedRemarkList.clear();
			this.model = model;
			model.addDialogueModelListener(dialogueListener);
			// Rows are appended from the first model row to the last.
			for (int i = 0; i < model.getRowCount(); i++) {
				add(createNewTitledTextArea(model.getValueAt(i, 0),
						model.getValueAt(i, 1), model.isEditable(i)));
			}
			update();
		}
	}
	
	/**
	 * Inserted at index 0 so that unsaved remarks come before the model rows, which the index
	 * mapping relies on.
	 */
	public void addNewRemark() {
		KTitledTextArea remark = createNewTitledTextArea("UNSAVED", "", true);
		newlyCreatedRemarkList.add(remark);
		add(remark, 0);
		remark.setFocusable(true);
		remark.grabFocus();
		update();
	}

	protected KTitledTextArea createNewTitledTextArea(String title,
			String text, boolean editable) {
		KTitledTextArea remark = new KTitledTextArea(title, text);
		if (!editable) {
			remark.setTextForeground(Color.GRAY);
		}
		// Must come before the right component is built, because that method reads isEditable to
		// choose which buttons to add.
		remark.setEditable(editable);
		remark.setDragEnabled(editable);
		remark.addRightComponent(createTitledTextAreaRightComponent(remark));
		return remark;
	}

	/**
	 * A null or read-only remark gets an empty panel the size of one button, so titles stay
	 * aligned. An editable remark gets a hidden save button and a delete button.
	 */
	protected JComponent createTitledTextAreaRightComponent(
			KTitledTextArea remark) {

		JPanel container = new JPanel();
		FlowLayout layout = (FlowLayout) container.getLayout();
		layout.setVgap(0);
		layout.setAlignment(FlowLayout.RIGHT);
		container.setOpaque(false);
		container.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));

		if ((remark == null) || !remark.isEditable()) {
			container.setPreferredSize(new Dimension(DELETE_ON.getIconWidth(),
					SAVE_ON.getIconHeight()));
		} else {

			JButton saveButton = createSaveButton();
			container.add(saveButton);
			createSaveButtonController(remark, saveButton);
			saveButton.setVisible(false);

			JButton delButton = createDeleteButton();
			delButton.setPreferredSize(new Dimension(DELETE_ON.getIconWidth(),
					SAVE_ON.getIconHeight()));
			container.add(delButton);
			delButton.addActionListener(createRemoveRemarkActionListener());
		}
		return container;
	}

	protected JButton createSaveButton() {

		JButton button = new JButton(SAVE_ON);
		button.setPressedIcon(SAVE_PRESS);
		button.setVerticalAlignment(SwingConstants.CENTER);
		button.setBorderPainted(false);
		button.setMargin(new Insets(0, 0, 0, 0));
		button.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
		button.setFocusable(false);
		button.setOpaque(false);
		button.setToolTipText("Save remark");

		return button;
	}

	protected JButton createDeleteButton() {

		JButton button = new JButton(DELETE_ON);
		button.setPressedIcon(DELETE_PRESS);
		button.setRolloverIcon(DELETE_OVER);
		button.setVerticalAlignment(SwingConstants.CENTER);
		button.setRolloverEnabled(true);
		button.setBorderPainted(false);
		button.setMargin(new Insets(0, 0, 0, 0));
		button.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
		button.setFocusable(false);
		button.setOpaque(false);
		button.setToolTipText("Remove remark");

		return button;
	}

	protected ActionListener createRemoveRemarkActionListener() {
		return new RemoveRemarkActionListener();
	}

	protected void createSaveButtonController(KTitledTextArea remark,
			JButton button) {
		new SaveButtonController(remark, button);
	}

	/**
	 * Finds the remark by converting the button's origin into panel coordinates and taking the
	 * direct child there. An unsaved remark is removed from the panel at once. For a saved remark
	 * only the model is changed, and the panel child goes when dialogueModelRemoved runs.
	 */
	class RemoveRemarkActionListener implements ActionListener {

		Point EMPTY_POINT = new Point(0, 0);

		public void actionPerformed(ActionEvent e) {
			System.out.println("REMOVE");
			Component c = (Component) (e.getSource());
			Point p = SwingUtilities.convertPoint(c, EMPTY_POINT,
					KDialogue.this);
			System.out.println("C POINT=" + p);
			c = getComponentAt(p);
			System.out.println("C=" + c);
			int row = componentIndex(c);
			System.out.println("C ROW=" + row);
			// remove returns true only when the remark was unsaved, which selects the branch.
			if (newlyCreatedRemarkList.remove(c)) {
				KDialogue.this.remove(row);
				update();
			} else {
				row = viewToModel(row);
				if (row > -1) {
					model.removeValue(row);
				}
			}
		}
	}

	/**
	 * Shows the save button while a remark's text differs from the text captured at the last
	 * reset, and writes that text to the model when the button is clicked.
	 */
	class SaveButtonController implements PropertyChangeListener,
			ActionListener {

		Point EMPTY_POINT = new Point(0, 0);

		private KTitledTextArea remark;
		private JButton button;

		private String oldText;

		public SaveButtonController(KTitledTextArea remark, JButton button) {
			this.remark = remark;
			this.button = button;
			reset();
			remark.addPropertyChangeListener(this);
			button.addActionListener(this);
		}

		public void propertyChange(PropertyChangeEvent e) {
			if (e.getPropertyName().equals("insertedText")
					|| e.getPropertyName().equals("removedText")) {
				// Editing the text back to its saved value hides the button again.
				if (!(e.getNewValue().equals(oldText))) {
					button.setVisible(true);
				} else {
					button.setVisible(false);
				}
			} else if (e.getPropertyName().equals("text")) {
				reset();
			}
		}

		/**
		 * An unsaved remark leaves the list and is added as model row 0. dialogueModelAdded does
		 * nothing, so the existing component serves as that row's view. A saved remark has column
		 * 1 overwritten at its mapped row.
		 */
		public void actionPerformed(ActionEvent e) {

			int row = componentIndex(remark);

			if (newlyCreatedRemarkList.contains(remark)) {
				newlyCreatedRemarkList.remove(remark);
				model.addValue(0, new String[] { remark.getTitle(),
						remark.getText() });
			} else {
				row = viewToModel(row);
				if (row > -1) {
					model.setValueAt(remark.getText(), row, 1);
				}
			}
			reset();
		}

		protected void reset() {
			oldText = remark.getText();
			button.setVisible(false);
		}

		public JButton getButton() {
			return button;
		}
	}

	/**
	 * Searches from the last child to the first, compares with equals, and returns -1 when c is
	 * not a child.
	 */
	private int componentIndex(Component c) {
		int size = getComponentCount();
		for (int i = size - 1; i >= 0; i--) {
			if (getComponent(i).equals(c)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Example: with 2 unsaved remarks, panel index 3 maps to model row 1. modelToView does the
	 * reverse, so row 1 maps to index 3.
	 */
	private int viewToModel(int row) {
		int newSize = newlyCreatedRemarkList.size();
		if (newSize == 0) {
			return row;
		} else {
			return row - newlyCreatedRemarkList.size();
		}
	}

	private int modelToView(int row) {
		int newSize = newlyCreatedRemarkList.size();
		if (newSize == 0) {
			return row;
		} else {
			return row + newlyCreatedRemarkList.size();
		}
	}

	/**
	 * A 0x0 preference leaves the viewport size to the enclosing layout.
	 */
	public Dimension getPreferredScrollableViewportSize() {
		return EMPTY_DIMENSION;
	}

	public int getScrollableBlockIncrement(Rectangle visibleRect,
			int orientation, int direction) {
		return 12;
	}

	/**
	 * Only an empty panel stretches to the viewport height. With content, the panel keeps its own
	 * height and scrolls vertically.
	 */
	public boolean getScrollableTracksViewportHeight() {
		return getComponentCount() == 0;
	}

	/**
	 * The width always follows the viewport, so the panel never scrolls horizontally.
	 */
	public boolean getScrollableTracksViewportWidth() {
		return true;
	}

	public int getScrollableUnitIncrement(Rectangle visibleRect,
			int orientation, int direction) {
		return 12;
	}

	/**
	 * Validates the parent instead of this panel when validateParent is set.
	 */
	private void update() {
		if (validateParent) {
			getParent().validate();
		} else {
			validate();
		}
		repaint();
	}

	/**
	 * Field 0 updates the title and field 1 updates the text. Other fields change nothing but
	 * still trigger update.
	 */
	class DialogueListener extends DialogueModelAdapter {

		public void dialogueModelChanged(DialogueModelEvent e) {
			int row = e.getRow();
			int fld = e.getField();
			if (row < getComponentCount()) {
				// Model rows sit after the unsaved remarks, so the row is shifted before lookup.
				Component c = getComponent(modelToView(row));
				if (c instanceof KTitledTextArea) {
					KTitledTextArea titledTextArea = (KTitledTextArea) c;
					if (fld == 0) {
						titledTextArea
								.setTitle(model.getValueAt(row, 0));
					} else if (fld == 1) {
						titledTextArea
								.setText(model.getValueAt(row, 1));
					}
				}
			}
			update();
		}

		public void dialogueModelAdded(DialogueModelEvent e) {
		}

		public void dialogueModelRemoved(DialogueModelEvent e) {
			int row = e.getRow();
			// Negative rows are ignored.
			if (row < getComponentCount() && row > -1) {
				KDialogue.this.remove(modelToView(row));
				update();
			}
		}
	}

}
