/*
 * Stores new concepts and users through the persistence manager of a DataAccess, then announces
 * each insert by firing a data access event. The concept entry points pick an event constant and
 * pass through insertNode, which skips objects whose ID is already stored, checks write permission
 * and then calls insert, which persists the object and fires the event. Each begin/commit pair
 * here runs inside synchronized(transactionLock), so inserts made by this class do not interleave
 * on the shared transaction. A DataAccess must be supplied, through the constructor or
 * setDataAccess, before any insert call.
 */
package com.caltavel.dataaccess.tools;

import com.caltavel.concept.Concept;
import com.caltavel.concept.Document;
import com.caltavel.concept.Project;
import com.caltavel.concept.Relationship;
import com.caltavel.concept.Remark;
import com.caltavel.concept.Task;
import com.caltavel.dataaccess.DataAccess;
import com.caltavel.dataaccess.InsertTool;
import com.caltavel.dataaccess.error.DataAccessErrorListener;
import com.caltavel.security.acl.Permissions;
import com.caltavel.user.Person;
import com.caltavel.user.User;
import com.caltavel.util.DataUtilities;

import java.util.List;

import org.apache.log4j.Logger;

/**
 * An extension to the <code>InsertTool</code> class provided to allow 
 * developers to easily insert or add stored objects.<br><br>
 * 
 * For more in-depth information and a complete list of available methods, 
 * please refer to the <code>InsertTool</code> API.<br><br>
 */
public class Insert extends InsertTool{

	private static Logger logger = Logger.getLogger(Insert.class);
	private DataAccess da;
	private DataAccessErrorListener errListener;
	
/******* Constructors ***********************************************************/
	
	/**
	 * Constructor
	 * 
	 */
	public Insert(){}
	
	/**
	 * Constructor
	 * 
	 * @param da the current instance of the <code>DataAccess</code> object.
	 */
	public Insert(DataAccess da)
	{
		this.da = da;
	}
	 
/******* Methods ****************************************************************/
	
	public DataAccess getDataAccess() {
		return da;
	}
	
	public void setDataAccess(DataAccess da) {
		this.da = da;
	}
	
	public void concept(User requester, Concept source)
	{
		// Codes not listed in the switch keep the generic INSERT_CONCEPT, so a concept of type
		// 1004 is still inserted but reported as a plain concept insert.
		int conceptType = source.getType();
		int type = INSERT_CONCEPT;
		switch(conceptType) {
			case 1001:
			case 1007:
			case 1008:
				type = INSERT_PROJECT;
				break;
			case 1002:
				type = INSERT_DOCUMENT;
				break;
			case 1003:
				type = INSERT_RELATIONSHIP;
				break;
			case 1005:
				type = INSERT_TASK;
				break;
			case 1006:
				type = INSERT_REMARK;
				break;
		}
		insertNode(requester, type, source);
	}
	
	public void project(User requester, Project source) {
		insertNode(requester, INSERT_PROJECT, source);
	}
	
	public void document(User requester, Document source) {
		insertNode(requester, INSERT_DOCUMENT, source);
	}
	
	public void relationship(User requester, Relationship source)
	{
			// Unlike the other concept methods, this skips the existing-ID lookup and does not add
			// the relationship to the requester's profile.
			if(isValidUser(requester) && authorized(requester, Permissions.WRITE, source)) {
				insert(requester, INSERT_RELATIONSHIP, source);
			}	
	}
	
	public void remark(User requester, Remark source) {
		insertNode(requester, INSERT_REMARK, source);
	}
	
	public void task(User requester, Task source) {
		insertNode(requester, INSERT_TASK, source);
	}
	
	public void user(User source)
	{
		// The user acts as its own requester, and nothing happens when a user with the same ID is
		// already stored.
		if (getDataAccess().select().user(source.getID())==null)	
			insert(source, INSERT_USER, source);
	}
	
	/******* Helper methods *********************************************************/
	
	// Currently accepts every user.
	private boolean isValidUser(User requester) {
		
		boolean isValidUser = false;
		isValidUser = true;
		
		return isValidUser;
	}
	
	private void insertNode(User requester, int eventID, Concept source) {
		
		// An existing concept with the same ID makes the call a silent no-op, with no insert, no
		// event and no log entry.
		if (getDataAccess().select().concept(requester, source.getID())==null) {
		    if (isValidUser(requester)) {
			    if (authorized(requester, Permissions.WRITE, source)) {
				    insert(requester, eventID, source);
				    // The profile update runs in a second transaction after insert has committed
				    // and fired its event. Because insert catches its own errors, this block still
				    // runs when persisting fails.
				    synchronized (transactionLock) {
				    	da.getTransaction().begin();
				    	addNodeToUser(requester, source); //adds the node to the user profile   	    
				    	da.getTransaction().commit();
				    }
			    } else
			        logger.error(DataUtilities.typeToString(eventID) +": "+requester.getFormattedName() + " is not authorized.");
		    } else
		        logger.error(DataUtilities.typeToString(eventID) +": "+requester.getFormattedName() + " is not authorized.");
		}

	}
	
	private void insert(User requester, int eventID, Object source) {
		try
		{
			synchronized (transactionLock) {
				da.getTransaction().begin();
				// Persons are flagged as buddies before being made persistent.
				if(source instanceof Person){
					((Person)source).setIsBuddy(true);					
				}				
				da.getPersistenceManager().makePersistent(source);
				da.getTransaction().commit();
			}
			
			// This is reached only after a successful commit, since an exception jumps to the
			// catch. User inserts always pass false as the last argument, while other inserts take
			// the value from convertToMsg.
			fireDataAccessEvent(requester, source, eventID, (Object)null, (Object)null, (eventID==INSERT_USER ? false : getDataAccess().convertToMsg()));
		}
		catch (Exception e)
		{
			// Rollback happens only when the failure left the transaction open, for example when
			// makePersistent throws after begin.
			if (da.getTransaction().isActive())
				da.getTransaction().rollback();
			e.printStackTrace();
			logger.error(DataUtilities.typeToString(eventID), e);
		}
	}

	protected void addNodeToUser(User user, Concept source)
	{
		// Only users whose type string is exactly PERSON get the concept added to their profile,
		// and other users are left untouched. The contains check keeps a concept from being listed
		// twice.
		if (user.getType().equals("PERSON")) {
			Person p = (Person)user;
			List concepts = p.getProfile().getNodes();
			if (!concepts.contains(source))
				concepts.add(source);
		}
	}
}
