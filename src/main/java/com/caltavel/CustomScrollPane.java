/*
 * Wraps a component in a scroll pane whose scroll bars are always hidden. When the component
 * implements Scrollable, it adds east and west arrow buttons that move the view sideways. Each
 * button gets a ScrollButtonController, which serves as both the button's action listener and the
 * viewport's change listener. Clicks shift the view position by the view's unit increment, and
 * each viewport change enables or disables the button depending on whether content remains in its
 * direction. A nested mouse listener runs a 100-tick Swing timer while the button is held,
 * repeating the same action until release or until an edge is reached.
 */
package com.caltavel;

import com.caltavel.ui.swing.KColor;
import com.caltavel.ui.util.Resources;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JViewport;
import javax.swing.Scrollable;
import javax.swing.SwingConstants;
import javax.swing.Timer;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class CustomScrollPane extends JPanel 
	{
	/**
	 * The eight icons are loaded once, when the class initialises, and every instance shares them.
	 */
	protected static final Icon westEnabledIcon = 
		Resources.getInstance().getIconResource("scrollweston.png");
	
	protected static final Icon westDisabledIcon = 
		Resources.getInstance().getIconResource("scrollwestoff.png");

	protected static final Icon westOverIcon = 
		Resources.getInstance().getIconResource("scrollwestover.png");
	
	protected static final  Icon westPressIcon = 
		Resources.getInstance().getIconResource("scrollwestpress.png");
	
	protected static final Icon eastEnabledIcon = 
		Resources.getInstance().getIconResource("scrolleaston.png");
	
	protected static final Icon eastDisabledIcon =
		Resources.getInstance().getIconResource("scrolleastoff.png");

	protected static final Icon eastOverIcon =
		Resources.getInstance().getIconResource("scrolleastover.png");
	
	protected static final Icon eastPressIcon =
		Resources.getInstance().getIconResource("scrolleastpress.png");

	private JScrollPane scrollPane;
	private JButton westScrollButton, eastScrollButton;
	private ScrollButtonController westScrollButtonController, eastScrollButtonController;
	
	/**
	 * If the view is not Scrollable, no buttons or controllers are created, and getScrollButton
	 * returns null for both directions.
	 */
	public CustomScrollPane(Component view)
		{
		setLayout(new BorderLayout());
		
		scrollPane = new JScrollPane(view,
					     JScrollPane.VERTICAL_SCROLLBAR_NEVER,
					     JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		add(scrollPane, BorderLayout.CENTER);

		JViewport viewPort = scrollPane.getViewport();
		viewPort.setFocusable(false);
		if (view instanceof Scrollable)
			{
			Scrollable sView = (Scrollable)view;
			// The sign of this increment picks the branch in actionPerformed and stateChanged:
			// negative moves toward x = 0, positive toward the right edge, and zero makes the
			// button do nothing.
			eastScrollButtonController = new ScrollButtonController(viewPort, 
										sView.getScrollableUnitIncrement(null, SwingConstants.HORIZONTAL, SwingConstants.EAST));
			eastScrollButton = createScrollButton(eastScrollButtonController, 
							      eastEnabledIcon, 
							      eastDisabledIcon, 
							      eastOverIcon, 
							      eastPressIcon);
			// createScrollButton only adds the action listener, so setButton is needed here to
			// attach the press-and-hold mouse listener and to let stateChanged enable or disable
			// this button.
			eastScrollButtonController.setButton(eastScrollButton);
			// A matte border with insets (0, 1, 1, 0) draws lines on the left and bottom only,
			// separating the east button from the viewport.
			eastScrollButton.setBorder(BorderFactory.createMatteBorder(0, 1, 1, 0, KColor.COMPONENT_BORDER_COLOR));
			add(eastScrollButton, BorderLayout.EAST);
			
			westScrollButtonController = new ScrollButtonController(viewPort, 
										sView.getScrollableUnitIncrement(null, SwingConstants.HORIZONTAL, SwingConstants.WEST));
			westScrollButton = createScrollButton(westScrollButtonController, 
							      westEnabledIcon, 
							      westDisabledIcon, 
							      westOverIcon, 
							      westPressIcon);
			westScrollButtonController.setButton(westScrollButton);
			westScrollButton.setBorder(BorderFactory.createMatteBorder(0, 0, 1, 1, KColor.COMPONENT_BORDER_COLOR));
			add(westScrollButton, BorderLayout.WEST);
			}
		}

	@Override
	public void setOpaque(boolean opaque)
		{
		// scrollPane is still null when this runs before the constructor body, so in that case
		// only this panel's opacity changes.
		super.setOpaque(opaque);
		if (scrollPane != null)
			{
			scrollPane.setOpaque(opaque);
			scrollPane.getViewport().setOpaque(opaque);
			}
		}

	public Component getView()
		{
		return scrollPane.getViewport().getView();
		}
	
	/**
	 * Moves the controller's listeners from the current button to the given one and stores it;
	 * directions other than EAST and WEST are ignored, and the panel's layout is not touched.
	 */
	public void setScrollButton(JButton button, int direction)
		{
		switch(direction)
			{
			case SwingConstants.EAST:
				changeButton(eastScrollButton, button, eastScrollButtonController);
				eastScrollButton = button;
				break;
			case SwingConstants.WEST:
				changeButton(westScrollButton, button, westScrollButtonController);
				westScrollButton = button;
				break;
			}
		}
	
	public JButton getScrollButton(int direction)
		{
		// NORTH, SOUTH and any other value return null.
		JButton retVal = null;
		
		switch(direction)
			{
			case SwingConstants.EAST:
				retVal = eastScrollButton;
				break;
			case SwingConstants.WEST:
				retVal = westScrollButton;
				break;
			case SwingConstants.NORTH:
				retVal = null;
				break;
			case SwingConstants.SOUTH:
				retVal = null;
				break;
			}
		
		return retVal;
		}
	
	/**
	 * The controller is removed as the old button's action listener, and setButton(null) also
	 * removes its mouse listener. Reassigning the parameter only affects this method, so the
	 * caller must store the new button itself.
	 */
	protected void changeButton(JButton oldButton, JButton newButton, ScrollButtonController controller)
		{
		if (oldButton != null)
			{
			oldButton.removeActionListener(controller);
			controller.setButton(null);
			}
		
		oldButton = newButton;
		
		if (oldButton != null)
			{
			oldButton.addActionListener(controller);
			controller.setButton(oldButton);
			}
		}
	
	/**
	 * The button is made transparent and unfocusable so that only its icons show and clicking it
	 * never takes focus from the view.
	 */
	protected JButton createScrollButton(ActionListener actionListener, 
					     Icon enabledIcon,
					     Icon disabledIcon,
					     Icon overIcon,
					     Icon pressIcon)
		{
		JButton scrollButton = new JButton();
		scrollButton.setVerticalAlignment(SwingConstants.CENTER);
		scrollButton.addActionListener(actionListener);
		scrollButton.setIcon(enabledIcon);
		scrollButton.setDisabledIcon(disabledIcon);
		scrollButton.setRolloverIcon(overIcon);
		scrollButton.setPressedIcon(pressIcon);
		scrollButton.setOpaque(false);
		scrollButton.setFocusable(false);
		
		return scrollButton;
		}
	
	/**
	 * Holds one viewport, one signed unit increment and at most one button. The viewport's change
	 * events keep the button's enabled state in step with the view position.
	 */
	protected class ScrollButtonController implements ChangeListener, ActionListener
		{
		/**
		 * Zero size, returned as the content size when the view is not Scrollable.
		 */
		private final Dimension EMPTY_DIMENSION = new Dimension();
		private JViewport viewPort;
		private int unitIncrement;
		private JButton button;
		private FastScrollController fastScroll;
		
		public ScrollButtonController(JViewport viewPort, int unitIncrement)
			{
			setViewport(viewPort);
			this.unitIncrement = unitIncrement;
			this.button = button;
			fastScroll = new FastScrollController(this);
			}
		
		public void setButton(JButton b)
			{
			if (button != null)
				button.removeMouseListener(fastScroll);
			button = b;
			if (button != null)
				button.addMouseListener(fastScroll);
			}
		
		/**
		 * Steps the view position and clamps it at the edges. Example: preferred width 500,
		 * visible width 200, x = 290, increment 12 gives 290 + 12 + 200 = 502 ≥ 500, so x becomes
		 * 290 + (500 − 490) = 300. At an edge the hold timer is stopped.
		 */
		public void actionPerformed(ActionEvent e)
			{
			Point viewPoint = viewPort.getViewPosition();
			
			if (unitIncrement < 0)
				{
				if (viewPoint.x + unitIncrement <= 0)
					{
					fastScroll.stop();
					viewPoint.x = 0;
					}
				else
					viewPoint.x += this.unitIncrement;
				}
			else if (unitIncrement > 0)
				{
				Dimension sPreferredViewSize = getPreferredScrollableSize();
				if (viewPoint.x + unitIncrement + viewPort.getViewRect().width >= sPreferredViewSize.width)
					{
					fastScroll.stop();
					viewPoint.x += sPreferredViewSize.width - (viewPoint.x + viewPort.getViewRect().width);
					}
				else
					viewPoint.x += unitIncrement;
				}
			viewPoint.setLocation(viewPoint.x, viewPoint.y);
			// Setting a new position fires the viewport's change event, which runs stateChanged to
			// refresh the button.
			viewPort.setViewPosition(viewPoint);
			}
		
		/**
		 * Disables the button first, then re-enables it only if content remains in its direction.
		 * Example: x = 300, visible width 200, preferred width 500 gives 500 < 500, which is
		 * false, so the east button stays disabled.
		 */
		public void stateChanged(ChangeEvent e)
			{
			Point viewPoint = viewPort.getViewPosition();
			
			enableButton(false);
			
			if (unitIncrement < 0)
				{
				if (viewPoint.x > 0)
					enableButton(true);
				}
			else if (unitIncrement > 0)
				{
				Dimension sPreferredViewSize = getPreferredScrollableSize();
				if (viewPoint.x + viewPort.getViewRect().width < sPreferredViewSize.width)
					enableButton(true);
				}
			}
		
		/**
		 * The view's preferred scrollable viewport size, not its preferred size, is treated as the
		 * full content width.
		 */
		protected Dimension getPreferredScrollableSize()
			{
			Component view = viewPort.getView();
			if (view instanceof Scrollable)
				{
				Scrollable sView = (Scrollable)view;
				return sView.getPreferredScrollableViewportSize();
				}
			
			return EMPTY_DIMENSION;
			}
		
		protected void enableButton(boolean b)
			{
			if (button != null)
				button.setEnabled(b);
			}
		
		/**
		 * Moves the change-listener registration so that this controller only hears the current
		 * viewport.
		 */
		public void setViewport(JViewport viewport)
			{
			if (viewPort != null)
				viewPort.removeChangeListener(this);
			viewPort = viewport;
			if (viewPort != null)
				viewPort.addChangeListener(this);
			}
		
		/**
		 * The timer fires the controller's actionPerformed every 100 ticks while the button is
		 * held. Its initial delay equals that period, so a quick click produces only the button's
		 * own single action.
		 */
		class FastScrollController extends MouseAdapter
			{
			private Timer timer;
			
			public FastScrollController(ActionListener listener)
				{
				timer = new Timer(100, listener);
				}
			
			@Override
			public void mousePressed(MouseEvent e)
				{
				// A disabled button is at an edge, so pressing it starts no repeat scrolling.
				if (((Component)e.getSource()).isEnabled())
					timer.start();
				}
			
			/* (non-Javadoc)
			 * @see java.awt.event.MouseAdapter#mouseReleased(java.awt.event.MouseEvent)
			 */
			@Override
			public void mouseReleased(MouseEvent e)
				{
				// If the button was disabled mid-hold, actionPerformed has already stopped the
				// timer at the edge.
				if (((Component)e.getSource()).isEnabled())
					timer.stop();
				}
			
			public void stop()
				{
				timer.stop();
				}
			
			public void start()
				{
				timer.start();
				}
			}
		}
	}
