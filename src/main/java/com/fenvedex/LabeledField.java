/*
 * Builds one form row: a fixed-width label west of the field, which fills the rest of a
 * BorderLayout with a 4-pixel gap.
 */
package com.fenvedex;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * A row of a form: a label of fixed width before its field.
 */
public class LabeledField extends JPanel {

    public LabeledField(JComponent field, String label, int labelWidth, Color background) {
        super(new BorderLayout(4, 0));
        setBackground(background);
        setBorder(BorderFactory.createEmptyBorder(0, 0, 8, 0));
        JLabel title = new JLabel(label);
        // Forcing only the width, with the label's natural height, lines up the fields of rows
        // given the same labelWidth.
        title.setPreferredSize(new Dimension(labelWidth, title.getPreferredSize().height));
        title.setLabelFor(field);
        add(title, BorderLayout.WEST);
        add(field, BorderLayout.CENTER);
    }
}
