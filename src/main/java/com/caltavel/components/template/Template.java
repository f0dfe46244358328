package com.caltavel.components.template;

import com.caltavel.concept.Concept;
import com.caltavel.util.PropertyList;

import java.io.File;
import java.util.List;
import java.util.Vector;

/**
 * A template: a set of projects, with their tasks, notes, documents and the pages they hold, kept
 * in a property list file so that new projects can be made from it. The file's "headers"
 * dictionary describes it (title, description, creator, modified, type).
 */
public abstract class Template
{
    public static final String HEADERS = "headers";

    /**
     * A Vector, so listeners can be added or removed while another thread fires events.
     */
    private final List listeners = new Vector();

    /** The headers of a template file, read without the rest of it. */
    public static PropertyList getTemplateFileHeaders(File template)
    {
        return PropertyList.createPartialPropertyList(template, HEADERS);
    }

    /** The number of concepts the template exports or imports. */
    public abstract int size();

    public void addTemplateEventListener(TemplateEventListener l)
    {
        listeners.add(l);
    }

    public void removeTemplateEventListener(TemplateEventListener l)
    {
        listeners.remove(l);
    }

    protected void fireTemplateEvent(int type, Concept concept)
    {
        fireTemplateEvent(this, type, concept);
    }

    /** Fires an event of one part of this template (e.g. one concept of a group) to its listeners. */
    protected void fireTemplateEvent(Object source, int type, Concept concept)
    {
        TemplateEvent e = new TemplateEvent(source, type, concept);
        // A snapshot, so a listener may remove itself during its own event; one added during a
        // firing first hears the next event.
        Object[] list = listeners.toArray();
        for (int i = 0; i < list.length; i++)
            ((TemplateEventListener) list[i]).templateEvent(e);
    }
}
