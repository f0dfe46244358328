/*
 * Lays out one button per color in a single-row grid. When a button is clicked, its color becomes
 * the selected color and a selectedColor property change is fired. Each button is set to a fixed
 * 14x14 size. The panel's preferred size is the largest button width and height times the column
 * and row counts.
 */
package com.caltavel.ui.inspector;

import com.caltavel.ui.swing.KBasicColorSwatchButtonUI;
import com.caltavel.ui.swing.KColorSwatchButtonIcon;
import com.caltavel.ui.util.ColorHolder;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JButton;
import javax.swing.JPanel;

public class ColorSwatchPanel extends JPanel {
	
	private int maxWidth;
	private int maxHeight;
	private int rows;
	private int cols;
	private Color selectedColor;
	
	public ColorSwatchPanel(){
		this(1,1);
	}

	public ColorSwatchPanel(int rows, int cols){
		setLayout(new GridLayout(rows, cols));
		this.rows = rows;
		this.cols = cols;
	}
	
	public ColorSwatchPanel(ColorHolder[] colors) {
		this(1, colors.length);
		
		for (int i = 0; i < colors.length; i++) {
			ColorSwatchButton button = new ColorSwatchButton(colors[i]);
			maxWidth = Math.max(maxWidth, button.getWidth());
			maxHeight = Math.max(maxHeight, button.getHeight());
			add(button);
		}
		
		// Uses the sizes set in each button's constructor; four colors give a preferred size of
		// 56x14.
		pack();

	}
	
	public void pack(){
		setPreferredSize(new Dimension(maxWidth * cols, maxHeight * rows));
	}
	
	public Color getSelectedColor() {
		return selectedColor;
	}

	public void setSelectedColor(Color color) {
		Color oldColor = selectedColor;
		selectedColor = color;
		// Because the old value is passed as null, the event fires on every call, even when the
		// same color is chosen again.
		firePropertyChange("selectedColor", null, selectedColor);
	}

	
	class ColorSwatchButton extends JButton {
		
		ColorHolder colorHolder;
		
		public ColorSwatchButton(ColorHolder holder){
			colorHolder = holder;
			
			setIcon(new KColorSwatchButtonIcon(colorHolder.getColor(),
					new Dimension(10,10)));
			setUI(KBasicColorSwatchButtonUI.createUI(this));
			setMargin(new Insets(0,0,0,0));
			setSize(new Dimension(14,14));
			addMouseListener(new MouseAdapter(){
				public void mouseClicked(MouseEvent e) {
					System.out.println("MOUSE CLICKED");
					setSelectedColor(colorHolder.getColor());
				}
			});

		}
	}

}
