/*
 * Exports a chosen set of concepts to an XML property-list file and rebuilds concepts from such a
 * file. Export first normalises the list: each child becomes its concept, and a relationship with
 * an end outside the list is dropped. It then turns each concept, with everything it holds, into
 * nested maps through toMap and writes them with the headers. Import builds and stores every
 * non-relationship entry through build and assemble, places each in the target project, and then
 * makes the relationships in a second pass from the saved indexes. Both directions report progress
 * as template events and set size for listeners.
 */
package com.caltavel.components.template;

import com.caltavel.concept.Child;
import com.caltavel.concept.Concept;
import com.caltavel.concept.ConceptFactory;
import com.caltavel.concept.Document;
import com.caltavel.concept.Project;
import com.caltavel.concept.Relationship;
import com.caltavel.concept.Remark;
import com.caltavel.concept.Task;
import com.caltavel.dataaccess.DataAccess;
import com.caltavel.user.User;
import com.caltavel.util.Env;
import com.caltavel.util.PropertyList;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A group of projects as one template file in the templates folder (the setting
 * com.caltavel.templates.home), written as an XML property list: the headers, and under
 * "concepts" each project as a dictionary of its title, description, type, tasks, notes,
 * documents and children (the pages placed on it, with their layout), and each line between two
 * of them with its kind and the places of its ends. Importing it makes new concepts of the local
 * user inside a project.
 */
public class XMLTemplateGroup extends Template
{
    /**
     * Key of the list of top-level concept dictionaries; a relationship entry names its ends by
     * their index in this list, so export and import must keep the same order.
     */
    public static final String CONCEPTS = "concepts";

    /**
     * Written into the headers as "creator-id" on export; a group made with the no-argument
     * constructor leaves it null.
     */
    private String ownerID;
    /**
     * Held by reference: exportTemplate adds "creator-id" to this very list, so the caller's
     * header object changes too.
     */
    private PropertyList headers;
    private boolean overwrite;
    /**
     * Number of progress steps of the last run: the kept concepts on export, or every dictionary
     * in the file counted recursively by count on import.
     */
    private int size;
    private File file;

    /** A group to import template files with. */
    public XMLTemplateGroup()
    {
    }

    /**
     * A group to export a template with.
     *
     * @param overwrite whether a template file of the same title is replaced; else a new name is
     *                  found
     */
    public XMLTemplateGroup(String ownerID, PropertyList headers, boolean overwrite)
    {
        this.ownerID = ownerID;
        this.headers = headers;
        this.overwrite = overwrite;
    }

    /**
     * "modified" is the current time in milliseconds and "type" is always "project"; "creator-id"
     * is added later by exportTemplate.
     */
    public static PropertyList createDefaultTemplateFileHeaders(String title, String description, String creator)
    {
        PropertyList headers = new PropertyList(false);
        headers.put("title", title);
        headers.put("description", description);
        headers.put("creator", creator);
        headers.put("modified", System.currentTimeMillis());
        headers.put("type", "project");
        return headers;
    }

    public int size()
    {
        return size;
    }

    /** The file the last export wrote. */
    public File getFile()
    {
        return file;
    }

    /**
     * Writes the concepts (projects; a child stands for its concept) as a template file. A line
     * between two of them is written with its ends (their places in "concepts"), a line whose
     * ends are not both among them is left out.
     */
    public File exportTemplate(List concepts)
    {
        // A child (type 1004, cast to Child) is replaced by the concept it stands for, so the
        // exported entry is that concept and not the placement.
        List kept = new ArrayList();
        for (int i = 0; i < concepts.size(); i++) {
            Concept c = (Concept) concepts.get(i);
            kept.add(c.getType() == 1004 ? ((Child) c).getConcept() : c);
        }
        // Walks backwards so that removing an entry does not shift the indexes still to visit. A
        // relationship (1003) stays only if both ends are in the list, compared through
        // Concept.equals, that is by ID; for example [A, B, R(A,C)] loses R because C is absent.
        for (int i = kept.size() - 1; i >= 0; i--) {
            Concept c = (Concept) kept.get(i);
            if (c.getType() == 1003 && !(kept.contains(((Relationship) c).getPrimary()) && kept.contains(((Relationship) c).getSecondary())))
                kept.remove(i);
        }
        // Counted after filtering, so it matches the number of entries written.
        size = kept.size();
        fireTemplateEvent(TemplateEvent.STARTED, null);
        List maps = new ArrayList();
        for (int i = 0; i < kept.size(); i++) {
            Concept c = (Concept) kept.get(i);
            Map map = toMap(c);
            if (c.getType() == 1003) {
                // Both ends are known to be in kept after the filter above, so indexOf finds them;
                // with kept [A, B, R(A,B)] R gets primary 0 and secondary 1.
                map.put("primary", Integer.valueOf(kept.indexOf(((Relationship) c).getPrimary())));
                map.put("secondary", Integer.valueOf(kept.indexOf(((Relationship) c).getSecondary())));
                map.put("relType", Integer.valueOf(((Relationship) c).getRelType()));
            }
            maps.add(map);
            fireTemplateEvent(c, TemplateEvent.FINISHED, c);
        }
        PropertyList plist = new PropertyList(false);
        // Added to the caller's headers before they are stored, so the file records who exported
        // it.
        headers.put("creator-id", ownerID);
        plist.put(HEADERS, headers.getDataStore());
        plist.put(CONCEPTS, maps);
        // The header title names the file, with "Template" passed to get as the default; newFile
        // cleans it and picks the name.
        file = newFile(headers.get("title", "Template"));
        // The inner finally closes the stream even when writing fails; any failure becomes an
        // IllegalStateException, and the outer finally fires FINISHED on success and on failure
        // alike.
        try {
            OutputStream out = new FileOutputStream(file);
            try {
                plist.exportPropertyList(out);
            } finally {
                out.close();
            }
        } catch (Exception e) {
            throw new IllegalStateException("Cannot write the template " + file, e);
        } finally {
            fireTemplateEvent(TemplateEvent.FINISHED, null);
        }
        return file;
    }

    /**
     * Creates the templates folder if it is missing and turns every character other than letters,
     * digits, space, dot, underscore and hyphen into "_". Unless overwrite is set, it tries "name
     * 2.xml", "name 3.xml" and so on until a name is free. For example "Q3/Plan" gives
     * "Q3_Plan.xml", or "Q3_Plan 2.xml" when that file exists.
     */
    private File newFile(String title)
    {
        File dir = new File(Env.get(Env.TEMPLATES_HOME));
        dir.mkdirs();
        String name = title.replaceAll("[^A-Za-z0-9 ._-]", "_");
        File f = new File(dir, name + ".xml");
        for (int i = 2; !overwrite && f.exists(); i++)
            f = new File(dir, name + " " + i + ".xml");
        return f;
    }

    /**
     * Turns a concept into a dictionary recursively: type, title and description (null written as
     * ""), priority, then its tasks and remarks through toMaps. A Project also gets its documents
     * and the children placed on it. EXPORTED fires after the contents, so nested concepts report
     * before the one that holds them. The keys specific to relationships are added by
     * exportTemplate, not here.
     */
    protected Map toMap(Concept c)
    {
        Map map = new HashMap();
        map.put("type", Integer.valueOf(c.getType()));
        map.put("title", c.getTitle() == null ? "" : c.getTitle());
        map.put("description", c.getDescription() == null ? "" : c.getDescription());
        map.put("priority", Integer.valueOf(c.getPriorityLevel()));
        map.put("tasks", toMaps(c.getTasks().getConcepts()));
        map.put("remarks", toMaps(c.getRemarks().getConcepts()));
        if (c instanceof Project) {
            Project p = (Project) c;
            List docs = new ArrayList();
            for (int i = 0; i < p.getDocuments().size(); i++) {
                Document d = (Document) p.getDocuments().get(i);
                Map doc = new HashMap();
                doc.put("title", d.getTitle() == null ? "" : d.getTitle());
                doc.put("path", d.getDocumentPath() == null ? "" : d.getDocumentPath());
                doc.put("url", Boolean.valueOf(d.isURL()));
                docs.add(doc);
            }
            map.put("documents", docs);
            List children = new ArrayList();
            for (int i = 0; i < p.getChildren().size(); i++) {
                Child child = (Child) p.getChildren().get(i);
                // Children without a concept, or whose concept is a relationship, are not written
                // here.
                if (child.getConcept() == null || child.getConcept().getType() == 1003)
                    continue;
                Map m = new HashMap();
                m.put("concept", toMap(child.getConcept()));
                // A missing layout is written as the identity matrix [1, 0, 0, 1, 0, 0]; each
                // value is stored as a Double, and import reads the list back into the same order.
                double[] matrix = child.getLayout() == null ? new double[] { 1, 0, 0, 1, 0, 0 } : child.getLayout().getMatrix();
                List layout = new ArrayList();
                for (int k = 0; k < matrix.length; k++)
                    layout.add(Double.valueOf(matrix[k]));
                m.put("layout", layout);
                children.add(m);
            }
            map.put("children", children);
        }
        fireTemplateEvent(TemplateEvent.EXPORTED, c);
        return map;
    }

    private List toMaps(List concepts)
    {
        List maps = new ArrayList();
        for (int i = 0; i < concepts.size(); i++)
            maps.add(toMap((Concept) concepts.get(i)));
        return maps;
    }

    /**
     * Makes the template's projects anew, as the requester's, and places them in the project;
     * then its lines between the new ones, as the line tool stores a line.
     */
    public void importTemplate(File template, DataAccess da, Project addTo, User requester)
    {
        // The file is read completely and closed before any event fires; a read or parse failure
        // becomes an IllegalArgumentException.
        PropertyList plist = new PropertyList(false);
        try {
            InputStream in = new FileInputStream(template);
            try {
                plist.loadPropertyList(in);
            } finally {
                in.close();
            }
        } catch (Exception e) {
            throw new IllegalArgumentException("Cannot read the template " + template, e);
        }
        // A file without "concepts" gives the empty list passed as the default, so the import
        // fires only STARTED and FINISHED.
        List maps = plist.get(CONCEPTS, new ArrayList());
        size = count(maps);
        fireTemplateEvent(TemplateEvent.STARTED, null);
        try {
            // Indexed like maps so the second pass can find relationship ends by the indexes saved
            // at export; the slots of relationship entries stay null.
            Concept[] made = new Concept[maps.size()];
            for (int i = 0; i < maps.size(); i++) {
                Map map = (Map) maps.get(i);
                // Relationships wait for the second pass because both of their ends must exist
                // first.
                if (number(map, "type") == 1003)
                    continue;
                Concept c = made[i] = build(map, requester);
                assemble(map, c, da, requester);
                // Each top-level concept is placed unscaled and offset by 20 + 20 * i on both
                // axes; the third entry (i = 2) lands at (60, 60). A skipped relationship index
                // leaves a gap in this cascade.
                da.add().child(requester, addTo, c, new double[] { 1, 0, 0, 1, 20 + 20 * i, 20 + 20 * i });
            }
            for (int i = 0; i < maps.size(); i++) {
                Map map = (Map) maps.get(i);
                if (number(map, "type") != 1003)
                    continue;
                // The ends come from the concepts made in the first pass; number returns 0 for a
                // missing key, which picks entry 0.
                Relationship r = ConceptFactory.createRelationship(made[number(map, "primary")], made[number(map, "secondary")], number(map, "relType"));
                fireTemplateEvent(TemplateEvent.BUILT, r);
                // The relationship is stored once under each of its ends.
                da.add().relationship(requester, r.getPrimary(), r);
                da.add().relationship(requester, r.getSecondary(), r);
                fireTemplateEvent(TemplateEvent.ASSEMBLED, r);
            }
        } finally {
            fireTemplateEvent(TemplateEvent.FINISHED, null);
        }
    }

    /**
     * Counts each dictionary plus, recursively, its tasks, its remarks and the concept of each
     * child. A project with two tasks, one of which holds a remark, and one child with no contents
     * gives 1 + (2 + 1) + 0 + 1 = 5.
     */
    private int count(List maps)
    {
        int n = 0;
        for (int i = 0; i < maps.size(); i++) {
            Map m = (Map) maps.get(i);
            n += 1 + count(list(m, "tasks")) + count(list(m, "remarks"));
            List children = list(m, "children");
            for (int k = 0; k < children.size(); k++)
                n += count(java.util.Collections.singletonList(((Map) children.get(k)).get("concept")));
        }
        return n;
    }

    /**
     * A missing or non-list value reads as a fresh empty list, so an absent key means no entries.
     */
    private static List list(Map m, String key)
    {
        Object o = m.get(key);
        return o instanceof List ? (List) o : new ArrayList();
    }

    /**
     * Parses the value's text, so both Integer and String values work; a missing key gives 0, and
     * non-numeric text throws NumberFormatException.
     */
    private static int number(Map m, String key)
    {
        Object o = m.get(key);
        return o == null ? 0 : Integer.parseInt(o.toString());
    }

    /**
     * A missing key gives ""; any other value gives its toString, so a Boolean "url" reads as
     * "true" or "false".
     */
    private static String text(Map m, String key)
    {
        Object o = m.get(key);
        return o == null ? "" : o.toString();
    }

    /** Makes the concept of a template dictionary. */
    protected Concept build(Map map, User requester)
    {
        // The concept has the type recorded in the file and belongs to the requester; it is not
        // stored until assemble or a caller's add call.
        Concept c = ConceptFactory.createConcept(number(map, "type"), text(map, "title"), requester);
        c.setDescription(text(map, "description"));
        c.setPriorityLevel(number(map, "priority"));
        fireTemplateEvent(TemplateEvent.BUILT, c);
        return c;
    }

    /** Stores the concept and what it holds. */
    protected void assemble(Map map, Concept c, DataAccess da, User requester)
    {
        // The concept is inserted first, before its tasks, remarks, documents and children are
        // attached to it.
        da.insert().concept(requester, c);
        List tasks = list(map, "tasks");
        for (int i = 0; i < tasks.size(); i++) {
            Map m = (Map) tasks.get(i);
            // Each task is built from its own recorded type and cast to Task; assembleContents
            // then fills in its nested tasks and remarks.
            Task t = (Task) build(m, requester);
            da.add().task(requester, c, t);
            assembleContents(m, t, da, requester);
        }
        List remarks = list(map, "remarks");
        for (int i = 0; i < remarks.size(); i++) {
            Remark r = (Remark) build((Map) remarks.get(i), requester);
            da.add().remark(requester, c, r);
            fireTemplateEvent(TemplateEvent.ASSEMBLED, r);
        }
        if (c instanceof Project) {
            List docs = list(map, "documents");
            for (int i = 0; i < docs.size(); i++) {
                Map m = (Map) docs.get(i);
                Document d;
                try {
                    // When "url" is true, a URL document is made with its title; otherwise a path
                    // document is made. A malformed URL skips only that document.
                    d = "true".equals(text(m, "url")) ? ConceptFactory.createDocument(new java.net.URL(text(m, "path")), text(m, "title"), requester)
                            : ConceptFactory.createDocument(text(m, "path"), requester);
                } catch (java.net.MalformedURLException e) {
                    continue;
                }
                // Set for both kinds, so a path document gets its title only here.
                d.setTitle(text(m, "title"));
                da.add().document(requester, (Project) c, d);
            }
            List children = list(map, "children");
            for (int i = 0; i < children.size(); i++) {
                Map m = (Map) children.get(i);
                Map cm = (Map) m.get("concept");
                // The child's concept is built and fully stored through assemble before it is
                // placed on the project with its saved matrix, which is parsed from text so any
                // numeric form works.
                Concept child = build(cm, requester);
                assemble(cm, child, da, requester);
                List layout = list(m, "layout");
                double[] matrix = new double[layout.size()];
                for (int k = 0; k < matrix.length; k++)
                    matrix[k] = Double.parseDouble(layout.get(k).toString());
                da.add().child(requester, (Project) c, child, matrix);
            }
        }
        fireTemplateEvent(TemplateEvent.ASSEMBLED, c);
    }

    /**
     * Like assemble for a task, except that it handles only tasks and remarks and does not insert
     * the concept itself, which the caller has already added with da.add().task; nested tasks
     * recurse to any depth.
     */
    private void assembleContents(Map map, Concept c, DataAccess da, User requester)
    {
        List tasks = list(map, "tasks");
        for (int i = 0; i < tasks.size(); i++) {
            Map m = (Map) tasks.get(i);
            Task t = (Task) build(m, requester);
            da.add().task(requester, c, t);
            assembleContents(m, t, da, requester);
        }
        List remarks = list(map, "remarks");
        for (int i = 0; i < remarks.size(); i++) {
            Remark r = (Remark) build((Map) remarks.get(i), requester);
            da.add().remark(requester, c, r);
            fireTemplateEvent(TemplateEvent.ASSEMBLED, r);
        }
        fireTemplateEvent(TemplateEvent.ASSEMBLED, c);
    }
}
