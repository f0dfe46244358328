package com.caltavel;

import com.caltavel.concept.Project;

import edu.umd.cs.piccolo.activities.PActivity;

/**
 * Loads a project into a small preview canvas (dock items, idea page documents): the page is
 * drawn at once and scaled to fit the canvas, then faded in. An empty page starts no wizard.
 */
public class ScaleAnimatedCanvasLoader extends AnimatedCanvasLoader {

	public ScaleAnimatedCanvasLoader(CanvasView canvasView) {
		super(canvasView);
	}

	protected void runActivityThree() {
		notifyCanvasLoadListenerofLoading(1);
		getCanvasView().updateCanvas();
		notifyCanvasLoadListenerofLoading(2);
		// An empty page has no layer bounds to fit, so the camera keeps its current view bounds.
		if (getProject().getChildren().size() > 0) {
			getCanvas().getCamera().setViewBounds(getCanvas().getCamera().getUnionOfLayerFullBounds());
		}
		// The delegate receives the fade's callbacks, so loading ends with the 250 ms fade.
		PActivity fade = getCanvas().getCamera().animateToTransparency(1f, 250L);
		fade.setDelegate(getActivityDelegate());
	}

	protected void loadEmptyProject(Project project) {
	}
}
