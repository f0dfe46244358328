package com.caltavel.controllers;

import com.caltavel.Controller;
import com.caltavel.DataServices;
import com.caltavel.Model;
import com.caltavel.concept.Child;
import com.caltavel.concept.Concept;
import com.caltavel.concept.ConceptFactory;
import com.caltavel.concept.Project;
import com.caltavel.concept.Relationship;
import com.caltavel.concept.Remark;
import com.caltavel.concept.Task;
import com.caltavel.dataaccess.DataAccess;
import com.caltavel.dataaccess.DataAccessConstants;
import com.caltavel.models.ConceptModel;
import com.caltavel.security.acl.Acl;
import com.caltavel.security.acl.AclEntry;
import com.caltavel.security.acl.AclUser;
import com.caltavel.security.acl.Permissions;
import com.caltavel.user.User;

import java.awt.Desktop;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Makes the changes a view asks for on its model's concept, through the data access, as the
 * local user. The data access then tells every listening model, which tells its views.
 */
public class ConceptController implements Controller
{
    private static transient Logger LOG = Logger.getLogger(ConceptController.class);

    /**
     * Event id that open(Project) sends with the project. Listeners must test for the same value.
     */
    public static final int LOAD_PROJECT = 901;

    protected ConceptModel model;

    public ConceptController(ConceptModel model)
    {
        this.model = model;
    }

    /** A controller on the same data services as the given one, for another concept. */
    public ConceptController(ConceptController controller)
    {
        // The new model starts on the same concept as the given controller's model. setConcept
        // moves it elsewhere.
        this(new ConceptModel(controller.getConceptModel().getDataServices(), controller.getConceptModel().getConcept()));
    }

    public Model getModel()
    {
        return model;
    }

    public void setModel(Model model)
    {
        // A model that is not a ConceptModel throws ClassCastException.
        this.model = (ConceptModel) model;
    }

    public ConceptModel getConceptModel()
    {
        return model;
    }

    public void setConcept(Concept concept)
    {
        model.setConcept(concept);
    }

    protected Concept getConcept()
    {
        return model.getConcept();
    }

    protected DataAccess da()
    {
        return model.getDataAccess();
    }

    protected User user()
    {
        return model.getLocalUser();
    }

    public boolean isOwner()
    {
        return model.isOwner();
    }

    public boolean canModify()
    {
        // The owner can always modify, whatever the ACL grants.
        return model.isOwner() || model.hasPermission(Permissions.WRITE);
    }

    public boolean canShare()
    {
        return model.isOwner() || model.hasPermission(Permissions.CONTROL);
    }

    public void setTitle(String title)
    {
        // Each change below is made as the local user, on this controller's concept.
        da().change().title(user(), getConcept(), title);
    }

    public void setDescription(String description)
    {
        da().change().description(user(), getConcept(), description);
    }

    public void setPriorityLevel(int priority)
    {
        da().change().priority(user(), getConcept(), priority);
    }

    public void setStartDate(long date)
    {
        da().change().startDate(user(), getConcept(), date);
    }

    public void setDueDate(long date)
    {
        da().change().dueDate(user(), getConcept(), date);
    }

    /** A completion date marks the concept (a task) completed; 0 marks it open again. */
    public void setCompletionDate(long date)
    {
        da().change().completionDate(user(), getConcept(), date);
    }

    public void setVisualProperty(String property, String value)
    {
        da().change().visualProperty(user(), getConcept(), property, value);
    }

    public Task addTask(String text)
    {
        Task task = ConceptFactory.createTask(text, user());
        da().add().task(user(), getConcept(), task);
        return task;
    }

    public Remark addRemark(String text)
    {
        Remark remark = ConceptFactory.createRemark(text, user());
        da().add().remark(user(), getConcept(), remark);
        return remark;
    }

    public void addRelationship(Relationship relationship)
    {
        da().add().relationship(user(), getConcept(), relationship);
    }

    /** Removes the concept from this controller's concept; the data access puts it in the trash. */
    public void removeConcept(Concept concept)
    {
        da().remove().concept(user(), getConcept(), concept);
    }

    /** On the ACL that governs the concept: its own, or that of the concept it lies in. */
    public boolean isUserOnAcl(User user)
    {
        // False when there is no concept, or when the concept that governs its ACL has no ACL.
        Concept c = getConcept() == null ? null : getConcept().getLocationOfAcl();
        return c != null && c.hasAcl() && c.getAcl().hasEntry(user.getID());
    }

    /**
     * Gives the user these permissions on the concept whose ACL governs the concept, and, when
     * toEnclosed is set and that concept is a project, on the items it holds (only those already
     * shared with others when publicOnly is set).
     */
    public void addUser(User user, Permissions permissions, boolean toEnclosed, boolean publicOnly)
    {
        Concept concept = getConcept().getLocationOfAcl();
        if (isUserOnAcl(user))
            da().change().permissions(user(), concept, user, permissions);
        // a person already on the ACL is added again: the concept is shared with them anew
        da().add().user(user(), concept, user, permissions);
        if (toEnclosed) {
            // Only items one level below the ACL's concept are reached. Deeper ones are left
            // alone.
            List items = enclosedItems(concept, publicOnly);
            for (int i = 0; i < items.size(); i++) {
                Concept c = (Concept) items.get(i);
                // Items where the person already has an entry keep their present permissions.
                if (!c.getAcl().hasEntry(user.getID()))
                    da().add().user(user(), c, user, permissions);
            }
        }
    }

    public void removeUser(User user, boolean fromEnclosed, boolean publicOnly)
    {
        // Unlike addUser, this works on the concept itself, not on the one whose ACL governs it.
        Concept concept = getConcept();
        da().remove().user(user(), concept, user);
        if (fromEnclosed) {
            List items = enclosedItems(concept, publicOnly);
            for (int i = 0; i < items.size(); i++) {
                Concept c = (Concept) items.get(i);
                // An item the person owns is never taken from them.
                if (c.getAcl().hasEntry(user.getID()) && !c.isOwner(user.getID()))
                    da().remove().user(user(), c, user);
            }
        }
    }

    public void setUserPermissions(User user, Permissions permissions, boolean toEnclosed, boolean publicOnly)
    {
        Concept concept = getConcept();
        da().change().permissions(user(), concept, user, permissions);
        if (toEnclosed) {
            List items = enclosedItems(concept, publicOnly);
            for (int i = 0; i < items.size(); i++) {
                Concept c = (Concept) items.get(i);
                // Items the person is not already on are left unchanged rather than shared.
                if (c.getAcl().hasEntry(user.getID()))
                    da().change().permissions(user(), c, user, permissions);
            }
        }
    }

    /** The tasks, remarks, documents and children a concept holds, one level down. */
    protected List enclosedItems(Concept concept, boolean publicOnly)
    {
        List all = new ArrayList();
        all.addAll(concept.getTasks().getConcepts());
        all.addAll(concept.getRemarks().getConcepts());
        if (concept instanceof Project) {
            all.addAll(((Project) concept).getDocuments().getConcepts());
            // A child's concept may be null. Such entries are dropped by the filter below.
            List children = ((Project) concept).getChildren().getConcepts();
            for (int i = 0; i < children.size(); i++)
                all.add(((Child) children.get(i)).getConcept());
        }
        List items = new ArrayList();
        for (int i = 0; i < all.size(); i++) {
            Concept c = (Concept) all.get(i);
            // Items without their own ACL are skipped. With publicOnly, so are those whose
            // isPublic is false.
            if (c != null && c.hasAcl() && (!publicOnly || c.isPublic()))
                items.add(c);
        }
        return items;
    }

    /** The entries of the concept's ACL that this controller's concept lacks. */
    public List getMissingUsers(Concept concept)
    {
        List missing = new ArrayList();
        if (!concept.hasAcl())
            return missing;
        Acl own = getConcept().getAcl();
        AclEntry[] entries = concept.getAcl().getEntries();
        for (int i = 0; i < entries.length; i++) {
            // Only user entries count. Other principals are never reported missing.
            if (entries[i] != null && entries[i].getPrincipal() instanceof AclUser
                    && !own.hasEntry(entries[i].getPrincipal().getID()))
                missing.add(entries[i]);
        }
        return missing;
    }

    /** Shared with a concept: at least one of the concept's people besides the local user has it. */
    public boolean isSharedWith(Concept concept)
    {
        if (!concept.hasAcl())
            return false;
        String local = user().getID();
        AclEntry[] entries = concept.getAcl().getEntries();
        for (int i = 0; i < entries.length; i++) {
            // The local user's own entry is skipped, so a concept shared only with them gives
            // false.
            if (entries[i] != null && !entries[i].getPrincipal().getID().equals(local)
                    && getConcept().getAcl().hasEntry(entries[i].getPrincipal().getID()))
                return true;
        }
        return false;
    }

    public boolean isShareComplete(Concept concept)
    {
        // Also true when the concept has no ACL.
        return getMissingUsers(concept).isEmpty();
    }

    /** Gives each person of the concept their permissions on this controller's concept. */
    public void shareWith(Concept concept)
    {
        List missing = getMissingUsers(concept);
        for (int i = 0; i < missing.size(); i++) {
            AclEntry entry = (AclEntry) missing.get(i);
            User u = ((AclUser) entry.getPrincipal()).getUser();
            // Entries whose user cannot be resolved are skipped, so the share may stay incomplete
            // afterwards.
            if (u != null)
                da().add().user(user(), getConcept(), u, entry.getPermissions());
        }
    }

    /**
     * Opens the concept: a project is loaded, a document's file opened by the desktop, and the
     * views told of the file (LOAD_FILE) by its path.
     */
    public void open()
    {
        Concept c = getConcept();
        // recent items and history find a project placed on a page as the page's child
        if (c instanceof Child) c = ((Child) c).getConcept();
        if (c instanceof Project) {
            open((Project) c);
        } else if (c != null && c.getDocumentPath() != null) {
            // Fired before the desktop call, so views hear of the file even if opening it fails.
            getDataServices().fireDataAccessEvent(DataAccessConstants.LOAD_FILE, c.getDocumentPath());
            try {
                // Desktop.getDesktop throws where desktop support is missing. The catch below logs
                // that too.
                Desktop.getDesktop().open(new File(c.getDocumentPath()));
            } catch (Exception e) {
                LOG.error("Cannot open " + c.getDocumentPath(), e);
            }
        }
    }

    /** Tells every view of the data to load the project. */
    public void open(Project project)
    {
        getDataServices().fireDataAccessEvent(LOAD_PROJECT, project);
    }

    protected DataServices getDataServices()
    {
        return model.getDataServices();
    }

    /** Stops the model listening to the data access. */
    public void dispose()
    {
        model.dispose();
    }
}
