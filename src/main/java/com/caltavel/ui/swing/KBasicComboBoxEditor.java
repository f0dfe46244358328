/*
 * A combo box editor whose text field, 9 columns wide, carries the combo editor border. setFont
 * passes the font straight to that field, and the nested UIResource subclass marks the editor as
 * installed by the look and feel.
 */
package com.caltavel.ui.swing;

import java.awt.Font;

import javax.swing.JTextField;
import javax.swing.plaf.basic.BasicComboBoxEditor;

/**
 * BasicComboBoxEditor for KComboBox
 */
public class KBasicComboBoxEditor extends BasicComboBoxEditor {
    
    private KComboBoxEditorBorder kComboBoxEditorBorder = KBorderFactory.getComboBoxEditorBorder();
    
    
    public KBasicComboBoxEditor() {
        
        editor = new JTextField("", 9);
        editor.setBorder(kComboBoxEditorBorder);
    }

    public void setFont(Font font) {
        editor.setFont(font);
    }
    
    
    public static class UIResource extends KBasicComboBoxEditor implements javax.swing.plaf.UIResource {
    }
    
}
