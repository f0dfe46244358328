/*
 * Sets an AutomaticCompletion on an editable combo box and types into its editor. It checks that a
 * typed prefix is completed to an entry of the model, that the completed part is selected and that
 * the entry becomes the selected item. It also checks that text put into the document directly
 * stays as given.
 */
package com.caltavel.ui.swing;

import static org.junit.Assert.assertEquals;

import javax.swing.JComboBox;
import javax.swing.text.JTextComponent;

import org.junit.Test;

public class AutomaticCompletionTest {

    /** Typing the start of an entry completes it and selects the part not typed. */
    @Test
    public void typingCompletesFromTheModel() throws Exception {
        JComboBox box = new JComboBox(new Object[] { "alice@example.org", "Bob@example.org", "bobby@example.org" });
        box.setEditable(true);
        AutomaticCompletion completion = new AutomaticCompletion();
        completion.setComboBox(box);
        JTextComponent editor = (JTextComponent) box.getEditor().getEditorComponent();
        editor.setText("");

        editor.replaceSelection("b");
        editor.replaceSelection("o");
        assertEquals("Bob@example.org", editor.getText());
        assertEquals("b@example.org", editor.getSelectedText());
        assertEquals("Bob@example.org", box.getSelectedItem());

        completion.remove(0, completion.getLength());
        completion.insertString(0, "carol@example.org", null);
        // An address that no entry starts with stays as inserted.
        assertEquals("carol@example.org", editor.getText());
    }
}
