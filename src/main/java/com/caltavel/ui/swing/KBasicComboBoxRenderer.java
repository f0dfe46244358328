/*
 * Renders combo box entries as transparent labels over gradient backgrounds, with white text for
 * the selected row. A check icon marks the row whose index was last given to
 * setCurrentSelectedIndex, and other list rows get an empty icon. getListCellRendererComponent
 * records the state that paint later reads.
 */
package com.caltavel.ui.swing;

import com.caltavel.ui.util.Utilities;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.ListCellRenderer;

public class KBasicComboBoxRenderer extends JLabel implements ListCellRenderer {
    private static final Icon emptyIcon = KEmptyIcon.getIcon();
    /**
     * Shared by all renderers, so its colour is set just before each use.
     */
    private static KComboBoxCheckIcon checkIcon = KComboBoxCheckIcon.getIcon();
    private boolean kIsSelected;
    private boolean kDrawSelectedBackground = true;
    private int currentSelectedIndex;
    
    public KBasicComboBoxRenderer() {
        setOpaque(false);
        setBorder(KBorderFactory.getComboBoxRendererBorder());
    }
    
    
    public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
        
        if (value != null)
            setText(value.toString());
        else
            setText(" ");
            
        // Every row is fixed at 20 pixels high and as wide as the list.
        setPreferredSize(new Dimension(list.getWidth(), 20));
        
        // Index -1 is the value shown in the closed combo box, which gets no background and no
        // icon.
        if (index == -1)
            kDrawSelectedBackground = false;
        else 
            kDrawSelectedBackground = true;
            
        if (index >= 0 && kDrawSelectedBackground) {
            if (currentSelectedIndex == index) {
                if (isSelected) {
                    checkIcon.setColor(KColor.CHECK_BOX_MENU_ITEM_SELECTED_ROLLOVER_INDICATOR_COLOR);
                } else {
                    checkIcon.setColor(KColor.CHECK_BOX_MENU_ITEM_SELECTED_INDICATOR_COLOR);
                }

                setIcon(checkIcon);
            } else {
                setIcon(emptyIcon);
            }
        } else {
            setIcon(null);
        }
        
        kIsSelected = isSelected;
        setForeground((isSelected) ? Color.white : Color.black);
        
        return this;
    }

    
    public void setCurrentSelectedIndex(int index) {
        currentSelectedIndex = index;
    }
    
    
    /**
     * Selected list rows get the rollover gradient and others the plain background; the closed-box
     * cell paints neither.
     */
    public void paint(Graphics g) {
        if (kDrawSelectedBackground) {
            if (kIsSelected) {
                KBackground.paintMenuItemRollover(g, this.getSize());
            } else {
                KBackground.paint(g, this);
            }
        }
        
        // antialiasing is switched off while painting the label, except on Mac OS X
        if (!Utilities.isOS("Mac OS X")) {
            g = Tools.setAntialiasOnGraphcis(g, false);
        }
        super.paint(g);
        if (!Utilities.isOS("Mac OS X")) {
            g = Tools.setAntialiasOnGraphcis(g, true);
        }
    }
    
}
