package com.caltavel.ui.swing;

import com.caltavel.ui.util.Utilities;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;

import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.Timer;
import javax.swing.UIManager;
import javax.swing.event.MouseInputListener;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicMenuItemUI;

/**
 * @see javax.swing.plaf.basic.BasicMenuItemUI
 */
public class KBasicMenuItemUI extends BasicMenuItemUI
{

	/**
	 * Both gradients are shared by every menu item using this UI.
	 */
	private static GradientPaint kRolloverGradient = KGradientFactory.getBackgroundRolloverGradient(2);
	private static GradientPaint kBackgroundGradient = KGradientFactory.getBackgroundGradient(2);

	private GradientPaint kGradient;
	private Color kColor;

	private Timer kTimer;

	/**
	 * isHighlighted is true only after an enabled item saw the mouse enter outside a flash.
	 */
	private boolean isHighlighted, isFlashing;

	public static ComponentUI createUI(JComponent c)
	{
		return new KBasicMenuItemUI();
	}

	public void installUI(JComponent c)
	{
		super.installUI(c);
		// A missing key yields 0, because UIManager.getInt returns 0 when no Integer is found.
		defaultTextIconGap = UIManager.getInt(getPropertyPrefix() + ".textIconGap");
	}

	public void paint(Graphics g, JComponent c)
	{
		// The flash state is read from a UIManager flag shared by all menu items, not kept per
		// item.
		isFlashing = UIManager.getBoolean("MenuItem.isFlashing");

		// During a flash this clears an armed state set elsewhere unless this listener saw the
		// mouse enter; otherwise an item armed by the keyboard or a drag keeps its highlight.
		if( isFlashing && ! isHighlighted )
			menuItem.getModel().setArmed(false);

		super.paint(g, c);
	}


	public void paintBackground(Graphics g, JMenuItem menuItem, Color bgColor)
	{

		Graphics2D g2d = Tools.getConfiguredGraphics2D(g);

		// During a flash, the gradient last set by the timer task is used as it is.
		if(isFlashing)
		{
			g2d.setPaint(kGradient);
		}
		else
		{
			/* If selected */
			if(menuItem.getModel().isArmed())
			{
				kGradient = kRolloverGradient;
			}
			else
			{
				kGradient = kBackgroundGradient;
			}
			g2d.setPaint(kGradient);
		}
		g2d.fillRect(0, 0,
				menuItem.getWidth(),
				menuItem.getHeight());

	}

	public void paintText(Graphics g, JMenuItem menuItem, Rectangle textRect, String text)
	{
		// Text is drawn without antialiasing except on Mac OS X, and antialiasing is turned back
		// on after.
		if(!Utilities.isOS("Mac OS X"))
			g = Tools.setAntialiasOnGraphcis(g, false);

		// During a flash, the text color last set by the timer task is kept.
		if(isFlashing)
		{
			g.setColor(kColor);

		}
		else
		{
			kColor = Color.black;
			g.setColor(kColor);
		}
		super.paintText(g, menuItem, textRect, text);

		if(!Utilities.isOS("Mac OS X"))
			g = Tools.setAntialiasOnGraphcis(g, true);
	}

	protected MouseInputListener createMouseInputListener(JComponent c)
	{
		return new CreateMouseInputListener();
	}

	private class CreateMouseInputListener extends BasicMenuItemUI.MouseInputHandler {

		public void mouseClicked(MouseEvent e)
		{
			super.mouseClicked(e);
		}

		public void mouseEntered(MouseEvent e)
		{
			if(!menuItem.isEnabled())
			{
				super.mouseEntered(e);
				return;
			}

			isFlashing = UIManager.getBoolean("MenuItem.isFlashing");

			if( ! isFlashing )
			{
				menuItem.getModel().setArmed(true);
				isHighlighted = true;
				// The hovered item's UI is stored globally so that a release can flash that item.
				UIManager.put("Menu.armedMenuItemComponetUI", menuItem.getUI());
				super.mouseEntered(e);
			}
		}

		public void mouseExited(MouseEvent e)
		{
			if(!menuItem.isEnabled())
			{
				/*
				 * At the disabled item's mouse is out of bound, it will
				 * still display the disabled GradientPaint
				 */
				return;
			}

			boolean isFlashing = UIManager.getBoolean("MenuItem.isFlashing");

			if( ! isFlashing )
			{
				menuItem.getModel().setArmed(false);
				isHighlighted = false;
				UIManager.put("Menu.armedMenuItemComponetUI", null);
				super.mouseExited(e);

			}
		}

		public void mousePressed(MouseEvent e)
		{
			super.mousePressed(e);

		}

		public void mouseReleased(MouseEvent e)
		{
			if(!menuItem.isEnabled())
			{
				super.mouseReleased(e);
			}

			isFlashing = UIManager.getBoolean("MenuItem.isFlashing");

			/*
			 * This line for remove highlight on current MenuItem when mouse
			 * released out of bound.
			 */
			isHighlighted = false;

			KBasicMenuItemUI menuItemUI = (KBasicMenuItemUI)UIManager.get("Menu.armedMenuItemComponetUI");

			// Outside a flash, a release flashes the last hovered item and holds back the click
			// until the flash ends. The replayed release then takes the base path and clears the
			// flag.
			if(!isFlashing && menuItemUI != null)
			{
				menuItemUI.flashMenuItem(e);
			}
			else
			{
				super.mouseReleased(e);
				UIManager.put("MenuItem.isFlashing", new Boolean(false));
			}
		}
	}

	/**
	 * Runs every 70 ms on the Swing event thread. Frames at 0, 70 and 140 ms alternate rollover,
	 * background, rollover, and at 210 ms the item is reset and the click fires.
	 */
	private class FlashMenuItem implements ActionListener {

		int numFlashes = 3;

		MouseEvent mouseEvent;

		public FlashMenuItem(MouseEvent e) {
			mouseEvent = e;
		}

		public void actionPerformed(ActionEvent e) {
			// This is set on every run so that paint uses kGradient and kColor instead of the
			// armed state.
			UIManager.put("MenuItem.isFlashing", new Boolean(true));

			if (numFlashes > 0) {
				if (numFlashes % 2 == 0) // even numbers
				{
					kGradient = kBackgroundGradient;
					kColor = Color.black;
				} else {
					kGradient = kRolloverGradient;
					kColor = Color.white;
				}

				/* To Repaint the MenuItem */
				menuItem.repaint();
				numFlashes--;

			} else {
				kGradient = kBackgroundGradient;
				kColor = Color.black;

				/* To Repaint the MenuItem */
				menuItem.repaint();
				// The timer is stopped before the release is replayed, so no further runs follow
				// it.
				kTimer.stop();

				/* This will fire the current clicked MenuItem */
				mouseInputListener.mouseReleased(mouseEvent);
			}

		}

	}

	public void flashMenuItem(MouseEvent e) {

		kTimer = new Timer(70, new FlashMenuItem(e));
		// Each call starts a new Timer with its first run at once.
		kTimer.setInitialDelay(0);
		kTimer.start();

	}
}
