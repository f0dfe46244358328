/*
 * Shows a colour swatch for the colour of the last ColorModel that sent it a change event. The
 * panel never registers itself, so whoever creates it must add it as a listener.
 */
package com.caltavel.ui.colorchooser;

import com.caltavel.ui.swing.KBackground;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;

import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class PreviewPanel extends JPanel implements ChangeListener {
    
    private Color color = Color.white;
    
    private Rectangle outerRect = new Rectangle();
    private Rectangle innerRect = new Rectangle();

    @Override
    public void paintComponent(Graphics g) {
        setFrames();
        
        Graphics2D g2d = (Graphics2D)g;
        
        KBackground.paint(g2d, this);
        
        // The white fill comes first, so a colour with alpha is blended over white.
        g2d.setColor(Color.white);
        g2d.fill(outerRect);
        g2d.setColor(color);
        g2d.fill(innerRect);
        
        g2d.setColor(Color.gray);
        g2d.draw(outerRect);
    }
    
    protected void setFrames() {
        // The frames are worked out again on every paint so they follow resizing: at 100x50 the
        // outer frame is (5, 5, 90, 40) and the inner one (7, 6, 87, 37).
        outerRect.setFrame(5.0, 5.0, this.getWidth() - 10, this.getHeight() - 10);
        innerRect.setFrame(outerRect.x + 2, outerRect.y + 1, outerRect.width - 3, outerRect.height - 3);
    }
    
    @Override
    public void stateChanged(ChangeEvent e) {
        // This cast assumes the listener is registered only on a ColorModel.
        ColorModel model = (ColorModel) e.getSource();
        color = model.getColor();
        validate();
        repaint();
    }
}
