package com.caltavel.models;

import com.caltavel.DataServices;
import com.caltavel.concept.Concept;
import com.caltavel.concept.Document;
import com.caltavel.concept.Project;
import com.caltavel.event.ConceptUpdateEvent;

import java.io.File;
import java.util.List;

/**
 * The model of the project a view shows. Loading a project tells the observers with a
 * LOAD_PROJECT (901) ConceptUpdateEvent.
 */
public class ProjectModel extends ConceptModel
{
    public static final int LOAD_PROJECT = 901;

    public ProjectModel(DataServices dataServices, Project project)
    {
        super(dataServices, project);
    }

    public Project getProject()
    {
        return (Project) getConcept();
    }

    public void setProject(Project project)
    {
        setConcept(project);
    }

    /**
     * Makes the project the one shown, and tells every view of the data through the data access
     * (and its own observers, when the model does not listen to the data access).
     */
    public void loadProject(Project project)
    {
        setProject(project);
        // This is read before firing. A listening model gets the fired event through the data
        // access, so the direct notification goes only to a model that does not listen; otherwise
        // observers would hear it twice.
        boolean told = isListening();
        getDataServices().fireDataAccessEvent(LOAD_PROJECT, project);
        if (!told)
            notifyObservers(new ConceptUpdateEvent(this, LOAD_PROJECT, project));
    }

    /** The document of the project that stands for this file, or null. */
    public Document getDocument(File file)
    {
        // With no project there is nothing to search, and null is returned instead of an
        // exception.
        if (getProject() == null)
            return null;
        List docs = getProject().getDocuments().getConcepts();
        for (int i = 0; i < docs.size(); i++) {
            Concept c = (Concept) docs.get(i);
            // Paths are compared as absolute files, so a relative document path matches when it
            // resolves the same way. Neither side is canonicalised, so ".." segments or links stop
            // a match. Documents without a path are skipped, and the first match wins.
            if (c instanceof Document && c.getDocumentPath() != null
                    && new File(c.getDocumentPath()).getAbsoluteFile().equals(file.getAbsoluteFile()))
                return (Document) c;
        }
        return null;
    }
}
