package com.caltavel.ui.actions;

import com.caltavel.CanvasLoader;
import com.caltavel.CanvasView;
import com.caltavel.ProjectView;
import com.caltavel.concept.Concept;
import com.caltavel.concept.ConceptFactory;
import com.caltavel.concept.Layout;
import com.caltavel.concept.Remark;
import com.caltavel.event.CanvasLoadAdapter;
import com.caltavel.event.CanvasLoadEvent;
import com.caltavel.ui.KComposite;

import java.awt.event.ActionEvent;

import javax.swing.Icon;

/**
 * <code>NewProjectFolderAction</code> is an action that creates a new project
 * with a remark and adds it as a child of the canvas's collection.
 */
public class NewProjectFolderAction extends UserInputAction {
    /** This action's project view */
    private ProjectView projectView;
    /**
     * The canvas view is fetched once at construction. Later reads go through getCanvasView, which
     * subclasses can override.
     */
    private CanvasView canvasView;
    /**
     * @param text
     * @param icon
     * @param projectView
     */
    public NewProjectFolderAction(String text, Icon icon, ProjectView projectView) {
        super(text, icon);
        this.projectView = projectView;
        canvasView = projectView.getCanvasView();

        // listen for canvas load and enable action if canvas supports
        // children
        getCanvasView().getCanvasLoader().
                addCanvasLoadListener(new EnableController());
    }
    
    /**
     * Creates an action that does not listen for canvas loading.
     * 
     * @param projectView
     */
    public NewProjectFolderAction(ProjectView projectView) {
        // This constructor registers no load listener, so loads never change the enabled state. It
        // keeps AbstractAction's default of enabled, and has no name or icon.
        this.projectView = projectView;        
        canvasView = projectView.getCanvasView();
    }
    
    protected CanvasView getCanvasView() {
        return canvasView;
    }
    
    /**
     * Open an input dialog and create a new child project if the user
     * enters a project name.  Position the new child at a viewable
     * location on the canvas.
     * 
     * @param e <code>ActionEvent</code>
     */
    public void actionPerformed(ActionEvent e) {
        // get name from user
        String[] newProjectInfo = getNewProjectFolderInput("Untitled Project");
        
        // don't create project if user didn't enter a name
        if (!acceptInputValue(newProjectInfo,
                 "The Project was not created because there was no name " + 
                 "entered for the new Project.")) {
            // A cancel or a missing name returns before any concept is created. Element 0 of the
            // input is the name and element 1 is the remark text.
            return;
        }
        
        // At this point the user has entered a name and clicked ok.
        // Create the project and add it to the canvas.
        Concept projectBundle = ConceptFactory.createConcept(
            1008, newProjectInfo[0], 
            projectView.getApplication().getUserServices().getLocalUser());

        // create and add remark to project
        Remark remark = ConceptFactory.createRemark(newProjectInfo[1], null);
        // The link is made in both directions: the project holds the remark, and the remark
        // records the project as its location.
        projectBundle.addRemark(remark);
        remark.addLocation(projectBundle);
        
        // set visual properties
        projectBundle.putVisualProperty(
            "shape",
            String.valueOf(8));
        // The position comes from getViewableLocation(50, 50), so the new project lands in the
        // visible area.
        getCanvasView().getProjectController().addChild(projectBundle, 
            new Layout(projectView.getCanvasView().getViewableLocation(50, 50)));
        // The canvas component exists only after addChild, so editing must start afterwards. The
        // cast assumes it is a KComposite.
        getCanvasView().startEditing((KComposite) 
            projectView.getCanvasView().getCanvasComponentForConcept(projectBundle));
    }    

    /**
     * Listens for canvas loading and enables this action if all of the
     * following conditions are met:
     * <ol>
     * <li>Canvas permits visual children</li>
     * <li>User is collection owner</li>
     * <li>Project has an ACL</li>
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
            NewProjectFolderAction.this.setEnabled(false);
        }        
        
        /**
         * Enables this action if we permit visual children.
         * 
         * @param e <code>CanvasLoadEvent</code>
         */
        public void loadFinished(CanvasLoadEvent e) {
            // The event source must be a CanvasLoader.
            CanvasLoader loader = (CanvasLoader) e.getSource();
            // All three conditions must hold: the project is type 1007, the current user is the
            // owner, and the project has an ACL. If any one fails, the action stays disabled until
            // the next load.
            NewProjectFolderAction.this.setEnabled(
                (loader.getProject().getType() == 1007) &&
                projectView.getCanvasView().getProjectController().isOwner() &&
                loader.getProject().hasAcl());
        }
    }
}
