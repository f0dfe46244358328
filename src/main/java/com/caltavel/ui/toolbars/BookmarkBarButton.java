/*
 * Bookmark-bar button drawn by its own UI. The button is transparent and rollover-enabled, with a
 * 3 by 5 px empty border and an 11 pt plain font, and createToolbarUI supplies the inner UI class.
 * That UI draws the label with a one-pixel shadow whose colours swap on rollover or press. It
 * paints a pill-shaped background only while the button is rolled over or pressed.
 */
package com.caltavel.ui.toolbars;

import com.caltavel.ui.swing.KColor;
import com.caltavel.ui.swing.KMainToolBarButtonUI;
import com.caltavel.ui.swing.MainToolBarButton;
import com.caltavel.ui.swing.Tools;
import com.caltavel.ui.util.Utilities;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.RoundRectangle2D;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.ButtonModel;
import javax.swing.plaf.basic.BasicGraphicsUtils;

/**
 * This class extends MainToolBarButton and creates a BookmarkBar Button
 * It is responsible for creating the Custom UI for BookmarkBar.
 */
public class BookmarkBarButton extends MainToolBarButton {

	public BookmarkBarButton(Action action) {
		super(action);
		setOpaque(false);
		setRolloverEnabled(true);
		setBorder(BorderFactory.createEmptyBorder(3, 5, 3, 5));
		setFont(new Font(getFont().getName(), Font.PLAIN, 11));
		// The listener sets the model's rollover flag on enter and clears it on exit; both paint
		// methods read that flag.
		addMouseListener(new MouseAdapter() {
			public void mouseEntered(MouseEvent e) {
				getModel().setRollover(true);
			}

			public void mouseExited(MouseEvent e) {
				getModel().setRollover(false);
			}

		});

	}

	protected KMainToolBarButtonUI createToolbarUI() {
		return new BookmarkBarButtonUI();
	}

	class BookmarkBarButtonUI extends KMainToolBarButtonUI {
		/**
		 * One shape is reused across paints; paintBackground resets it with setRoundRect first, so
		 * the one-pixel shrinks do not accumulate.
		 */
		protected RoundRectangle2D rndRect = new RoundRectangle2D.Double();

		protected void paintText(Graphics g, AbstractButton b, Rectangle textRect, String text) {

			// Outside Mac OS X: turn anti-aliasing off for the text
			if (!Utilities.isOS("Mac OS X")) {
				// Tools.setAntialiasOnGraphcis returns the Graphics to draw with, so g is
				// reassigned.
				g = Tools.setAntialiasOnGraphcis(g, false);
			}

			// Shadow Color
			Color foregroundShadow = Color.WHITE;
			Color foreground = b.getForeground();
			ButtonModel model = b.getModel();

			// Normally the text uses the button's foreground over a white shadow; on rollover or
			// press the text turns white and the shadow takes the foreground colour.
			if (model.isRollover() || model.isPressed()) {
				foregroundShadow = foreground;
				foreground = Color.WHITE;
			}

			FontMetrics fm = g.getFontMetrics();
			int mnemonicIndex = b.getDisplayedMnemonicIndex();

			// Shadow Offset
			int shadowOffset = 1;
			// A null colour, possible when the foreground is unset, skips the shadow and zeroes
			// the offset.
			if (foregroundShadow == null)
				shadowOffset = 0;

			// draw text
			if (model.isEnabled()) {
				// Draw Shadow
				if (foregroundShadow != null) {
					g.setColor(foregroundShadow);
					// The shadow is drawn first, one pixel lower, so the main text drawn next
					// covers all but its bottom edge.
					BasicGraphicsUtils.drawStringUnderlineCharAt(g, text, mnemonicIndex, textRect.x + 0, textRect.y + fm.getAscent() + shadowOffset);
				}
				g.setColor(foreground);
				BasicGraphicsUtils.drawStringUnderlineCharAt(g, text, mnemonicIndex, textRect.x, textRect.y + fm.getAscent());

			} else {
				// Disabled text is drawn once, with no shadow, in a colour derived from the
				// foreground by KColor.brighter.
				g.setColor(KColor.brighter(b.getForeground(), 0.993));
				BasicGraphicsUtils.drawStringUnderlineCharAt(g, text, mnemonicIndex, textRect.x, textRect.y + fm.getAscent());
			}

			// Outside Mac OS X: restore anti-aliasing
			if (!Utilities.isOS("Mac OS X")) {
				g = Tools.setAntialiasOnGraphcis(g, true);
			}

		}

		// when pressed
		protected final Color pressedBackground = new Color(89, 89, 89);
		protected final Color pressedHighlight = new Color(230, 230, 230);
		protected final Color pressedShadow = new Color(76, 76, 76);

		protected void paintBackground(Graphics g, AbstractButton b) {
			Graphics2D g2d = (Graphics2D) g;

			ButtonModel model = b.getModel();
			Insets insets = b.getInsets();

			int x = 1;
			int y = insets.top / 2;
			int w = b.getWidth() - 2;
			// A height of 22 with top and bottom insets of 3 gives y 1 and h 19; the arc equals h,
			// which makes the ends fully round.
			int h = b.getHeight() - y - (insets.bottom / 2) - 1;
			rndRect.setRoundRect(x, y, w, h, h, h);

			if (model.isRollover() && !model.isPressed()) {
				// background filled in
				rndRect.setFrame(rndRect.getX(), rndRect.getY() + 1, rndRect.getWidth(), rndRect.getHeight() - 2);
				g2d.setPaint(Color.GRAY);
				g2d.fill(rndRect);
			} else if (model.isPressed()) {
				// When pressed, the full shape gets a dark fill and a light outline, then a darker
				// outline is drawn on the shape shrunk by one pixel at top and bottom.
				g2d.setPaint(pressedBackground);
				g2d.fill(rndRect);

				// border
				g2d.setPaint(pressedHighlight);
				g2d.draw(rndRect);

				rndRect.setFrame(rndRect.getX(), rndRect.getY() + 1, rndRect.getWidth(), rndRect.getHeight() - 2);
				g2d.setPaint(pressedShadow);
				g2d.draw(rndRect);
			}

		}

		/**
		 * No highlight when button is pressed
		 * 
		 * @param g
		 * @param b
		 */
		protected void paintButtonPressed(Graphics g, AbstractButton b) {

		}
	}
}
