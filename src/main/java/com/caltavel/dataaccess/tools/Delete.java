/*
 * Deletes stored concepts and users through a DataAccess. For a concept that is not in the trash,
 * item() detaches it from every relationship and from every person's profile node list, then
 * deletes and evicts it, all in one transaction. Deleting a user fires the delete event first,
 * then walks that person's profile nodes to hand owned nodes to the local user or strip the
 * person's ACL entry. The user record itself is deleted only if every node was handled.
 */
package com.caltavel.dataaccess.tools;

import com.caltavel.concept.Concept;
import com.caltavel.concept.Relationship;
import com.caltavel.dataaccess.DataAccess;
import com.caltavel.dataaccess.DeleteTool;
import com.caltavel.dataaccess.error.DataAccessErrorListener;
import com.caltavel.security.Principal;
import com.caltavel.security.acl.AclEntry;
import com.caltavel.user.Person;
import com.caltavel.user.User;
import com.caltavel.util.Env;
import com.caltavel.util.GUIDFactory;

import java.util.List;

import org.apache.log4j.Logger;

/**
 * An extension to the <code>DeleteTool</code> class provided to allow 
 * developers to easily remove stored objects.<br><br>
 * 
 * For more in-depth information and a complete list of available methods, 
 * please refer to the <code>DeleteTool</code> API.<br><br>
 */
public class Delete extends DeleteTool {

	private static Logger LOG = Logger.getLogger(Delete.class);
	/**
	 * Source of the transaction, persistence manager and selectors used by every operation; the
	 * no-argument constructor leaves it null until setDataAccess is called.
	 */
	private DataAccess da;
	private DataAccessErrorListener errListener;
/******* Constructors ***********************************************************/
	
	/**
	 * Constructor
	 * 
	 */
	public Delete(){}
	
	/**
	 * Constructor
	 * 
	 * @param da the current instance of the <code>DataAccess</code> object.
	 */
	public Delete(DataAccess da)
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
	
	public void trash() {
	}
	
	public void trashItem(Concept item) {
	}

	public void item(Concept item)
	{
		if (item == null)
			return;
		
		if (item.inTrash())
			trashItem(item);
		else {
			try {
				// Begin, detach, delete and commit run while holding the lock, so no other block
				// synchronized on it can begin or commit in between; any exception rolls the whole
				// set back together.
				synchronized (transactionLock) {
					da.getTransaction().begin();
					removeFromAll(item);
					deleteObjectFromDb(item);
					da.getTransaction().commit();
				}
		
			}
			catch(Exception e)
			{
				e.printStackTrace();
				da.getTransaction().rollback();
			}
			
		}
	}
	
	/**
	 * Deleting before evicting means the persistence manager's cache keeps no copy of the removed
	 * object.
	 */
	protected void deleteObjectFromDb(Object object) {
		
		//remove object from database
		da.getPersistenceManager().deletePersistent(object);
		//evict object from cache
		da.getPersistenceManager().evict(object);
		
	}
		
	/******* Helper methods *********************************************************/
	
	protected void removeFromAll(Concept source)
	{
		// A type 1003 concept is cast to Relationship and taken off both ends' relationship lists,
		// each end in its own try so a failing primary still lets the secondary run. Any other
		// concept recurses into each of its relationships, and every level also clears profile
		// references.
		if (source.getType() == 1003) {
			Relationship r = (Relationship) source;
			try {
				Concept p = r.getPrimary();
				p.getRelationships().remove(r);
			} catch (Exception e) {}
			try {
				Concept s = r.getSecondary();
				s.getRelationships().remove(r);
			} catch (Exception e) {}
		} else {
			List relationships = source.getRelationships().getConcepts();
			for (int i=0; i<relationships.size(); i++)
				removeFromAll((Concept)relationships.get(i));
		}
		
		removeFromAllUserProfiles(source);
	}
		
	protected void removeFromAllUserProfiles(Concept source)
	{
		// The empty query string loads every Person; indexOf finds one position, so at most one
		// occurrence is removed per person.
		List people = da.select().query(Person.class, "");
		for (int i=0; i<people.size(); i++)
		{
			Person person = (Person)people.get(i);
			int index = person.getProfile().getNodes().indexOf(source);
			if (index > -1) {
				person.getProfile().getNodes().remove(index);
				LOG.debug("Removed concept from user profile ["
						+ "name=" + person.getFormattedName()
						+ "concept=[" + "type=" + source.typeToString()
						+ ", title=" + truncateString(source.getTitle(), 15)
						+ ", description=" + truncateString(source.getDescription(), 15)
						+ "]]");
			}
		}
	}
	
	public void user(User user)
	{
		fireDataAccessEvent(user, user, DELETE_USER, (Object)null, user, false);
		removeFromAllNodeAcls(user);
	}
	
	/**
	 * @param user The user who is being deleted
	 */
	protected void removeFromAllNodeAcls(User user)
	{
		// Stays true only while each profile node is either reassigned or cleared of the person's
		// entry; a node owned by a third party, or any exception, keeps the user record.
		boolean purge = true;
		User localUser = da.select().user(Env.get("com.caltavel.user.id"));
		
		if (user.getType().equals("PERSON")) {
			Person p = (Person)user;
			List concepts = p.getProfile().getNodes();
			int size = concepts.size();
			for (int i=0; i<size; i++)
			{
				Concept n = (Concept)concepts.get(i);
				Principal owner = n.getAcl().getOwner();
				try
				{
					// Switched off for each node's changes and switched back on both after them
					// and in the catch, so a failing node does not leave it off.
					da.convertToMsg(false);
					if (owner.getID().equals(p.getID())) {
						// A node the person owned gets a fresh ID and the local user as owner,
						// then each ACL entry whose principal is not the local user is removed.
						n.setID(GUIDFactory.createGUID());
						da.change().owner(user, n, localUser);
						AclEntry[] entries = n.getAcl().getEntries();
						for (int j=0; j<entries.length; j++) {
							Principal ep = entries[j].getPrincipal();
							if (!ep.getID().equals(localUser.getID()))
								da.remove().user(localUser, n, da.select().user(ep.getID()));
						}
					} else if (owner.getID().equals(localUser.getID()))
						n.getAcl().removeEntry(owner.getID(), p.getID());
					else
						purge = false;
					da.convertToMsg(true);
				}
				catch(Exception e)
				{
					da.convertToMsg(true);
					e.printStackTrace();
					purge = false;
				}
			}
			if (purge)
			{
				synchronized(transactionLock) {
					da.getTransaction().begin();
					da.getPersistenceManager().deletePersistent(user);
					da.getTransaction().commit();
				}
			} else
				LOG.error("Unable to totally remove user from db.");
		}
	}
	
	/**
	 * Null passes through unchanged; for example "Quarterly budget review" with len 15 becomes
	 * "Quarterly budge...".
	 */
	protected String truncateString(String str, int len)
	{
		if (str != null && str.length() > len)
			str = str.substring(0, len) + "...";
		return str;
	}
}
