/*
 * Cell editor that edits values in a new Swing JTextField.
 */
package com.fenvedex;

import javax.swing.JTextField;

public final class TextFieldEditor extends CellEditor {

    public TextFieldEditor() {

        super(new JTextField());
    }
}
