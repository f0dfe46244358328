/*
 * A table cell renderer that sets an alternating row background, then lets
 * DefaultTableCellRenderer fill in value, colors and border. Selected cells get a separate
 * selected-row border.
 */
package com.caltavel.ui.swing;

import java.awt.Component;

import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

public class KDefaultTableCellRenderer extends DefaultTableCellRenderer {
    /**
     * One shared renderer comes from createDefaultTableCellRenderer, so every table using it
     * shares a single component.
     */
    private static KDefaultTableCellRenderer kDefaultTableCellRenderer = new KDefaultTableCellRenderer();
    
    public KDefaultTableCellRenderer() {
	    noFocusBorder = KBorderFactory.getTableCellBorder();
    }
    
    
    public static KDefaultTableCellRenderer createDefaultTableCellRenderer() {
	    return kDefaultTableCellRenderer;
    }
    
    public Component getTableCellRendererComponent( JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
        KUtilities.setCellRendererComponentAlternatingBackgroundColor(this, row, isSelected);
        
        JComponent cell = null;
	   
        Component c = super.getTableCellRendererComponent(table,value,isSelected, hasFocus,row,column);
        
        cell = (JComponent)c;
	    
        // This runs after the super call, so for selected cells it replaces the border super
        // chose; unselected cells keep super's border.
        if (isSelected) {
            setBorder(KBorderFactory.getTableRowSelectedCellBorder());
        }
        
        return cell;
    }
}
