package com.fenvedex;

import java.awt.Toolkit;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Locale;

import javax.swing.JTextField;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

/**
 * Abstract super-class of a text CellEditor for numbers and other simple value types
 */
public abstract class NumberCellEditor extends CellEditor {

	NumberCellEditor() {

		super(new EditorField());
		EditorField field = (EditorField) editorComponent;
		field.owner = this;

		EditorDocument doc = (EditorDocument) field.getDocument();
		doc.textField = field;
		doc.owner = this;
	}

	/**
	 * Set the value that is to be displayed for editing
	 * according to edited value type
	 */
	public final void setValue(Object value) {

		final String text;
		if (value != null) // NO I18N!
			text = value.toString();
		else
			text = "0"; // NO I18N!

		try {
			if (text.length() > 0)
				checkFormat(text); // If invalid format, it throws NumberFormatException

			((EditorField) editorComponent).setText(text);
		} catch (IllegalArgumentException e) {
			((EditorField) editorComponent).setText("0"); // NO I18N!
		}
	}

	/**
	 * Returns the text as a edited primitive type.
	 * Returns null if the text cannot be parsed.
	 */
	public final Object getCellEditorValue() {
		try {
			return parse(((EditorField) editorComponent).getText());
		} catch (IllegalArgumentException e) {
			return null;
		}
	}

	abstract Object parse(String text);

	final private void checkFormat(String text) {
		try {
			parse(text); // If fails, it throws an exception
		} catch (NumberFormatException e) {

			// Accept intermediate user input (such as "-") by trying it with a trailing 0
			parse(text + "0"); // NO I18N!
		}
	}

	public boolean stopCellEditing() {
		if (getCellEditorValue() != null) {
			return super.stopCellEditing();
		} else { // Cancel editing if invalid
			Toolkit.getDefaultToolkit().beep();
			super.cancelCellEditing();
			return false; // Cancel, will restore previous value
		}
	}

	// ------------------- Inner Classes  ------------------
	final private static class EditorField extends JTextField {
		
		NumberCellEditor owner;
		private String hint = ""; // NO I18N!
		EditorField() {
			super(new EditorDocument(), "", 1);
		}
	}

	final private static class EditorDocument extends PlainDocument {

		JTextField textField;
		NumberCellEditor owner;

		// Checks if the new text is OK.
		// If user enter bad format, the field will contain the previous value
		public void insertString(int offs, String str, AttributeSet a) {

			if (textField != null) {
				try {
					String text = getText(0, getLength());
					int pos = (textField != null) ? textField.getCaretPosition() : 0;
					super.insertString(offs, str, a);
					restoreText(text, pos);
				} catch (BadLocationException e) {
					// No insertion has been done
				}
			}
		}

		// Checks if the new text is OK.
		// If user enter bad format, the field will contain the previous value
		public void remove(int offs, int len) {

			if (textField != null) {
				try {
					String text = getText(0, getLength());
					int pos = (textField != null) ? textField.getCaretPosition() : 0;
					super.remove(offs, len);
					restoreText(text, pos);
				} catch (BadLocationException e) {
					// No removal has been done
				}
			}
		}

		private void restoreText(String text, int position) throws BadLocationException {
			try { // Checks to see if edited text is format OK
				if (owner == null) // Do not allow text changes before init is complete
					return;
					
				String newText = getText(0, getLength());
				if (newText.length() > 0)
					owner.checkFormat(newText);
					
			} catch (IllegalArgumentException e) {
				// If invalid restore the old text
				super.remove(0, getLength());
				super.insertString(0, text, null);
				textField.setCaretPosition(position);
				Toolkit.getDefaultToolkit().beep(); // Warn about wrong format
			}
		}
	}

	// ------------------- Public Inner Classes  ------------------

	final public static class ByteEditor extends NumberCellEditor {
		Object parse(String text) {
			return new Byte(text);
		}
	}

	final public static class ShortEditor extends NumberCellEditor {
		Object parse(String text) {
			return new Short(text);
		}
	}

	final public static class IntegerEditor extends NumberCellEditor {
		Object parse(String text) {
			return new Integer(text);
		}
	}

	final public static class PositiveIntEditor extends NumberCellEditor {
		Object parse(String text) {
			if (text.startsWith("-")) // NO I18N!
				throw new NumberFormatException();
			int n = Integer.parseInt(text);
			if (n <= 0) // Negative, or zero
				throw new NumberFormatException();
			return new Integer(n);
		}
	}

	final public static class LongEditor extends NumberCellEditor {
		Object parse(String text) {
			return new Long(text);
		}
	}

	final public static class PositiveLongEditor extends NumberCellEditor {
		Object parse(String text) {
			if (text.startsWith("-")) // NO I18N!
				throw new NumberFormatException();
			long n = Long.parseLong(text);
			if (n <= 0) // Negative, or zero
				throw new NumberFormatException();
			return new Long(n);
		}
	}

	final public static class FloatEditor extends NumberCellEditor {
		Object parse(String text) {
			return new Float(text);
		}
	}

	final public static class DoubleEditor extends NumberCellEditor {
		Object parse(String text) {
			return new Double(text);
		}
	}

	final public static class NonNegativeIntEditor extends NumberCellEditor {
		Object parse(String text) {
			if (text.startsWith("-")) // NO I18N!
				throw new NumberFormatException();
			int n = Integer.parseInt(text);
			if (n < 0) // Negative
				throw new NumberFormatException();
			return new Integer(n);
		}
	}

	final public static class BoundedIntEditor extends NumberCellEditor {
		Object parse(String text) {
			int x = Integer.parseInt(text);
			if (x < 0 || x > 999999)
				throw new NumberFormatException();

			return new Integer(x);
		}
	}

	final public static class RangeIntEditor extends NumberCellEditor {

		int min, m_max;

		RangeIntEditor(int min, int max) {
			this.min = min;
			this.m_max = max;
		}

		Object parse(String text) {
			int x = Integer.parseInt(text);
			if (x < min || x > m_max)
				throw new NumberFormatException();

			return new Integer(x);
		}
	}

	final public static class CharEditor extends NumberCellEditor {
		Object parse(String text) {
			switch (text.length()) {
				case 1:
					return new Character(text.charAt(0));

				case 2: // Allow escaped single char
					if (text.charAt(0) == '\\')
						return new Character(text.charAt(1));
					else
						break; // Throw exception at the end

				case 3:
				case 4:
				case 5:
				case 6: // Allow \\u0000 hex char
					if (text.startsWith("\\u")) { // NO I18N!
						int code = Integer.parseInt(text.substring(2), 16);
						return new Character((char) code);
					}
			}

			throw new NumberFormatException();
		}
	}

	final public static class BigIntegerEditor extends NumberCellEditor {
		Object parse(String text) {
			return new BigInteger(text);
		}
	}

	final public static class BigDecimalEditor extends NumberCellEditor {
		Object parse(String text) {
			return new BigDecimal(text);
		}
	}

	final public static class LocaleEditor extends NumberCellEditor {
		
		Object parse(String text) {
			Locale result = LocaleSerializer.valueOf(text);

			if (result == null)
				throw new IllegalArgumentException();

			return result;
		}
	}
}
