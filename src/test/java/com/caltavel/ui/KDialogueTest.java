/*
 * Checks that a KDialogue shows one component per remark of the model it was last given, and that
 * it ignores events from a model it has replaced; the models come from model().
 */
package com.caltavel.ui;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class KDialogueTest {

    /** A dialogue given another model shows only that model's remarks and follows only its changes. */
    @Test
    public void anotherModelReplacesTheRemarksShown() {
        AbstractDialogueModel first = model("Call Bo", "Book the room");
        KDialogue dialogue = new KDialogue(first);
        dialogue.setModel(model("Send the plan"));
        assertEquals(1, dialogue.getComponentCount());
        // Firing a removal on the replaced model must leave the count at 1, since any change would
        // mean the dialogue still listens to it.
        first.fireDialogueModelRemoved(first, 0);
        assertEquals(1, dialogue.getComponentCount());
    }

    /**
     * Builds a model with one row per remark, in which field 0 gives the same speaker for every
     * row and any other field gives the remark; every edit is ignored.
     */
    private static AbstractDialogueModel model(final String... remarks) {
        return new AbstractDialogueModel() {
            public int getRowCount() { return remarks.length; }
            public boolean isEditable(int row) { return true; }
            public void addValue(Object value) { }
            public void addValue(int fld, Object value) { }
            public void removeValue(int row) { }
            public String getValueAt(int row, int fld) { return fld == 0 ? "Ann" : remarks[row]; }
            public void setValueAt(String value, int row, int fld) { }
        };
    }
}
