package com.fenvedex;

import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.Toolkit;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Date;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

/**
 * The DateCellEditor provides default editing of Date values.
 *
 */

public final class DateCellEditor extends DialogCellEditor
{
	/**
	 * The panel keeps this editor to reach okButton.
	 */
	private DateEditorPanel panel = new DateEditorPanel(this);
	private Class valueClass;

	/**
	 * Constructs a new DateCellEditor.
	 *
	 */
	public DateCellEditor(Class valueClass)
	{
		super("Date Editing");
		this.valueClass = valueClass;
	}

	JComponent createEditorComponent()
	{
		return panel;
	}

	public void setValue(Object value)
	{
		// Value is always a Date:
		panel.setDate((Date)value);
	}

	public Object getCellEditorValue()
	{
		// The result is chosen by class name. A null or unlisted valueClass gives a plain Date.
		Date date = panel.getDate();
		if (valueClass == null) return date;
		String name = valueClass.getName();
		if (name.equals("java.util.Date")) return date;

		long time = date.getTime();
		if (name.equals("java.sql.Date")) return new java.sql.Date(time);
		if (name.equals("java.sql.Time")) return new Time(time);
		if (name.equals("java.sql.Timestamp")) return new Timestamp(time);

		return date;
	}

	static final class DateEditorPanel extends JPanel
	{
		private NumberField yearField, dayField, hourField, minuteField, secondField, millisField;
		private JComboBox monthBox;
		/**
		 * monthBox is left out because a combo selection is always valid.
		 */
		NumberField[] fields;
		final DateCellEditor editor;

		DateEditorPanel(DateCellEditor panel)
		{
			this.editor = panel;
			dayField = new NumberField(1, 31, 2);
			monthBox = new JComboBox(Util.getMonthNames());
			yearField = new NumberField(0, 9999, 4);
			hourField = new NumberField(0, 23, 2);
			minuteField = new NumberField(0, 59, 2);
			secondField = new NumberField(0, 59, 2);
			millisField = new NumberField(0, 999, 3);
			fields = new NumberField[] {
				dayField, yearField, hourField, minuteField, secondField, millisField
			};

			setBackground(Color.lightGray);
			setLayout(new GridLayout(2, 1));
			JPanel p = new JPanel();
			p.setLayout(new FlowLayout(FlowLayout.LEFT, 5, 7));
			p.add(new JLabel("Date:"));
			p.add(dayField);
			p.add(new JLabel("-"));
			p.add(monthBox);
			p.add(new JLabel("-"));
			p.add(yearField);
			add(p);

			p = new JPanel();
			p.setLayout(new FlowLayout(FlowLayout.LEFT, 5, 5));
			p.add(new JLabel("Time:"));
			p.add(hourField);
			p.add(new JLabel(":"));
			p.add(minuteField);
			p.add(new JLabel(":"));
			p.add(secondField);
			p.add(new JLabel(":"));
			p.add(millisField);
			add(p);

			KeyAdapter listener = new KeyAdapter() {
				public void keyReleased(KeyEvent kev)
				{
					// Check validity:
					boolean valid = true;
					for (int i = fields.length; i-- > 0;) {
						if (!fields[i].isValidNumber()) {
							valid = false;
							break;
						}
					}
					// OK stays enabled only while every number field validates.
					editor.okButton.setEnabled(valid);
				}
			};

			for (int i = fields.length; i-- > 0;) {
				fields[i].addKeyListener(listener);
			}

		}

		/**
		 * Sets the full date represented by this panel.
		 */
		void setDate(Date date)
		{
			Calendar calendar = Calendar.getInstance();
			calendar.setTime(date);
			dayField.setText(formatField(calendar, Calendar.DAY_OF_MONTH, false));
			// The Calendar.MONTH value, which is 0-based, is used directly as the combo index.
			monthBox.setSelectedIndex(calendar.get(Calendar.MONTH));
			yearField.setText(formatField(calendar, Calendar.YEAR, false));
			hourField.setText(formatField(calendar, Calendar.HOUR_OF_DAY, false));
			minuteField.setText(formatField(calendar, Calendar.MINUTE, true));
			secondField.setText(formatField(calendar, Calendar.SECOND, true));
			millisField.setText(formatField(calendar, Calendar.MILLISECOND, true));
		}

		/**
		* Returns the given calendar field formatted as string.
		* @param  calendar  the Calendar containing the field to format.
		* @param field  the Calendar field id.
		* @param zeros  whether to pad the value with zeros to two digits.
		*/
		private String formatField(Calendar calendar, int field, boolean zeros)
		{
			String text = Integer.toString(calendar.get(field));
			// Pads only up to two digits, so 7 milliseconds shows as "07". That still validates
			// for a 3-column field.
			if (zeros) while (text.length() < 2) {
				text = new StringBuffer().append("0").append(text).toString();
			}
			return text;
		}

		/**
		 * Returns the full date represented by the settings in this panel.
		 *
		 */
		Date getDate()
		{
			int year = parseField(yearField.getText());
			int month = monthBox.getSelectedIndex();
			int dayOfMonth = parseField(dayField.getText());
			int hour = parseField(hourField.getText());
			int minute = parseField(minuteField.getText());
			int second = parseField(secondField.getText());
			int millis = parseField(millisField.getText());

			Calendar calendar = Calendar.getInstance();
			// Every field is set, so nothing is left over from the current time. A parse failure
			// yields 0, which a lenient Calendar rolls into the previous unit.
			calendar.set(year, month, dayOfMonth, hour, minute, second);
			calendar.set(Calendar.MILLISECOND, millis);
			return calendar.getTime();
		}

		/**
		 * Parses the given numeric string and returns the integer value of it.
		 * This function is similar to Integer.parseInt, but returns 0 for invalid data,
		 * instead of raising an exception.
		 *
		 */
		private int parseField(String number)
		{
			try {
				return Integer.parseInt(number);
			}
			catch (NumberFormatException nfex)  {
				return 0;
			}
		}
	}

	/**
	 * Text field used for entering numbers.
	 *
	 */
	final static class NumberField extends JTextField
	{
		NumberField(int min, int max, int columns)
		{
			// The document is built before the field exists, so its owner is set afterwards.
			super(new BoundedDocument(min, max, columns), "", columns);
			BoundedDocument doc = (BoundedDocument)getDocument();
			doc.owner = this;
		}

		/**
		 * Returns true if the field contains valid number, or false otherwise.
		 *
		 */
		public boolean isValidNumber()
		{
			try {
				((BoundedDocument)getDocument()).validate(getText());
				return true;
			}
			catch (Exception ex) { return false; }
		}
	}

	/**
	 * Document implementation that only allows numerics within
	 * a specified range.
	 *
	 */
	private final static class BoundedDocument extends PlainDocument
	{
		private int minValue;
		private int m_max;
		private int m_columns;
		JTextField owner;

		BoundedDocument(int min, int max, int columns)
		{
			minValue = min;
			m_max = max;
			m_columns = columns;
		}

		public void insertString(int offs, String str, AttributeSet a)
		{
			// Insertions made before owner is set are ignored.
			if (owner == null) return;
			try {
				String oldValue = getText(0, getLength());
				int pos = owner != null ? owner.getCaretPosition() : 0;

				try {
					super.insertString(offs, str, a);
					String s = getText(0, getLength());
					// A lone "0" is accepted while typing, even below the minimum. isValidNumber
					// still rejects it.
					if (!s.equals("0")) validate(s);
				}
				catch (NumberFormatException nfex) {
					// Undo changes by replacing the whole content:
					remove(0, getLength());
					// Restores the old text and caret when the inserted text fails validation.
					super.insertString(0, oldValue, null);
					owner.setCaretPosition(pos);
					Toolkit.getDefaultToolkit().beep();
				}
			}
			catch (BadLocationException blex) {}
		}

		void validate(String number)
		{
			// Make sure:
			//  1. The lenth is 1..columns
			//  2. The numeric value is within the boundries
			int length = number.length();
			// Also rejects an empty field.
			if (length == 0 || length > m_columns) throw new NumberFormatException();
			// Non-numeric text makes parseInt throw NumberFormatException as well.
			int val = Integer.parseInt(number);
			if (val < minValue || val > m_max) throw new NumberFormatException();
		}
	}
}
