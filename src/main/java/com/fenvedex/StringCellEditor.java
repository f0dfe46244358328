/*
 * Dialog cell editor for String values: a wrapping text area holds the full text, while the cell's
 * text field shows only its first line.
 */
package com.fenvedex;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.border.Border;

public final class StringCellEditor extends DialogCellEditor
{
	private JTextArea textArea;

	public StringCellEditor()
	{
		super("String Editing");
		textArea				= new JTextArea(10, 40);

		textArea.setLineWrap(true);

		Border border			= BorderFactory.createEmptyBorder(0, 4, 0, 4);
		textArea.setBorder(border);
	}

	@Override
	JComponent createEditorComponent()
	{
		// The text area takes the font of the cell's editor component, and it sits in a scroll
		// pane so long text stays reachable.
		textArea.setFont(editorComponent.getFont());
        return new JScrollPane(textArea);
	}

	@Override
	public void setValue(Object valueObj)
	{
		if (textArea != null)
		{	String text		= (valueObj == null ? "" : (String)valueObj);

			textArea.setText(text);

			int pos			= text.indexOf('\n');

			// Multi-line text shows its first line plus ..., so a\nb shows a.... Single-line text
			// leaves the text field as set elsewhere.
			if (pos >= 0)
				textField.setText(text.substring(0, pos) + "...");
		}
	}

	@Override
	public Object getCellEditorValue()
	{
		return textArea.getText();
	}
}
