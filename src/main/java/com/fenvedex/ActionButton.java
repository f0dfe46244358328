/*
 * Turns an ActionItem into a toolbar-style button that shows the item's icon, or its text when the
 * icon is missing or empty, and uses the item as its click listener. The button listens to its own
 * mouse events and keeps a two-bit state, bit 1 for hover and bit 2 for pressed. That state picks
 * the border from stateBorders. While the state is nonzero, the item's help text is shown in the
 * explorer window's navigator. Borders change only through updateState, because the public
 * setBorder ignores its argument.
 */
package com.fenvedex;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.border.BevelBorder;
import javax.swing.border.Border;

public final class ActionButton extends JButton implements MouseListener
{

	private ActionItem action;
	/**
	 * Ranges from 0 to 3 and is used directly as the index into stateBorders.
	 */
	private int state;
	
	private static final Border emptyBorder = BorderFactory.createEmptyBorder(3,3,3,3);
		
	private static final Border raisedBorder = new ButtonBevelBorder(BevelBorder.RAISED);
	private static final Border loweredBorder = new ButtonBevelBorder(BevelBorder.LOWERED);	
	
	/**
	 * Indexed by state. Example: the mouse enters (state 1, raised), then is pressed (1 | 2 = 3,
	 * lowered), then leaves while still held (3 & ~1 = 2, raised again).
	 */
	private static final Border[] stateBorders = {
		emptyBorder,
		raisedBorder, // mouseOver
		raisedBorder, // pressed outside
		loweredBorder // pressed
	};
	
		
	public ActionButton(ActionItem action)
	{
		super();
		this.action = action;
		
		addActionListener(action);		
		ImageIcon icon = action.getIcon();
		
		// The shared empty icon counts the same as no icon, so the text label is shown instead.
		if (icon == null || icon == Util.getEmptyIcon()) // Default icon
		{
			setText(action.getText()); // No icon, use the text instead
		}
		else
		{	
			setIcon(icon);
		}
		
		ImageIcon disabledIcon = action.getDisabledIcon();
		
		if (disabledIcon != null) // otherwise default is used
		{
			setDisabledIcon(disabledIcon);
		}
		
		String toolTipText = action.getToolTipText();
		
		if (toolTipText != null)
		{
			// Example: "Open..." becomes "Open" for the button's tooltip.
			if (toolTipText.endsWith("...")) // remove the "..." for buttons
			{
				toolTipText = toolTipText.substring(
					0, toolTipText.length() - 3);
			}
			
			setToolTipText(toolTipText);
		}

		// Calls the superclass directly, because this class's own setBorder does nothing.
		super.setBorder(emptyBorder);
		
		setFocusPainted(false);
		setDefaultCapable(false);
		
		addMouseListener(this);
	}

	public void mouseEntered(MouseEvent e)
	{
		updateState(state | 1);
	}
	
	public void mouseExited(MouseEvent e)
	{
		updateState(state & ~1);
	}

	public void mousePressed(MouseEvent e)
	{
		updateState(state | 2);	
	}
	
	public void mouseReleased(MouseEvent e)
	{
		updateState(state & ~2);		
	}
	
	public void mouseClicked(MouseEvent e)
	{
	}

	public void refresh()
	{
		// Copies the action's enabled flag onto the button, so this must be called again whenever
		// that flag changes.
		setEnabled(action.isEnabled()); // refresh button's state
	}
	
	private void updateState(int state)
	{
		super.setBorder(stateBorders[state]);

		// When no explorer window exists yet, only the border is updated.
		if (ExplorerWindow.instance != null)
		{
			Navigator navigator = ExplorerWindow.instance.getNavigator();
			String helpText = action.getHelpText();
	
			// State 0 means the mouse has left and is not pressed, so the navigator goes back to
			// its default text.
			if (state == 0 || helpText == null)
			{
				navigator.reset();
			}	
			else
			{	
				navigator.setText(helpText);
			}
		}	
		// Stored last; until this point the parameter shadows the field.
		this.state = state;
	}

	public void setBorder(Border border)
	{
		// Setting the border explicitly is not allowed,
		// because it's adjusted automatically by the class.
	}
	
	private static class ButtonBevelBorder extends BevelBorder
	{
		
		ButtonBevelBorder(int bevelType)
		{	
			super(bevelType);
		}	
		
		/**
		 * Paints only one-pixel outer lines. A raised border draws the highlight on the top and
		 * left and the shadow on the bottom and right; a lowered border swaps them. The
		 * translation and the color are restored afterwards so later painting on the same Graphics
		 * is unaffected.
		 */
		public void paintBorder(Component c,
			Graphics g, int x, int y, int width, int height)
		{
			Color oldColor = g.getColor();

			g.translate(x,  y);
			
			if (bevelType == RAISED)
			{
				g.setColor(getHighlightOuterColor(c));
				g.drawLine(0, 0, width - 2, 0);
				g.drawLine(0, 0, 0, height - 2);
				g.setColor(getShadowOuterColor(c));			
				g.drawLine(1, height - 1, width, height - 1);
				g.drawLine(width - 1, 1, width - 1, height - 1);
			}		
			else
			{			
				g.setColor(getShadowOuterColor(c));
				g.drawLine(0, 0, width - 2, 0);
				g.drawLine(0, 0, 0, height - 2);	
				g.setColor(getHighlightOuterColor(c));			
				g.drawLine(1, height - 1, width - 1, height - 1);
				g.drawLine(width - 1, 1, width - 1, height - 1);		
			}
			
			g.translate(-x, -y);
			g.setColor(oldColor);
		}	
		
		/**
		 * Three pixels on each side, the same as emptyBorder, so the content does not shift when
		 * the state changes the border.
		 */
		public Insets getBorderInsets(Component c)
		{
			return new Insets(3, 3, 3, 3);
		}
	}

}
