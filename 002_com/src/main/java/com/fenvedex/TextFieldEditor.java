package com.fenvedex;

import javax.swing.JTextField;

public final class TextFieldEditor extends CellEditorBase {

    /**
     * Cell editor backed by a plain JTextField.
     */
    public TextFieldEditor() {

        super(new JTextField());
    }
}
