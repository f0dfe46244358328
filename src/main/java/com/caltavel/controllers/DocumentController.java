package com.caltavel.controllers;

import com.caltavel.concept.Document;
import com.caltavel.models.DocumentModel;

import java.awt.Desktop;
import java.io.File;

import org.apache.log4j.Logger;

/**
 * The controller of a document: besides the concept's changes, its file and its versions.
 * A new version tells the views as a CHANGE_DOCUMENT (322) update of the document.
 */
public class DocumentController extends ConceptController
{
    private static transient Logger LOG = Logger.getLogger(DocumentController.class);

    public static final int CHANGE_DOCUMENT = 322;

    public DocumentController(DocumentModel model)
    {
        super(model);
    }

    public DocumentController(ConceptController controller)
    {
        // The model starts with no document, on the same data services as the given controller.
        // setDocument or setConcept must come before any other call.
        this(new DocumentModel(controller.getConceptModel().getDataServices(), null));
    }

    public DocumentModel getDocumentModel()
    {
        return (DocumentModel) model;
    }

    public void setConcept(Document document)
    {
        super.setConcept(document);
    }

    public void setDocument(Document document)
    {
        super.setConcept(document);
    }

    public boolean isVersionable()
    {
        return getDocumentModel().isVersionable();
    }

    /** Points the document at another file. */
    public void setDocumentPath(File file)
    {
        da().change().documentPath(user(), getConcept(), file.getPath());
    }

    /** Keeps the document's file as its next version. */
    public void version()
    {
        try {
            // The event fires only when versioning threw nothing. A failure is logged, not thrown,
            // so the caller cannot tell it happened.
            getDocumentModel().getVersionController().version();
            getDataServices().fireDataAccessEvent(CHANGE_DOCUMENT, getConcept());
        } catch (Exception e) {
            LOG.error("Versioning failed for " + getConcept(), e);
        }
    }

    /** Removes the last version. */
    public void rollback()
    {
        // Unlike version, a failure here reaches the caller, and no event fires.
        getDocumentModel().getVersionController().rollback();
        getDataServices().fireDataAccessEvent(CHANGE_DOCUMENT, getConcept());
    }

    /** Replaces the local user's copy of the document by this version or draft. */
    public boolean updateDraftToFile(File file)
    {
        boolean done = getDocumentModel().getVersionController().updateDraftToFile(file);
        // Views hear of the change only when the copy was replaced.
        if (done)
            getDataServices().fireDataAccessEvent(CHANGE_DOCUMENT, getConcept());
        return done;
    }

    public int openVersionOrDraft(String path)
    {
        return openVersionOrDraft(new File(path));
    }

    /**
     * Opens a version or draft with the desktop's program for it.
     *
     * @return 0 when it was opened, 1 when the file is missing, 2 when it could not be opened
     */
    public int openVersionOrDraft(File file)
    {
        // This is checked first, so a missing file gives 1 rather than the 2 of the exception
        // path.
        if (!file.exists())
            return 1;
        try {
            // Desktop.getDesktop throws UnsupportedOperationException where the platform has no
            // desktop support, which also gives 2.
            Desktop.getDesktop().open(file);
            return 0;
        } catch (Exception e) {
            LOG.error("Cannot open " + file, e);
            return 2;
        }
    }
}
