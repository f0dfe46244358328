package com.caltavel.controllers;

import com.caltavel.concept.Concept;
import com.caltavel.concept.ConceptFactory;
import com.caltavel.concept.Document;
import com.caltavel.concept.Layout;
import com.caltavel.concept.Project;
import com.caltavel.models.ProjectModel;

import java.io.File;
import java.net.URL;

/**
 * The controller of a project: besides the concept's changes, it loads projects and adds
 * children and documents to the project.
 */
public class ProjectController extends ConceptController
{
    public ProjectController(ProjectModel model)
    {
        super(model);
    }

    public ProjectController(ConceptController controller)
    {
        // The new model takes the controller's concept only when that concept is a Project.
        // Otherwise it starts with none.
        this(new ProjectModel(controller.getConceptModel().getDataServices(),
                controller.getConceptModel().getConcept() instanceof Project ? (Project) controller.getConceptModel().getConcept() : null));
    }

    public ProjectModel getProjectModel()
    {
        return (ProjectModel) model;
    }

    public void setConcept(Project project)
    {
        super.setConcept(project);
    }

    /** Makes the project the loaded one: every view of the data hears of it (LOAD_PROJECT). */
    public void loadProject(Project project)
    {
        getProjectModel().loadProject(project);
    }

    /** Places the concept on the project's page at (x, y). */
    public void addChild(Concept concept, int x, int y)
    {
        // The controller must be set to a Project, or the cast throws ClassCastException.
        da().add().child(user(), (Project) getConcept(), concept, new Layout(x, y));
    }

    /** Places the concept on the project's page with the layout. */
    public void addChild(Concept concept, Layout layout)
    {
        da().add().child(user(), (Project) getConcept(), concept, layout);
    }

    public Document addDocument(File file)
    {
        // The document is created as the local user's before it is added. The object returned is
        // the one that was added.
        Document doc = ConceptFactory.createDocument(file, user());
        da().add().document(user(), (Project) getConcept(), doc);
        return doc;
    }

    public Document addDocument(URL url, String name)
    {
        Document doc = ConceptFactory.createDocument(url, name, user());
        da().add().document(user(), (Project) getConcept(), doc);
        return doc;
    }
}
