/*
 * Carries out the add operations of the data access layer. A typical method first checks READ
 * permission through the inherited authorized helper. It then holds the shared transactionLock
 * while it begins a transaction on the DataAccess, changes the persistent objects and commits, and
 * finally fires a DataAccessEvent. In the guarded methods, failures are reported through the error
 * helpers with JDO_CAN_RETRY_EXCEPTION or UNDEFINED_ERROR. Adding a child, document, remark, task
 * or trash item also calls location, which records where the item lives and takes the item out of
 * the trash through the remove and select tools.
 */
package com.caltavel.dataaccess.tools;

import com.caltavel.concept.Child;
import com.caltavel.concept.Concept;
import com.caltavel.concept.ConceptTemplate;
import com.caltavel.concept.Document;
import com.caltavel.concept.Layout;
import com.caltavel.concept.Project;
import com.caltavel.concept.Relationship;
import com.caltavel.concept.Remark;
import com.caltavel.concept.Task;
import com.caltavel.concept.Trash;
import com.caltavel.dataaccess.AddTool;
import com.caltavel.dataaccess.DataAccess;
import com.caltavel.dataaccess.error.DataAccessErrorListener;
import com.caltavel.notifications.Alarm;
import com.caltavel.notifications.Alert;
import com.caltavel.security.Principal;
import com.caltavel.security.acl.AccessControlledItem;
import com.caltavel.security.acl.AclUserFactory;
import com.caltavel.security.acl.Permissions;
import com.caltavel.user.Person;
import com.caltavel.user.User;

import java.util.ArrayList;
import java.util.List;

import javax.jdo.JDOCanRetryException;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class Add extends AddTool {
    /**
     * Shared by every Add instance, so the INFO level set in the no-argument constructor applies
     * to all of them.
     */
    private static Logger LOG = Logger.getLogger(Add.class);

    /**
     * Supplies the transaction and the remove and select tools. It must be set, by constructor or
     * setter, before any add method runs, because each one dereferences it.
     */
    private DataAccess da;
    private DataAccessErrorListener errListener;

    public Add() {
        LOG.setLevel(Level.INFO);
    }

    // (DataAccess da)

    public Add(DataAccess da) {
        this.da = da;
    }
    // methods
    // getters / setters

    public DataAccess getDataAccess() {
        return da;
    }

    public void setDataAccess(DataAccess da) {
        this.da = da;
    }

    /**
     * Add a child to a parent project.
     * *  */

    public void child(User requester, Project source, Child value) {
        // Needs READ permission on both the project and the child's concept. Adding a concept to
        // itself is reported as error 101 and stops. A concept already among the project's
        // children is still passed to addChild and its location is recorded, but no ADD_CHILD
        // event is fired, so listeners are not told twice.
        if (authorized(requester, Permissions.READ, source) && authorized(requester, Permissions.READ, (AccessControlledItem) value.getConcept())) {
            boolean isDupelicateChild = false;

            if (value == null){
                LOG.error("The child will not be added to the project because the child value is null.");
            }
            if (source == null){
                LOG.error("The child will not be added to the project because the project value is null.");
            }
            if (value.getConcept().equals(source)) {
                fireDataAccessExceptionError(LOG, requester, 101, 
                ADD_CHILD, source, value, null, "", new Throwable("Can't add a concept to itself."));
                return;
            }
            if (source.getChildren().contains(value.getConcept())) {
                isDupelicateChild = true;
            }
            try {
                // If commit does not complete, the finally block rolls the transaction back so
                // none is left open, and the exception then reaches the catch blocks below.
                synchronized (transactionLock) {
			        try {
			            da.getTransaction().begin();
			            source.addChild(value);
			            da.getTransaction().commit();
			        } finally {
			            if (da.getTransaction().isActive()) {
			                da.getTransaction().rollback();
			            }
			        }
                }
                // Called after the commit, because location starts its own transaction on the same
                // DataAccess.
                location(requester, value.getConcept(), source);
                if (!isDupelicateChild) {
                    fireDataAccessEvent(requester, source, ADD_CHILD, value, null);
                }
            } catch (JDOCanRetryException e) {
                // Retryable JDO failures get their own error code, so listeners can tell them
                // apart from the other failures reported as UNDEFINED_ERROR.
                fireDataAccessExceptionError(LOG, requester, JDO_CAN_RETRY_EXCEPTION, ADD_CHILD, source, value, null, "", new Throwable(e));
            } catch (Exception e) {
                fireDataAccessExceptionError(LOG, requester, UNDEFINED_ERROR, ADD_CHILD, source, value, null, "", new Throwable(e));
            }
        } else {
            // exception is inherited; fillInStackTrace records the current call stack in it before
            // it is passed on.
            fireDataAccessAuthorizedError(LOG, requester, ADD_CHILD, source, value, null, exception.fillInStackTrace());
        }
    }

    /*
     * Add a child to a parent project.
     * *  */
    public void child(User requester, Project source, Concept value, double[] matrix) {
        // Wraps the concept in a Child whose Layout is built from the matrix and delegates, so all
        // checks and events come from the Child overload.
        child(requester, source, new Child(value, new Layout(matrix)));
    }

    /*
     * Add a child to a parent project.
     * *  */
    public void child(User requester, Project source, Concept value, Layout layout) {
        child(requester, source, new Child(value, layout));
    }

    /*
     * Add a relationship object to the concept.
     * *  */
    public void relationship(User requester, Concept source, Relationship value) {
        // Needs READ permission only on the concept. Unlike child and document, it records no
        // location pointer for the relationship.
        if (authorized(requester, Permissions.READ, source)) {
            try {
                synchronized (transactionLock) {
                    da.getTransaction().begin();
                    // A concept with no relationship container first gets an empty
                    // ConceptTemplate, so addRelationship has somewhere to store the value.
                    if (source.getRelationships() == null)
                        source.setRelationships(new ConceptTemplate());
                    source.addRelationship(value);
                    da.getTransaction().commit();
                }
                fireDataAccessEvent(requester, source, ADD_RELATIONSHIP, value, null);
            } catch (JDOCanRetryException e) {
                fireDataAccessExceptionError(LOG, requester, JDO_CAN_RETRY_EXCEPTION, ADD_RELATIONSHIP, source, value, null, "", new Throwable(e));
            } catch (Exception e) {
                fireDataAccessExceptionError(LOG, requester, UNDEFINED_ERROR, ADD_RELATIONSHIP, source, value, null, "", new Throwable(e));
            }
        } else {
            fireDataAccessAuthorizedError(LOG, requester, ADD_RELATIONSHIP, source, value, null, exception.fillInStackTrace());
        }
    }

    public void document(User requester, Project source, Document value) {
        // The project and the document both need READ permission, and each failed check is
        // reported on its own as an ADD_DOCUMENT authorization error.
        if (authorized(requester, Permissions.READ, source)) {
            if (authorized(requester, Permissions.READ, value)) {
                try {
                    synchronized (transactionLock) {
                        da.getTransaction().begin();
                        source.addDocument(value);
                        da.getTransaction().commit();
                    }
                    location(requester, value, source);
                    fireDataAccessEvent(requester, source, ADD_DOCUMENT, value, null);
                } catch (JDOCanRetryException e) {
                    fireDataAccessExceptionError(LOG, requester, JDO_CAN_RETRY_EXCEPTION, ADD_DOCUMENT, source, value, null, "", new Throwable(e));
                } catch (Exception e) {
                    fireDataAccessExceptionError(LOG, requester, UNDEFINED_ERROR, ADD_DOCUMENT, source, value, null, "", new Throwable(e));
                }
            } else {
                fireDataAccessAuthorizedError(LOG, requester, ADD_DOCUMENT, source, value, null, exception.fillInStackTrace());
            }
        } else {
            fireDataAccessAuthorizedError(LOG, requester, ADD_DOCUMENT, source, value, null, exception.fillInStackTrace());
        }
    }

    /*
     * Adds a user to a concept's acl.
     * *  */
    public void user(User requester, Concept source, User value, Permissions permissions) {
        // A null user is only logged and skipped, with no error event.
        if (value == null) {
            LOG.info("The user that is being add to the acl is null. This event has failed.");
            return;
        }
        if (authorized(requester, Permissions.READ, source)) {
            try {
                boolean addedUser = false;
                synchronized (transactionLock) {
                    da.getTransaction().begin();
                    // Missing permissions default to Permissions.Read(), but the events fired
                    // below still carry the original argument, which may be null.
                    Permissions p = (permissions == null) ? Permissions.Read() : permissions;
                    // The principal is added in the name of the ACL owner, not the requester. In
                    // the same transaction, the user's profile node list also gets the concept.
                    addedUser = (source).addPrincipal((source).getAcl().getOwner().getID(), AclUserFactory.createAclUser(value), p);
                    addNodeToUser(value, source);
                    da.getTransaction().commit();
                }
                // One change fires two events, ADD_USER and then ADD_ACL_USER.
                fireDataAccessEvent(requester, source, ADD_USER, value, permissions);
                fireDataAccessEvent(requester, source, ADD_ACL_USER, value, permissions);
            } catch (JDOCanRetryException e) {
                fireDataAccessExceptionError(LOG, requester, JDO_CAN_RETRY_EXCEPTION, ADD_USER, source, value, null, "", new Throwable(e));
            } catch (Exception e) {
                fireDataAccessExceptionError(LOG, requester, UNDEFINED_ERROR, ADD_USER, source, value, null, "", new Throwable(e));
                LOG.error("", e);
            }
        } else {
            fireDataAccessAuthorizedError(LOG, requester, ADD_USER, source, value, null, exception.fillInStackTrace());
        }
    }

    public void principal(User requester, Concept source, Principal value, Permissions permissions){
        // Runs before the authorization check and returns with no event when the ACL already has
        // an entry for the principal's id. Unlike user(), this method records the requester, not
        // the ACL owner, as the one adding it.
        if (source.getAcl().hasEntry(value.getID())) {
            LOG.info('"' + value.getName() + '"' + " is aready on the acl for the object " + '"' + source.getTitle() + '"' + ".");
            return;
        }
        if (authorized(requester, Permissions.READ, source)) {
            try {
                synchronized (transactionLock) {
                    da.getTransaction().begin();
                    Permissions p = (permissions == null) ? Permissions.Read() : permissions;
                    source.addPrincipal(requester.getID(), value ,p);
                    da.getTransaction().commit();
                }
                fireDataAccessEvent (requester, source, ADD_ACL_PRINCIPAL, value, permissions);
            } catch (JDOCanRetryException e) {
                fireDataAccessExceptionError(LOG, requester, JDO_CAN_RETRY_EXCEPTION, ADD_ACL_PRINCIPAL, source, value, permissions, "", new Throwable(e));
            } catch (Exception e) {
                fireDataAccessExceptionError(LOG, requester, UNDEFINED_ERROR, ADD_ACL_PRINCIPAL, source, value, permissions, "", new Throwable(e));
            }
        } else {
            fireDataAccessAuthorizedError(LOG, requester, ADD_ACL_PRINCIPAL, source, value, null, exception.fillInStackTrace());
        }

    }  

    /*
     * Adds a remark to a concept.
     * *  */
    public void remark(User requester, Concept source, Remark value) {
        // No authorization check. The remark is committed and then linked back to the concept
        // through location.
        synchronized (transactionLock) {
            da.getTransaction().begin();
            try {
                source.getRemarks().add(value);
                da.getTransaction().commit();
            } finally {
                if (da.getTransaction().isActive())
                    da.getTransaction().rollback();
            }
        }
        location(requester, value, source);
        Concept location = null;
        try {
            // The event location is the concept's first location; when there is none or the lookup
            // throws, the event is fired with a null location.
            location = (source.getLocations().get(0));
        } catch (Exception e) {
        }
        fireDataAccessEvent(requester, location, source, ADD_REMARK, value, null);
    }

    /*
     * Adds a task to a concept.
     * *  */
    public void task(User requester, Concept source, Task value) {
        // Same sequence as remark, except that the event carries no location.
        synchronized (transactionLock) {
            da.getTransaction().begin();
            try {
                source.getTasks().add(value);
                da.getTransaction().commit();
            } finally {
                if (da.getTransaction().isActive())
                    da.getTransaction().rollback();
            }
        }
        location(requester, value, source);
        fireDataAccessEvent(requester, source, ADD_TASK, value, null);
    }

    /*
     * Adds an alert to a concept.
     * *  */
    public void alert(User requester, Concept source, Alert value) {
        // An alert still attached to another concept is first removed from it through the remove
        // tool, so it ends up listed only under the new concept, whose reference it then stores.
        Concept lastParent = value.getConcept();
        if (lastParent != null) {
            da.remove().alert(requester, lastParent, value);
        }
        synchronized (transactionLock) {
            da.getTransaction().begin();
            try {
                source.getAlerts().add(value);
                value.setConcept(source);
                da.getTransaction().commit();
            } finally {
                if (da.getTransaction().isActive())
                    da.getTransaction().rollback();
            }
        }
        fireDataAccessEvent(requester, source, ADD_ALERT, value, null);
    }

    /*
     * Adds an alarm to a concept.
     * *  */
    public void alarm(User requester, Concept source, Alarm value) {
        // Same detach-then-attach sequence as alert.
        Concept lastParent = value.getConcept();
        if (lastParent != null)
            da.remove().alarm(requester, lastParent, value);
        synchronized (transactionLock) {
            da.getTransaction().begin();
            try {
                source.getAlarms().add(value);
                value.setConcept(source);
                da.getTransaction().commit();
            } finally {
                if (da.getTransaction().isActive())
                    da.getTransaction().rollback();
            }
        }
        fireDataAccessEvent(requester, source, ADD_ALARM, value, null);
    }

    public void buddy(Person requester, Person buddy) {
        // Changes the stored Person found by the buddy's id, not the object passed in. When that
        // lookup returns null, nothing is changed and only a console message is printed.
        Person p = (Person) da.select().user(buddy.getID());
        if (p != null) {
            synchronized (transactionLock) {
                da.getTransaction().begin();
                try {
                    p.setIsBuddy(true);
                    da.getTransaction().commit();
                } finally {
                    if (da.getTransaction().isActive())
                        da.getTransaction().rollback();
                }
            }
            // The buddy is the event source, and the event is flagged not to be turned into a
            // message.
            fireDataAccessEvent(requester, buddy, ADD_BUDDY, null, null, false);
        } else {
            System.out.println("---------- ADD BUDDY: Unable to retrive a database reference for the person " + '"' + buddy.getPublicID() + '"' + ". ----------");
        }
    }

    public void invitation(Person requester, Object invitation) {
        synchronized (transactionLock) {
            da.getTransaction().begin();
            try {
                // Creates the invitation list on first use so that addInvitation has a list to
                // append to.
                if (requester.getProfile().getInvitations() == null) {
                    requester.getProfile().setInvitations(new ArrayList());
                }
                requester.getProfile().addInvitation(invitation);
                da.getTransaction().commit();
            } finally {
                if (da.getTransaction().isActive())
                    da.getTransaction().rollback();
            }
        }
        fireDataAccessEvent(requester, invitation, ADD_INVITATION, null, null, false);
    }

    /*
	 * Move an item passed in to the trash.
	 * *  */
    public void trash(User requester, Trash can, Concept garbage) {
        // A null trash can makes the call a no-op with no event.
        if (can == null) {
            return;
        }
        synchronized (transactionLock) {
            da.getTransaction().begin();
            try {
                can.put(garbage);
                da.getTransaction().commit();
            } finally {
                if (da.getTransaction().isActive())
                    da.getTransaction().rollback();
            }
        }
        location(requester, garbage, can);
        // The event data is the garbage's type code, boxed as an Integer.
        fireDataAccessEvent(requester, can, ADD_TRASH, garbage, new Integer(garbage.getType()), false);
    }

    /**
	 * Creates a location object (fast pointer).
	 */
    public void location(User requester, Concept source, Concept value) {
        // Records that source is located in value. A value of type 1000 skips the authorization
        // check. If either side has type 1003, or if source equals value, error 110 is reported
        // and nothing is stored.
        if (authorized(requester, Permissions.READ, value) ||
        value.getType() == 1000) {
            if (source.getType() == 1003 ||
            value.getType() == 1003) {
                fireDataAccessExceptionError(LOG, requester, 110, 
                ADD_LOCATION, source, value, null, "", new Throwable("A relationship can't be linked."));
                return;
            }
            if (source.equals(value)) {
                fireDataAccessExceptionError(LOG, requester, 110, 
                ADD_LOCATION, source, value, null, "", new Throwable("This concept can't be linked to itself."));
                return;
            }
            try {
                synchronized (transactionLock) {
                    da.getTransaction().begin();
                    LOG.info("Add Location " + "[source=" + source.getTitle() + ", value=" + value.getTitle() + "]");
                    source.addLocation(value);

                    // Only local users, as decided by isLocalUser, update the last-accessed
                    // location.
                    if (isLocalUser(requester)) {
                        (source).getLocations().setLastAccessed(value);
                    }
                    da.getTransaction().commit();
                }
                fireDataAccessEvent(requester, source, ADD_LOCATION, value, null, false);
                // After a successful link, source is removed from the trash found for value's id.
                // This step is skipped when value has type 1000.
                if (value.getType() != 1000) {
                    da.remove().trash(requester, da.select().trash(value.getID()), source);
                }
            } catch (JDOCanRetryException e) {
                fireDataAccessExceptionError(LOG, requester, JDO_CAN_RETRY_EXCEPTION, ADD_LOCATION, source, value, null, "", new Throwable(e));
            } catch (Exception e) {
                fireDataAccessExceptionError(LOG, requester, UNDEFINED_ERROR, ADD_LOCATION, source, value, null, "", new Throwable(e));
            }
        } else {
            fireDataAccessAuthorizedError(LOG, requester, ADD_LOCATION, source, value, null, exception.fillInStackTrace());
        }
    }

    /**
     * Only users whose type string is "PERSON" have a node list; other users are left unchanged.
     * For a concept of type 1004, the wrapped concept is stored instead of the Child. Concepts
     * already in the list are not added again.
     */
    protected void addNodeToUser(User user, Concept concept) {
        if (user.getType().equals("PERSON")) {
            Person p = (Person) user;
            List concepts = p.getProfile().getNodes();
            if (concept.getType() == 1004) {
                if (!concepts.contains(((Child)concept).getConcept())) {
                    concepts.add(((Child)concept).getConcept());
                }
            } else {
                if (!concepts.contains(concept))
                concepts.add(concept);
            }
        }
    }

}
