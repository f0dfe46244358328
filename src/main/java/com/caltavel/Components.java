package com.caltavel;

import com.caltavel.components.pmfw.FileWatcher;
import com.caltavel.components.pmfw.event.FileChangeEvent;
import com.caltavel.components.pmfw.event.FileChangeListener;
import com.caltavel.concept.Concept;
import com.caltavel.concept.Document;
import com.caltavel.dataaccess.event.DataAccessEvent;
import com.caltavel.dataaccess.event.DataAccessEventListener;
import com.caltavel.util.Env;
import com.caltavel.util.PropertyList;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * The program's file watching: the files of the documents in the projects, from the start of the
 * profile (the global watcher), and of the documents the user opened (the opened-file watcher)
 * are watched; a document whose file changed is kept as modified until it is sent to the people
 * it is shared with, at once when the user chose to send documents automatically. The messaging
 * follows the store's changes while the profile is loaded.
 */
public class Components implements FileChangeListener, DataAccessEventListener
{
    private static transient Logger LOG = Logger.getLogger(Components.class);

    private DataServices dataServices;
    private Messaging messaging;
    private FileWatcher globalFileWatcher = new FileWatcher(5000);
    private FileWatcher openedFileWatcher = new FileWatcher(2000);
    /**
     * Keys are absolute Files, so every lookup must also call getAbsoluteFile or a relative path
     * will miss. Every access locks on the map itself.
     */
    private final Map documentsByFile = new HashMap();
    /**
     * Keyed by document ID in order of first modification. A later change to the same ID replaces
     * the value but keeps its position, so sendDocuments goes oldest first.
     */
    private final Map modified = new LinkedHashMap();

    public Components(DataServices dataServices, Messaging messaging)
    {
        this.dataServices = dataServices;
        this.messaging = messaging;
        // Both watchers report to this one listener, so a change event is handled the same way
        // whichever watcher raised it.
        globalFileWatcher.getWatchedList().addFileChangeListener(this);
        openedFileWatcher.getWatchedList().addFileChangeListener(this);
        dataServices.getDataAccess().addDataAccessListener(this);
        dataServices.getDataAccess().addDataAccessListener(messaging);
        // Listeners are registered before this query, so a document added meanwhile is still
        // watched. Watching it twice only overwrites its map entry.
        List documents = dataServices.getDataAccess().select().query(Document.class, "");
        for (int i = 0; i < documents.size(); i++)
            watch(globalFileWatcher, (Document) documents.get(i));
        // The watchers start only after the initial documents are in their lists.
        globalFileWatcher.start();
        openedFileWatcher.start();
    }

    public FileWatcher getGlobalFileWatcher()
    {
        return globalFileWatcher;
    }

    public FileWatcher getOpenedFileWatcher()
    {
        return openedFileWatcher;
    }

    /** Watches the file of a document the user opened, instead of the global watcher. */
    public void watchOpened(Document document)
    {
        // This removes the same absolute file key that watch added. The map entry stays and still
        // points to this document.
        globalFileWatcher.getWatchedList().remove(new File(document.getDocumentPath()).getAbsoluteFile());
        watch(openedFileWatcher, document);
    }

    protected void watch(FileWatcher watcher, Document document)
    {
        // URL documents and documents without a path are never mapped or watched.
        if (document.isURL() || document.getDocumentPath() == null)
            return;
        File file = new File(document.getDocumentPath()).getAbsoluteFile();
        synchronized (documentsByFile) {
            documentsByFile.put(file, document);
        }
        watcher.getWatchedList().add(file);
    }

    /**
     * A document added to a project, or pointed at another file, is watched; one whose file was
     * opened (LOAD_FILE, 902), by the opened-file watcher.
     */
    public void dataAccessCallback(DataAccessEvent e)
    {
        if (e.getType() == 103 && e.getValue() instanceof Document)
            watch(globalFileWatcher, (Document) e.getValue());
        else if (e.getType() == 330 && e.getSource() instanceof Document)
            watch(globalFileWatcher, (Document) e.getSource());
        else if (e.getType() == 902) {
            Document doc;
            synchronized (documentsByFile) {
                // The event source is taken as a path string. Only documents already mapped move
                // to the opened-file watcher.
                doc = (Document) documentsByFile.get(new File((String) e.getSource()).getAbsoluteFile());
            }
            if (doc != null)
                watchOpened(doc);
        }
    }

    public void fileChangeEvent(FileChangeEvent e)
    {
        if (e.getType() != FileChangeEvent.MODIFIED)
            return;
        Document doc;
        synchronized (documentsByFile) {
            doc = (Document) documentsByFile.get(e.getFile());
        }
        if (doc == null)
            return;
        synchronized (modified) {
            modified.put(doc.getID(), doc);
        }
        // Sending is automatic when the user never set the property.
        if (PropertyList.forUser().get(Env.AUTO_SEND_DOCUMENTS, true))
            sendDocument(doc.getID());
    }

    public List getModifiedDocuments()
    {
        synchronized (modified) {
            return new ArrayList(modified.values());
        }
    }

    public boolean hasModifiedDocuments()
    {
        synchronized (modified) {
            return !modified.isEmpty();
        }
    }

    public void removeModifiedDocument(String id)
    {
        synchronized (modified) {
            modified.remove(id);
        }
    }

    /** Sends the modified document to the people it is shared with. */
    public void sendDocument(String id)
    {
        Concept doc;
        synchronized (modified) {
            // The document leaves the modified set before sending, so a failed send is only
            // logged. It returns only on its file's next change.
            doc = (Concept) modified.remove(id);
        }
        if (doc != null) {
            try {
                messaging.sendDocument((Document) doc);
            } catch (Exception e) {
                LOG.error("Cannot send " + doc.getDocumentPath(), e);
            }
        }
    }

    public void sendDocuments()
    {
        // This works on a copy, because sendDocument removes entries from the map.
        List docs = getModifiedDocuments();
        for (int i = 0; i < docs.size(); i++)
            sendDocument(((Document) docs.get(i)).getID());
    }

    public void dispose()
    {
        globalFileWatcher.stop();
        openedFileWatcher.stop();
        dataServices.getDataAccess().removeDataAccessListener(this);
        dataServices.getDataAccess().removeDataAccessListener(messaging);
    }
}
