package com.caltavel.ui;

import edu.umd.cs.piccolo.PNode;
import edu.umd.cs.piccolo.event.PBasicInputEventHandler;
import edu.umd.cs.piccolo.event.PInputEvent;
import edu.umd.cs.piccolo.util.PBounds;

import java.awt.Color;
import java.awt.geom.Point2D;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

import javax.swing.BorderFactory;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.StyledDocument;

/**
 * The canvas's handler for the text and shape tools. A press on an editable component starts
 * editing its text in place; a press on the empty canvas adds the shape chosen in the shape
 * manager there and starts editing it; a press elsewhere ends the editing. Listeners of "editing"
 * hear when editing starts (true) and ends (false), listeners of "componentAdded" of each shape
 * added, listeners of "doubleClicked" of each component double-clicked while nothing is edited.
 */
public class KCanvasEventHandler extends PBasicInputEventHandler {

    private KCanvas canvas;
    private KShapeManager shapeManager;
    private JTextPane editor;
    /**
     * Editing is under way exactly while this field is non-null.
     */
    private KComposite editedComponent;
    private boolean isEditable = true;
    private PropertyChangeSupport propertyChangeSupport = new PropertyChangeSupport(this);

    private DocumentListener documentListener = new DocumentListener() {
        public void insertUpdate(DocumentEvent e) {
            textChanged();
        }

        public void removeUpdate(DocumentEvent e) {
            textChanged();
        }

        public void changedUpdate(DocumentEvent e) {
            textChanged();
        }
    };

    /**
     * Places the editor on the canvas, hidden until editing starts.
     */
    public void setCanvas(KCanvas canvas) {
        this.canvas = canvas;
        editor = new JTextPane();
        editor.setBorder(BorderFactory.createLineBorder(new Color(61, 109, 255)));
        editor.setVisible(false);
        // With no layout manager, the editor keeps the bounds reshapeEditor gives it; a layout
        // manager would move it.
        canvas.setLayout(null);
        canvas.add(editor);
    }

    public KCanvas getCanvas() {
        return canvas;
    }

    /** The shape manager whose chosen shape a press on the empty canvas adds. */
    public void setShapeManager(KShapeManager shapeManager) {
        this.shapeManager = shapeManager;
    }

    public KShapeManager getShapeManager() {
        return shapeManager;
    }

    /** While false, presses start no new editing and add no shape. */
    public void setIsEditable(boolean isEditable) {
        this.isEditable = isEditable;
    }

    public boolean isEditable() {
        return isEditable;
    }

    public boolean isEditing() {
        return editedComponent != null;
    }

    public KComposite getEditedComponent() {
        return editedComponent;
    }

    public void mousePressed(PInputEvent e) {
        super.mousePressed(e);
        KComposite picked = pickedComposite(e.getPickedNode());
        // A press outside the edited component only ends the editing. It neither starts another
        // edit nor adds a shape, so either of those takes a second press.
        if (isEditing() && picked != editedComponent) {
            stopEditing();
            return;
        }
        // A press on the component being edited also stops here, and the editing keeps running.
        if (!isEditable || isEditing()) {
            return;
        }
        // A press on a component that is not editable does nothing, and in particular adds no
        // shape.
        if (picked != null) {
            if (picked.isEditable()) {
                startEditing(picked);
            }
        } else if (shapeManager != null) {
            addComponent(e.getPosition());
        }
    }

    public void mouseClicked(PInputEvent e) {
        super.mouseClicked(e);
        KComposite picked = pickedComposite(e.getPickedNode());
        if (e.getClickCount() == 2 && picked != null && !isEditing()) {
            propertyChangeSupport.firePropertyChange("doubleClicked", null, picked);
        }
    }

    /**
     * Adds the shape manager's chosen shape with its top left corner at the point of the canvas
     * layer, and starts editing it.
     */
    public KComposite addComponent(Point2D position) {
        KComposite component = shapeManager.getSelectedShape();
        component.setOffset(position.getX(), position.getY());
        canvas.getLayer().addChild(component);
        // Listeners hear "componentAdded" before the "editing" event that startEditing fires.
        propertyChangeSupport.firePropertyChange("componentAdded", null, component);
        startEditing(component);
        return component;
    }

    /**
     * Opens the editor over the component's text, on the component's own document, so what is
     * typed is shown on the canvas as it is typed.
     */
    public void startEditing(KComposite component) {
        // Stopping the previous edit first keeps the document listener attached to only one
        // document.
        if (isEditing()) {
            stopEditing();
        }
        KStyledText text = component.getStyledText();
        editedComponent = component;
        text.setEditing(true);
        editor.setDocument(text.getDocument());
        text.getDocument().addDocumentListener(documentListener);
        reshapeEditor(component);
        editor.setVisible(true);
        // Selecting all means the first keystroke replaces the current text.
        editor.selectAll();
        editor.requestFocus();
        propertyChangeSupport.firePropertyChange("editing", Boolean.FALSE, Boolean.TRUE);
    }

    /**
     * Closes the editor; the component takes the edited text as its text and fits its bounds to
     * it.
     */
    public void stopEditing() {
        if (!isEditing()) {
            return;
        }
        KComposite component = editedComponent;
        KStyledText text = component.getStyledText();
        text.getDocument().removeDocumentListener(documentListener);
        editor.setVisible(false);
        // The editor gets a fresh empty document so it no longer writes into the component's
        // document.
        editor.setDocument(new DefaultStyledDocument());
        text.setEditing(false);
        // The field is cleared before setText, so any queued textChanged tasks find no edited
        // component and do nothing.
        editedComponent = null;
        try {
            StyledDocument document = (StyledDocument) text.getDocument();
            component.setText(document.getText(0, document.getLength()));
        } catch (Exception ex) {
            text.syncWithDocument();
        }
        component.updateBounds();
        canvas.requestFocus();
        propertyChangeSupport.firePropertyChange("editing", Boolean.TRUE, Boolean.FALSE);
    }

    private void textChanged() {
        // The sync runs after the document change has been delivered. It rereads the edited
        // component at that point, since editing may have stopped in between.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                KComposite component = editedComponent;
                if (component != null) {
                    component.getStyledText().syncWithDocument();
                    component.updateBounds();
                    reshapeEditor(component);
                }
            }
        });
    }

    /** Puts the editor over the text, in the canvas's coordinates. */
    protected void reshapeEditor(KComposite component) {
        PBounds bounds = component.getStyledText().getGlobalFullBounds();
        canvas.getCamera().viewToLocal(bounds);
        // Example: text at (100, 50) sized 30 by 12 gives an editor at (98, 48) sized 40 by 20,
        // because the minimum of 40 by 20 wins over 36 by 16.
        editor.setBounds((int) bounds.getX() - 2, (int) bounds.getY() - 2,
                Math.max((int) bounds.getWidth() + 6, 40), Math.max((int) bounds.getHeight() + 4, 20));
    }

    private static KComposite pickedComposite(PNode node) {
        // Walking up the parents maps a press on the text, or on any other child, to its
        // composite. Null means no composite was hit, as on the empty canvas.
        while (node != null && !(node instanceof KComposite)) {
            node = node.getParent();
        }
        return (KComposite) node;
    }

    public void addPropertyChangeListener(String propertyName, PropertyChangeListener listener) {
        propertyChangeSupport.addPropertyChangeListener(propertyName, listener);
    }

    public void removePropertyChangeListener(String propertyName, PropertyChangeListener listener) {
        propertyChangeSupport.removePropertyChangeListener(propertyName, listener);
    }
}
