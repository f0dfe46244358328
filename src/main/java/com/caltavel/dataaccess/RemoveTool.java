package com.caltavel.dataaccess;

import com.caltavel.concept.Child;
import com.caltavel.concept.Concept;
import com.caltavel.concept.Document;
import com.caltavel.concept.Project;
import com.caltavel.concept.Relationship;
import com.caltavel.concept.Remark;
import com.caltavel.concept.Task;
import com.caltavel.concept.Trash;
import com.caltavel.notifications.Alarm;
import com.caltavel.notifications.Alert;
import com.caltavel.user.Person;
import com.caltavel.user.User;

/**
 * All the remove access services. See {@link DefaultDataAccess} for in-depth details.
 */
public abstract class RemoveTool extends DataAccessTool {


    /**
     * This method removes a child {@link Concept} node from a parent
     * object. This method will find all references of the <code>child</code>
     * within the <code>parent</code> and decrement the destination counts
     * to other nodes and if the destination count becomes zero for a child
     * reference, the moveToTrash method will
     * be called on the child to delete it.</p>
     * @param requester - the requester removing the child node
     * @param parent - the parent object
     * @param child - the child reference to delete. This method will search
     *                through all the child references and remove all references
     *                which points to <code>child</code>
     */
    public abstract void child(User requester, Project parent, Child child);

    /**
     * Same as {@link #child(User, Project, Child)}, however only the immediate reference listed in the child, but the decremented destination counts.
     */
    public abstract void child(User requester, Project parent, Concept child);

    /**
     * Remove a relationship between two concepts.
     * @param requester - the user attempting to remove the relationship
     * @param relationship - the object containing the primary and secondary keys
     */
    public abstract void relationship(User requester, Relationship relationship);

    /**
     * Remove an outbound {@link Relationship} between two concepts.
     * @param requester - the user attempting to remove the relationship
     * @param source - the source of what the relationship is related to
     * @param relationship - the object containing the primary and secondary keys
     */
    public abstract void relationship(User requester, Concept source, Relationship relationship);


    /**
     * Removes a document from a project.
     */
    public abstract void document(User requester, Project parent, Document document);

    /**
     * Remove a {@link User}'s access from an {@link Concept}.
     * @param requester - the user removing the reference to the user
     * @param concept - the concept requesting the removal
     * @param user - the user to remove
     */
    public abstract void user(User requester, Concept concept, User user);

    /**
     * Remove a principal's access from a {@link Concept}'s access control list.
     * @param requester - the user removing the principal from the acl
     * @param acl - the concept whose access control list the principal is removed from
     * @param principal - the principal to remove
     */
    public abstract void principal(User requester, Concept acl, String principal);

    /**
     * Remove location containing concept
     * @param requester - the user deleting trash
     * @param trash - the object from which the delete comes
     * @param location - the location object containing the concept to remove
     */
    public abstract void trash(User requester, Trash trash, Concept location);

    /**
     * Removes object from trash location
     * @param requester - the user removing object from trash
     * @param trash - the object from which the delete comes
     * @param id - the id of the location in trash
     */
    public abstract void trash(User requester, Trash trash, int id);

    /**
     * Follows the common shape of this class: the requester comes first, then the concept that
     * owns the item, then the item to remove from it.
     */
    public abstract void remark(User requester, Concept concept, Remark remark);

    /**
     * Same argument order as remark, with the task detached from the given concept.
     */
    public abstract void task(User requester, Concept concept, Task task);

    /**
     * Removes a location from any concept. The trash overloads above do the same for a Trash
     * holder, either by location or by location id.
     */
    public abstract void location(User requester, Concept concept, Concept location);

    /**
     * Removes the alert from the concept passed as the second argument, on behalf of the
     * requester.
     */
    public abstract void alert(User requester, Concept concept, Alert alert);

    /**
     * Same order as alert: requester, then owning concept, then the alarm to remove.
     */
    public abstract void alarm(User requester, Concept concept, Alarm alarm);

    /**
     * Removes a person from another person's buddy list.
     * @param buddy - the person whose buddy list is changed
     * @param buddyPerson - the buddy which is being removed
     */
    public abstract void buddy(Person buddy, Person buddyPerson);

   /**
    * Removes a previously created invitation for a person. Should
    * be called when the invitation has been accepted.
    * @param buddy who has accepted the invitation
    * @param item concept (or id) that they are being invited to
    */
   public abstract void invitation(Person buddy, Object item);

  /**
   * Unlike child, which needs a Project parent, this accepts any Concept as the container.
   * removeThis is the concept detached from it.
   */
  public abstract void concept(User requester, Concept concept, Concept removeThis);
 
   
}
