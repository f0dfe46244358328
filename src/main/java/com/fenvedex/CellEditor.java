/*
 * Supplies Swing cell editors for typed values and the editing behaviour they share. The static
 * getEditor methods pick a concrete subclass from a sample value's runtime type, or from a type
 * name by first building a sample value. Construction sets double-click to start and a black
 * border, and gives text fields Enter, Up and Down bindings that commit the edit.
 * setOwnerComponent and setFieldInfo supply the state that isCellEditable and the arrow actions
 * read, and focus loss commits through FocusCommitListener.
 */
package com.fenvedex;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Date;
import java.util.EventObject;
import java.util.Locale;

import javax.swing.BorderFactory;
import javax.swing.DefaultCellEditor;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

public abstract class CellEditor extends DefaultCellEditor { 
    JComponent ownerComponent;
    TreeItem fieldInfo;

    /**
     * Types are checked in order. A String gets the multi-line editor when multiLine is set or the
     * text already holds a newline, so "a\nb" gets StringCellEditor even when multiLine is false.
     */
    public static CellEditor getEditor(Object value, boolean multiLine) {
        if (value instanceof Number) {
            if (value instanceof Integer)       return new NumberCellEditor.IntegerEditor();
            else if (value instanceof Byte)     return new NumberCellEditor.ByteEditor();
            else if (value instanceof Short)    return new NumberCellEditor.ShortEditor();
            else if (value instanceof Long)     return new NumberCellEditor.LongEditor();
            else if (value instanceof Float)    return new NumberCellEditor.FloatEditor();
            else if (value instanceof Double)   return new NumberCellEditor.DoubleEditor();
            else if (value instanceof BigInteger) return new NumberCellEditor.BigIntegerEditor();
            else if (value instanceof BigDecimal) return new NumberCellEditor.BigDecimalEditor();
        } else if (value instanceof Boolean) {
            return new BooleanCellEditor();
        } else if (value instanceof Character) {
            return new NumberCellEditor.CharEditor();
        } else if (value instanceof Date) {
            return new DateCellEditor(value.getClass());
        } else if (value instanceof Locale) {
            return new NumberCellEditor.LocaleEditor();
        } else if (value instanceof String) {
            if (multiLine || ((String)value).indexOf('\n') >= 0)
                return new StringCellEditor();
            else
                return new TextFieldEditor();
        }
        // Reached for null, for unlisted types, and for Number subclasses outside the eight
        // checked, such as AtomicInteger.
        return null;
    }

    /**
     * A nonzero code from TypeUtil.forName is turned into a default value and sent to the
     * value-based factory. String and Date names use sample values the same way, and any other
     * name gets a plain text field.
     */
    public static CellEditor getEditor(String klass) {
        int type = TypeUtil.forName(klass, true);
        if (type != 0) {
            return getEditor(TypeUtil.defaultValue(type), false);
        } else if ("String".equals(klass) || "java.lang.String".equals(klass)) {
            Object value = ""; // dummy
            return getEditor(value, false);
        } else if ("Date".equals(klass) || "java.util.Date".equals(klass)) {
            Object value = new Date(); // dummy
            return getEditor(value, false);
        } else {
            return new TextFieldEditor();
        }
    }

    /**
     * invokeLater queues the dialog on the event thread, so it appears after the current event has
     * been handled.
     */
    public static void showReadOnlyError() {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                JOptionPane.showMessageDialog(ExplorerWindow.getFrame(),
                        "Field cannot be modified", 
                        "Edit Error",
                        JOptionPane.ERROR_MESSAGE);
            }
        });
    }

    public void setOwnerComponent(JComponent ownerComponent) { 
        this.ownerComponent = ownerComponent;
    }

    public void setFieldInfo(TreeItem fieldInfo) { 
        this.fieldInfo = fieldInfo;
    }    


    CellEditor(JTextField textField) { 
        super(textField);
        init();
    }

    CellEditor(JComboBox comboBox) { 
        super(comboBox);
        init();
    }
    
    /**
     * editorComponent has been set by the DefaultCellEditor constructor by the time this runs. A
     * clickCountToStart of 2 means a mouse click starts editing only when it is a double-click.
     */
    private void init() { 
        clickCountToStart = 2;
        editorComponent.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createLineBorder(Color.black),
                BorderFactory.createEmptyBorder(0, 1, 0, 0)));
        if (editorComponent instanceof JTextField) {
            JTextField t = (JTextField) editorComponent;
            t.addActionListener(new CommitOnActionListener());
            // up/down arrows commit the edit and move the selection in an owning tree
            t.registerKeyboardAction(new TreeSelectUpAction(), KeyStroke.getKeyStroke(KeyEvent.VK_UP, 0, false), JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
            t.registerKeyboardAction(new TreeSelectDownAction(), KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, 0, false), JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        }
    }

    public Component getTableCellEditorComponent(JTable table, Object value,
            boolean isSelected, int row, int column) { 
            // Tree rows hold TreeItem wrappers, so the editor works on getValue2. Booleans and
            // Dates then become strings for the text-based component.
            if (value instanceof TreeItem)
                value = ((TreeItem)value).getValue2();

            if (value instanceof Boolean) {
                value = value.toString();
            } else if (value instanceof Date) { 
                value = Util.formatDate((Date)value);
            }

            Component c = super.getTableCellEditorComponent(table, value,
                    isSelected, row, column);
          if (c instanceof JTextField)  {
              JTextField textField = (JTextField)c;
              // With all text selected, the first typed character replaces the old value instead
              // of being appended.
              textField.selectAll();
          }
          if (!(this instanceof DialogCellEditor))
              c.addFocusListener(new FocusCommitListener(this)); 
      
            return c;
    }
    
    /**
     * The superclass check applies the double-click rule to mouse events. With no owner component,
     * editing is always allowed. Otherwise fieldInfo must be set and editable: a read-only field
     * shows the error and returns false, and a null fieldInfo returns false silently.
     */
    public boolean isCellEditable (EventObject anEvent) {
        if (super.isCellEditable(anEvent)) { 
            if (ownerComponent == null)
                return true;
            if (fieldInfo instanceof TreeItem) {
                if (!fieldInfo.isEditable())
                    showReadOnlyError();
                else
                    return true;
            }
        }
        return false;
    }
    
    /**
     * On the event thread, replaces the editor text with the single typed character and requests
     * focus, so typing '5' over a cell holding 42 leaves "5". For a JComboBox, the cast expects
     * its editor component to be a JTextField.
     */
    public void forwardKeyToEditor (final KeyEvent pendingkey, final Component c)  {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                JTextField textField = null;
                if (c instanceof JTextField) {
                    textField = (JTextField)c;
                } else if (c instanceof JComboBox) {
                    textField = (JTextField)((JComboBox)c).getEditor().getEditorComponent();
                }
                
                if (textField != null) { 
                    textField.setText(String.valueOf(pendingkey.getKeyChar()));
                    textField.requestFocus();
                }
            }
        });
    }   
    
    public void setValue (Object value) { // no-op by default
    } 

    public void requestEditorFocus() {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                CellEditor.this.getComponent().requestFocus();
            }
        });
    }
    
    class CommitOnActionListener implements ActionListener { 
        public void actionPerformed(ActionEvent ae) {
            CellEditor.this.stopCellEditing();
        }
    }
    
    /**
     * Acts only when the owner is a JTree; elsewhere the key does nothing, not even commit. In a
     * tree it commits, then moves up one from the first selected row. Row 0 or an empty selection
     * stays put.
     */
    class TreeSelectUpAction extends CommitOnActionListener {
        public void actionPerformed(ActionEvent ae) {
            if (ownerComponent instanceof JTree) {
                super.actionPerformed(ae);
                JTree tree = (JTree)ownerComponent;
                int[] rows = tree.getSelectionRows();
                if (rows != null && rows.length > 0 && rows[0] > 0)
                    tree.setSelectionRow(rows[0] - 1);
            }
        }
    }

    /**
     * Mirrors the up action: with 10 rows, the selection moves from row 8 to 9 but stays at row 9.
     */
    class TreeSelectDownAction extends CommitOnActionListener {
        public void actionPerformed(ActionEvent ae) {
            if (ownerComponent instanceof JTree) {
                super.actionPerformed(ae);
                JTree tree = (JTree)ownerComponent;
                int[] rows = tree.getSelectionRows();
                if (rows != null && rows.length > 0 && rows[0] < tree.getRowCount() - 1)
                    tree.setSelectionRow(rows[0] + 1);
            }
        }
    }
}
