package com.caltavel.dataaccess.tools;

import com.caltavel.concept.Concept;
import com.caltavel.concept.ConceptFactory;
import com.caltavel.concept.Document;
import com.caltavel.concept.Project;
import com.caltavel.concept.Relationship;
import com.caltavel.concept.Trash;
import com.caltavel.dataaccess.DataAccess;
import com.caltavel.dataaccess.SelectTool;
import com.caltavel.dataaccess.error.DataAccessErrorListener;
import com.caltavel.user.Person;
import com.caltavel.user.User;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.jdo.JDOCanRetryException;
import javax.jdo.JDOFatalException;
import javax.jdo.PersistenceManager;
import javax.jdo.Query;

import org.apache.log4j.Logger;

/**
 * The Select class looks up concepts, users and trash cans in the datastore
 * through JDO queries.
 */

public class Select extends SelectTool {
	 
 	private static Logger LOG = Logger.getLogger(com.caltavel.dataaccess.tools.Select.class);
	
	// To prevent creating a new object, if there is no data
	private static final Collection EMPTY_COLLECTION = new ArrayList(0);
	
	/** The single class that interfaces to the datastore. */
	private DataAccess da;
	
	/** Listeners on this DataAccess instance. */
	private DataAccessErrorListener errListener;
	
	private static Trash trash;
	
	/**
	 * Create a Select object.
	 */
	public Select() {
		
	}
	
	/**
	 * @param  da DataAccess interface to the datastore.
	 */
	public Select(DataAccess da) {
		this.da = da;
	}
	
	
	/**
	 * @see    com.caltavel.dataaccess.DataAccess
	 * @return DataAccess object, 
	 */
	public DataAccess getDataAccess() { return da; }
	
	/**
	 * @see   com.caltavel.dataaccess.DataAccess
	 * @param da DataAccess object, 
	 */
	public void setDataAccess(DataAccess da) { this.da = da; }
	
	
	/**
	 * Returns the first match or null. The event fires for any non-null ID and carries the result
	 * even when it is null.
	 */
	protected Concept concept(User requester, Class conceptClass, String conceptID) {
		Concept c = null;
		if (isValidUser(requester)) {
			Collection coll = queryByValue(conceptClass, "getID().equals(param)", conceptID);
			c = (Concept) getResult(coll, 0);
			if (conceptID != null) fireDataAccessEvent(requester, conceptID, SELECT_CONCEPT, c, null, false);
		}
		return c;
	}

	public List roots() 
	{ 
		// Roots are projects with no location, and the list returned is a new copy.
		return new ArrayList(query(Project.class, "getLocations( ).size( ) == 0"));
	}
	
	/**
	 * @return the Concept whose id is conceptID, or null if none exists
	 */
	public Concept concept(User requester, String conceptID) {
		return concept(requester, Concept.class, conceptID);
	}
	
	public Concept concept(String id) {
		Collection coll = queryByValue(Concept.class, "getID().equals(param)", id);
		Concept c = (Concept) getResult(coll, 0);
		if (id != null) fireDataAccessEvent(null, id, SELECT_CONCEPT, c, null, false);
		return c;
	}
	
	/**
	 * Looks nothing up. It announces c as selected under the event for its type, with 1004
	 * counting as a project, and a null c fires DESELECT_ALL.
	 */
	public void concept(Concept c) {
		if (c != null) {
			// fire the assert event matching the concept's type
			int type = c.getType(); 
			switch (type) {
			case 1001:
			case 1004:
			case 1007:
			case 1008:
				fireDataAccessEvent(null, c, SELECT_PROJECT, c, null, false);
				break;
			case 1002:
				fireDataAccessEvent(null, c, SELECT_DOCUMENT, c, null, false);
				break;
			case 1005:
				fireDataAccessEvent(null, c, SELECT_TASK, c, null, false);
				break;
			case 1006:
				fireDataAccessEvent(null, c, SELECT_REMARK, c, null, false);
				break;
			default:
				fireDataAccessEvent(null, c, SELECT_CONCEPT_UNKNOWN_TYPE, c, null, false);
				break;
			}
		} else {
			fireDataAccessEvent(null, c, DESELECT_ALL, c, null, false);
		}
	}
	
	/**
	 * @param  requester
	 * @param  documentID the id of a unique Concept
	 * @return the Document whose id is documentID, or null if none exists
	 */
	public Document document(User requester, String documentID) {
		return (Document) concept(requester, Document.class, documentID);
	}
	
	/**
	 * @param  requester
	 * @param  relationshipID
	 * @return the Relationship whose id is relationshipID, or null if none exists
	 */
	public Relationship relationship(User requester, String relationshipID) {
		return (Relationship) concept(requester, Relationship.class, relationshipID);
	}
	
	/**
	 * @param  id the id or public id of a unique User
	 * @return the User whose id is id, or null if none exists
	 */
	public User user(String id) {
		// An "@" at index 0 does not count, so such an ID is matched as a plain ID. id must not be
		// null, since indexOf runs before the null check below.
		User user = null;
		// If the ID contains an AT sign assume it is the public id.
		if (id.indexOf("@") > 0) {
			Collection coll = queryByValue(Person.class, "getPublicID().equals(param)", id);
			user = (User) getResult(coll, 0);
		} else { 
			Collection coll = queryByValue(User.class, "getID().equals(param)", id);
			user = (User) getResult(coll, 0);
		}
		// The found user, possibly null, stands as the requester of its own lookup event.
		if (id != null) fireDataAccessEvent(user, id, SELECT_USER, user, null, false);
		return user;
	}
	
	
	public Trash trash() {
		// The ownerless can is cached in a static field shared by every Select. Until one is
		// found, each call queries again.
		if (trash == null) {
			Collection coll = query(Trash.class, "getBeingUsedBy().equals(null)");
			trash = (Trash) getResult(coll, 0);
		}
		return trash;
	}
	
	public Trash trash(String beingUsedBy) {
		Collection coll = queryByValue(Trash.class, "getBeingUsedBy().equals(param)", beingUsedBy);
		Trash t = (Trash) getResult(coll, 0);
		return t;
	}
	
	public Trash trash(String beingUsedBy, boolean create) {
		Trash t = trash(beingUsedBy);
		if ((t == null) && create) {
			LOG.debug("CREATING TRASH OBJECT FOR " + beingUsedBy);
			synchronized (this.transactionLock) {
				// The owner is fetched before begin(), because getTrashOwner may insert or change
				// the trash user in transactions of its own.
				t = ConceptFactory.createTrash(getTrashOwner(), beingUsedBy);
				da.getTransaction().begin();
				da.getPersistenceManager().makePersistent(t);
				da.getTransaction().commit();
			}
			LOG.debug("CREATED TRASH OBJECT FOR " + beingUsedBy + ": " + (t != null));
		}
		return t;
	}
		
	protected User getTrashOwner() {
		Person trashOwner = (Person) user("trash");
		if (trashOwner == null) {
			da.insert().user(new Person("trash", "owner", "trash"));
			trashOwner = (Person) user("trash");
		}
		// Insert marks every stored Person a buddy, so the trash user has that flag cleared.
		if (trashOwner.isBuddy()) da.change().booleanValue(trashOwner, false, CHANGE_USER_IS_BUDDY);
		return trashOwner;
	}
	
	/**
	 * @param  query a JDO query string
	 * @return a List containing the query results
	 */
	public List query(User requester, Class valueType, String query) {
		List<Object> c = null;
		if (isValidUser(requester.getID())) {
			c = this.query(valueType, query);
		} else {
			// The shared empty collection is cleared and copied, so callers always get a new list
			// they may modify.
			this.EMPTY_COLLECTION.clear();
			c = this.convertCollectionToList(EMPTY_COLLECTION);
		}
		return c;
	}
	
	/**
	 * Generic method to query the datastore, to insure all queries find some
	 * collection they return a collection which is empty when the query throws an 
	 * exception.
	 *
	 * @param  query 
	 * @return Concept collection of the query results.
	 */
	public List query(Class theClass, String query)
	{
		List returnCollect;
		Collection queryResults;
		
		// Only these two JDO exception kinds are logged and turned into an empty list. Any other
		// exception reaches the caller.
		try {
			PersistenceManager pm = da.getPersistenceManager();
			Query q = pm.newQuery(theClass, query);
			q.compile();
			Object obj = q.execute();
			queryResults = (Collection) obj;
			returnCollect = this.convertCollectionToList(queryResults);
		} 
		catch (JDOCanRetryException jcre) {
			LOG.error("", jcre);
			returnCollect = null;
		} 
		catch (JDOFatalException jfe) {
			LOG.fatal("", jfe);
			returnCollect = null;
		}//try-catch
		
		if (returnCollect == null) {
			this.EMPTY_COLLECTION.clear();
			returnCollect = this.convertCollectionToList(EMPTY_COLLECTION);
		}
		
		return returnCollect;
	}//query(Class theClass, String query)
	
	/*
	 * Query the datastore with a filter that refers to a single String
	 * parameter named param, bound to the given value.
	 */
	private List queryByValue(Class theClass, String filter, String value)
	{
		List returnCollect;
		
		try {
			PersistenceManager pm = da.getPersistenceManager();
			Query q = pm.newQuery(theClass, filter);
			// The filter must use the name param, which is bound to value at execute.
			q.declareParameters("String param");
			q.compile();
			Object obj = q.execute(value);
			returnCollect = this.convertCollectionToList((Collection) obj);
		} 
		catch (JDOCanRetryException jcre) {
			LOG.error("", jcre);
			returnCollect = null;
		} 
		catch (JDOFatalException jfe) {
			LOG.fatal("", jfe);
			returnCollect = null;
		}//try-catch
		
		if (returnCollect == null) {
			this.EMPTY_COLLECTION.clear();
			returnCollect = this.convertCollectionToList(EMPTY_COLLECTION);
		}
		
		return returnCollect;
	}
	
	
	/**
	 * Visual properties are not looked up here; always returns null.
	 *
	 * @param  vpid the visual property id
	 * @return null
	 */
	public Object visualProperty(String vpid, String key) {
		return null;
	}
	
	/**
	 * Generic method to copy a collection into a new List.
	 * 
	 * @param c - a collection
	 */
	private List convertCollectionToList(Collection c) {
		return new ArrayList(c);
	}//convertCollectionToList(Collection c)
	
	
	
	private boolean isValidUser(User user) {
		return true;
	}
	
	private boolean isValidUser(String id) {
		return true;
	}
	
	/*
	 * Check that the collection is not null and not empty.
	 */
	private boolean hasResults(Collection c) { 
		return (c != null) && (c.size() > 0);
	}
	
	
	/*
	 * General method to get the result based on the collection
	 * and an integer index.
	 */
	public Object getResult(Collection c, int index)
	{
		// Returns null for a null or empty collection and for an index outside 0 to size-1.
		if (hasResults(c)) {
			if (rangeCheck(c, index) == 0) {
				// get the result
				return c.toArray()[index];
			} else {
				return null;
			}
		} else {
			return null;
		}
	}
	
	/*
	 * Check on the range of the index to and from.
	 */
	private int rangeCheck(Collection c, int index)
	{
		int size = c.size();
		// With size 3, indexes 0 to 2 give 0, while 3 or -1 give -1.
		if (index >= size) {
			return -1;
		} else {
			if (index < 0) {
				return -1;
			}
		}
		return 0;
	}
		
}
