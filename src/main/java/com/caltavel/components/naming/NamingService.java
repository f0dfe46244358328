package com.caltavel.components.naming;

import com.caltavel.concept.Concept;
import com.caltavel.concept.Project;
import com.caltavel.dataaccess.DataAccess;

import java.util.ArrayList;
import java.util.List;

/**
 * Finds the concept a name stands for: its id, else the title of a project; when several
 * projects bear the title, the listener chooses.
 */
public class NamingService
{
    private DataAccess dataAccess;
    private NamingServiceListener listener;

    public NamingService(DataAccess dataAccess, NamingServiceListener listener)
    {
        this.dataAccess = dataAccess;
        this.listener = listener;
    }

    /** The concept of this id or title, or null. */
    public Concept lookupNode(String name)
    {
        // A concept with this id wins over any project titled the same.
        Concept c = dataAccess.select().concept(name);
        if (c != null)
            return c;
        List projects = dataAccess.select().query(Project.class, "");
        List items = new ArrayList();
        for (int i = 0; i < projects.size(); i++) {
            Concept p = (Concept) projects.get(i);
            // Titles are matched exactly and case-sensitively.
            if (name.equals(p.getTitle()))
                items.add(p);
        }
        if (items.isEmpty())
            return null;
        if (items.size() == 1)
            return (Concept) items.get(0);
        // An index outside the list, such as -1, means no choice and gives null.
        int index = listener.selectItem(items);
        return index >= 0 && index < items.size() ? (Concept) items.get(index) : null;
    }
}
