package com.garretor.jxta.presence;

import java.awt.Component;
import java.net.URL;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.ListCellRenderer;

/**
 * Renders each cell in the list with the member's email and an icon.
 **/
public class DataCellRenderer extends JLabel implements ListCellRenderer {
    ImageIcon redIcon;
    ImageIcon yellowIcon;
    ImageIcon greenIcon;

    public DataCellRenderer () {
        loadImages();
        // Paint the background so the selection colors show
        setOpaque(true);
        setHorizontalAlignment(LEFT);
        setVerticalAlignment(CENTER);
    }

    /**
     * returns the components correct rendered state.
     */
    public Component getListCellRendererComponent(JList list, Object value, 
                                                  int index, boolean isSelected, 
                                                  boolean cellHasFocus) {
        // One instance paints every cell, so both branches set colours. Otherwise a selected
        // cell's colours would carry over to the next cell.
        if (isSelected) {
            setBackground(list.getSelectionBackground());
            setForeground(list.getSelectionForeground());
        } else {
            setBackground(list.getBackground());
            setForeground(list.getForeground());
        }

        // Set the text and icon for this cell
        PresenceData presenceData = (PresenceData)value;
        // The cell shows only the email, and every cell gets the same icon.
        setText(presenceData.getEmail());
        setIcon(greenIcon);

        return this;
    }
    
    protected void loadImages() {
        redIcon = loadImage("images/red.gif");
        yellowIcon = loadImage("images/yellow.gif");
        greenIcon = loadImage("images/green.gif");

    }

    /**
     * The path is resolved from the classpath root. A missing image gives null, so cells show text
     * without an icon.
     */
    protected ImageIcon loadImage(String location) {
        URL url = ClassLoader.getSystemClassLoader()
            .getResource(location);
        if (url != null) {
            return new ImageIcon(url);
        } else {
            return null;
        }
    }

}
