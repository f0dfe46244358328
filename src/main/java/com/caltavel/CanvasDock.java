/*
 * Provides a horizontal Swing strip that holds CanvasDockItem tiles between a fixed left spacer
 * and a trailing glue, painted over a tiled background. Items enter through the typed add
 * overloads, which attach the shared hover and drag listener and then fire docked(); remove
 * detaches that listener and fires undocked(). During drag-and-drop, the inner
 * DockDropTargetListener moves a NewDockItemIndicator placeholder to follow the cursor. On drop,
 * the placeholder's index becomes the slot where a new ProjectDockItem is inserted. Dragging an
 * existing item exports it through the transfer handler and leaves the placeholder in its old
 * place.
 */
package com.caltavel;

import com.caltavel.concept.Child;
import com.caltavel.concept.Concept;
import com.caltavel.concept.Project;
import com.caltavel.controllers.ProjectController;
import com.caltavel.datatransfer.CanvasDockTransferHandler;
import com.caltavel.datatransfer.DefaultDropTargetListener;
import com.caltavel.ui.util.Resources;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.event.MouseEvent;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.Popup;
import javax.swing.PopupFactory;
import javax.swing.SwingUtilities;
import javax.swing.TransferHandler;
import javax.swing.border.Border;
import javax.swing.event.MouseInputAdapter;
import javax.swing.plaf.basic.BasicPanelUI;

public class CanvasDock extends JPanel {

	/**
	 * Shared 75x75 footprint, which NewDockItemIndicator also uses, so the placeholder takes the
	 * same space as a CanvasDockItem, whose own SIZE is also 75x75.
	 */
	public static Dimension DOCK_SIZE = new Dimension(75, 75);
	public static Color BORDER_COLOR = new Color(153, 153, 153);
	public static int BORDER_WIDTH = 1;
	public static Border DOCK_ITEM_BORDER = BorderFactory.createLineBorder(BORDER_COLOR, BORDER_WIDTH);

	private CanvasView canvasView;

	private Component endSpacer;
	private Component startSpacer;
	private Component newDockItemIndicator;
	/**
	 * Cached sum of the children's preferred widths and their largest height; null marks it stale,
	 * and getActualSize then rebuilds it.
	 */
	private Dimension actualSize;

	private MouseInputAdapter canvasItemMouseInputListener;

	public CanvasDock(CanvasView canvasView) {
		setCanvasView(canvasView);
		init();
	}

	/**
	 * The order of steps matters: startSpacer goes in at index 0 and endSpacer last, and each
	 * later append keeps endSpacer at the end, so item indices start at 1. super.add is used
	 * because this class's add(Component) overloads refuse to add anything.
	 */
	protected void init() {
		setUI(new UI());
		setPreferredSize(DOCK_SIZE);
		setLayout(new BoxLayout(this, BoxLayout.LINE_AXIS));
		endSpacer = Box.createHorizontalGlue();
		startSpacer = Box.createRigidArea(new Dimension(15, 0));
		super.add(startSpacer);
		super.add(endSpacer);
		newDockItemIndicator = new NewDockItemIndicator();
		Component frontSpacer = Box.createHorizontalGlue();
		frontSpacer.setSize(0, 75);
		setTransferHandler(new CanvasDockTransferHandler(this, new DockDropTargetListener()));
		canvasItemMouseInputListener = new CanvasItemMouseInputListener();

	}

	/**
	 * Placeholder shown where a dropped item would land; its 5/3 empty border and fixed size match
	 * CanvasDockItem, so the row keeps its layout when a real item takes its place.
	 */
	class NewDockItemIndicator extends JComponent {

		public NewDockItemIndicator() {
			setOpaque(false);
			JComponent c = new JComponent() {
			};
			c.setBorder(CanvasDock.DOCK_ITEM_BORDER);
			c.setBackground(Color.blue);
			c.setOpaque(false);
			setBorder(BorderFactory.createEmptyBorder(5, 3, 5, 3));
			setPreferredSize(DOCK_SIZE);
			setMinimumSize(DOCK_SIZE);
			setMaximumSize(DOCK_SIZE);
			setLayout(new BorderLayout());
			add(c, BorderLayout.CENTER);
		}

	}

	public void setCanvasView(CanvasView canvasView) {
		this.canvasView = canvasView;
	}

	public CanvasView getCanvasView() {
		return canvasView;
	}

	/**
	 * This will be called each time a dock item is added.
	 */
	protected void dockItem(CanvasDockItem item) {
		item.docked();
	}

	/**
	 * The opposite of {@link #dockItem(CanvasDockItem)}.
	 */
	protected void undockItem(CanvasDockItem item) {
		item.undocked();
	}

	/**
	 * Refuses plain components. Overloads are chosen by static type, so even a CanvasDockItem
	 * passed as a Component lands here and is returned without being added.
	 */
	@Override
	public Component add(Component comp) {
		System.out.println("---> [CanvasDock] Only a canvas dock item can be added to the canvas dock.");
		return comp;
	}

	@Override
	public Component add(Component comp, int index) {
		System.out.println("---> [CanvasDock] Only a canvas dock item can be added to the canvas dock.");
		return comp;
	}

	/**
	 * Add a component to the end of the dock but don't touch the dock listeners.
	 */
	protected void nonDockItemAdd(Component comp) {
		// Taking endSpacer out and adding it back after comp keeps the glue last, so comp sits
		// after every item.
		super.remove(endSpacer);
		super.add(comp);
		super.add(endSpacer);
		setActualSizeDirty();
		refresh();
	}

	/**
	 * Appends before the trailing glue. Listeners and the dock reference are set first, docked()
	 * runs once the item is in the container, and the cached size is marked stale.
	 */
	public Component add(CanvasDockItem comp) {
		CanvasDockItem c = addListeners(comp);
		super.remove(endSpacer);
		super.add(c);
		super.add(endSpacer);
		setActualSizeDirty();
		dockItem(comp);
		refresh();
		return c;
	}

	/**
	 * index is a raw container index that counts startSpacer as 0, so 1 is the first item slot and
	 * -1 appends; endSpacer is not moved here.
	 */
	public Component add(CanvasDockItem comp, int index) {
		addListeners(comp);
		super.add(comp, index);
		dockItem(comp);
		refresh();
		return comp;
	}

	/**
	 * Only CanvasDockItem instances have the listener detached and undocked() called; the
	 * placeholder and the spacers are simply taken out of the container.
	 */
	@Override
	public void remove(Component comp) {
		if (comp instanceof CanvasDockItem) {
			CanvasDockItem item = (CanvasDockItem) comp;
			removeListeners(item);
			undockItem(item);
		}
		super.remove(comp);
		refresh();
	}

	/**
	 * Container.add takes the placeholder out of its current slot before inserting it, so repeated
	 * calls move it rather than duplicate it. Any position below -1 is clamped to -1, which
	 * appends.
	 */
	public void addNewDockItemIndicator(int position) {
		int curPos = getComponentIndex(newDockItemIndicator);
		System.out.println("---> FILLER POS = " + position + ", cur pos=" + curPos);
		super.add(newDockItemIndicator, position < -1 ? -1 : position);
		refresh();
	}

	/**
	 * Offset 0 puts the placeholder before comp and 1 after it. Example: with children
	 * [startSpacer, A, endSpacer], (A, 1) gives index 2, just before endSpacer. Nothing happens if
	 * comp is not a child.
	 */
	public void addNewDockItemIndicator(Component comp, int positionOffset) {
		int compIndex = getComponentIndex(comp);
		if (compIndex >= 0) {
			addNewDockItemIndicator(compIndex + positionOffset);
		}
	}

	/**
	 * Every item gets the same listener instance, so the dock has a single hover popup state.
	 */
	protected CanvasDockItem addListeners(CanvasDockItem comp) {
		comp.addMouseListener(canvasItemMouseInputListener);
		comp.addMouseMotionListener(canvasItemMouseInputListener);
		comp.setCanvasDock(this);
		return comp;
	}

	protected Component removeListeners(CanvasDockItem comp) {
		comp.removeMouseListener(canvasItemMouseInputListener);
		comp.removeMouseMotionListener(canvasItemMouseInputListener);
		return comp;
	}

	public void refresh() {
		validate();
	}

	protected void setActualSizeDirty() {
		actualSize = null;
	}

	public boolean isNewDockItemIndicatorVisible() {
		return getComponentIndex(newDockItemIndicator) > -1;
	}

	/**
	 * Requires actualSize to be non-null; widths add up along the row, while the height keeps the
	 * tallest child.
	 */
	protected void addToActualSize(Dimension size) {
		setActualSize(actualSize.width + size.width, Math.max(actualSize.height, size.height));
	}

	protected void removeFromActualSize(Dimension size) {
		setActualSize(actualSize.width - size.width, Math.max(actualSize.height, size.height));
	}

	protected void setActualSize(int w, int h) {
		actualSize.width = w;
		actualSize.height = h;
	}

	/**
	 * A null cache is rebuilt by summing the preferred sizes of JComponent children, spacers and
	 * placeholder included.
	 */
	protected Dimension getActualSize() {
		if (actualSize == null) {
			actualSize = new Dimension();
			Component components[] = getComponents();
			for (int i = 0; i < components.length; i++) {
				Component c = components[i];
				if (c instanceof JComponent)
					addToActualSize(((JComponent) c).getPreferredSize());

				System.out.println("--> CLASS=" + c.getClass().getName() + ", PSIZE=" + ((JComponent) c).getPreferredSize() + ", SIZE=" + c.getSize());
			}
		}
		return actualSize;
	}

	/**
	 * Scans the current children with equals; -1 means absent, which callers use as a presence
	 * test.
	 */
	protected int getComponentIndex(Component comp) {
		Component[] components = getComponents();
		for (int i = 0; i < components.length; i++) {
			if (components[i].equals(comp)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Hovering over an item shows a title popup above it; dragging an item starts a transfer and
	 * pulls the item out of the dock.
	 */
	protected class CanvasItemMouseInputListener extends MouseInputAdapter {

		private JPanel popupPanel = new JPanel();
		private JLabel title = new JLabel();
		private Popup popup;

		public CanvasItemMouseInputListener() {
			popupPanel.setUI(new PopupTitleUI());
			popupPanel.add(title);
			popupPanel.setBackground(CanvasDock.BORDER_COLOR);
			title.setForeground(Color.white);
		}

		@Override
		public void mouseEntered(MouseEvent e) {
			// Enters with a button held are ignored, so no popup opens in the middle of a drag.
			if (e.getButton() != MouseEvent.NOBUTTON)
				return;

			JComponent c = (JComponent) e.getSource();
			if (c instanceof CanvasDockItem) {
				CanvasDockItem item = (CanvasDockItem) c;
				title.setText(item.getTitle());

				Point p = new Point();
				SwingUtilities.convertPointToScreen(p, c);
				// Centres the popup over the item and lifts it 10px above the item's top edge.
				// Example: an item at screen (100, 300), 75 wide, with a 40x20 popup gives x =
				// 100-20+37 = 117 and y = 300-20-10 = 270.
				popup = PopupFactory.getSharedInstance().getPopup(null, popupPanel, (int) (p.x - popupPanel.getPreferredSize().getWidth() / 2) + c.getWidth() / 2, p.y - (int) popupPanel.getPreferredSize().getHeight() - 10);
				popup.show();
				popupPanel.repaint();
			}
		}

		@Override
		public void mouseExited(MouseEvent e) {
			// A new popup is made on each enter, so only the latest one is hidden here.
			if (popup != null)
				popup.hide();
		}

		@Override
		public void mouseDragged(MouseEvent e) {
			System.out.println("MOUSE DRAGGED");
			// The cursor point is stored under the cursorLocation client property. The drag is
			// exported as COPY, then the placeholder takes the item's index (offset 0) before the
			// item is removed, so the gap stays where the item was.
			CanvasDockItem dockItem = (CanvasDockItem) e.getSource();
			dockItem.putClientProperty("cursorLocation", e.getPoint());
			TransferHandler th = getTransferHandler();
			th.exportAsDrag(dockItem, e, TransferHandler.COPY);
			addNewDockItemIndicator(dockItem, 0);
			remove(dockItem);
			repaint();
		}
	}

	/**
	 * Fills the background and draws a one-pixel outline in a darker shade; the -1 keeps the
	 * outline inside the bounds.
	 */
	class PopupTitleUI extends BasicPanelUI {
		public PopupTitleUI() {
		}

		@Override
		public void paint(Graphics g, JComponent c) {
			g.setColor(c.getBackground());
			g.fillRect(0, 0, c.getWidth(), c.getHeight());
			g.setColor(c.getBackground().darker());
			g.drawRect(0, 0, c.getWidth() - 1, c.getHeight() - 1);
		}
	}

	/**
	 * insertIndex carries the placeholder's slot from drop into addConcept, and lastX holds the
	 * last processed x for working out the drag direction.
	 */
	protected class DockDropTargetListener extends DefaultDropTargetListener {

		private int insertIndex = 0;
		private int lastX = 0;

		/**
		 * Each concept of type 1004 is a Child and is replaced by the concept it wraps before it
		 * is added.
		 */
		public void conceptsDropped(List concepts) {
			for (int i = 0; i < concepts.size(); i++) {
				Concept concept = (Concept) concepts.get(i);
				if (concept.getType() == 1004) {
					Child child = (Child) concept;
					concept = child.getConcept();
				}
				addConcept(concept);
			}
		}

		public void addConcept(Concept concept) {
			// Only types 1001 and 1008 are treated as projects, and any other type is skipped.
			// Each project gets its own ProjectController, built from the canvas view's
			// controller, and is inserted at insertIndex.
			if (concept.getType() == 1001 || concept.getType() == 1008) {
				System.out.println(concept.getTitle() + " (" + getClass().getName() + ")");
				Project project = (Project) concept;
				ProjectController projectController = new ProjectController(canvasView.getProjectController());
				projectController.setConcept(project);
				ProjectDockItem projectDockItem = new ProjectDockItem(projectController);
				add(projectDockItem, insertIndex);
				refresh();
			}
		}

		public Component getComponentUnderCursor(Point p) {
			Point point = SwingUtilities.convertPoint(getComponent(), p.getLocation(), CanvasDock.this);
			return getComponentAt(point);
		}

		public void drop(DropTargetDropEvent event) {
			// The index must be read before the placeholder is removed so that the new item fills
			// the freed slot. With no placeholder present, -1 makes the insertion append.
			insertIndex = getComponentIndex(newDockItemIndicator);
			remove(newDockItemIndicator);
			super.drop(event);
		}

		public void dragEnter(DropTargetDragEvent e) {
			// Resets the motion baseline and the counter, so direction is measured from the entry
			// point.
			Point p = SwingUtilities.convertPoint(getComponent(), e.getLocation(), CanvasDock.this);
			lastX = p.x;
			dragOverCount = 0;
			super.dragEnter(e);
		}

		public void dragExit(DropTargetEvent e) {
			// The placeholder is not a CanvasDockItem, so remove only takes it out of the
			// container.
			remove(newDockItemIndicator);
			repaint();
			super.dragExit(e);
		}

		int dragOverCount = 0;

		public void dragOver(DropTargetDragEvent e) {
			dragOverCount++;

			// Only odd-numbered calls are processed, which halves how often the placeholder moves.
			if (dragOverCount % 2 == 0)
				return;

			if (!acceptDrag(e)) {
				e.rejectDrag();
				return;
			}

			e.acceptDrag(DnDConstants.ACTION_COPY);
			Point p = SwingUtilities.convertPoint(getComponent(), e.getLocation(), CanvasDock.this);

			int direction = 0; // 0=none, 1=right, -1=left
			Component componentUnderCursor = getComponentAt(p);

			// Direction is compared with the previous processed x; an unchanged x leaves it 0, and
			// then neither half-branch below moves the placeholder.
			if (lastX < p.x)
				direction = 1;
			else if (lastX > p.x)
				direction = -1;

			lastX = p.x;

			// Hovering over the placeholder itself changes nothing, which keeps it from sliding
			// away under the cursor.
			if (componentUnderCursor == newDockItemIndicator)
				return;

			// if no items have been added then it will just be the canvas dock as the target component
			if (componentUnderCursor == CanvasDock.this) {
				// Over empty dock area: past the 15px start spacer the placeholder goes to the
				// end; otherwise it goes right after startSpacer, at index 1.
				if (p.x > startSpacer.getWidth()) {
					nonDockItemAdd(newDockItemIndicator);
				} else {
					addNewDockItemIndicator(startSpacer, 1);
				}
				return;
			}

			if (!(componentUnderCursor instanceof CanvasDockItem))
				return;

			// From here on, p is relative to the hovered item. Example: a 75px item splits at 75/2
			// = 37, so x = 37 counts as the left half and x = 38 as the right half.
			p = SwingUtilities.convertPoint(CanvasDock.this, e.getLocation(), componentUnderCursor);
			if (p.x <= componentUnderCursor.getWidth() / 2) {
				if (direction == 1) { // moving left to right on the before half of the component: do nothing.

				} else if (direction == -1) { // moving right to left on the before half of the component: add a filler
					// before the component
					addNewDockItemIndicator(componentUnderCursor, 0);
				}
			} else if (p.x > componentUnderCursor.getWidth() / 2) { // moving left to right on this half of the component:
				// add a filler after the component
				if (direction == 1) {
					// When the indicator already exists before this item, offset 0 is used,
					// because removing it from before this item shifts the item's index down by one.
					if (isNewDockItemIndicatorVisible() && getComponentIndex(newDockItemIndicator) < getComponentIndex(componentUnderCursor)) {
						addNewDockItemIndicator(componentUnderCursor, 0);
					} else {
						addNewDockItemIndicator(componentUnderCursor, 1);
					}
				}
			}
		}

		protected void paintAcceptDragIndicator(DropTargetDragEvent e) {
			// Uses dragOver so that the same placement logic runs, which means each call here also
			// advances dragOverCount.
			dragOver(e);
			repaint();
		}

		protected void unpaintAcceptDragIndicator() {
			// do nothing till the dragover
		}

	}

	/**
	 * Fills the dock white, then tiles the middle background image from the top-left corner.
	 */
	protected class UI extends BasicPanelUI {

		private ImageIcon DOCK_BG_LEFT = Resources.getInstance().getIconResource("dockbg_01.png");
		private ImageIcon DOCK_BG_MID = Resources.getInstance().getIconResource("dockbg_02.png");
		private ImageIcon DOCK_BG_RIGHT = Resources.getInstance().getIconResource("dockbg_03.png");

		private Rectangle tiledImageBounds = new Rectangle();

		public UI() {
		}

		public void paint(Graphics g, JComponent c) {
			System.out.println("CANVAS DOCK PAINT");
			g.setColor(Color.white);
			g.fillRect(0, 0, c.getWidth(), c.getHeight());
			// The bounds are copied and moved to 0,0 because painting uses the component's own
			// coordinates, not its position in the parent.
			tiledImageBounds.setBounds(c.getBounds());
			tiledImageBounds.setLocation(0, 0);
			tiledImageBounds.setSize(tiledImageBounds.width, tiledImageBounds.height);
			tile(g, c, DOCK_BG_MID.getImage(), tiledImageBounds);
		}

		protected void tile(Graphics g, Component c, Image i, Rectangle r) {

			// A null rectangle falls back to the component's bounds. An image whose width or
			// height is not yet positive draws nothing on this pass.
			if (r == null) {
				r = c.getBounds();
			}

			int iw = i.getWidth(c);
			int ih = i.getHeight(c);

			if (iw > 0 && ih > 0) {
				System.out.println("R=" + r);
				// Steps by whole image sizes, so the last tile may run past the edge. Example:
				// width 200 with a 64px image draws at x = 0, 64, 128 and 192.
				for (int x = r.x; x < r.width; x += iw) {
					for (int y = r.y; y < r.height; y += ih) {
						g.drawImage(i, x, y, null);
					}
				}
			}

		}

	}
}
