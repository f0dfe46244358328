package com.caltavel.controllers;

import com.caltavel.DataServices;
import com.caltavel.concept.Child;
import com.caltavel.concept.Concept;

import java.util.ArrayList;
import java.util.List;

/**
 * Deletes concepts from the concepts that hold them: each item to delete is a DeleteObject, a
 * concept and its parent, removed through a controller; the data access puts what is removed in
 * the trash, from where it can be restored. Subclasses decide how the deletion is confirmed and
 * paced (see com.caltavel.BasicDeleteController).
 */
public abstract class DeleteController
{
    protected DataServices ds;
    /** The DeleteObjects still to remove. */
    protected List itemsToBeRemoved = new ArrayList();
    protected boolean cancelled;

    public DeleteController()
    {
    }

    public DeleteController(DataServices ds)
    {
        this.ds = ds;
    }

    public DeleteController(DataServices ds, Concept parent, Concept concept)
    {
        this(ds);
        setConcept(parent, concept);
    }

    public DeleteController(DataServices ds, Concept parent, List concepts)
    {
        this(ds);
        // Each concept is paired with the same parent, in list order. An empty list leaves nothing
        // to delete.
        for (int i = 0; i < concepts.size(); i++)
            setConcept(parent, (Concept) concepts.get(i));
    }

    /** Adds a concept to delete from its parent. */
    public void setConcept(Concept parent, Concept concept)
    {
        itemsToBeRemoved.add(new DeleteObject(parent, concept));
    }

    public abstract boolean confirm();

    public abstract void delete();

    public void cancel()
    {
        // This only sets the flag. Nothing in this class reads it.
        cancelled = true;
    }

    public int numberOfItemsToDelete()
    {
        return itemsToBeRemoved.size();
    }

    /** The concepts to delete. */
    public List getConcepts()
    {
        // A new list is built on each call, in the order the items were added, so changing it does
        // not change what is deleted.
        List concepts = new ArrayList(itemsToBeRemoved.size());
        for (int i = 0; i < itemsToBeRemoved.size(); i++)
            concepts.add(((DeleteObject) itemsToBeRemoved.get(i)).getConcept());
        return concepts;
    }

    /** The text the user knows the concept by: its title, or that of the concept a child places. */
    public String getText(Concept concept)
    {
        // Only a concept of type 1004 is cast to Child. One whose placed concept is null keeps its
        // own title.
        if (concept.getType() == 1004 && ((Child) concept).getConcept() != null)
            concept = ((Child) concept).getConcept();
        return concept.getTitle();
    }

    /**
     * One concept to delete and the concept it is removed from.
     */
    public static class DeleteObject
    {
        private Concept parent;
        private Concept concept;

        public DeleteObject(Concept parent, Concept concept)
        {
            this.parent = parent;
            this.concept = concept;
        }

        public Concept getParent()
        {
            return parent;
        }

        public Concept getConcept()
        {
            return concept;
        }

        /** Removes the concept from its parent through the controller, as its local user. */
        public void delete(ConceptController controller)
        {
            // The controller is set to the parent first, so the removal applies to that parent.
            // The controller stays set to it afterwards.
            controller.setConcept(parent);
            controller.removeConcept(concept);
        }
    }
}
