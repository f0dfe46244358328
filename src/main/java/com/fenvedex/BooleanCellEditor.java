/*
 * Edits a boolean cell in a one-column text field whose document ignores deletions and turns any
 * text starting with t or f into the whole word "true" or "false", selected; other input is
 * dropped.
 */
package com.fenvedex;

import javax.swing.JTextField;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

public final class BooleanCellEditor extends CellEditor {

	public BooleanCellEditor() {

		super(new JTextField(new BooleanDocument(), "", 1));

		JTextField editorComponent = (JTextField)this.editorComponent;
		BooleanDocument document = (BooleanDocument)editorComponent.getDocument();
		// The field cannot be passed when the document is built, since the field is created from
		// it; the document needs it to select the new word.
		document.editor = editorComponent;
	}

	/**
	 * "t" or "f" passes through BooleanDocument.insertString, which stores "true" or "false"; any
	 * value whose text is not exactly "true" becomes false.
	 */
	public void setCellValue(Object value) {
		((JTextField)editorComponent).setText((value.toString().equals("true") ? "t" : "f"));
	}

	public Object getCellEditorValue() {
		return (((JTextField)editorComponent).getText().equals("true") ? Boolean.TRUE : Boolean.FALSE);
	}

	private static final class BooleanDocument extends PlainDocument {

		JTextField editor;

		/**
		 * Ignoring deletions keeps the field from being emptied by backspace.
		 */
		public void remove(int offs, int len) {
		}

		public void insertString(int offs, String str, AttributeSet attr) {

			if ((str == null) || (str.length() < 1)) {
				return;
			}

			char c = str.charAt(0);
			if ((c == 'T') || (c == 't')) {
				setBooleanText("true");
			}
			else if ((c == 'F') || (c == 'f')) {
				setBooleanText("false");
			}
		}

		private void setBooleanText(String text) {
			try {
				// Calls go to super so the overridden remove and insertString do not block or
				// reroute them.
				super.remove(0, getLength());
				super.insertString(0, text, null);
				if (editor != null) {
					editor.selectAll();
				}
			}
			catch (BadLocationException e) {
			}
		}
	}
}
