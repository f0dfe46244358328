/*
 * Stacks collapsible scroll-up panels vertically and splits the free height evenly among the
 * expanded ones. Toggling a panel, through its button or a title click, or resizing the sidebar
 * calls resizeAllScrollUps. That call computes each panel's target height and queues the panels
 * whose target changed. A zero-delay Swing timer then steps each queued panel toward its target.
 * While a panel moves it paints a snapshot image of its content, and the live content comes back
 * once the target is reached.
 */
package com.caltavel.ui;

import com.caltavel.ui.laf.BasicScrollUpUI;
import com.caltavel.ui.laf.SidebarScrollUpUI;

import java.awt.Color;
import java.awt.Container;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JToggleButton;
import javax.swing.Timer;

public class KScrollUpSidebar extends KSidebar {

	/**
	 * Set from the expanded count in getExpanedComponentCount, and from whether expandAll or
	 * collapseAll got a null argument.
	 */
	private boolean allComponentsExpanded;
	/**
	 * Panels still moving toward a new target height; setAllScrollUpsFinalHeight fills it and the
	 * Animatior ticks drain it.
	 */
	private List sideBarScrollUpResizeList;
	protected Animatior animator;
	protected Timer animateTimer;

	public KScrollUpSidebar() {
		super();
		setLayout(new VerticalFlowLayout(1, 5));
		sideBarScrollUpResizeList = new ArrayList();
		// With a delay of 0, ticks fire as often as the Swing timer can deliver them; the
		// Animatior stops the timer once nothing is queued.
		animateTimer = new Timer(0, new KScrollUpSidebar.Animatior());
		// A change of the sidebar's size changes the free height, so every target is recomputed.
		this.addComponentListener( new ComponentAdapter() {
			
			public void componentResized(ComponentEvent e) {
				resizeAllScrollUps();
			}});
	}

	/**
	 * Panels start collapsed, and the id is kept as the client property "id". The increment of 30
	 * only matters with animation on, because setFinalHeight replaces it when animation is off,
	 * and the panel's constructor turns animation off.
	 */
	public KScrollUp createScrollUp(JComponent content, String title, String id) {
		KSidebarScrollUp su = new KSidebarScrollUp(title, content, true);
		content.setBorder(BorderFactory.createLineBorder(Color.gray, 1));		
		su.setCollapseDelay(0);
		su.setCollapseIncrement(30);
		su.putClientProperty("id", id);
		su.setForeground(new Color(50, 50, 50));
		return (su);
	}

	public KScrollUp add(JComponent content, String title, String id) {
		KScrollUp su = createScrollUp(content, title, id);
		super.add(su);
		return (su);
	}

	public void add(KScrollUp su) {
		super.add(su);
	}

	public void remove(KScrollUp su) {
		super.remove(su);
	}

	/**
	 * A single click toggles the scroll up; a double click collapses all
	 * other scroll ups.
	 */
	class ScrollUpTitleMouseListener extends MouseAdapter {

		private KScrollUp su;

		private Timer singleClickTimer;

		public ScrollUpTitleMouseListener(KScrollUp su) {
			super();
			this.su = su;
			// 250 ms and non-repeating: a first click only arms it, and the toggle happens only if
			// it fires before another click arrives.
			this.singleClickTimer = new Timer(250, new SingleClickTimerAction());
			this.singleClickTimer.setRepeats(false);
		}

		/**
		 * A click while the timer runs cancels the pending toggle. An even click count, such as a
		 * double click, expands this panel and collapses all others, while an odd count, such as a
		 * third click, does nothing.
		 */
		public void mouseClicked(MouseEvent e) {			
				if (!singleClickTimer.isRunning()) {
					singleClickTimer.start();
				} else {
					singleClickTimer.stop();					
						if(e.getClickCount()%2 == 0) {
							KScrollUpSidebar.this.collapseAll(su);
						}
				}
		}

		class SingleClickTimerAction implements ActionListener {

			public void actionPerformed(ActionEvent e) {
				su.setCollapsed(!su.isCollapsed());
				resizeAllScrollUps();
			}
		}
	}
	
	/**
	 * Expands every panel except scrollUp, which is collapsed; with null every panel is expanded.
	 * Every child is cast to KScrollUp.
	 */
	public void expandAll(KScrollUp scrollUp) {
		if(scrollUp != null) {
			scrollUp.setCollapsed(true);					
		}
		
		getUseableHeight(getComponentCount());
		for (int i = 0; i < getComponents().length; i++) {
			KScrollUp su = (KScrollUp) getComponents()[i];			
			if (su == null || !su.equals(scrollUp)) {				
				su.setCollapsed(false);
			}
		}
		this.allComponentsExpanded = scrollUp == null;
		resizeAllScrollUps();
	}
	
	/**
	 * Collapses every panel except scrollUp, which is then expanded; with null every panel ends
	 * collapsed.
	 */
	public void collapseAll(KScrollUp scrollUp) {		
		for (int i = 0; i < getComponents().length; i++) {
			KScrollUp su = (KScrollUp) getComponents()[i];												
			if (su == null || !su.equals(scrollUp)) {								
				su.setCollapsed(true);
			}
		}
		
		if (scrollUp != null) {
			scrollUp.setCollapsed(false);
		}

		this.allComponentsExpanded = scrollUp == null;
		resizeAllScrollUps();
	}

	/**
	 * Free height is the panel height minus the layout's minimum height, divided by the count with
	 * integer division. For example, a free height of 451 over 2 panels gives 225 each, and a
	 * count of 0 returns the whole free height.
	 */
	public int getUseableHeight(int numberOfComponents) {
		int minHeight = getLayout().minimumLayoutSize(this).height;				
		int maxHeight = this.getSize().height;
		int workingHeight = maxHeight - minHeight;		
		int height = workingHeight;
		if (numberOfComponents != 0) {
			height = workingHeight / numberOfComponents;
		}
		return height;
	}

	/**
	 * Also refreshes allComponentsExpanded, which becomes true when the count equals the child
	 * count, including when there are no children.
	 */
	public int getExpanedComponentCount() {
		int count = 0;
		for (int i = 0; i < getComponents().length; i++) {
			KScrollUp su = (KScrollUp) getComponents()[i];
			if (!su.isCollapsed()) {
				count++;
			}
		}
		allComponentsExpanded = count == this.getComponentCount();
		return count;
	}

	public void resizeAllScrollUps() {
		// calculate final heights and check to see if we can resize.
		setAllScrollUpsFinalHeight();
		animateTimer.start();

	}

	/**
	 * Collapsed panels target 0 and expanded ones get an equal share. A panel is queued only when
	 * its target differs from its previous target, so a repeat call on an unchanged layout queues
	 * nothing and takes no new snapshots. Every child must be a KSidebarScrollUp for the cast.
	 */
	public void setAllScrollUpsFinalHeight() {
		sideBarScrollUpResizeList.clear();
		int height = getUseableHeight(this.getExpanedComponentCount());

		for (int i = 0; i < getComponents().length; i++) {
			KSidebarScrollUp su = (KSidebarScrollUp) getComponents()[i];
			int h = !su.isCollapsed() ? height : 0;
			if (su.canResize(h)) {
				su.setFinalHeight(h);
				sideBarScrollUpResizeList.add(su);
			}
		}
	}

	class Animatior implements ActionListener {
		private final Object ANIMATION_MUTEX = "Animation Synchronization Mutex";

		Animatior() {
		}

		/**
		 * The timer stops on the first tick that finds the queue empty, which is one tick after
		 * the last panel finishes.
		 */
		public void actionPerformed(ActionEvent e) {
			synchronized (ANIMATION_MUTEX) {			

				if(sideBarScrollUpResizeList.size() == 0) {
					animateTimer.stop();					
				}
				
				for(Iterator itr =  sideBarScrollUpResizeList.iterator(); itr.hasNext();) {
					KSidebarScrollUp su = (KSidebarScrollUp) itr.next();
					su.resize();
					// Once a panel's start height equals its target, its live content is shown
					// again and the iterator removes it from the queue.
					if( !su.canResize() ) {
						su.getWrapper().showContent();
						itr.remove();
					}
				}
			}
		}
	}
	class KSidebarScrollUp extends KScrollUp {
		
		protected JPanel leftPane;
		protected int startHeight = 0;
		protected int finalHeight = 0;
		
		public KSidebarScrollUp(KScrollUp su) {
			this(su.getTitle(), su.getContent(), true);
		}
		
		public KSidebarScrollUp(String title, Container content, boolean collapsed) {
			super(title, collapsed);
			
			// initUI runs twice: once from the KScrollUp constructor, which dispatches to this
			// override, and once here with the sidebar UI. The null check inside keeps a single
			// collapse button.
			SidebarScrollUpUI ui = new SidebarScrollUpUI();
			initUI(ui);
			ui.addMouseListener(new ScrollUpTitleMouseListener(this));
			
			// createWrapper wraps the content in MyWrapper. The stationary effect draws the
			// snapshot at the top, and with animation off each resize reaches its target in one
			// step.
			setContent(content);
			setScrollEffectType(CONTENT_IS_STATIONARY);
			setAnimated(false);
		}		
			
		public void initUI(BasicScrollUpUI ui) {
			setUI(ui);
			
			if (collapseButton == null) {
				collapseButton = new JToggleButton(collapsed ? collapsedIcon : expandedIcon);
				collapseButton.setPressedIcon(collapsed ? collapsedPressedIcon : expandedPressedIcon );
				collapseButton.setMargin(collapsed ? collapsedInset : expandedInset);
				collapseButton.setBorderPainted(false);
				collapseButton.setFocusable(false);
				collapseButton.addActionListener(createCollapseButtonActionListener());
				collapseButton.setOpaque(false);
			}
			
			addLeftComponent(collapseButton);
			wrapper = createWrapper(super.getContent());
			super.setContent(wrapper);
		}
		
		/**
		 * Unlike the base listener, a button press here also recomputes the targets of the whole
		 * sidebar.
		 */
		protected ActionListener createCollapseButtonActionListener() {
			return new ActionListener() {
				public void actionPerformed(ActionEvent ae) {
					System.out.println("Collapse button clicked.");
					setCollapsed(!collapsed);					
					resizeAllScrollUps();
				}
			};
		}
		
		/**
		 * Heights are not changed here, because the sidebar's resize pass moves the panel. The
		 * transition icon stays until the delayed final icon replaces it, and that update is
		 * scheduled even when the state did not change.
		 */
		public void setCollapsed(boolean val) {
			if (collapsed != val) {
				collapsed = val;								

				
				collapseButton.setPressedIcon(collapsed ? collapsedPressedIcon : expandedPressedIcon);			
				collapseButton.setMargin(collapsedInset);						
				collapseButton.setIcon(transitionIcon);
				
				firePropertyChange("collapsed", !collapsed, collapsed);								
			}
			
			setColllapseButtonFinalIcon();
		}
		
		/**
		 * Sleeps 75 ms on a new thread, then applies the margin and arrow for the collapsed value
		 * read at that moment, so quick successive toggles end on the latest state.
		 */
		protected void setColllapseButtonFinalIcon() {
			new Thread() {
				public void run() {
					try {
						sleep(75);
					} catch(Exception e) {}
					collapseButton.setMargin(collapsed ? collapsedInset : expandedInset);
					collapseButton.setIcon(collapsed ? collapsedIcon : expandedIcon);
				}
			}.start();
		}
		
		public boolean canResize() {
			return startHeight != finalHeight;
		}

		/**
		 * Compares against the previous target rather than the current height, so an unchanged
		 * target is not queued again.
		 */
		public boolean canResize(int finalHeight) {
			return this.finalHeight != finalHeight;
		}

		/**
		 * Records the current wrapper height as the start, then captures the content as an image
		 * and hides it. With animation off, the increment equals the whole distance, for example
		 * 200 for 0 to 200, so a single resize reaches the target.
		 */
		protected void setFinalHeight(int finalHeight) {
			this.finalHeight = finalHeight;
			this.startHeight = getWrapper().getHeight();
			getWrapper().showImage();
			
			if(!isAnimated()) {				
				setCollapseIncrement(Math.abs(finalHeight - startHeight));
			}			
		}		
		
		/**
		 * Moves the wrapper height from its current value toward the target by DELTA_Y and stops
		 * at the target. For example, going from 0 to 200 in steps of 30 gives 30, 60 … 180, then
		 * 200.
		 */
		protected void resize() {
			if (startHeight == finalHeight) {
				getWrapper().showContent();				
				return;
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

			// The panel's own height changes by the same amount as the wrapper's. currentHeight
			// keeps that height for getPreferredSize, so the parent's layout does not undo it.
			bounds = KSidebarScrollUp.this.getBounds();
			bounds.height = bounds.height - oldHeight + newHeight;
			currentHeight = bounds.height;
			KSidebarScrollUp.this.setBounds(bounds);

			bounds = KSidebarScrollUp.this.getBounds();
			startHeight = newHeight;
			Container parent = KSidebarScrollUp.this.getParent();
			parent.invalidate();
			parent.doLayout();
			parent.repaint();
		}
		
		protected WrapperContainer createWrapper(Container c) {
			return new MyWrapper(c);
		}		
		
		class MyWrapper extends WrapperContainer {
			
			public MyWrapper(Container c) {
				super(c);				
			}
			
			/**
			 * Sizes the content to the target height rather than its preferred height, so the
			 * snapshot covers the final area.
			 */
			public void showImage() {				
				int height = KSidebarScrollUp.this.finalHeight;
				if (height > c.getSize().height) {
					c.setSize(getWidth(), height);
					c.validate();
				}
				
				// createCompatibleImage needs a positive width and height, so content that has no
				// size yet gets no new image, and any earlier image is kept.
				if ( c.getSize().height != 0 &&
						c.getSize().width > 0) {
					img = this.getGraphicsConfiguration().createCompatibleImage(c.getWidth(), c.getSize().height);
					c.paint(img.getGraphics());					
				}
				c.setVisible(false);
			}	

		}
	}
}
