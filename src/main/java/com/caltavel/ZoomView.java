/*
 * Zoom control strip for a canvas view: a zoom-out button, a zoom-in button, a 0–1600 slider and a
 * percentage label, all driving the Piccolo camera's view scale within 0.01–15. Button presses
 * call zoom with a relative step. Slider moves call zoomTo with an absolute scale. A double-click
 * on the label animates back to the identity transform. Camera transform changes flow back through
 * CameraTransformListener into updateSliderValue, which resyncs the slider, label and button
 * enablement. Buttons and slider start disabled; they are disabled, with the label, while a canvas
 * load runs, and loadFinished re-enables slider and label while updateSliderValue decides the
 * buttons.
 */
package com.caltavel;

import com.caltavel.event.CanvasLoadEvent;
import com.caltavel.event.CanvasLoadListener;
import com.caltavel.ui.KCanvas;
import com.caltavel.ui.util.Resources;

import edu.umd.cs.piccolo.PCamera;
import edu.umd.cs.piccolo.util.PBounds;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

@SuppressWarnings("serial")
public class ZoomView extends JPanel 
{
	private KCanvas canvas;
	/**
	 * Bounds on the camera view scale; zoom and zoomTo clamp to them, and maxScale also sets the
	 * upper half of the slider mapping.
	 */
	private double minScale = 0.01;
	private double maxScale = 15.0;
	/**
	 * Relative step used by the buttons: zoom turns 100 into a factor of 1.1 and -100 into 0.9.
	 */
	private int stepValue = 100;
	private Point2D viewZoomPoint;
	private JButton zoomInIndicator;
	private JButton zoomOutIndicator;
	private JSlider zoomSlider;
	private JLabel zoomValueLabel;
	private CanvasView canvasView;
	/**
	 * Set between loadStarted and loadFinished so camera changes during a load don't resync the
	 * controls.
	 */
	private boolean canvasIsLoading;
	/**
	 * True only while updateSliderValue writes the slider, so ZoomSliderChangeListener ignores
	 * that programmatic change instead of zooming again.
	 */
	private boolean updatingSlider;

	public ZoomView (CanvasView cv)
	{
		canvasView = cv;
		canvas = canvasView.getCanvas();
		init();
	}

	protected void init ()
	{
		setLayout (new BorderLayout());

		zoomInIndicator = new JButton ();
		zoomInIndicator.setBorder (BorderFactory.createEmptyBorder (5, 0, 4, 10));
		zoomInIndicator.setIcon (Resources.getInstance ().getIconResource ("largeron.png"));
		zoomInIndicator.setHorizontalAlignment (SwingConstants.LEFT);
		zoomInIndicator.updateUI ();
		zoomInIndicator.setFocusable (false);
		zoomInIndicator.setEnabled (false);
		zoomInIndicator.addMouseListener (new ZoomButtonMouseAdapter ("zoom-in"));

		zoomOutIndicator = new JButton ();
		zoomOutIndicator.setBorder (BorderFactory.createEmptyBorder (0, 10, 0, 0));
		zoomOutIndicator.setIcon (Resources.getInstance ().getIconResource ("smalleron.png"));
		zoomOutIndicator.setHorizontalAlignment (SwingConstants.RIGHT);
		zoomOutIndicator.updateUI ();
		zoomOutIndicator.setFocusable (false);
		zoomOutIndicator.setEnabled (false);
		zoomOutIndicator.addMouseListener (new ZoomButtonMouseAdapter ("zoom-out"));

		// The minimum casts 0.01 to 0, so the range is 0..1600 and its midpoint 800 stands for
		// scale 1.0.
		zoomSlider = new JSlider ((int)minScale, 1600);
		zoomSlider.setFocusable (false);
		zoomSlider.setEnabled (false);
		zoomSlider.setSnapToTicks (true);
		zoomSlider.addChangeListener (new ZoomSliderChangeListener ());
		
		zoomValueLabel = new JLabel ("100%", SwingConstants.CENTER);
		zoomValueLabel.setFocusable (false);
		zoomValueLabel.setPreferredSize (new Dimension (50, 0));
		zoomValueLabel.addMouseListener (new MouseAdapter () {
			public void mouseClicked (MouseEvent e)
			{
				int clicks = e.getClickCount();

				// Any even click count (2, 4, ...) resets, so a double-click restores the original
				// scale.
				if ((clicks % 2) == 0) {

					reset ();
				}
			}
		});

		JPanel leftPanel = new JPanel (new BorderLayout ());
		leftPanel.setFocusable (false);
		leftPanel.add (zoomValueLabel, BorderLayout.WEST);
		leftPanel.add (zoomOutIndicator, BorderLayout.EAST);

		add (leftPanel, BorderLayout.WEST);
		add (zoomInIndicator, BorderLayout.EAST);
		add (zoomSlider, BorderLayout.CENTER);

		canvasView.getCanvasLoader ().addCanvasLoadListener (new CanvasLoadListener () {
			public void loadStarted (CanvasLoadEvent e) {
				canvasIsLoading = true;
				zoomInIndicator.setEnabled (false);
				zoomOutIndicator.setEnabled (false);
				zoomSlider.setEnabled (false);
				zoomValueLabel.setEnabled (false);
			}
			public void loading (CanvasLoadEvent e) {}
			public void loadFinished (CanvasLoadEvent e) {
				canvasIsLoading = false;
				updateSliderValue ();
				zoomValueLabel.setEnabled (true);
				zoomSlider.setEnabled (true);
			}
		});

		// Fires on any view transform change, pans included, not only zooms.
		canvasView.getCanvas().getCamera().addPropertyChangeListener (PCamera.PROPERTY_VIEW_TRANSFORM, new CameraTransformListener ());

		setFocusable (false);
	}

	public int getStepValue ()
	{
		return stepValue;
	}

	public void reset ()
	{
		// Animates over 500 ms to the identity transform, which is what isOriginalScale tests for.
		canvasView.getCanvas ().getCamera ().animateViewToTransform (new AffineTransform (), 500);
	}

	public void scaleToFit ()
	{
		PBounds fb = canvasView.getCanvas ().getCamera ().getUnionOfLayerFullBounds ();
		// Animates over 500 ms so the union of all layer bounds is centred and scaled to fit the
		// view.
		canvasView.getCanvas ().getCamera ().animateViewToCenterBounds (fb, true, 500);
	}

	private static AffineTransform DEFAULT_TRANSFORM = new AffineTransform();
	
	public boolean isOriginalScale ()
	{
		// Exact equality with the identity, so any pan or tiny leftover scale makes this false.
		return canvasView.getCanvas ().getCamera().getViewTransform ().equals (DEFAULT_TRANSFORM);
	}

	public void zoom (double delta) 
	{
		PCamera camera = canvas.getCamera ();
		double dx = delta;
		// Converts the step into a multiplicative factor: delta 100 gives 1.1, so scale 2.0
		// becomes 2.2.
		double scaleDelta = 1 + 0.001 * dx;

		viewZoomPoint = camera.getViewBounds ().getCenter2D ();
		double currentScale = camera.getViewScale();
		double newScale = currentScale * scaleDelta;

		// If the product would leave the range, zoomTo sets the bound itself; e.g. 14 times 1.1 is
		// 15.4, so the view goes to exactly 15.
		if (newScale < minScale) {
			zoomTo (minScale);
			return;
		} else if (maxScale > 0 && newScale > maxScale) {
			zoomTo (maxScale);
			return;
		}
		camera.scaleViewAboutPoint (scaleDelta, viewZoomPoint.getX(), viewZoomPoint.getY());
	}

	/**
	 * The parameter is an absolute target scale; it is clamped and turned into a ratio against the
	 * current scale, e.g. target 2.0 from 0.5 gives a factor of 4, applied about the view centre.
	 */
	protected void zoomTo (double delta) 
	{
		PCamera camera = canvas.getCamera();

		if (delta < minScale) {
			delta = minScale;
		} else if (delta > maxScale) {
			delta = maxScale;
		}

		double scaleDelta = delta / canvas.getCamera().getViewScale();

		viewZoomPoint = canvas.getCamera().getViewBounds().getCenter2D();
		camera.scaleViewAboutPoint (scaleDelta, viewZoomPoint.getX(), viewZoomPoint.getY());
	}

	public int getZoomPercent ()
	{
		// Truncates, so a scale of 1.9975 reads 199%.
		return (int)(canvas.getCamera().getViewScale () * 100);
	}

	protected void updateSliderValue ()
	{
		PCamera camera = canvas.getCamera();
		double currentScale = camera.getViewScale();

		if (currentScale <= minScale) {
			zoomOutIndicator.setEnabled (false);
		} else {
			zoomOutIndicator.setEnabled (true);
		}

		if (currentScale >= maxScale) {
			zoomInIndicator.setEnabled (false);
		} else {
			zoomInIndicator.setEnabled (true);
		}
		
		// Piecewise linear mapping with midpoint 800 at scale 1: below 1 the value is scale*800
		// (0.5 gives 400); above 1 each step is 14/800 = 0.0175, so scale 2 gives 57 + 800 = 857.
		int midValue = (zoomSlider.getMaximum () - zoomSlider.getMinimum()) / 2;
		int sliderValue = midValue;

		if (currentScale < 1.0) {
			sliderValue = (int)(currentScale * midValue);
		} else if (currentScale > 1.0) {
			double delta = (maxScale - 1.0) / midValue;
			sliderValue = (int)((currentScale - 1.0) / delta) + midValue;
		}
		// setValue fires ZoomSliderChangeListener, which ignores it while updatingSlider is set,
		// and it is only called when the value differs.
		if (sliderValue != zoomSlider.getValue ()) {
			updatingSlider = true;
			try {
				zoomSlider.setValue (sliderValue);
			} finally {
				updatingSlider = false;
			}
		}
		zoomValueLabel.setText (getZoomPercent() + "%");
	}

	class ZoomButtonMouseAdapter extends MouseAdapter {
		private String command;
		public ZoomButtonMouseAdapter (String command) 
		{
			this.command = command;
		}
		public void mousePressed (MouseEvent event) 
		{
			// Runs on mouse press, not on a completed click.
			if (command.equals ("zoom-in")) {
				zoom(stepValue);
			} else if (command.equals ("zoom-out")) {
				zoom(-stepValue);
			}
		}
	}

	class ZoomSliderChangeListener implements ChangeListener  {
		public void stateChanged (ChangeEvent e) 
		{
			if (updatingSlider) {
				return;
			}
			JSlider slider = (JSlider)e.getSource();
			double zoomScale = 1.0;
			// Inverts the mapping in updateSliderValue: 857 gives 1 + 57*0.0175 = 1.9975, 400
			// gives 0.5, and 0 gives 0, which zoomTo clamps to 0.01.
			int midValue = (slider.getMaximum () - slider.getMinimum()) / 2;
			int currentValue = slider.getValue ();
			if (currentValue > midValue) {
				double delta = (maxScale - 1.0) / midValue;
				zoomScale = 1.0 + ((currentValue - midValue) * delta);
			} else if (currentValue < midValue) {
				double delta = 1.0 / midValue;
				zoomScale = 1.0 - ((midValue - currentValue) * delta);
			}
			zoomTo (zoomScale);
			zoomValueLabel.setText (getZoomPercent() + "%");
		}		
	}

	class CameraTransformListener implements PropertyChangeListener {
		public void propertyChange (PropertyChangeEvent e) 
		{
			// Skipped while the user drags the slider, so a drag in progress isn't overwritten by
			// the results of its own zooming.
			if (!canvasIsLoading && !zoomSlider.getValueIsAdjusting()) {
				updateSliderValue ();
			}
		}
	}
}
