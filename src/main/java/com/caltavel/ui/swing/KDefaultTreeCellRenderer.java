/*
 * An opaque tree cell renderer. It first picks the background, either plain white or alternating,
 * and then lets DefaultTreeCellRenderer fill in the cell. Afterwards it forces a folder icon on
 * non-leaf nodes, a document icon on leaves, and white or black text depending on selection.
 */
package com.caltavel.ui.swing;

import com.caltavel.ui.util.Resources;

import java.awt.Color;
import java.awt.Component;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JTree;
import javax.swing.tree.DefaultTreeCellRenderer;

public class KDefaultTreeCellRenderer extends DefaultTreeCellRenderer {
    private static final Icon documentIcon = new KFileIcon();
    private static final Icon folderIcon = Resources.getInstance().getIconResource("folder16x18.png");

    public KDefaultTreeCellRenderer() {
	    setOpaque(true);
    }
    
    public Component getTreeCellRendererComponent(
       JTree tree,
       Object value,
       boolean isSelected,
       boolean expanded,
       boolean leaf,
       int row,
       boolean hasFocus) {

        // The cast requires the tree's UI to be a KBasicTreeUI; any other UI throws
        // ClassCastException.
        boolean paintAlternatingRowColor=((KBasicTreeUI) tree.getUI()).getPaintAlternatingRowColor();

        // Only unselected rows with alternation off get plain white; every selected row goes
        // through KUtilities.
        if (!isSelected && !paintAlternatingRowColor) {
            this.setBackground(Color.white);
        } else {
            KUtilities.setCellRendererComponentAlternatingBackgroundColor(this, row, isSelected);
        }
        
        JComponent cell = (JComponent)super.getTreeCellRendererComponent(tree, value, isSelected, expanded, leaf, row, hasFocus);
      

        // Set after the super call so these icons override the ones DefaultTreeCellRenderer chose;
        // the else branch's condition always holds when reached.
        if(!leaf ) {
             this.setIcon(folderIcon);
        } else if(leaf) {
            //leaf
            this.setIcon(documentIcon);
        }

        // Set last so it overrides the foreground chosen by the super call.
        setForeground(isSelected ? Color.white : Color.black);

        return  cell;
     }

}
