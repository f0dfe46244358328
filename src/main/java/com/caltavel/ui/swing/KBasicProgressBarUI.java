/*
 * Paints a JProgressBar as a row of alternating gradient stripes that scroll while a Swing Timer
 * keeps repainting it. Installing the UI wires a change listener and a property listener to the
 * bar. The change listener caches the integer percent and starts or stops the animation from the
 * model value. The property listener resets offsets and gradients when the bar switches between
 * determinate and indeterminate. Each paint builds gradients if needed, advances the shared stripe
 * offset, draws either a filled part plus empty area or slanted stripes, then a border.
 */
package com.caltavel.ui.swing;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.GeneralPath;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.BoundedRangeModel;
import javax.swing.JComponent;
import javax.swing.JProgressBar;
import javax.swing.LookAndFeel;
import javax.swing.SwingConstants;
import javax.swing.Timer;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.ProgressBarUI;

public class KBasicProgressBarUI extends ProgressBarUI {
	private static final Dimension PREFERRED_INNER_HORIZONTAL = new Dimension(150, 12);
	/**
	 * Last whole percent seen by the change handler; the bar is repainted only when a newly
	 * computed percent differs from it.
	 */
	private int cachedPercent;
	/**
	 * Width in pixels of one stripe; one animation period spans two stripes, so 20 pixels by
	 * default.
	 */
	private int cellLength = 10;
	private int cellSpacing;
	private boolean isIndeterminate = false;
	private Animator animator;
	private PropertyChangeListener propertyListener;
	protected JProgressBar progressBar;
	protected ChangeListener changeListener;
	/**
	 * Milliseconds between animation frames, read each time the timer is started or rescheduled.
	 */
	private int repaintInterval = 65;
	/**
	 * Static, so it holds for every instance: when true the timer fires once per start and each
	 * tick reschedules itself to make up for drift.
	 */
	private static boolean ADJUSTTIMER = true;

	public static ComponentUI createUI(JComponent x) {
		return new KBasicProgressBarUI();
	}

	/**
	 * The bar reference is stored first because the defaults, listeners and animation setup all
	 * read it.
	 */
	public void installUI(JComponent c) {
		progressBar = (JProgressBar) c;
		installDefaults();
		installListeners();
		setAnimationProperties();
	}

	/**
	 * The timer is stopped before the bar reference is cleared, since a tick that still ran would
	 * call repaint on it.
	 */
	public void uninstallUI(JComponent c) {
		uninstallDefaults();
		uninstallListeners();
		stopAnimationTimer();
		progressBar = null;
	}

	protected void installDefaults() {
		progressBar.setOpaque(true);
		LookAndFeel.installBorder(progressBar, "ProgressBar.border");
	}
	
	protected void uninstallDefaults() {
		LookAndFeel.uninstallBorder(progressBar);
	}
	
	protected void installListeners() {
		changeListener = new ChangeHandler();
		progressBar.addChangeListener(changeListener);
		propertyListener = new PropertyChangeHandler();
		progressBar.addPropertyChangeListener(propertyListener);
	}
	
	/**
	 * Reuses one Animator and never starts a second timer while one is running, so repeated model
	 * changes do not stack ticks.
	 */
	protected void startAnimationTimer() {
		if (animator == null) {
			animator = new Animator();
		}
		if (! animator.isRunning()) {
			animator.start(getRepaintInterval());
		}
	}
	
	protected void stopAnimationTimer() {
		if (animator != null) {
			animator.stop();
		}
	}	
	
	private class Animator implements ActionListener {
		private Timer timer;
		private long previousDelay;
		private int interval;
		private long lastCall;
		private int MINIMUM_DELAY = 5;

		/**
		 * The delay starts as the full interval and lastCall is zeroed, so the first tick after a
		 * start is not corrected for drift.
		 */
		private void start(int interval) {
			previousDelay = interval;
			lastCall = 0;
			if (timer == null) {
				timer = new Timer(interval, this);
			} else {
				timer.setDelay(interval);
			}
			if (ADJUSTTIMER == true) {
				timer.setRepeats(false);
				timer.setCoalesce(false);
			}
			timer.start();
		}

		public boolean isRunning() {
			if (timer == null) {
				return false;
			} else {
				return timer.isRunning();
			}
		}

		private void stop() {
			timer.stop();
		}

		public void actionPerformed(ActionEvent e) {
			if (ADJUSTTIMER == true) {
				long time = System.currentTimeMillis();
				if (lastCall > 0) {
					// Shortens the next wait by however late this tick was: with interval 65,
					// previousDelay 65 and 70 ms since lastCall, the next delay is 65 - 70 + 65 =
					// 60.
					int nextDelay = (int) (previousDelay - time + lastCall + getRepaintInterval());
					// A tick late by more than about one interval would give a zero or negative
					// delay, so it is clamped to 5 ms.
					if (nextDelay < MINIMUM_DELAY) {
						nextDelay = MINIMUM_DELAY;
					}
					timer.setInitialDelay(nextDelay);
					previousDelay = nextDelay;
				}
				// In adjusting mode the timer does not repeat, so it has to be restarted here or
				// the animation stops after one frame.
				timer.start();
				lastCall = time;
			}
			progressBar.repaint();
		}
	}
	
	protected void uninstallListeners() {
		progressBar.removeChangeListener(changeListener);
		progressBar.removePropertyChangeListener(propertyListener);
	}
	
	protected Dimension getPreferredInnerHorizontal() {
		return PREFERRED_INNER_HORIZONTAL;
	}
	
	private int getCachedPercent() {
		return cachedPercent;
	}
	
	private void setCachedPercent(int cachedPercent) {
		this.cachedPercent = cachedPercent;
	}
	
	protected int getCellLength() {
		return cellLength;
	}
		
	/**
	 * Also resets the determinate wrap point to minus two stripes, matching
	 * setAnimationProperties.
	 */
	protected void setCellLength(int cellLen) {
		cellLength = cellLen;
		cellEndX = -(cellLen * 2);
	}
	
	protected int getAmountFull(Insets insets, int width, int height) {
		int amountFull = 0;
		BoundedRangeModel model = progressBar.getModel();
		// A zero range gives no fill. Otherwise the length is rounded from percent complete, e.g.
		// width 200 at 0.375 gives 75.
		if ((model.getMaximum() - model.getMinimum()) != 0) {
			if (progressBar.getOrientation() == SwingConstants.HORIZONTAL) {
				amountFull = (int) Math.round(width * progressBar.getPercentComplete());
			} else {
				amountFull = (int) Math.round(height * progressBar.getPercentComplete());
			}
		}
		return amountFull;
	}
	
	public Dimension getPreferredSize(JComponent c) {
		// Copies the shared constant so the insets added below never change it; with one-pixel
		// insets the result is 152 by 14.
		Dimension size = new Dimension(getPreferredInnerHorizontal());
		Insets border = progressBar.getInsets();
		size.width += border.left + border.right;
		size.height += border.top + border.bottom;
		return size;
	}

	public Dimension getMinimumSize(JComponent c) {
		Dimension pref = getPreferredSize(progressBar);
		pref.width = 50;
		return pref;
	}

	public Dimension getMaximumSize(JComponent c) {
		Dimension pref = getPreferredSize(progressBar);
		pref.width = Short.MAX_VALUE;
		return pref;
	}

	private int getRepaintInterval() {
		return repaintInterval;
	}

	private class PropertyChangeHandler implements PropertyChangeListener {
		public void propertyChange(PropertyChangeEvent e) {
			String prop = e.getPropertyName();
			// Only the indeterminate property matters here: offsets and gradients are reset before
			// the timer starts so the first frame of the new mode uses fresh values.
			if ("indeterminate".equals(prop)) {
				isIndeterminate = progressBar.isIndeterminate();
				setAnimationProperties();
				if (isIndeterminate) {
					startAnimationTimer();
				} else {
					stopAnimationTimer();
				}
				progressBar.repaint();
			}
		}
	}

	public class ChangeHandler implements ChangeListener {
		public void stateChanged(ChangeEvent e) {
			BoundedRangeModel model = progressBar.getModel();
			int newRange = model.getMaximum() - model.getMinimum();
			int oldPercent = getCachedPercent();
			int value = model.getValue();
			int newPercent;
			if (newRange > 0) {
				// The product is taken as a long so a large value times 100 cannot overflow an
				// int; value 50 over a 200 range gives 25.
				newPercent = (int) (100L * model.getValue() / newRange);
			} else {
				newPercent = 0;
			}
			if (newPercent != oldPercent) {
				setCachedPercent(newPercent);
				progressBar.repaint();
			}
			// Animation runs while the value is positive or the bar is indeterminate, and stops
			// otherwise.
			if (value > 0 || isIndeterminate) {
				startAnimationTimer();
				progressBar.repaint();
			} else {
				stopAnimationTimer();
				progressBar.repaint();
			}
		}
	}

	private int cellAjustedX;
	private int cellEndX;
	private boolean firstRun = true;
	private boolean setGradients = true;
	private GradientPaint cellOneBackgroundGradient;
	private GradientPaint cellOneHighlightGradient;
	private GradientPaint cellTwoBackgroundGradient;
	private GradientPaint cellTwoHighlightGradient;
	private GradientPaint emptyAreaBackgroundGradient;
	private GradientPaint emptyAreaHighlightGradient;

	protected void setProgressBarGradients() {
		int h = progressBar.getHeight();
		// Heights are read at paint time, so gradients match the current component height;
		// indeterminate painting uses no empty-area gradients, so only cell gradients are set
		// there.
		if (isIndeterminate == false) {
			cellOneBackgroundGradient = KGradientFactory.getToggleButtonSelectedGradient(h);
			cellOneHighlightGradient = KGradientFactory.getToggleButtonSelectedHighlightGradient((h / 2));
			cellTwoBackgroundGradient = KGradientFactory.getToggleButtonSelectedGradient(h - 2);
			cellTwoHighlightGradient = KGradientFactory.getToggleButtonSelectedHighlightGradient((h / 2) + 1);
			emptyAreaBackgroundGradient = KGradientFactory.getToggleButtonGradient(h - 3);
			emptyAreaHighlightGradient = KGradientFactory.getToggleButtonHighlightGradient(h + 2);
		} else {
			cellOneBackgroundGradient = KGradientFactory.getToggleButtonSelectedGradient(h);
			cellOneHighlightGradient = KGradientFactory.getToggleButtonSelectedHighlightGradient((h / 2) - 1);
			cellTwoBackgroundGradient = KGradientFactory.getToggleButtonSelectedGradient(h / 2);
			cellTwoHighlightGradient = KGradientFactory.getToggleButtonSelectedHighlightGradient(h + 2);
		}
		setGradients = false;
	}

	/**
	 * Determinate offsets start at one stripe and wrap at minus two stripes; indeterminate ones
	 * start and end at minus one stripe. The flags make the next paint snap the first offset and
	 * rebuild gradients.
	 */
	protected void setAnimationProperties() {
		if (isIndeterminate == false) {
			cellAjustedX = cellLength;
			cellEndX = -(cellLength * 2);
		} else {
			cellAjustedX = -(cellLength);
			cellEndX = -(cellLength);
		}
		firstRun = true;
		setGradients = true;
	}

	protected void setRepaintInterval(int interval) {
		repaintInterval = interval;
	}

	public void paint(Graphics g, JComponent c) {
		if (setGradients == true) {
			setProgressBarGradients();
		}
		// The return value is ignored; drawing below goes through g itself.
		Tools.getConfiguredGraphics2D(g);
		if (isIndeterminate == false) {
			paintDeterminate(g, c);
		} else {
			paintIndeterminate(g, c);
		}
	}

	protected void paintDeterminate(Graphics g, JComponent c) {
		Insets insets = progressBar.getInsets();
		int barRectWidth = progressBar.getWidth() - (insets.right + insets.left);
		int barRectHeight = progressBar.getHeight() - (insets.top + insets.bottom);
		int amountFull = getAmountFull(insets, barRectWidth, barRectHeight);
		Graphics2D g2d = (Graphics2D) g;
		int cw = c.getWidth();
		int w = (cw - amountFull);
		// Reduces to amountFull, so the empty area starts where the fill ends.
		int x = cw - ((cw - amountFull));
		int h = progressBar.getHeight();
		int y = 0;
		if (progressBar.getModel().getValue() > 0) {
			// Each frame moves the offset half a stripe left. With length 10 the values run 5,
			// then 0, -5, -10, -15, -20, and then reset to -5, one 20-pixel period.
			if (cellAjustedX > cellEndX) {
				cellAjustedX = cellAjustedX - (cellLength / 2);
			} else {
				cellAjustedX = -(cellLength/2);
			}
			paintDeterminateAnimation(g, amountFull, h, cellAjustedX, 0);
		}
		// The empty area is painted after the stripes, so stripes drawn past amountFull are
		// covered again.
		g2d.setPaint(emptyAreaBackgroundGradient);
		g2d.fillRect(x, y, w, h);
		g2d.setPaint(emptyAreaHighlightGradient);
		g2d.fillRect(x, y, w, (h / 2) - 1);
		paintBorder(g, cw, h, amountFull);
	}

	protected void paintDeterminateAnimation(Graphics g, int w, int h, int x, int y) {
		Graphics2D g2d = (Graphics2D) g;
		// Integer division makes the round a no-op. For width 75 and length 10, counter is 4, the
		// loop draws five pairs (100 pixels), and that still covers the fill from an offset of
		// -20.
		int counter = Math.round((w / 2) / cellLength) + 1;
		// On the first frame after a reset a positive offset is pulled back to 0, so the fill
		// never starts with a gap at the left edge.
		if (x > 0 && firstRun == true) {
			firstRun = false;
			x = 0;
		}
		while (counter >= 0) {
			g2d.setPaint(cellOneBackgroundGradient);
			g2d.fillRect(x, y, cellLength, h);
			g2d.setPaint(cellOneHighlightGradient);
			g2d.fillRect(x, y, cellLength, ((h / 2) - 1));
			x = x + cellLength;
			g2d.setPaint(cellTwoBackgroundGradient);
			g2d.fillRect(x, y, cellLength, h);
			g2d.setPaint(cellTwoHighlightGradient);
			g2d.fillRect(x, y, cellLength, ((h / 2) - 1));
			x = x + cellLength;
			counter--;
		}
	}

	protected void paintIndeterminate(Graphics g, JComponent c) {
		int w = c.getWidth();
		int h = c.getHeight();
		// Moves right half a stripe per frame. With length 10 the offset cycles -20, -15, -10 and
		// then resets to -20.
		if (cellAjustedX < cellEndX) {
			cellAjustedX = cellAjustedX + (cellLength / 2);
		} else {
			cellAjustedX = -(cellLength * 2);
		}
		paintIndeterminateAnimation(g, w, h, cellAjustedX, 0);
		paintBorder(g, w, h, 0);
	}

	protected GeneralPath getIndeterminateShape(int x, int y, int w, int h) {
		GeneralPath theShape = new GeneralPath();
		// Builds a slanted band: the top edge runs from w to 2w and the bottom edge from x to x +
		// w, so with x 0, width 10 and height 12 the band leans over 10 pixels.
		theShape.moveTo(w, y);
		theShape.lineTo(w * 2, y);
		theShape.lineTo(x + w, h);
		theShape.lineTo(x, h);
		theShape.closePath();
		return theShape;
	}

	protected void paintIndeterminateAnimation(Graphics g, int w, int h, int x, int y) {
		// Works on a copy because the translations below pile up and must not move later drawing
		// on the caller's graphics.
		Graphics2D g2d = (Graphics2D) g.create();
		int midPoint = (h / 2) - 1;
		// The stripe count comes from the full width before w is replaced by the stripe length for
		// the shapes.
		int counter = Math.round((w / 2) / cellLength) + 1;
		w = cellLength;
		GeneralPath oddShape = getIndeterminateShape(0, 0, w, h);
		GeneralPath oddShapeHighlight = getIndeterminateShape(midPoint, 0, w, midPoint);
		if (x > 0 && firstRun == true) {
			firstRun = false;
			x = -cellLength;
		}
		while (counter >= 0) {
			g2d.translate(x, y);
			g2d.setPaint(cellOneBackgroundGradient);
			g2d.fill(oddShape);
			g2d.setPaint(cellOneHighlightGradient);
			g2d.fill(oddShapeHighlight);
			// From here every translate adds one stripe length to the ones before it, so each
			// shape lands one stripe right of the previous one.
			x = cellLength;
			g2d.translate(x, y);
			g2d.setPaint(cellTwoBackgroundGradient);
			g2d.fill(oddShape);
			g2d.setPaint(cellTwoHighlightGradient);
			g2d.fill(oddShapeHighlight);
			g2d.draw(oddShapeHighlight);
			counter--;
		}
	}

	protected void paintBorder(Graphics g, int w, int h, int amountFull) {
		int x = 0;
		int y = 0;
		if (isIndeterminate == false) {		
			g.setColor(new Color(170, 170, 170));
		} else {
			g.setColor(new Color(166, 136, 108));
		}
		g.drawLine(x, y, w, y);
		// In determinate mode the part of the top edge over the fill is drawn again in the fill
		// color, up to amountFull.
		if (isIndeterminate == false && amountFull > 0) {
			g.setColor(new Color(166, 136, 108));
			g.drawLine(x, y, amountFull, y);
		}
		g.setColor(new Color(190, 190, 190));
		g.drawLine(x, h-1, w, h-1);
		g.setColor(new Color(115, 115, 115));
		g.drawLine(x, h-2, w, h-2);
		if (isIndeterminate == false) {
			g.setColor(new Color(210, 210, 210));
		} else {
			g.setColor(new Color(166, 136, 108));
		}		
		// Side lines stop at h - 2 so they meet the two bottom lines without overlapping them.
		g.drawLine(x, y, x, h - 2);		
		g.drawLine(w - 1, y, w - 1, h - 2);
	}
}
