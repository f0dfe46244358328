/*
 * Extends a scroll-up panel UI so the title panel paints as a rounded gradient bar and the central
 * label follows the component's title, foreground and font. createTopPanel keeps the title panel
 * and gives it a TitleUI, and installListeners passes property changes on to the label. The mouse
 * methods set the over and pressed flags that TitleUI reads on each repaint. The background field
 * is shared: it starts light gray and is replaced when the component's background property
 * changes.
 */
package com.caltavel.ui.laf;

import com.caltavel.ui.KTitledPanel;

import java.awt.Color;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.geom.RoundRectangle2D;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.plaf.PanelUI;
import javax.swing.text.JTextComponent;

/**
 * A text area UI with a rounded title panel whose gradient changes
 * when the mouse is over or pressed on it.
 */
public class TitledTextAreaUI extends BasicScrollUpUI
{
	protected boolean mouseOver;
	protected boolean mousePressed;
	protected JPanel titlePanel;
	/**
	 * Bottom color of the title gradient at rest; while the pointer is over the title a darker
	 * shade of it is used.
	 */
	protected Color background = new Color(204,204,204);
	/**
	 * Bottom color of the title gradient while the pointer is over the title and pressed.
	 */
	protected Color pressed_background = new Color(255,128,0);

    public void installUI( final JComponent c )
    {
        super.installUI( c );

        // Needs super.installUI to have set center to a JLabel; the one-pixel top inset moves its
        // text down.
        JLabel label = (JLabel)center;
        label.setBorder( BorderFactory.createEmptyBorder( 1, 0, 0, 0 ) );
        setLabelFont( null, Font.PLAIN, 12, new Color( 80, 80, 80 ) );

    }

	protected void installListeners(final JComponent c)
	{
		titleChangeListener = new PropertyChangeListener()
		{
			public void propertyChange(PropertyChangeEvent evt)
			{
				// A new background is stored for the next title repaint rather than applied to the
				// label.
				if (evt.getPropertyName().equals("title"))
				{
					if (center instanceof JLabel || center instanceof JTextComponent)
						((JLabel) center).setText((String) evt.getNewValue());
				}
				else if (evt.getPropertyName().equals("foreground"))
					center.setForeground((Color) evt.getNewValue());
				else if (evt.getPropertyName().equals("font"))
					center.setFont((Font) evt.getNewValue());
				else if (evt.getPropertyName().equals("text"))
					; // text changes are ignored
				else if (evt.getPropertyName().equals("background"))
					background = (Color) evt.getNewValue();
			}
		};
		c.addPropertyChangeListener(titleChangeListener);
	}

	public void addMouseListener(MouseListener l)
	{
		center.addMouseListener(l);
	}

	/**
	 * Each mouse method only sets a flag and repaints titlePanel, so createTopPanel must have run
	 * first.
	 */
	public void mouseEntered(MouseEvent event)
	{
		mouseOver = true;
		titlePanel.repaint();
	}
	public void mouseExited(MouseEvent event)
	{
		mouseOver = false;
		titlePanel.repaint();
	}
	public void mousePressed(MouseEvent event)
	{
		mousePressed = true;
		titlePanel.repaint();
	}
	public void mouseReleased(MouseEvent event)
	{
		mousePressed = false;
		titlePanel.repaint();
	}

	protected JPanel createTopPanel(KTitledPanel pane) {
		titlePanel = super.createTopPanel(pane);
		titlePanel.setUI(new TitleUI());
		return titlePanel;
	}

	protected class TitleUI extends PanelUI {
		RoundRectangle2D.Double shape = new RoundRectangle2D.Double();

		public void paint(Graphics g, JComponent c) {
			Graphics2D g2d = (Graphics2D) g;
			super.paint(g, c);
			g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
					 RenderingHints.VALUE_ANTIALIAS_ON);
			g2d.setPaint(Color.WHITE);
			g2d.fillRect(0,0, c.getWidth(), c.getHeight());

			// Arc width and height both equal the panel height, so the short ends are
			// half-circles. One pixel is taken off the width and height so the outline fits
			// inside.
			shape.setRoundRect(c.getBounds().getX(), c.getBounds().getY(), 
				c.getBounds().getWidth()-1, 
				c.getBounds().getHeight()-1, 
				c.getHeight(), // arcw
				c.getHeight());  // arch
			// Orange shows only while pressed with the pointer over the title; a press with the
			// pointer outside takes this first branch.
			if (!mouseOver)
				g2d.setPaint(new GradientPaint(0,0,Color.WHITE,0,c.getBounds().height, 
							background));
			else if (mousePressed)
				g2d.setPaint(new GradientPaint(0,0,Color.WHITE,0,c.getBounds().height, 
							pressed_background));
			else 
				g2d.setPaint(new GradientPaint(0,0,Color.WHITE,0,c.getBounds().height, 
							background.darker()));
			g2d.fill(shape);
			g2d.setPaint(Color.GRAY);
			g2d.draw(shape);
		}
	}
}
