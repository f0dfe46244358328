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
 * <code>NewLabelAction</code> is an action that creates a new label
 * and adds it as a child of the canvas's project.
 */
public class NewLabelAction extends UserInputAction {
    /** This action's project view */
    private ProjectView projectView;

    /**
     * @param text
     * @param icon
     * @param projectView
     */
    public NewLabelAction(String text, Icon icon, ProjectView projectView) {
        super(text, icon);
        // projectView and its canvas loader must already exist, because the load listener is
        // registered immediately.
        this.projectView = projectView;

        // listen for canvas load and enable action if canvas supports
        // children
        this.projectView.getCanvasView().getCanvasLoader().
                addCanvasLoadListener(new EnableController());
    }
    
    /**
     * Open an input dialog and create a new label bundle if the user
     * enters a name.  Position the new bundle at a viewable
     * location on the canvas.
     * 
     * @param e <code>ActionEvent</code>
     */
    public void actionPerformed(ActionEvent e) {
        // get name from user
        String name = getTextFieldInput("Name:", "Label", "Label");
        
        // don't create bundle if user didn't enter a name
        if (!acceptInputValue(name,
                 "The Label was not created because there was no name " + 
                 "entered for the new Label.")) {
            // A cancel or an empty name returns before any concept is created.
            return;
        }
        
        // At this point the user has entered a name and clicked ok.
        // Create the bundle and add it to the canvas.
        Concept projectBundle = ConceptFactory.createConcept(
            1006, name, null);
        // The shape code is stored as a string visual property.
        projectBundle.putVisualProperty(
            "shape",
            String.valueOf(6));
        // The position comes from getViewableLocation(50, 50), so the new label lands in the
        // visible area.
        projectView.getCanvasView().getProjectController().addChild(projectBundle, 
            new Layout(projectView.getCanvasView().getViewableLocation(50, 50)));
        // The canvas component exists only after addChild, so editing must start afterwards. The
        // cast assumes it is a KComposite.
        projectView.getCanvasView().startEditing((KComposite) 
            projectView.getCanvasView().getCanvasComponentForConcept(projectBundle));
    }    

    /**
     * Listens for canvas loading and enables this action if all of the
     * following conditions are met:
     * <ol>
     * <li>Canvas permits visual children</li> 
     * </ol>
     *
     */
    class EnableController extends CanvasLoadAdapter {
        /**
         * Disables this action.
         * 
         * @param e <code>CanvasLoadEvent</code>
         */
        public void loadStarted(CanvasLoadEvent e) {
            // The action is disabled during loading so nothing is added to a partially loaded
            // canvas.
            NewLabelAction.this.setEnabled(false);
        }        
        
        /**
         * Enables this action if we permit visual children.
         * 
         * @param e <code>CanvasLoadEvent</code>
         */
        public void loadFinished(CanvasLoadEvent e) {
            // The event source must be a CanvasLoader.
            CanvasLoader loader = (CanvasLoader) e.getSource();
            // The action is enabled only for project types 1001 and 1008, the same types that
            // allow folders.
            NewLabelAction.this.setEnabled(
                (loader.getProject().getType() == 1001) ||
                (loader.getProject().getType() == 1008));
        }
    }
}
