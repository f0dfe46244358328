/*
 * Swaps the Metal tree look for one that paints a striped or selected background across each row's
 * full width, draws arrow images as expand controls, and hides the connecting legs unless they are
 * switched on. paint starts at the row closest to the top of the clip and walks the visible paths.
 * It draws each parent's vertical leg only once, then for each row its background, horizontal leg,
 * expand control and cell, and stops once a row reaches the clip bottom. Stripes then fill the
 * space below the last row. Selection happens on mouse release, through MouseHandler.
 */
package com.caltavel.ui.swing;

import com.caltavel.ui.util.Resources;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.util.Enumeration;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.metal.MetalTreeUI;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreePath;

public class KBasicTreeUI extends MetalTreeUI {
	/**
	 * Stands in when the tree reports no insets, so paint can always offset bounds by insets.left
	 * and insets.top.
	 */
	private static final Insets EMPTY_INSETS = new Insets(0, 0, 0, 0);

	/**
	 * When false, paintRowBackground stripes only the selected rows, and only if
	 * paintSelectedRowColor is true; the empty area below the rows is then left unpainted.
	 */
	protected boolean paintAlternatingRowColor = true;
	protected boolean paintSelectedRowColor = true;
	/**
	 * Tree width seen by the previous paint; in right-to-left orientation a change forces the
	 * layout to be redone.
	 */
	protected int lastWidth;
	/**
	 * Assigned only in prepareForUIInstall, so it holds the orientation the tree had at install
	 * time.
	 */
	protected boolean leftToRight;
	/**
	 * False: a click anywhere in a row outside the expand control selects it. True: the click's x
	 * must fall inside the node's own bounds.
	 */
	protected boolean useDefaultRowSelectBehavior = false;

	/**
	 * Each tree gets its own instance, because the instance keeps per-tree state such as lastWidth
	 * and the paint flags.
	 */
	public static ComponentUI createUI(JComponent x) {
		return new KBasicTreeUI();
	}

	protected void prepareForUIInstall() {
		super.prepareForUIInstall();
		leftToRight = tree.getComponentOrientation().isLeftToRight();
		// Expanding a node does not scroll its children into view, and the default leg color is a
		// dark grey.
		tree.setScrollsOnExpand(false);
		setHashColor(new Color(50, 50, 50));
	}

	protected TreeCellRenderer createDefaultCellRenderer() {
		return new KDefaultTreeCellRenderer();
	}

	/**
	 * Only sets the hash color; legs are drawn only after setShowLegs(true).
	 */
	public void setLegsColor(Color color) {
		setHashColor(color);
	}

	public void setUseDefaultRowSelectBehavior(boolean useDefaultRowSelectBehavior) {
		this.useDefaultRowSelectBehavior = useDefaultRowSelectBehavior;
	}

	/**
	 * Replaces the Metal mouse handling with MouseHandler, which selects on release instead of on
	 * press.
	 */
	protected MouseListener createMouseListener() {
		return new MouseHandler();
	}

	public void setPaintAlternatingRowColor(boolean b) {
		paintAlternatingRowColor = b;
	}

	public boolean getPaintAlternatingRowColor() {
		return paintAlternatingRowColor;
	}

	public void setPaintSelectedRowColor(boolean b) {
		paintSelectedRowColor = b;
	}

	public boolean getPaintSelectedRowColor() {
		return paintSelectedRowColor;
	}

	/**
	 * Press, drag and move do nothing; mouseReleased runs all the selection logic.
	 */
	public class MouseHandler extends MouseAdapter implements MouseMotionListener {
		public void mousePressed(MouseEvent e) {
		}

		void handleSelection(MouseEvent e) {
			if (tree == null || !tree.isEnabled()) {
				return;
			}
			// If the tree is editing and the edit refuses to stop, the click is dropped and the
			// editor keeps focus.
			if (isEditing(tree) && tree.getInvokesStopCellEditing() && !stopEditing(tree)) {
				return;
			}
			if (tree.isRequestFocusEnabled()) {
				tree.requestFocus();
			}

			// A click below the closest row clears the selection. For example, if the last row
			// ends at y 180, a click at y 200 sets the selection row to -1.
			TreePath path = getClosestPathForLocation(tree, e.getX(), e.getY());
			if (path != null) {
				Rectangle bounds = getPathBounds(tree, path);
				if (e.getY() > (bounds.y + bounds.height)) {
					lastSelectedRow = -1;
					tree.setSelectionRow(lastSelectedRow);
					return;
				}

				if (SwingUtilities.isLeftMouseButton(e)) {
					// A left click on the expand arrow toggles the node before any selection is
					// tried.
					checkForClickInExpandControl(path, e.getX(), e.getY());
				}
				if (!useDefaultRowSelectBehavior) {
					// Clicks on the expand control neither edit nor select; any other x in the row
					// does.
					if (!isLocationInExpandControl(path, e.getX(), e.getY())) {
						if (!startEditing(path, e)) {
							selectPathForEvent(path, e);
						}
					}
				}

				else {
					int mouseX = e.getX();
					// The x must lie in (bounds.x, bounds.x + bounds.width]. For bounds x 20 and
					// width 60, x values 21 through 80 act.
					if (mouseX > bounds.x && mouseX <= bounds.x + bounds.width) {
						if (!startEditing(path, e)) {
							selectPathForEvent(path, e);
						}
					}
				}
			}
		}

		public void mouseDragged(MouseEvent e) {
		}

		public void mouseMoved(MouseEvent e) {
		}

		public void mouseReleased(MouseEvent e) {
			handleSelection(e);
		}
	}

	/**
	 * Toggles on a left click whose count equals the tree's toggle count, or whose count is even.
	 * A count of 0 or less never toggles. With toggle count 2, clicks 2 and 4 toggle; with toggle
	 * count 1, clicks 1, 2 and 4 do.
	 */
	protected boolean isToggleEvent(MouseEvent event) {
		if (!SwingUtilities.isLeftMouseButton(event)) {
			return false;
		}

		int clickCount = tree.getToggleClickCount();
		if (clickCount <= 0) {
			return false;
		}
		if (event.getClickCount() == clickCount) {
			return true;
		} else if (event.getClickCount() % 2 == 0) {
            return true;
        }
		else {
			return false;
		}
	}

	/**
	 * Drops the cached node sizes so the updateSize call that follows recomputes every node's
	 * bounds.
	 */
	private void redoTheLayout() {
		if (treeState != null) {
			treeState.invalidateSizes();
		}
	}

	/**
	 * Uses the same row walk as the basic tree UI, but adds full-width backgrounds, a fill below
	 * the last row and the right-to-left shift.
	 */
	@Override
	public void paint(Graphics g, JComponent c) {
		Tools.getConfiguredGraphics2D(g);
		if (tree != c) {
			throw new InternalError("incorrect component");
		}

		if (treeState == null) {
			return;
		}

		int width = tree.getWidth();
		// In right-to-left mode node x positions depend on the tree width, so a width change
		// redoes the layout before painting.
		if (width != lastWidth) {
			lastWidth = width;
			if (!leftToRight) {
				redoTheLayout();
				updateSize();
			}
		}

		Rectangle paintBounds = g.getClipBounds();
		Insets insets = tree.getInsets();
		if (insets == null) {
			insets = EMPTY_INSETS;
		}

		TreePath initialPath = getClosestPathForLocation(tree, 0, paintBounds.y);
		Enumeration paintingEnumerator = treeState.getVisiblePathsFrom(initialPath);
		int row = treeState.getRowForPath(initialPath);
		int endY = paintBounds.y + paintBounds.height;
		Rectangle bounds = new Rectangle();

		// Holds the parent paths whose vertical leg was already drawn in this pass, so each leg is
		// drawn only once.
		drawingCache.clear();

		if (initialPath != null && paintingEnumerator != null) {
			TreePath parentPath = initialPath;
			TreePath lastPath;
			// The first painted row's ancestors may lie above the clip, so their vertical legs are
			// drawn here first.
			for (parentPath = parentPath.getParentPath(); parentPath != null; parentPath = parentPath.getParentPath()) {
				paintVerticalPartOfLeg(g, paintBounds, insets, parentPath);
				drawingCache.put(parentPath, Boolean.TRUE);
			}
			boolean done = false;
			Rectangle boundsBuffer = new Rectangle();
			boolean rootVisible = isRootVisible();
			while (!done && paintingEnumerator.hasMoreElements()) {
				TreePath path = (TreePath) paintingEnumerator.nextElement();
				if (path != null) {
					Object value = path.getLastPathComponent();
					boolean isLeaf = treeModel.isLeaf(value);
					boolean cachedEx;
					boolean hasBeenExpanded;
					if (isLeaf) {
						hasBeenExpanded = false;
						cachedEx = false;
					} else {
						cachedEx = treeState.getExpandedState(path);
						hasBeenExpanded = tree.hasBeenExpanded(path);
					}

					bounds = treeState.getBounds(path, boundsBuffer);

					// With no bounds the method returns at once, so neither the empty-area fill
					// nor rendererPane.removeAll runs in this pass.
					if (bounds == null) {
						return;
					}

					bounds.x += insets.left;
					bounds.y += insets.top;

					// The background spans from x 0 across the whole tree width, not just the
					// node's bounds.
					paintRowBackground(g, tree, new Rectangle(0, bounds.y, tree.getWidth(), bounds.height), row);

					lastPath = path.getParentPath();
					if (lastPath != null) {
						if (drawingCache.get(lastPath) == null) {
							paintVerticalPartOfLeg(g, paintBounds, insets, lastPath);
							drawingCache.put(lastPath, Boolean.TRUE);
						}
						paintHorizontalPartOfLeg(g, paintBounds, insets, bounds, path, row, cachedEx, hasBeenExpanded, isLeaf);
					} else if (rootVisible && row == 0) {
						paintHorizontalPartOfLeg(g, paintBounds, insets, bounds, path, row, cachedEx, hasBeenExpanded, isLeaf);
					}

					if (shouldPaintExpandControl(path, row, cachedEx, hasBeenExpanded, isLeaf)) {
						paintExpandControl(g, paintBounds, insets, bounds, path, row, cachedEx, hasBeenExpanded, isLeaf);
					}

					if (!leftToRight) {
						// In right-to-left orientation the cell is moved 4 pixels right before it
						// is painted.
						bounds.x += 4;
						Tools.print("" + bounds.x);
					}

					paintRow(g, paintBounds, insets, bounds, path, row, cachedEx, hasBeenExpanded, isLeaf);

					if ((bounds.y + bounds.height) >= endY) {
						done = true;
					}
				} else {
					done = true;
				}
				row++;
			}
		}

		if (paintAlternatingRowColor) {
			// row is already one past the last painted row, and the post-decrement passes that
			// value, so the stripe parity continues without a break.
			int emptyAreaY = bounds.y + bounds.height;
			int height = bounds.height;
			paintEmptyTreeArea(g, emptyAreaY, height, row--, endY);
		}
		rendererPane.removeAll();
	}

	/**
	 * Stripes every row when alternating is on. Otherwise it paints only selected rows, and only
	 * when paintSelectedRowColor is set; in every other case it paints nothing.
	 */
	protected void paintRowBackground(Graphics g, JTree tree, Rectangle rowBounds, int row) {
		if (paintAlternatingRowColor) {
			KUtilities.paintAlternatingRowBackgroundColor(g, 0, rowBounds.y, rowBounds.width, rowBounds.height, row, tree.isRowSelected(row));
		} else if (paintSelectedRowColor && tree.isRowSelected(row)) {
			KUtilities.paintAlternatingRowBackgroundColor(g, 0, rowBounds.y, rowBounds.width, rowBounds.height, row, tree.isRowSelected(row));
		}
	}

	protected void paintEmptyTreeArea(Graphics g, int y, int rowHeight, int lastActualRow, int endY) {
		// Without a row height the loop below would never advance
		if (rowHeight <= 0) {
			return;
		}
		boolean done = false;
		// Paints one more stripe after y passes endY. With y 100, height 20 and endY 130, stripes
		// go at 100, 120 and 140.
		while (!done) {
			KUtilities.paintAlternatingRowBackgroundColor(g, 0, y, tree.getWidth(), rowHeight, lastActualRow, false);
			if (y > endY) {
				done = true;
			}
			y += rowHeight;
			lastActualRow++;
		}
	}

	protected void paintRow(Graphics g, Rectangle clipBounds, Insets insets, Rectangle bounds, TreePath path, int row, boolean isExpanded, boolean hasBeenExpanded, boolean isLeaf) {
		// Turns on text antialiasing on g before the cell renderer draws.
		Tools.setTextAntialiasGraphics(g);
		super.paintRow(g, clipBounds, insets, bounds, path, row, isExpanded, hasBeenExpanded, isLeaf);
	}

	/**
	 * The arrow images load once for the class; if a resource is null, that control simply is not
	 * drawn.
	 */
	private static final ImageIcon iconCollapsed = Resources.getInstance().getIconResource("eastarrow.png");

	private static final ImageIcon iconExpanded = Resources.getInstance().getIconResource("southarrow.png");

	@Override
	protected void paintExpandControl(Graphics g, Rectangle clipBounds, Insets insets, Rectangle bounds, TreePath path, int row, boolean isExpanded, boolean hasBeenExpanded, boolean isLeaf) {

		if (isExpanded) {
			if (null != iconExpanded) {
				// The arrow is drawn 17 pixels left of the node bounds and 4 pixels below their
				// top, at the image's own size.
				g.drawImage(iconExpanded.getImage(), bounds.x - 17, bounds.y + 4, null);
			}
		} else {
			if (null != iconCollapsed) {
				g.drawImage(iconCollapsed.getImage(), bounds.x - 17, bounds.y + 4, null);
			}
		}
	}

	/**
	 * Defaults to false, so both leg overrides below draw nothing until setShowLegs(true) is
	 * called.
	 */
	boolean showLegs;

	public void setShowLegs(boolean showLegs) {
		this.showLegs = showLegs;
	}

	@Override
	protected void paintVerticalPartOfLeg(Graphics g, Rectangle clipBounds, Insets insets, TreePath path) {
		if (showLegs) {
			super.paintVerticalPartOfLeg(g, clipBounds, insets, path);
		}
	}

	@Override
	protected void paintHorizontalPartOfLeg(Graphics g, Rectangle clipBounds, Insets insets, Rectangle bounds, TreePath path, int row, boolean isExpanded, boolean hasBeenExpanded, boolean isLeaf) {
		if (showLegs) {
			super.paintHorizontalPartOfLeg(g, clipBounds, insets, bounds, path, row, isExpanded, hasBeenExpanded, isLeaf);
		}
	}
}
