package com.fenvedex;

import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * A document listener that hands every kind of change to documentChanged.
 */
public abstract class DocumentChangeAdapter implements DocumentListener {

    /**
     * Called once for every insert, remove or attribute change; the event itself is not passed on.
     */
    public abstract void documentChanged();

    public void insertUpdate(DocumentEvent e) {
        documentChanged();
    }

    public void removeUpdate(DocumentEvent e) {
        documentChanged();
    }

    public void changedUpdate(DocumentEvent e) {
        documentChanged();
    }
}
