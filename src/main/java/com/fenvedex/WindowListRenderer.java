/*
 * Draws each MemberDescriptor in a list as three labels in one row: icon with type label, then
 * name, then suffix. The one panel is reused for every cell, so each call resets all colours,
 * texts and the name's font style. Selected rows use the list's selection colours throughout;
 * otherwise the name takes the member's own colour and the other labels are black.
 */
package com.fenvedex;

import java.awt.Color;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Font;

import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.ListCellRenderer;

public final class WindowListRenderer extends JPanel implements ListCellRenderer {
    private JLabel iconLabel = new JLabel();
    private JLabel nameLabel = new JLabel();
    private JLabel detailLabel = new JLabel();
    
    public WindowListRenderer() {
        super();
        setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
        add(iconLabel);
        add(nameLabel);
        add(detailLabel);
        
        iconLabel.setForeground(Color.black);
        detailLabel.setForeground(Color.black);
        
        // The font is read from AppContext's left tabs panel at construction, so that context must
        // already be set up.
        Font f = AppContext.getInstance().getLeftTabsPanel().getFont();
        iconLabel.setFont(f);
        detailLabel.setFont(f);
        nameLabel.setFont(f);
    }

    public Component getListCellRendererComponent(JList list, Object object, int index, boolean isSelected, boolean cellHasFocus) {
        // Every entry of the list must be a MemberDescriptor.
        MemberDescriptor member = (MemberDescriptor)object;
        if (isSelected) {
            setBackground(list.getSelectionBackground());
            Color color = list.getSelectionForeground();
            iconLabel.setForeground(color);
            nameLabel.setForeground(color);
            detailLabel.setForeground(color);
        } else {
            setBackground(list.getBackground());
            iconLabel.setForeground(Color.black);
            nameLabel.setForeground(member.getColor());
            detailLabel.setForeground(Color.black);
        }
        
        iconLabel.setIcon(member.getIcon());
        iconLabel.setText(member.getTypeLabel());
        nameLabel.setText(member.getName());
        detailLabel.setText(member.getSuffix());
        // Derived from the current font on each call, so the style switches both ways: bold for
        // literals, plain otherwise.
        nameLabel.setFont(nameLabel.getFont().deriveFont(member.isLiteral()? Font.BOLD : Font.PLAIN));
        // Lays the labels out for their new texts before the panel is handed back for painting.
        this.doLayout();
        return this;
    }

}
