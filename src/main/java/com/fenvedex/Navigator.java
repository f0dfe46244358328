/*
 * Swing panel with an etched border around one padded label. It keeps the constructor's text as a
 * default, so setText can change the display for a while and reset restores it.
 */
package com.fenvedex;

import java.awt.BorderLayout;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class Navigator extends JPanel
{
    // ---------------------------------------------------------------------------------------------

    private JLabel label;
    private String text;

    // ---------------------------------------------------------------------------------------------

    public Navigator(String text)
    {
        this.label = new JLabel();
        this.text = text;

        setLayout(new BorderLayout());
        setBorder(BorderFactory.createEtchedBorder());
        add(label, BorderLayout.CENTER);
        // Two pixels of padding on the left and right keep the text off the etched border.
        label.setBorder(BorderFactory.createEmptyBorder(0, 2, 0, 2));
        label.setText(text);
    }

    // ---------------------------------------------------------------------------------------------

    public void setText(String text)
    {
        label.setText(text);
    }

    public void reset()
    {
        // Restores the constructor text; setText never changes the stored default.
        label.setText(text);
    }

    // ---------------------------------------------------------------------------------------------
}
