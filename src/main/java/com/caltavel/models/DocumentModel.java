/*
 * Answers questions about a document's versions and drafts by handing each one to a DocVersioning.
 * That DocVersioning is built on demand from the model's concept, the local user and the data
 * access. The document is the concept ConceptModel holds, so a later setConcept changes which
 * document every following call sees.
 */
package com.caltavel.models;

import com.caltavel.DataServices;
import com.caltavel.concept.Document;
import com.caltavel.versioning.DocVersioning;
import com.caltavel.versioning.Draft;
import com.caltavel.versioning.Version;

import java.io.File;
import java.util.List;

/**
 * The model of a document: the document, and its versions and drafts.
 */
public class DocumentModel extends ConceptModel
{
    public DocumentModel(DataServices dataServices, Document document)
    {
        // The two-argument form listens: once an observer is added, the model registers with the
        // data access, unless dataServices is null.
        super(dataServices, document);
    }

    public Document getDocument()
    {
        return (Document) getConcept();
    }

    /** The versions and drafts of the current document. */
    public DocVersioning getVersionController()
    {
        // Built anew on every call, so each getter works on the concept held at that moment and
        // keeps no versioning state between calls.
        return new DocVersioning(getDocument(), getLocalUser(), getDataAccess());
    }

    public boolean isVersionable()
    {
        return getVersionController().isVersionable();
    }

    public List getVersions()
    {
        return getVersionController().getVersions();
    }

    public Version getCurrentVersion()
    {
        return getVersionController().getCurrentVersion();
    }

    public int getCurrentVersionNumber()
    {
        return getVersionController().getCurrentVersionNumber();
    }

    public List getDrafts()
    {
        return getVersionController().getDrafts();
    }

    public Draft getLocalDraft()
    {
        return getVersionController().getLocalDraft();
    }

    public Draft getOwnersDraft()
    {
        return getVersionController().getOwnersDraft();
    }

    public Draft getDraftFor(String name)
    {
        return getVersionController().getDraftFor(name);
    }

    public File[] getDraftFiles()
    {
        return getVersionController().getDraftFiles();
    }

    public File[] getVersionFiles()
    {
        return getVersionController().getVersionFiles();
    }
}
