/*
 * Holds the query windows as internal frames and carries out the window-menu commands. Each of the
 * five `ActionItem`s reaches `dispatchAction`, which starts a cascade, a tiling, a close-all or
 * the windows dialog. `isActionEnabled` keeps every action except `windowsAction` disabled while
 * no frame is open. Each layout and close operation is wrapped between `captureFocusOwner` and
 * `restorePendingFocus` on `ExplorerWindow.instance`, so focus returns once frames have moved. As
 * the frames' listener, it swaps frame icons on activation and clears the explorer's active view
 * when that view's frame closes.
 */
package com.fenvedex;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.beans.PropertyVetoException;

import javax.swing.JDesktopPane;
import javax.swing.JInternalFrame;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.event.InternalFrameEvent;
import javax.swing.event.InternalFrameListener;

/**
 * Desktop pane that holds the query frames and provides the window menu
 * actions (cascade, tile, close all, windows).
 */
public class DesktopPane extends JDesktopPane implements InternalFrameListener, ActionTarget {

	public ActionItem cascadeAction = new ActionItem("Cascade", KeyEvent.VK_C, null, "cascade", "Arrange the windows as overlapping tiles", this);
	public ActionItem tileHorizontalAction = new ActionItem("Tile Horizontally", KeyEvent.VK_H, null, "tile_h", "Arrange the windows as horizontal, nonoverlapping tiles", this);
	public ActionItem tileVerticalAction = new ActionItem("Tile Vertically", KeyEvent.VK_V, null, "tile_v", "Arrange the windows as vertical, nonoverlapping tiles", this);
	public ActionItem closeAllAction = new ActionItem("Close All", 108, null, "close_all", "Close all open windows", this);
	public ActionItem windowsAction = new ActionItem("Windows...", KeyEvent.VK_W, null, "windows", "Manage the currently open windows", this);

	/**
	 * Step in pixels by which each successive cascaded frame is shifted; `MAX_CASCADE_Y` is the
	 * vertical step.
	 */
	static final int MAX_CASCADE_X = 24;
	static final int MAX_CASCADE_Y = 20;
	
	/**
	 * Next cascade position. It is reset to 0,0 by `cascadeFrames` and advanced by each
	 * `cascadeFrame` call.
	 */
	private int cascadeX;
	private int cascadeY;

	public DesktopPane() {
	}

	public void dispatchAction(ActionItem action) {
		if (action == cascadeAction) {
			cascadeFrames();
		} else if (action == tileHorizontalAction) {
			tileFrames(true);
		} else if (action == tileVerticalAction) {
			tileFrames(false);
		} else if (action == closeAllAction) {
			closeAll();
		} else if (action == windowsAction) {
			new AboutDialog2(ExplorerWindow.getFrame(), true).show();
		}
	}
	
	public boolean isActionEnabled(ActionItem action) {
		if (action == windowsAction) {
			return true;
		}
		// Layout and close actions have nothing to act on without frames.
		return this.getAllFrames().length > 0;
	}
	
	public void tileFrames(boolean horizontally) {
		this.tileFrames(this.getAllFrames(), horizontally);
	}

	/**
	 * Tile the frames
	 */
	public void tileFrames(Object[] frames, boolean horizontally) {
		ExplorerWindow.instance.captureFocusOwner();
		
		int frameCount = frames.length;
		if (frameCount == 0) {
			return;
		}

		// Starts from a square grid and widens it; for 5 frames, rows=2 and cols=2, then cols=3
		// because 4<5, then the second pass stops because 6>=5.
		int rows = (int) Math.sqrt(frameCount);
		int cols = rows;

		// Grow the column count (at most twice) until the grid holds all frames
		for (int pass = 0; pass < 2; pass++) {
			if (rows * cols < frameCount) {
				cols++;
			}
		}

		if (rows * cols < frameCount) {
			rows++;
		}

		// The grid may have spare cells, so the first `nEmpty` rows hold cols-1 frames and the
		// rest hold cols. For 5 frames, nEmpty=1: row 0 holds 2 frames and row 1 holds 3.
		int nEmpty = (rows * cols) - frameCount;
		int colsToAdd = cols - 1;

		Dimension desktopSize = this.getSize();

		// Rows split `ltrOffset` (the width when tiling horizontally) and columns split the other
		// axis, so one loop serves both orientations.
		int ltrOffset = horizontally ? desktopSize.width : desktopSize.height;
		int utdOffset = horizontally ? desktopSize.height : desktopSize.width;
		int frameIndex = 0;
		for (int rowIdx = 0; rowIdx < rows; rowIdx++) {
			// Boundaries come from integer division of prefix positions, so sizes add up to the
			// full extent: width 1000 over 3 rows gives starts 0, 333, 666 and sizes 333, 333,
			// 334.
			int ltrStart = (rowIdx * ltrOffset) / rows;
			int ltrSize = (((rowIdx + 1) * ltrOffset) / rows) - ltrStart;
			int utdSize;
			if (rowIdx == nEmpty) {
				colsToAdd++;
			}
			for (int colIdx = 0; colIdx < colsToAdd; colIdx++) {
				JInternalFrame frame = (JInternalFrame) frames[frameIndex++];
				int utdStart = (colIdx * utdOffset) / colsToAdd;
				int utdFinal = ((colIdx + 1) * utdOffset) / colsToAdd;
				utdSize = utdFinal - utdStart;
				
				try {
					frame.setSelected(true);
				} catch (PropertyVetoException expected) {
				}
				
				// Icons and maximized frames are restored first so the new bounds take effect;
				// vetoes are ignored and that frame is still repositioned.
				try {
					if (!frame.isClosed()) {
						if (frame.isIcon()) {
							frame.setIcon(false);
						} else if (frame.isMaximum()) {
							frame.setMaximum(false);
						}
					}
				} catch (PropertyVetoException e) {
				}

				if (horizontally) {
					frame.setBounds(ltrStart, utdStart, ltrSize, utdSize);
				} else {
					frame.setBounds(utdStart, ltrStart, utdSize, ltrSize);
				}
			}
		}
		
		ExplorerWindow.instance.restorePendingFocus();
	}

	public void cascadeFrames() {
		ExplorerWindow.instance.captureFocusOwner();
		
		cascadeY = cascadeX = 0;
		JInternalFrame[] allFrames = getAllFrames();
		// Walks backwards, so the last frame returned by `getAllFrames` is placed at 0,0 first.
		for (int i = allFrames.length; i-- > 0;) {
			try {
				if (!allFrames[i].isClosed()) {
					if (allFrames[i].isIcon()) {
						allFrames[i].setIcon(false);
					} else if (allFrames[i].isMaximum()) {
						allFrames[i].setMaximum(false);
					}
				}
			} catch (PropertyVetoException pve) {
			}
			
			cascadeFrame(allFrames[i]);
		}
		
		ExplorerWindow.instance.restorePendingFocus();
	}

	/**
	 * Places the frame at the next cascade position, sized to 70% of the desktop.
	 */
	void cascadeFrame(JInternalFrame frame) {
		Dimension desktopSize = this.getSize();
		int width = (desktopSize.width * 7) / 10; 
		int height = (desktopSize.height * 7) / 10;
		// Each axis wraps to 0 on its own once the frame would reach the edge. On a 1000x800
		// desktop (frame 700x560), x runs 0, 24 … 288 and then resets at 312; y resets at 240.
		if (cascadeX + width >= desktopSize.width) {
			cascadeX = 0;
		}
		if (cascadeY + height >= desktopSize.height) {
			cascadeY = 0;
		}
		frame.setBounds(cascadeX, cascadeY, width, height);

		cascadeX += MAX_CASCADE_X;
		cascadeY += MAX_CASCADE_Y;
	}

	public void closeAll() {
		ExplorerWindow.instance.captureFocusOwner();
		
		JInternalFrame[] allFrames = getAllFrames();
		for (int i = allFrames.length; i-- > 0;) {
			try {
				allFrames[i].setClosed(true);
			} catch (PropertyVetoException pve) {
				System.out.println("VETO");
			}
		}
		
		ExplorerWindow.instance.restorePendingFocus();
	}

	public void populateWindowMenu(final JMenu menu) {
		// Starts one above the last item, which is kept, and removes earlier items backwards until
		// a null entry (a separator) is met. New items then go right after that entry, or at the
		// top if none is found.
		int position = menu.getItemCount() - 1;
		for (; position-- > 0;) {
			JMenuItem item = menu.getItem(position);
			if (item == menu || item == null) {
				break;
			}
			menu.remove(position);
		}

		JInternalFrame[] frames = this.getAllFrames();
		Font font = ComponentBinder.getDefaultFont();
		int insertPosition = position;
		
		for (int i = 0; i < frames.length; i++) {
			final QueryFrame frame = (QueryFrame) frames[i];
			final String identifier = Integer.toString(i + 1);
			// Titles are cut to fit 400 pixels in the default font.
			final String title = frame.fitTitle(frame.getContentKey(), this.getGraphics(), font, 400);
			JMenuItem item = new JMenuItem(new StringBuffer().append(identifier).append(" ").append(title).toString());
			menu.insert(item, ++insertPosition);
			// The mnemonic is the first digit of the number, so frames 1 and 10 share '1'.
			item.setMnemonic(identifier.charAt(0));
			item.setIcon(Util.getEmptyIcon());
			item.setMargin(Margins.DEFAULT_MARGIN);
			item.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					try {
						frame.setSelected(true);
					} catch (PropertyVetoException pve) {
					}
				}
			});
		}
	}

	public void deselectFirstFrame() {
		JInternalFrame[] frames = this.getAllFrames();
		if (frames.length > 0) {
			try {
				frames[0].setSelected(false);
			} catch (PropertyVetoException e) {
			}
		}
	}

	/**
	 * `refreshAll` refreshes each frame's content view; `invalidateAll` calls `refresh` on the
	 * frames themselves.
	 */
	public void refreshAll() {
		JInternalFrame[] frames = this.getAllFrames();
		for (int i = frames.length; i-- > 0;) {
			((QueryFrame) frames[i]).content.refresh();
		}
	}

	public void invalidateAll() {
		JInternalFrame[] frames = this.getAllFrames();
		for (int i = frames.length; i-- > 0;) {
			((QueryFrame) frames[i]).refresh();
		}
	}
	
	/**
	 * Invoked when a internal frame has been opened.
	 */
	public void internalFrameOpened(InternalFrameEvent e) {
	}

	/**
	 * Invoked when a internal frame is in the process of being closed.
	 */
	public void internalFrameClosing(InternalFrameEvent e) {
	}

	/**
	 * Invoked when a internal frame has been closed.
	 */
	public void internalFrameClosed(InternalFrameEvent e) {
		// Clears the explorer's active view only if it belongs to the frame that closed.
		QueryFrame frame = (QueryFrame) e.getSource();
		ObjectView activeView = ExplorerWindow.instance.getActiveView();
		if (activeView == frame.content) {
			ExplorerWindow.instance.clearActiveView();
		}
	}

	/**
	 * Invoked when an internal frame is iconified.
	 */
	public void internalFrameIconified(InternalFrameEvent e) {
	}

	/**
	 * Invoked when a internal frame is de-iconified.
	 */
	public void internalFrameDeiconified(InternalFrameEvent e) {
	}

	/**
	 * Invoked when a internal frame is activated.
	 */
	public void internalFrameActivated(InternalFrameEvent e) {
		QueryFrame frame = (QueryFrame) e.getSource();
		frame.setIconImage(true);
		((Component) frame.content).requestFocus();
	}

	/**
	 * Invoked when a internal frame is de-activated.
	 */
	public void internalFrameDeactivated(InternalFrameEvent e) {
		QueryFrame frame = (QueryFrame) e.getSource();
		frame.setIconImage(false);
	}
	
}
