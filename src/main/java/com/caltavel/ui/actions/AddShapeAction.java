/*
 * Creates a named shape concept on the canvas. actionPerformed prompts for a name; if
 * acceptInputValue accepts it, the method builds a type 1001 concept and tags it with the user's
 * default shape. It then adds the concept to the project at the viewable location for (50, 50) and
 * opens it for editing. A load listener disables the action during a canvas load and afterwards
 * enables it only for type 1001 or 1008.
 */
package com.caltavel.ui.actions;

import com.caltavel.CanvasLoader;
import com.caltavel.ProjectView;
import com.caltavel.concept.Concept;
import com.caltavel.concept.ConceptFactory;
import com.caltavel.concept.Layout;
import com.caltavel.event.CanvasLoadAdapter;
import com.caltavel.event.CanvasLoadEvent;
import com.caltavel.ui.KComposite;
import com.caltavel.ui.KShapeManager;
import com.caltavel.util.PropertyList;

import java.awt.event.ActionEvent;

import javax.swing.Icon;

import org.apache.log4j.Logger;

public class AddShapeAction extends UserInputAction {
	private static transient Logger LOG = Logger.getLogger(AddShapeAction.class);

	private ProjectView projectView;

	public AddShapeAction(String name, Icon icon, ProjectView projectView) {
		super(name, icon);
		this.projectView = projectView;
		this.projectView.getCanvasView().getCanvasLoader()
				.addCanvasLoadListener(new EnableController());
	}

	public void actionPerformed(ActionEvent e) {
		String text = getTextFieldInput("Name:", "Shape", "New Shape");

		if(acceptInputValue(text,
				"The Label was not created because there was no name entered for the new Label."))
		{
			// The user preference wins; without one, the first name from
			// KShapeManager.getShapeNames is used.
			String shapeName = PropertyList.forUser().get("com.caltavel.ui.shape.default", (String) KShapeManager.getShapeNames()[0]);
			Concept c = ConceptFactory.createConcept(1001, text, null);

			// The shape is stored as the string form of the shape ID for that name.
			c.putVisualProperty("shape", String.valueOf(KShapeManager.createShapeIdForShapeName(shapeName)));
			projectView.getCanvasView().getProjectController().addChild(c,
					new Layout(projectView.getCanvasView().getViewableLocation(50, 50)));

			// Editing needs the canvas component for c, so this runs after addChild. That
			// component must be a KComposite for the cast to succeed.
			projectView.getCanvasView().startEditing(
					(KComposite)projectView.getCanvasView().getCanvasComponentForConcept(c));
		}
	}

	class EnableController extends CanvasLoadAdapter {
		public void loadStarted(CanvasLoadEvent e) {
			setEnabled(false);
		}

		public void loadFinished(CanvasLoadEvent e) {
			CanvasLoader loader = (CanvasLoader) e.getSource();

			setEnabled(loader.getProject().getType() == 1001
					|| loader.getProject().getType() == 1008);
		}
	}
}
