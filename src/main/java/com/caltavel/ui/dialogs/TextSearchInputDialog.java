/*
 * Extends the text input dialog with a search button to the left of the field and a separate
 * unfocusable window. That window shows a results component supplied by the caller, directly under
 * the dialog. Callers register the component with setSearchContainer and then call
 * showSearchResults. That call sizes and places the window on first show and refreshes it when it
 * is already visible. A second document listener keeps the search button's tooltip in step with
 * the typed text, next to the clear-button listener the superclass registers.
 */
package com.caltavel.ui.dialogs;

import com.caltavel.ui.util.Resources;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Insets;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JWindow;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class TextSearchInputDialog extends TextInputDialog {
    private static ImageIcon searchON = Resources.getInstance().getIconResource("magglassoncolor.png");
    private static ImageIcon searchOVER = Resources.getInstance().getIconResource("magglassovercolor.png");
    private static ImageIcon searchPRESS = Resources.getInstance().getIconResource("magglasspresscolor.png");

    protected JButton searchButton;
    protected JComponent searchContainer;
    /**
     * Owned by this dialog and created only after the superclass constructor returns, so methods
     * called from that constructor cannot use it.
     */
    protected JWindow searchResultWindow = new JWindow (this);

    public TextSearchInputDialog (String label,  String text, String helpMsg) {
       this (null, label, text, helpMsg);
    }

    public TextSearchInputDialog (Frame frame, String label,  String text, String helpMsg) {
        super (frame, label, text, helpMsg);
        // The results window cannot take keyboard focus itself, so typing stays with the dialog's
        // field.
        searchResultWindow.setFocusable(false);
        // This class's own listener of the same name updates the tooltip; the superclass listener
        // still handles the clear button.
        textField.getDocument().addDocumentListener(new TextFieldDcoumentistener());
    }

    public void addSearchActionListener (ActionListener listener) {
        searchButton.addActionListener (listener);
    }

    /**
     * Hiding the button frees its space, so the field's left inset returns to 10 pixels; showing
     * the button uses 5.
     */
    public void hideSearchButton() {
        searchButton.setVisible(false);
        textField.setBorder (BorderFactory.createEmptyBorder(0, 10, 0, 5));
    }

    public void showSearchButton() {
        searchButton.setVisible(true);
        textField.setBorder (BorderFactory.createEmptyBorder(0, 5, 0, 5));
    }

    public boolean resultsAreVisible() {
        return searchResultWindow.isVisible();
    }

    protected void setSearchContainerSize() {
        // The height is the container's preferred height capped at 300 (450 becomes 300, 120 stays
        // 120). The width follows the dialog's width, so the window lines up under it.
        int h = Math.min ((int) searchContainer.getPreferredSize().getHeight(), 300);
        int w = getWidth ();

        searchContainer.setSize(new Dimension (w, h));
        searchResultWindow.setSize (searchContainer.getSize());
    }

    protected void setSearchResultWindowLocation() {
        // The two-argument form places the results directly below the dialog with left edges
        // aligned.
        searchResultWindow.setLocation (calculateComponentLocation(this, searchContainer));
    }

    public void showSearchResults() {
        if (resultsAreVisible()) {
            updateSearchResults();
        } else {
            // Any exception while sizing, placing or showing, such as no container set yet or a
            // dialog not on screen, is caught and ignored.
            try {
                setSearchContainerSize();
                setSearchResultWindowLocation();
                searchResultWindow.show();
                searchContainer.repaint();
            } catch (Exception e) {
            }
        }
    }

    public void updateSearchResults() {
        try {
            setSearchContainerSize();
            setSearchResultWindowLocation();
            searchResultWindow.repaint();
            searchContainer.repaint ();
        } catch (Exception e) {
        }
    }

    public void hideSearchResults() {
        searchResultWindow.hide();
    }

    /**
     * Must be called before results are shown, because sizing reads this container.
     */
    public void setSearchContainer (JComponent container) {
        searchContainer = container;
        searchResultWindow.getContentPane().add((searchContainer));
    }

    protected JButton createSearchButton () {
        JButton button = new JButton (searchON);
        button.setPressedIcon (searchPRESS);
        button.setRolloverIcon (searchOVER);
        button.setRolloverEnabled (true);
        button.setBorderPainted (false);
        button.setMargin (new Insets(0, 0, 0, 0));
        button.setBorder (BorderFactory.createEmptyBorder(0, 5, 0, 0));
        button.setFocusable (false);
        button.setOpaque (false);
        button.setToolTipText ("Search");
        return (button);
    }

    /**
     * Runs from the superclass constructor, before this class's field initializers. searchButton
     * has no initializer, so the button assigned here is kept.
     */
    protected JPanel createCenterComponent (String text) {
        JPanel panel = new JPanel (new BorderLayout());
        panel.setBorder (BorderFactory.createEmptyBorder (0, 0, 0, 0));
        panel.setOpaque (false);
        textField = createTextField (text);
        deleteButton = createDeleteButton ();
        searchButton = createSearchButton ();
        panel.add (searchButton, "West");
        panel.add (textField, "Center");
        panel.add (deleteButton, "East");
        return (panel);
    }

    class TextFieldDcoumentistener implements DocumentListener {
        public void changedUpdate (DocumentEvent e) {
            updateToolTip ();
        }

        public void insertUpdate (DocumentEvent e) {
            updateToolTip ();
        }

        public void removeUpdate (DocumentEvent e) {
            updateToolTip ();
        }

        /**
         * For the text tax the tooltip reads Search for "tax"; an empty field gets plain Search
         * again.
         */
        public void updateToolTip () {
            if (getText().length() == 0) {
                searchButton.setToolTipText ("Search");
            } else {
                searchButton.setToolTipText ("Search for \"" + textField.getText() + "\"");
            }
        }
    }
}
