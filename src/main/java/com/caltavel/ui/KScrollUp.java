package com.caltavel.ui;

import com.caltavel.ui.laf.BasicScrollUpUI;
import com.caltavel.ui.laf.TitledPanelUI;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JPanel;
import javax.swing.JToggleButton;
import javax.swing.Timer;

/**
 * Titled panel whose content expands and collapses by stepping the wrapper's height on a Swing
 * Timer, painting a snapshot of the content while it moves.
 */
public class KScrollUp extends KTitledPanel {

	protected static final String uiClassID = "ScrollUpUI";

	/* in ms - 20 times/sec -> 50ms */
	protected int WAIT_TIME = 50;

	protected int DELTA_Y = 30;

	protected JToggleButton collapseButton;

	protected Icon collapsedIcon = new ImageIcon(KScrollUp.class.getClassLoader().getResource(
			"com/caltavel/ui/resources/images/eastarrow.png"));

	protected Icon expandedIcon = new ImageIcon(KScrollUp.class.getClassLoader().getResource(
			"com/caltavel/ui/resources/images/southarrow.png"));
	
	protected Icon collapsedPressedIcon = new ImageIcon(KScrollUp.class.getClassLoader().getResource(
			"com/caltavel/ui/resources/images/eastpressedarrow.png"));

	protected Icon expandedPressedIcon = new ImageIcon(KScrollUp.class.getClassLoader().getResource(
			"com/caltavel/ui/resources/images/southpressedarrow.png"));
	
	protected Icon transitionIcon = new ImageIcon(KScrollUp.class.getClassLoader().getResource(
			"com/caltavel/ui/resources/images/southeastarrow.png"));

	protected Insets expandedInset = new Insets(5, 0, 0, 5);
	protected Insets collapsedInset = new Insets(0, 0, 0, 5);

	protected boolean collapsed = true;

	/* initial state: collapsed -> 0, expanded -> 1 */
	protected int initViewState;

	public static final int CONTENT_SLIDES_NORTH = 0;
	public static final int CONTENT_IS_STATIONARY = 1;

	protected Timer animateTimer;

	protected KScrollUp.AnimationListener animator;

	/**
	 * Each tick moves the wrapper height DELTA_Y toward finalHeight without overshooting, e.g. 100
	 * to 0 with step 30 gives 70, 40, 10, 0.
	 */
	private final class AnimationListener implements ActionListener {

		private final Object ANIMATION_MUTEX = "Animation Synchronization Mutex";
		private int startHeight = 0;
		private int finalHeight = 0;

		private AnimationListener() {
		}

		public void actionPerformed(ActionEvent e) {
			collapseButton.setMargin(collapsed ? collapsedInset : expandedInset);
			collapseButton.setIcon(collapsed ? collapsedIcon : expandedIcon);

			synchronized (ANIMATION_MUTEX) {
				// Once the target is reached the timer stops and live content returns; the rest of
				// this tick still runs and clamps the height to finalHeight.
				if (startHeight == finalHeight) {
					animateTimer.stop();
					wrapper.showContent();					
				}

				boolean contracting = startHeight > finalHeight;
				int delta_y = contracting ? -1 * DELTA_Y : DELTA_Y;
				int newHeight = wrapper.getHeight() + delta_y;
				if (contracting) {
					newHeight = newHeight < finalHeight ? finalHeight : newHeight;
				} else {
					newHeight = newHeight > finalHeight ? finalHeight : newHeight;
				}

				Rectangle bounds = wrapper.getBounds();
				int oldHeight = bounds.height;
				bounds.height = newHeight;
				wrapper.setBounds(bounds);

				bounds = KScrollUp.this.getBounds();
				// The panel grows or shrinks by the same amount as the wrapper, so the title bar
				// keeps its height; currentHeight feeds getPreferredSize.
				bounds.height = bounds.height - oldHeight + newHeight;
				currentHeight = bounds.height;
				KScrollUp.this.setBounds(bounds);

				bounds = KScrollUp.this.getBounds();
				// Recording the reached height is what lets the stop check above succeed.
				startHeight = newHeight;
				Container parent = KScrollUp.this.getParent();				
				// The parent is laid out every tick so siblings move along with this panel.
				parent.invalidate();
				parent.doLayout();
				parent.repaint();
			}
		}

		public void reinit(int startHeight, int stopHeight) {
			synchronized (ANIMATION_MUTEX) {
				this.startHeight = startHeight;
				this.finalHeight = stopHeight;
				// The snapshot is taken and live content hidden before the timer starts.
				wrapper.showImage();				
			}
		}
	}

	/**
	 * -1 means not yet computed; the first getPreferredSize call fills it in.
	 */
	protected int currentHeight = -1;

	protected WrapperContainer wrapper;

	protected int effectType;

	protected boolean animated = true;

	/**
	 * Holds the content in CENTER; while the content is hidden it paints the last snapshot.
	 */
	class WrapperContainer extends JPanel {

		protected BufferedImage img;

		protected Container c;

		public WrapperContainer(Container c) {
			super(new BorderLayout());
			this.c = c;
			add(c, BorderLayout.CENTER);
		}

		public void showImage() {
			// Grows the content to its preferred height first, so the snapshot holds the fully
			// expanded content.
			if (c.getPreferredSize().height > c.getSize().height) {
				c.setSize(getWidth(), c.getPreferredSize().height);
				c.validate();
			}
			// A zero-height content gets no new image, since a BufferedImage needs a positive
			// size; any earlier snapshot is kept.
			if (c.getSize().height != 0) {
				img = this.getGraphicsConfiguration().createCompatibleImage(c.getWidth(), c.getSize().height);
				c.paint(img.getGraphics());
			}
			c.setVisible(false);
		}

		public void showContent() {
			c.setVisible(true);
			validate();
		}

		@Override
		public void paintComponent(Graphics g) {
			if (c.isVisible()) {
				super.paintComponent(g);
			} else if (img != null) {
				if (effectType == CONTENT_SLIDES_NORTH) {
					// Bottom-aligned, so the top of the content disappears first as the wrapper
					// shrinks.
					g.drawImage(img, 0, getHeight() - img.getHeight(), null);
				} else {
					g.drawImage(img, 0, 0, null);
				}
			}
		}

	}

	/**
	 * Creates the instance of KScrollUp with collapsed initial state. The
	 * instance is created with an empty title.
	 */
	public KScrollUp() {
		this("");
	}

	/**
	 * Creates the instance of KScrollUp with collapsed initial state and
	 * title specified.
	 */
	public KScrollUp(String title) {
		this(title, true);
	}

	/**
	 * Creates the instance of KScrollUp with specified title and collapsed initial state:
	 * <code>true</code> is for collapsed state and <code>false</code>
	 * is for expanded state.
	 */
	public KScrollUp(String title, boolean collapsed) {
		super(title);
		// Must precede initUI, which picks the button icons and margin from collapsed.
		setCollapsedInitState(collapsed);
		try {
			initUI(new BasicScrollUpUI());
			animator = new KScrollUp.AnimationListener();
			animateTimer = new Timer(WAIT_TIME, animator);			
		} catch (Error e) {
			e.printStackTrace();
		}
	}

	/**
	 * Creates the instance of KScrollUp with specified title, <code>Container</code> content
	 * components and collapsed initial state.
	 */
	public KScrollUp(String title, Container content) {
		this(title, true);
		setContent(content);
	}

	/**
	 * Initializes the UI of this KScrollUp with the UI delegate passed.
	 * 
	 * @param ui
	 *            PanelUI
	 */
	public void initUI(BasicScrollUpUI ui) {
		super.setUI(ui);

		// The button is created once; later initUI calls only add it again.
		if (collapseButton == null) {
			collapseButton = new JToggleButton(collapsed ? collapsedIcon : expandedIcon);
			collapseButton.setPressedIcon(collapsed ? collapsedPressedIcon : expandedPressedIcon );
			collapseButton.setMargin(collapsed ? collapsedInset : expandedInset);
			collapseButton.setBorderPainted(false);
			collapseButton.setFocusable(false);
			collapseButton.addActionListener(createCollapseButtonActionListener());
			collapseButton.setOpaque(false);
		}
		this.addLeftComponent(collapseButton);
		// From here on, content is held inside the wrapper, and getContent unwraps it.
		wrapper = createWrapper(super.getContent());
		super.setContent(wrapper);
	}

	protected ActionListener createCollapseButtonActionListener() {
		return new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				setCollapsed(!collapsed);
			}
		};
	}

	/**
	 * Enables or disables the animation in this KScrollUp instance. Set to
	 * <code>true</code> by default.
	 * 
	 * @param animated
	 *            is a new "animation" property value
	 */
	public void setAnimated(boolean animated) {
		this.animated  = animated;
	}
	
	/**
	 * Determines whether is animation enabled for this KScrollUp.
	 */
	public boolean isAnimated() {
		return animated;
	}
	
	/**
	 * Sets the initial state of this KScrollUp instance to be collapsed or
	 * expanded, respectively <code>true</code> and <code>false</code>
	 * values.
	 */
	public void setCollapsedInitState(boolean collapsed) {
		this.initViewState = collapsed ? 0 : 1;
		this.collapsed = collapsed;
	}

	/**
	 * Sets collapsing thread <b>delay</b> value in milliseconds. The default
	 * value is <tt>50</tt>ms.
	 */
	public void setCollapseDelay(int delay) {
		this.WAIT_TIME = delay;
	}

	/**
	 * Sets collapsing <b>increment</b> value in pixels. Defines a step of
	 * collapsing. The default value is <tt>30</tt>px.
	 */
	public void setCollapseIncrement(int increment) {
		this.DELTA_Y = increment;
	}

	/**
	 * Returns <code>true</code> if this KScrollUp is collapsed and
	 * <code>false</code> otherwise.
	 */
	public boolean isCollapsed() {
		return collapsed;
	}

	/**
	 * Sets scrolling effect of the KScrollUp. It can be either
	 * <code>CONTENT_SLIDES_NORTH</code> or <code>CONTENT_IS_STATIONARY</code>.
	 */
	public void setScrollEffectType(int effectType) {
		this.effectType = effectType;
	}

	/**
	 * Sets the collapsed by <code>val</code> value. <code>True</code> value
	 * mean that KScrollUp is collapsed.
	 */
	public void setCollapsed(boolean val) {
		if (collapsed != val) {
			collapsed = val;
			collapseButton.setPressedIcon(collapsed ? collapsedPressedIcon : expandedPressedIcon);			
			// The transition icon shows until the animator's first tick restores the final icon.
			collapseButton.setMargin(collapsedInset);						
			collapseButton.setIcon(transitionIcon);

			if (collapsed) {
				scrollTo(wrapper.getHeight(), 0);
			} else {
				// Expanding targets the content's preferred height; collapsing targets 0.
				scrollTo(wrapper.getHeight(), getContent().getPreferredSize().height);
			}
			this.repaint();
			firePropertyChange("collapsed", !collapsed, collapsed);
		}
	}

	/**
	 * Starts scrolling to final height.
	 */
	protected void scrollTo(int startHeight, int stopHeight) {
		if (isAnimated()) {
			System.out.println("ANIMATED");
			// The step is reset on every scroll, so animated panels always move 50 px per tick and
			// others finish in one tick.
			DELTA_Y = 50;
		} else {
			System.out.println("ANIMATED NOT");
			DELTA_Y = getContent().getPreferredSize().height;
		}
		
		animator.reinit(startHeight, stopHeight);
		animateTimer.start();
	}

	/**
	 * Returns minimum size of the KScrollUp. The title bar preffered size is
	 * taken.
	 */
	public Dimension getMinimumSize() {
		return ((TitledPanelUI) ui).getTitleBar().getPreferredSize();
	}

	/**
	 * Returns preffered size of the KScrollUp. Once a height has been set, it
	 * is taken from the <code>currentHeight</code> field. Otherwise it is
	 * computed from the content panel and title bar preffered sizes.
	 */
	public Dimension getPreferredSize() {
		// The width is the larger of content and title bar. The height is currentHeight once set;
		// before that it is the title bar alone when collapsed, or title bar plus content when
		// expanded.
		Dimension dim = new Dimension(getContent().getPreferredSize());
		Dimension dim2 = ((TitledPanelUI) ui).getTitleBar().getPreferredSize();
		dim.width = dim.width > dim2.width ? dim.width : dim2.width;
		if (currentHeight != -1) {
			dim.height = currentHeight;
		} else {
			if (initViewState == 1) {
				dim.height += dim2.height;
			} else {
				dim.height = dim2.height;
			}
			currentHeight = dim.height;
		}
		return dim;
	}

	protected WrapperContainer getWrapper() {
		return wrapper;
	}

	protected WrapperContainer createWrapper(Container c) {
		return new WrapperContainer(c);
	}

	public void setContent(Container contentPanel) {
		// Each call wraps the new content in a fresh wrapper.
		wrapper = createWrapper(contentPanel);
		super.setContent(wrapper);
	}

	public Container getContent() {
		Container c = super.getContent();
		// Callers get the real content, never the wrapper.
		if (c == wrapper) {
			return wrapper.c;
		}
		return c;
	}
}
