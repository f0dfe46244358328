/*
 * Detaches values from stored concepts: children, documents, relationships, remarks, tasks,
 * alerts, alarms, ACL users and principals, buddies, invitations, trash items and locations.
 * concept() picks the specific remover from the numeric types of source and value. Each change
 * runs in its own DataAccess transaction synchronized on transactionLock, followed by an event;
 * removing a child, document, remark, task or trash item then calls location(), which drops the
 * container from the item's locations and, unless the container is type 1000, adds the item to the
 * trash selected by the container's ID. The child, document, relationship, user, principal and
 * location removers turn failures into error events; the rest let exceptions reach the caller.
 */
package com.caltavel.dataaccess.tools;

import com.caltavel.concept.Child;
import com.caltavel.concept.Concept;
import com.caltavel.concept.Document;
import com.caltavel.concept.Project;
import com.caltavel.concept.Relationship;
import com.caltavel.concept.Remark;
import com.caltavel.concept.Task;
import com.caltavel.concept.Trash;
import com.caltavel.dataaccess.DataAccess;
import com.caltavel.dataaccess.RemoveTool;
import com.caltavel.dataaccess.error.DataAccessErrorListener;
import com.caltavel.notifications.Alarm;
import com.caltavel.notifications.Alert;
import com.caltavel.user.Person;
import com.caltavel.user.User;

import java.util.ArrayList;
import java.util.List;

import javax.jdo.JDOCanRetryException;

import org.apache.log4j.Logger;

/**
 * An extension to the <code>RemoveTool</code> class provided to allow 
 * developers to easily remove stored objects.<br><br>
 * 
 * For more in-depth information and a complete list of available methods, 
 * please refer to the <code>RemoveTool</code> API.<br><br>
 */
public class Remove extends RemoveTool {
	private static Logger LOG = Logger.getLogger(Remove.class);
	/**
	 * Used for every transaction and lookup; it stays null after the no-argument constructor until
	 * setDataAccess is called.
	 */
	private DataAccess da;
	private DataAccessErrorListener errListener;
/******* Constructors ***********************************************************/
	
	/**
	 * Constructor
	 * 
	 */
	public Remove(){}
	
	/**
	 * Constructor
	 * 
	 * @param da the current instance of the <code>DataAccess</code> object.
	 */
	public Remove(DataAccess da)
	{
		this.da = da;
	}

/******* Methods ****************************************************************/
	
	public DataAccess getDataAccess()
	{
		return da;
	}

	public void setDataAccess(DataAccess da)
	{
		this.da = da;
	}

	public void concept(User requester, Concept source, Concept value)
	{
		int sourceType = source.getType();
		int valueType = value.getType();
		
		// Sources of type 1001, 1007 or 1008 are cast to Project and accept any value, with
		// unlisted value types removed as children; other sources handle only types 1003, 1005 and
		// 1006, and any other value is silently ignored.
		switch (sourceType) {
			case 1001:
			case 1007:
			case 1008:
				switch(valueType) {
					case 1003:
						relationship(requester, source, (Relationship)value);
						break;
					case 1004:
						child(requester, (Project)source, (Child)value);
						break;
					case 1005:
						task(requester, source, (Task)value);
						break;
					case 1006:
						remark(requester, source, (Remark)value);
						break;
					case 1002:
						// A document leaves the project's documents, not its children.
						document(requester, (Project)source, (Document)value);
						break;
					default:
						child(requester, (Project)source, value);
						break;
				}
				break;
			default:
				switch(valueType) {
					case 1003:
						relationship(requester, source, (Relationship)value);
						break;
					case 1005:
						task(requester, source, (Task)value);
						break;
					case 1006:
						remark(requester, source, (Remark)value);
						break;
				}
				break;
		}
		
	}// end concept().
	
	public void child(User requester, Project source, Child value)
	{
		try
		{
			synchronized (transactionLock) {
				da.getTransaction().begin();
				// The finally rolls back only when commit did not complete, so a failed commit
				// does not leave the transaction open; the exception still reaches the outer
				// catches and becomes an error event.
				try {
		        source.getChildren().remove(value);
		        da.getTransaction().commit();
				} finally {
					if (da.getTransaction().isActive())
						da.getTransaction().rollback();
				}
			}
	        fireDataAccessEvent(requester, source, REMOVE_CHILD, value, (Object)null);
			
			// The project is then dropped from the child's locations, which may also move the
			// child into a trash.
			location(requester, value, source);
		}
		catch(JDOCanRetryException e)
		{
			fireDataAccessExceptionError(LOG, requester, JDO_CAN_RETRY_EXCEPTION, REMOVE_CHILD, source, value, (Object)null, "", e);
		}
		catch (Exception e)
		{
			fireDataAccessExceptionError(LOG, requester, UNDEFINED_ERROR, REMOVE_CHILD, source, value, (Object)null, "", e);
		}
	}
	
	public void child(User requester, Project source, Concept value)
	{
		try
		{
			Child child;
			synchronized (transactionLock) {	
				da.getTransaction().begin();
				// The Child wrapper is fetched by its concept before removal, since after removal
				// there would be nothing to pass to the event and to location(), which then
				// receives the wrapper rather than the bare concept.
				child = (Child)source.getChildren().get(value);
				source.getChildren().remove(value);
	          da.getTransaction().commit();
				fireDataAccessEvent(requester, source, REMOVE_CHILD, child, (Object)null);
			}
	        location(requester, child, source);
		}
		catch(JDOCanRetryException e)
		{
			fireDataAccessExceptionError(LOG, requester, JDO_CAN_RETRY_EXCEPTION, REMOVE_CHILD, source, value, (Object)null, "", e);
		}
		catch (Exception e)
		{
			fireDataAccessExceptionError(LOG, requester, UNDEFINED_ERROR, REMOVE_CHILD, source, value, (Object)null, "", e);
		}
	}

	public void relationship(User requester, Relationship source)
	{
		// Each end is detached in its own transaction and catches its own errors, so a failure on
		// the primary does not stop the secondary.
		relationship(requester, source.getPrimary(), source);
		relationship(requester, source.getSecondary(), source);
	}
	
	public void relationship(User requester, Concept source, Relationship value)
	{
		try
		{
			synchronized (transactionLock) {
				da.getTransaction().begin();
				source.getRelationships().remove(value);
				da.getTransaction().commit();
			}
			fireDataAccessEvent(requester, source, REMOVE_RELATIONSHIP, value, (Object)null);
		}
		catch(JDOCanRetryException e)
		{
			fireDataAccessExceptionError(LOG, requester, JDO_CAN_RETRY_EXCEPTION, REMOVE_RELATIONSHIP, source, value, (Object)null, "", e);
		}
		catch (Exception e) 
		{
			fireDataAccessExceptionError(LOG, requester, UNDEFINED_ERROR, REMOVE_RELATIONSHIP, source, value, (Object)null, "", e);
		}
	}

	public void document(User requester, Project source, Document value)
	{
		try
		{
			synchronized (transactionLock) {
				da.getTransaction().begin();
				source.getDocuments().remove(value);
				da.getTransaction().commit();
			}
			fireDataAccessEvent(requester, source, REMOVE_DOCUMENT, value, (Object)null);
	        location(requester, value, source);
		}
		catch(JDOCanRetryException e)
		{
			fireDataAccessExceptionError(LOG, requester, JDO_CAN_RETRY_EXCEPTION, REMOVE_DOCUMENT, source, value, (Object)null, "", e);
		}
		catch (Exception e)
		{
			fireDataAccessExceptionError(LOG, requester, UNDEFINED_ERROR, REMOVE_DOCUMENT, source, value, (Object)null, "", e);
		}
	}

	public void user(User requester, Concept source, User value)
	{
		if (value == null)
		{
			LOG.info("The user that is being removed from the acl is null. This event has failed.");
			return;
		}
		
		// Removing the owner from their own ACL is refused and reported as an authorization error.
		if (!source.isOwner((value.getID())))
		{
			try
			{
				synchronized (transactionLock) {
					da.getTransaction().begin();
					String ownerID = source.getAcl().getOwner().getID();
					
					// When removeEntry reports nothing removed, the transaction is rolled back and
					// the method returns from inside the lock, so no profile change or success
					// event happens.
					if(!source.removeEntry(ownerID, value.getID()))
					{
						da.getTransaction().rollback();
						fireDataAccessExceptionError(LOG, requester, UNDEFINED_ERROR, REMOVE_USER, source, value, (Object)null, "The user was not removed from the acl of the concept.", (Throwable)null);
						return;
					}
					// Dropping the concept from the user's profile shares the ACL change's
					// transaction, so both commit together.
					removeConceptFromUser(value, source);
					da.getTransaction().commit();
				}
				fireDataAccessEvent(requester, source, REMOVE_USER, value, (Object)null);
				fireDataAccessEvent(requester, source, REMOVE_ACL_USER, value, (Object)null);
			}
			catch(JDOCanRetryException e)
			{
				fireDataAccessExceptionError(LOG, requester, JDO_CAN_RETRY_EXCEPTION, REMOVE_USER, source, value, (Object)null, "", e);
			}
			catch (Exception e)
			{
				fireDataAccessExceptionError(LOG, requester, UNDEFINED_ERROR, REMOVE_USER, source, value, (Object)null, "", e);
			}
		}
		else
		{
			fireDataAccessAuthorizedError(LOG, requester, REMOVE_USER, source, value, (Object)null, exception.fillInStackTrace());
		}
	}
	
	public void principal(User requester, Concept source, String value) {
		// Allowed when the requester owns the source or is removing their own principal ID; the
		// event fires only if removeEntry reports that an entry was actually removed.
		if (source.isOwner(requester.getID())||
			requester.getID().equals(value)) {
			try {
				synchronized (transactionLock) {
					da.getTransaction().begin();
					boolean itemRemoved = source.removeEntry(requester.getID(), value);
					da.getTransaction().commit();
					
					if (itemRemoved)
						fireDataAccessEvent(requester, source, REMOVE_ACL_PRINCIPAL, value, (Object)null);
				}
			}
			catch(JDOCanRetryException e)
			{
				fireDataAccessExceptionError(LOG, requester, JDO_CAN_RETRY_EXCEPTION, REMOVE_ACL_PRINCIPAL, source, value, (Object)null, "", e);
			}
			catch (Exception e)
			{
				fireDataAccessExceptionError(LOG, requester, UNDEFINED_ERROR, REMOVE_ACL_PRINCIPAL, source, value, (Object)null, "", e);
			}
		} else
			fireDataAccessAuthorizedError(LOG, requester, REMOVE_ACL_PRINCIPAL, source, value, (Object)null, exception.fillInStackTrace());
	}

	public void remark(User requester, Concept source, Remark value)
	{
		synchronized (transactionLock) {
			da.getTransaction().begin();
			try {
				source.getRemarks().remove(value);
				da.getTransaction().commit();
			} finally {
				if (da.getTransaction().isActive())
					da.getTransaction().rollback();
			}
		}
        fireDataAccessEvent(requester, source, REMOVE_REMARK, value, (Object)null);
        location(requester, value, source);
	}

	public void task(User requester, Concept source, Task value)
	{
		synchronized (transactionLock) {
			da.getTransaction().begin();
			try {
				source.getTasks().remove(value);
				da.getTransaction().commit();
			} finally {
				if (da.getTransaction().isActive())
					da.getTransaction().rollback();
			}
		}
        fireDataAccessEvent(requester, source, REMOVE_TASK, value, (Object)null);
        location(requester, value, source);
	}

	public void alert(User requester, Concept source, Alert value)
	{
		synchronized (transactionLock) {
			da.getTransaction().begin();
			try {
				source.getAlerts().remove(value);
				// The alert's back reference to the concept is cleared in the same transaction, so
				// neither side still points to the other.
				value.setConcept(null);
				da.getTransaction().commit();
			} finally {
				if (da.getTransaction().isActive())
					da.getTransaction().rollback();
			}
		}
		fireDataAccessEvent(requester, source, REMOVE_ALERT, value, (Object)null);
	}
	
	public void alarm(User requester, Concept source, Alarm value)
	{
		synchronized (transactionLock) {
			da.getTransaction().begin();
			try {
				source.getAlarms().remove(value);
				// As with alerts, the alarm's link to the concept is cleared alongside its removal
				// from the list.
				value.setConcept(null);
				da.getTransaction().commit();
			} finally {
				if (da.getTransaction().isActive())
					da.getTransaction().rollback();
			}
		}
		fireDataAccessEvent(requester, source, REMOVE_ALARM, value, (Object)null);
	}

	public void buddy(Person requester, Person buddy) {
		synchronized (transactionLock) {
			da.getTransaction().begin();
			buddy.setIsBuddy(false);
			da.getTransaction().commit();
		}
		fireDataAccessEvent(requester, buddy, REMOVE_BUDDY, (Object)null, (Object)null);
	}
	
	public void invitation(Person requester, Object invitation) {
		synchronized (transactionLock) {
			da.getTransaction().begin();
			// A missing invitation list is replaced by an empty one so removeInvitation always has
			// a list to work on.
			if (requester.getProfile().getInvitations() == null)
				requester.getProfile().setInvitations(new ArrayList());
			requester.getProfile().removeInvitation(invitation);
			da.getTransaction().commit();
		}
		fireDataAccessEvent(requester, invitation, REMOVE_INVITATION, (Object)null, (Object)null, false);
	}
	
	public void trash(User requester, Trash can, Concept garbage) {
		Concept item = null;
		// A null can does nothing; the event and location removal follow only when can.remove
		// returned a concept, so garbage that is not in the can produces no event. The event
		// carries the garbage's type as an Integer.
		if (can != null) {
			synchronized (transactionLock) {
				da.getTransaction().begin();
				try {
					item = can.remove(garbage);
					da.getTransaction().commit();
				} finally {
					if (da.getTransaction().isActive())
						da.getTransaction().rollback();
				}
			}
			if (item != null) {
				fireDataAccessEvent(requester, can, REMOVE_TRASH, garbage, new Integer(garbage.getType()), false);
				location(requester, garbage, can);
			}
		}
	}

	public void trash(User requester, Trash can, int pieceOfGarbage) {
		Concept garbage = null;
		synchronized (transactionLock) {
			da.getTransaction().begin();
			try {
				// Same as the concept-based variant, but the item is chosen by the int passed to
				// can.remove and the can must not be null.
				garbage = can.remove(pieceOfGarbage);
				da.getTransaction().commit();
			} finally {
				if (da.getTransaction().isActive())
					da.getTransaction().rollback();
			}
		}
		if (garbage != null) {
			fireDataAccessEvent(requester, can, REMOVE_TRASH, garbage, new Integer(garbage.getType()), false);
			location(requester, garbage, can);
		}
	}

	public void location(User requester, Concept source, Concept value) {
		try {
			Concept location = null;
			// Child values (type 1004) are looked up by their wrapped concept's ID; other values
			// by the concept itself, with a NullPointerException swallowed so a failed lookup just
			// leaves location null.
			if (value.getType() != 1004) {
				try {
					location = source.getLocations().get(value);
				} catch (NullPointerException x) {
					// Do nothing
				}
			} else
				location = source.getLocations().get(((Child)value).getConcept().getID());
			// A missing location is logged and the method returns before any transaction starts.
			if (location == null) {
				LOG.error("message=Missing Location, source=" + source + ", value=" + value);
				return;
			}
			synchronized (transactionLock) {
				da.getTransaction().begin();
				source.getLocations().remove(value);
				da.getTransaction().commit();
			}
			fireDataAccessEvent(requester, source, REMOVE_LOCATION, value, (Object)null, false);
			// Every container except type 1000 passes the source on to a trash.
			if (value.getType() != 1000) {
				da.add().trash(requester, da.select().trash(value.getID(), true), source);
			}
		}
		catch(JDOCanRetryException e)
		{
			fireDataAccessExceptionError(LOG, requester, JDO_CAN_RETRY_EXCEPTION, REMOVE_LOCATION, source, value, (Object)null, "", e);
		}
		catch (Exception e)
		{
			fireDataAccessExceptionError(LOG, requester, UNDEFINED_ERROR, REMOVE_LOCATION, source, value, (Object)null, "", e);
		}
	}
	
	/******* Helper methods *********************************************************/
	
	protected void removeConceptFromUser(User user, Concept source)
	{
		// Only PERSON users have a profile to change; a Child value is unwrapped so its underlying
		// concept is what leaves the node list.
		if (user.getType().equals("PERSON")) {
			Person p = (Person)user;
			List concepts = p.getProfile().getNodes();
			if (source.getType() == 1004) {
				concepts.remove(((Child)source).getConcept());
			} else
				concepts.remove(source);
		}
	}
}
