/*
 * Holds a JDOQL query's clauses as strings for the object manager, which compiles and runs it and
 * reads them back through the getters. Clause setters go through changed(), which rejects edits
 * once setUnmodifiable() has been called and otherwise drops the compiled form kept in
 * queryHandler. compile() and every execute or delete variant lock on the persistence manager,
 * check that it is open, and then delegate to the object manager. Each result returned by run() is
 * remembered until close or closeAll. Grouping, ranges, result shaping, subqueries, fetch plans
 * and cancelling throw JDOUnsupportedOptionException, while extensions, timeouts and
 * serialize-read are accepted and ignored.
 */
package com.fenvedex.jdo;

import com.fenvedex.Context;
import com.fenvedex.PersistenceContext;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

import javax.jdo.Extent;
import javax.jdo.FetchPlan;
import javax.jdo.JDOUnsupportedOptionException;
import javax.jdo.JDOUserException;
import javax.jdo.PersistenceManager;
import javax.jdo.Query;

// PM query: holds the JDOQL clauses; the object manager compiles and runs it (Context).

public class QueryImpl implements Query {

	/**
	 * Package-private, and also the lock object for compile() and run().
	 */
	transient PMImpl persistenceManager;
	private transient PersistenceContext objectManager;
	private Class candidateClass;
	private String candidateClassName;
	/**
	 * Defaults to true and is replaced only from an extent; setClass leaves it as it was.
	 */
	private boolean subclasses = true;
	private transient Collection candidateCollection;
	private String filter;
	private String imports;
	private String parameters;
	private String variables;
	private String ordering;
	private boolean ignoreCache;
	private boolean unmodifiable;
	/**
	 * The compiled form, set through setQueryHandler and cleared by changed().
	 */
	private transient Context queryHandler;
	/**
	 * Created on the first run; holds each returned result until close or closeAll removes it.
	 */
	private transient ArrayList results;

	public QueryImpl(PMImpl persistenceManager, PersistenceContext objectManager) {
		this.persistenceManager = persistenceManager;
		this.objectManager = objectManager;
	}

	/**
	 * Copies the clauses only, so the copy starts modifiable, uncompiled and with no open results,
	 * whatever the state of other; a null other gives an empty query.
	 */
	public QueryImpl(PMImpl persistenceManager, PersistenceContext objectManager, QueryImpl other) {
		this(persistenceManager, objectManager);
		if (other != null) {
			candidateClass = other.candidateClass;
			candidateClassName = other.candidateClassName;
			subclasses = other.subclasses;
			candidateCollection = other.candidateCollection;
			filter = other.filter;
			imports = other.imports;
			parameters = other.parameters;
			variables = other.variables;
			ordering = other.ordering;
			ignoreCache = other.ignoreCache;
		}
	}

	// Read by Context while compiling:

	public String getCandidateClassName() {
		return candidateClassName;
	}

	public Class getCandidateClass() {
		return candidateClass;
	}

	/** The candidate class name, or the user collection set by setCandidates(Collection). */
	public Object getCandidates() {
		// The collection wins over the class: after setClass(A.class) and then
		// setCandidates(list), this returns list; a later setClass drops the collection and it
		// returns A's name again.
		if (candidateCollection != null)
			return candidateCollection;
		return candidateClassName;
	}

	public boolean hasSubclasses() {
		return subclasses;
	}

	public String getFilter() {
		return filter;
	}

	public String getImports() {
		return imports;
	}

	public String getParameters() {
		return parameters;
	}

	public String getVariables() {
		return variables;
	}

	public String getOrdering() {
		return ordering;
	}

	public Context getQueryHandler() {
		return queryHandler;
	}

	public void setQueryHandler(Context queryHandler) {
		this.queryHandler = queryHandler;
	}

	// Any change of a clause drops the compiled form.
	private void changed() {
		// The check comes before the clear, so a rejected edit leaves the compiled form in place.
		if (unmodifiable)
			throw new JDOUserException("Query is unmodifiable");
		queryHandler = null;
	}

	// javax.jdo.Query:

	public void setClass(Class cls) {
		changed();
		candidateClass = cls;
		candidateClassName = (cls == null) ? null : cls.getName();
		candidateCollection = null;
	}

	public void setCandidates(Extent extent) {
		changed();
		// An extent replaces any candidate collection; a null extent leaves the class, its name
		// and the subclass flag unchanged.
		candidateCollection = null;
		if (extent == null) {
			return;
		}
		candidateClass = extent.getCandidateClass();
		// The explorer's extents name a class that may not be loaded (ExtentImpl without a class).
		candidateClassName = (extent instanceof ExtentImpl) ? ((ExtentImpl) extent).getCandidateClassName() : candidateClass.getName();
		subclasses = extent.hasSubclasses();
	}

	public void setCandidates(Collection candidates) {
		changed();
		// The candidate class and its name are kept, so getCandidateClass still reports them while
		// getCandidates returns the collection.
		candidateCollection = candidates;
	}

	public void setFilter(String filter) {
		changed();
		this.filter = filter;
	}

	public void declareImports(String imports) {
		changed();
		this.imports = imports;
	}

	public void declareParameters(String parameters) {
		changed();
		this.parameters = parameters;
	}

	public void declareVariables(String variables) {
		changed();
		this.variables = variables;
	}

	public void setOrdering(String ordering) {
		changed();
		this.ordering = ordering;
	}

	public void setIgnoreCache(boolean ignoreCache) {
		// Does not go through changed(), so it works on an unmodifiable query and keeps the
		// compiled form.
		this.ignoreCache = ignoreCache;
	}

	public boolean getIgnoreCache() {
		return ignoreCache;
	}

	public void compile() {
		synchronized (persistenceManager) {
			persistenceManager.assertOpen();
			// The object manager receives this query and is expected to store its compiled form
			// through setQueryHandler.
			objectManager.compileQuery(this);
		}
	}

	public Object execute() {
		return run(null);
	}

	public Object execute(Object p1) {
		return run(new Object[] { p1 });
	}

	public Object execute(Object p1, Object p2) {
		return run(new Object[] { p1, p2 });
	}

	public Object execute(Object p1, Object p2, Object p3) {
		return run(new Object[] { p1, p2, p3 });
	}

	public Object executeWithMap(Map parameters) {
		return run(parameters);
	}

	public Object executeWithArray(Object... parameters) {
		return run(parameters);
	}

	// Parameters are null, an Object[] in declaration order, or a Map by name (see Context).
	private Object run(Object params) {
		// params is passed through unchanged: null from execute(), the varargs array from
		// executeWithArray, or the map from executeWithMap.
		synchronized (persistenceManager) {
			persistenceManager.assertOpen();
			Collection result = objectManager.executeQuery(this, params);
			if (results == null)
				results = new ArrayList();
			// Each call adds a new entry, so running the query twice leaves two results open.
			results.add(result);
			return result;
		}
	}

	public PersistenceManager getPersistenceManager() {
		return persistenceManager;
	}

	public void close(Object queryResult) {
		// ArrayList.remove(Object) removes only the first equal entry, and a result not in the
		// list is ignored.
		if (results != null)
			results.remove(queryResult);
	}

	public void closeAll() {
		// Drops every open result; the next run starts a new list.
		results = null;
	}

	public void setUnmodifiable() {
		unmodifiable = true;
	}

	public boolean isUnmodifiable() {
		return unmodifiable;
	}

	// Options this store does not offer:

	private static JDOUnsupportedOptionException unsupported(String what) {
		return new JDOUnsupportedOptionException(what + " is not supported");
	}

	public void setGrouping(String grouping) {
		throw unsupported("Grouping");
	}

	public void setUnique(boolean unique) {
		throw unsupported("Unique");
	}

	public void setResult(String result) {
		throw unsupported("Result");
	}

	public void setResultClass(Class cls) {
		throw unsupported("Result class");
	}

	public void setRange(long from, long to) {
		throw unsupported("Range");
	}

	public void setRange(String range) {
		throw unsupported("Range");
	}

	/**
	 * Extensions are accepted and have no effect.
	 */
	public void addExtension(String key, Object value) {
	}

	public void setExtensions(Map extensions) {
	}

	public FetchPlan getFetchPlan() {
		throw unsupported("Query fetch plan");
	}

	public long deletePersistentAll(Object... parameters) {
		return deleteAll(run(parameters));
	}

	public long deletePersistentAll(Map parameters) {
		return deleteAll(run(parameters));
	}

	public long deletePersistentAll() {
		return deleteAll(run(null));
	}

	private long deleteAll(Object result) {
		// The result is copied before deletion so that the delete works on its own list; a query
		// matching 3 objects deletes them and returns 3. That result also stays in results,
		// because run() added it there.
		Collection objects = new ArrayList((Collection) result);
		persistenceManager.deletePersistentAll(objects);
		return objects.size();
	}

	public void addSubquery(Query sub, String variableDeclaration, String candidateExpression) {
		throw unsupported("Subquery");
	}

	public void addSubquery(Query sub, String variableDeclaration, String candidateExpression, String parameter) {
		throw unsupported("Subquery");
	}

	public void addSubquery(Query sub, String variableDeclaration, String candidateExpression, String... parameters) {
		throw unsupported("Subquery");
	}

	public void addSubquery(Query sub, String variableDeclaration, String candidateExpression, Map parameters) {
		throw unsupported("Subquery");
	}

	/**
	 * Timeouts are accepted and ignored, and the getters always return null.
	 */
	public void setDatastoreReadTimeoutMillis(Integer interval) {
	}

	public Integer getDatastoreReadTimeoutMillis() {
		return null;
	}

	public void setDatastoreWriteTimeoutMillis(Integer interval) {
	}

	public Integer getDatastoreWriteTimeoutMillis() {
		return null;
	}

	public void cancelAll() {
		throw unsupported("Cancel");
	}

	public void cancel(Thread thread) {
		throw unsupported("Cancel");
	}

	public void setSerializeRead(Boolean serialize) {
	}

	public Boolean getSerializeRead() {
		return null;
	}
}
