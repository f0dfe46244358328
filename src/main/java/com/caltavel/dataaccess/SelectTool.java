/*
 * Declares, as abstract methods, the read side of the data access layer: lookups by id of
 * concepts, documents, relationships, users and trash; filtered queries by class; the root list;
 * result indexing; and visual property reads. Subclasses supply the storage behaviour.
 */
package com.caltavel.dataaccess;

import com.caltavel.concept.Concept;
import com.caltavel.concept.Document;
import com.caltavel.concept.Relationship;
import com.caltavel.concept.Trash;
import com.caltavel.user.User;

import java.util.Collection;
import java.util.List;

public abstract class SelectTool extends DataAccessTool {

	public SelectTool() {}

	// methods
	public abstract Concept concept(User requester, String id);


	public abstract Concept concept(String id);

	/**
	 * Unlike the other concept overloads, this one takes a concept and returns nothing.
	 */
	public abstract void concept(Concept concept);

	public abstract Document document(User requester, String id);

	public abstract Relationship relationship(User requester, String id);

	public abstract User user(String id);

	public abstract List query(User requester, Class clazz, String filter);

	public abstract List query(Class clazz, String filter);

	public abstract List roots();

	public abstract Trash trash(String id);

	public abstract Trash trash(String id, boolean create);

	public abstract Object getResult(Collection results, int index);

	public abstract Object visualProperty(String id, String name);

}
