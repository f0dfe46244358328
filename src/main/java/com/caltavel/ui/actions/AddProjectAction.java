/*
 * Adds a new shape through the canvas view at the spot the user last clicked, converted into
 * canvas-local coordinates. A mouse listener on the canvas records each click point. A selection
 * listener enables the action only when exactly one item passes the project selection filter, is
 * not type 1007, and is the loaded project (for type 1004, after unwrapping to the concept it
 * holds). Both addNewShape overloads pass the converted point to the canvas view and return the
 * concept it creates.
 */
package com.caltavel.ui.actions;

import com.caltavel.CanvasView;
import com.caltavel.concept.Child;
import com.caltavel.concept.Concept;
import com.caltavel.ui.ConceptSelectionModel;
import com.caltavel.ui.event.ConceptSelectionEvent;
import com.caltavel.ui.event.ConceptSelectionListener;

import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.util.List;

import javax.swing.AbstractAction;

import org.apache.log4j.Logger;

public class AddProjectAction extends AbstractAction {
	private static transient Logger LOG = Logger.getLogger(AddProjectAction.class);

	private CanvasView canvasView;

	/**
	 * View coordinates of the last click, or (25, 25) until the first click.
	 */
	private Point addPoint = new Point(25,25);

	public AddProjectAction(CanvasView canvasView) {
		this.canvasView = canvasView;
		canvasView.getSelectionModel().addConceptSelectionListener(
				new EnabledController());
		canvasView.getCanvas().addMouseListener(new CanvasMouseAdapter());
	}

	public void actionPerformed(ActionEvent e) {
		addNewShape();
	}

	public Concept addNewShape(String name) {

		// getAddPoint runs twice, once per coordinate. Both calls give the same point unless the
		// camera or click point changes in between.
		return canvasView.addNewShape(name, getAddPoint().x, getAddPoint().y);

	}

	public Concept addNewShape() {

		return canvasView.addNewShape(getAddPoint().x, getAddPoint().y);

	}

	class EnabledController implements ConceptSelectionListener {
		public void selectionChanged(ConceptSelectionEvent e) {
			if (e.isValueAdjusting())
				return;
			ConceptSelectionModel model = e.getSelectionModel();
			List selected = model
					.getSelected(model.getProjectSelectionFilter());
			if (selected.size() == 1) {
				Concept c = (Concept) selected.get(0);

				// Type 1007 is tested before unwrapping, so a type 1007 item disables the action
				// regardless of the loaded-project check.
				if (c.getType() == 1007) {
					setEnabled(false);
				} else {
					if (c.getType() == 1004)
						c = ((Child) c).getConcept();
					if (canvasView.getLoadedProject().equals(c))
						setEnabled(true);
					else
						setEnabled(false);
				}

			} else
				setEnabled(false);
		}
	}

	// Converts the last click point from view to canvas-local coordinates
	public Point getAddPoint() {
		// Returns the converted point and rounds each coordinate, e.g. 40.9
		// becomes 41.
		Point2D p2d = canvasView.getCanvas().getCamera().viewToLocal(new Point(addPoint));
		// Casting truncates toward zero rather than rounding: a local x of 40.9 gives 40.
		return new Point((int)p2d.getX(), (int)p2d.getY());
	}

	class CanvasMouseAdapter extends MouseAdapter {

		public void mouseClicked(MouseEvent e) {

			addPoint = e.getPoint();
		}

	}

}
