package com.caltavel.ui.swing;

import javax.swing.ComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.JTextComponent;
import javax.swing.text.PlainDocument;

/**
 * Completes what is typed into an editable combo box with the first entry of its model that
 * starts with it (case ignored): the entry is written into the editor and the part that was not
 * typed is selected, so typing on replaces it.
 */
public class AutomaticCompletion extends PlainDocument {

    private JComboBox comboBox;
    private JTextComponent editor;
    /** True while the document is changed by the completion itself. */
    private boolean completing;

    /**
     * Must be called before typing can complete anything. While comboBox is null, insertString
     * only inserts. Installs this document in the editor, replacing the editor's old one.
     */
    public void setComboBox(JComboBox comboBox) {
        this.comboBox = comboBox;
        editor = (JTextComponent) comboBox.getEditor().getEditorComponent();
        editor.setDocument(this);
    }

    public void insertString(int offs, String str, AttributeSet a) throws BadLocationException {
        // The combo box writes the selected entry into the editor while completing: that is
        // already in the document.
        if (completing) {
            return;
        }
        super.insertString(offs, str, a);
        if (comboBox == null) {
            return;
        }
        String typed = getText(0, getLength());
        Object match = lookupItem(typed);
        if (match == null) {
            return;
        }
        // The super calls skip the overrides. The flag is for edits the combo box makes to the
        // editor while setSelectedItem runs.
        completing = true;
        try {
            String text = match.toString();
            super.remove(0, getLength());
            super.insertString(0, text, a);
            comboBox.getModel().setSelectedItem(match);
            // The caret goes to the end, then the selection reaches back to just after the typed
            // text. Typing "b" after "a" with match "abc" gives offs 1, selecting from 2 to 3, so
            // "c" is selected.
            editor.setCaretPosition(getLength());
            editor.moveCaretPosition(offs + str.length());
        } finally {
            completing = false;
        }
    }

    public void remove(int offs, int len) throws BadLocationException {
        if (completing) {
            return;
        }
        super.remove(offs, len);
    }

    /**
     * The first entry of the model whose text starts with the typed text, case ignored; null for
     * no entry or empty text.
     */
    public Object lookupItem(String typed) {
        if (typed == null || typed.length() == 0) {
            return null;
        }
        ComboBoxModel model = comboBox.getModel();
        String prefix = typed.toLowerCase();
        for (int i = 0; i < model.getSize(); i++) {
            Object item = model.getElementAt(i);
            if (item != null && item.toString().toLowerCase().startsWith(prefix)) {
                return item;
            }
        }
        return null;
    }
}
