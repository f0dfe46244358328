/*
 * Creates a sticky concept from a message the user types, adds it to the project near the visible
 * area, and opens it for editing. A nested listener on the canvas loader disables the action while
 * a canvas loads. When the load finishes, it re-enables the action only for certain project types.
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

import java.awt.event.ActionEvent;

import javax.swing.Icon;

/**
 * Action to create a new StickyNote
 * 
 */
public class NewStickyAction extends UserInputAction {

    public static final String DEFAULT_MESSAGE = "It's a sticky.";

    private ProjectView projectView;

    public NewStickyAction(String text, Icon icon, ProjectView projectView) {
        super(text, icon);
        this.projectView = projectView;
        // Registering here makes the enabled state follow each later canvas load, going false at
        // loadStarted and being decided again at loadFinished.
        this.projectView.getCanvasView().getCanvasLoader().addCanvasLoadListener(new EnableController());
    }

    public void actionPerformed(ActionEvent e) {
        String value = getTextAreaInput("Message:", "Sticky", DEFAULT_MESSAGE);
        // Returning here leaves the project untouched when acceptInputValue rejects the entered
        // text.
        if (!acceptInputValue(value, "The Sticky was not created because there was no message entered for the new Sticky.")) {
            return;
        }

        // concept type 1006 with shape 7
        Concept bundle = ConceptFactory.createConcept(1006, value, null);
        bundle.putVisualProperty("shape", String.valueOf(7));
        // The canvas view computes the position from the pair (50, 50) at the moment of creation,
        // and the concept is added as a child with that layout.
        projectView.getCanvasView().getProjectController().addChild(bundle, new Layout(projectView.getCanvasView().getViewableLocation(50, 50)));
        // The component lookup runs after addChild, so it asks for the concept just added; the
        // result is cast to KComposite before editing starts.
        projectView.getCanvasView().startEditing((KComposite) projectView.getCanvasView().getCanvasComponentForConcept(bundle));
    }

    /**
     * Class EnableController listens to canvas loading to enable or disable
     * this action, based on the type of the loaded project
     */
    class EnableController extends CanvasLoadAdapter {
        public void loadStarted(CanvasLoadEvent e) {
            setEnabled(false);
        }

        public void loadFinished(CanvasLoadEvent e) {
            CanvasLoader loader = (CanvasLoader) e.getSource();
            // only project types 1001 and 1008 allow stickies
            setEnabled(loader.getProject().getType() == 1001 || loader.getProject().getType() == 1008);
        }
    }
}
