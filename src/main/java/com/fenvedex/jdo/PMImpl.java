/*
 * Implements the JDO PersistenceManager interface on top of a PersistenceContext, to which
 * lifecycle, cache and identity calls are forwarded. The constructor copies the factory's
 * transaction defaults into one TransactionImpl, and currentTransaction keeps returning that
 * object. The single-object lifecycle, cache and identity methods are synchronized and check that
 * the manager is open or that a transaction is active before they delegate; where they catch
 * runtime failures, they pass them through Logger.onError. The bulk overloads and the flag-taking
 * overloads loop over or forward to these methods, so each element takes the lock on its own and
 * the first failure stops the loop. Features the store lacks throw through PMF.unsupported.
 */
package com.fenvedex.jdo;

import com.fenvedex.PersistenceContext;
import com.fenvedex.Logger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.jdo.Extent;
import javax.jdo.FetchGroup;
import javax.jdo.FetchPlan;
import javax.jdo.JDOException;
import javax.jdo.JDOUnsupportedOptionException;
import javax.jdo.ObjectState;
import javax.jdo.PersistenceManager;
import javax.jdo.PersistenceManagerFactory;
import javax.jdo.Query;
import javax.jdo.Transaction;
import javax.jdo.datastore.JDOConnection;
import javax.jdo.datastore.Sequence;
import javax.jdo.listener.InstanceLifecycleListener;
import javax.jdo.spi.PersistenceCapable;

// PM implementation (implements javax.jdo.PersistenceManager):

public class PMImpl implements PersistenceManager {

	private final PMF pmf;
	/**
	 * The store that does the work; it is also handed to the transaction, the extents and the
	 * queries.
	 */
	private final PersistenceContext objectManager;
	private final TransactionImpl transaction;
	/**
	 * Set only after the store closes without error; checked by assertOpen.
	 */
	private boolean closed;
	private boolean multithreaded;
	private boolean ignoreCache;
	/**
	 * The single user object for setUserObject, kept apart from the keyed map below.
	 */
	private Object userObject;
	private final Map userObjects = new HashMap();

	public PMImpl(PMF pmf, PersistenceContext objectManager) {
		this.pmf = pmf;
		this.objectManager = objectManager;
		this.transaction = new TransactionImpl(this, objectManager);
		// Factory settings are copied once here, and the transaction and the two flags below keep
		// these values whatever the factory holds later.
		transaction.optimistic = pmf.getOptimistic();
		transaction.retainValues = pmf.getRetainValues();
		transaction.restoreValues = pmf.getRestoreValues();
		transaction.nontransactionalRead = pmf.getNontransactionalRead();
		transaction.nontransactionalWrite = pmf.getNontransactionalWrite();
		this.multithreaded = pmf.getMultithreaded();
		this.ignoreCache = pmf.getIgnoreCache();
	}

	// Called by enhanced code before an array or second-class field value is read through an
	// index, which bypasses the field accessors.
	public static void makeReady(Object obj) {
		// Null is skipped; any other object goes to the static PersistenceContext hook, so the
		// caller needs no manager instance.
		if (obj != null)
			PersistenceContext.refreshStatic(obj);
	}

	// Called by enhanced code after an array or second-class field value has been changed
	// through an index: the owner becomes dirty.
	public static void makeDirty(Object obj) {
		// Null is skipped; otherwise the static PersistenceContext hook is called, so the caller
		// needs no manager.
		if (obj != null)
			PersistenceContext.markDirtyRecursive(obj);
	}

	public PersistenceContext getStore() {
		return objectManager;
	}

	// ------------------------------------------------------------ state checks

	public synchronized void assertOpen() {
		// A closed manager gives a fatal user exception, unlike the transaction checks below,
		// which give plain user exceptions.
		if (closed)
			throw Logger.newFatalUserException("PersistenceManager is closed");
	}

	public synchronized void assertActiveTransaction() {
		// Openness is checked first, so a closed manager reports that it is closed rather than
		// reporting a transaction state.
		assertOpen();
		// The store, not the TransactionImpl, is asked whether a transaction is running.
		if (!objectManager.isTransactionActive())
			throw Logger.newUserException("Transaction is not active");
	}

	public synchronized void assertNoActiveTransaction() {
		assertOpen();
		if (objectManager.isTransactionActive())
			throw Logger.newUserException("Transaction is already active");
	}

	public synchronized boolean isClosed() {
		return closed;
	}

	public synchronized void close() {
		// Closing twice is a no-op.
		if (closed)
			return;
		// An active transaction must be committed or rolled back first; until then the manager
		// stays open.
		if (objectManager.isTransactionActive())
			throw Logger.newUserException("PersistenceManager with an active transaction cannot be closed");
		try {
			objectManager.close();
		} catch (RuntimeException ex) {
			throw Logger.onError(ex);
		}
		// Reached only if the store closed cleanly. After a failure, closed stays false and close
		// can be called again.
		closed = true;
	}

	/**
	 * Not synchronized; returns the same transaction object every time.
	 */
	public Transaction currentTransaction() {
		assertOpen();
		return transaction;
	}

	// ------------------------------------------------------------ life cycle

	public synchronized <T> T makePersistent(T obj) {
		// Runs before the class check, so a closed manager or a missing transaction is reported
		// first.
		assertActiveTransaction();
		// Objects whose class is not PersistenceCapable are refused before the store sees them.
		if (!(obj instanceof PersistenceCapable))
			throw Logger.newUserException("Class '" + obj.getClass().getName() + "' is not persistence capable", obj);
		try {
			objectManager.makePersistent(obj);
			// The argument itself is returned; no copy is made here.
			return obj;
		} catch (RuntimeException ex) {
			throw Logger.onError(ex);
		}
	}

	public <T> T[] makePersistentAll(T... objs) {
		// Objects before a failing one have already been made persistent and the rest are not
		// processed; the same array is returned.
		for (int i = 0; i < objs.length; i++)
			makePersistent(objs[i]);
		return objs;
	}

	public <T> Collection<T> makePersistentAll(Collection<T> objs) {
		for (Iterator i = objs.iterator(); i.hasNext();)
			makePersistent(i.next());
		return objs;
	}

	public synchronized void deletePersistent(Object obj) {
		assertActiveTransaction();
		try {
			objectManager.deletePersistent(obj);
		} catch (RuntimeException ex) {
			throw Logger.onError(ex);
		}
	}

	public void deletePersistentAll(Object... objs) {
		// Arrays.asList wraps the array without copying, and then each element is deleted under
		// the lock in turn.
		deletePersistentAll(Arrays.asList(objs));
	}

	public void deletePersistentAll(Collection objs) {
		for (Iterator i = objs.iterator(); i.hasNext();)
			deletePersistent(i.next());
	}

	public synchronized void makeTransient(Object obj) {
		// Needs only an open manager, not an active transaction, as do makeTransactional,
		// makeNontransactional, evict, refresh and retrieve.
		assertOpen();
		try {
			objectManager.makeTransient(obj);
		} catch (RuntimeException ex) {
			throw Logger.onError(ex);
		}
	}

	public void makeTransientAll(Object... objs) {
		makeTransientAll(Arrays.asList(objs));
	}

	public void makeTransientAll(Collection objs) {
		for (Iterator i = objs.iterator(); i.hasNext();)
			makeTransient(i.next());
	}

	/**
	 * The fetch-plan flag is ignored here and in the three overloads below, all of which end in
	 * makeTransient(Object).
	 */
	public void makeTransient(Object obj, boolean useFetchPlan) {
		makeTransient(obj);
	}

	public void makeTransientAll(Object[] objs, boolean useFetchPlan) {
		makeTransientAll(objs);
	}

	public void makeTransientAll(boolean useFetchPlan, Object... objs) {
		makeTransientAll(objs);
	}

	public void makeTransientAll(Collection objs, boolean useFetchPlan) {
		makeTransientAll(objs);
	}

	public synchronized void makeTransactional(Object obj) {
		assertOpen();
		try {
			objectManager.makeTransactional(obj);
		} catch (RuntimeException ex) {
			throw Logger.onError(ex);
		}
	}

	public void makeTransactionalAll(Object... objs) {
		makeTransactionalAll(Arrays.asList(objs));
	}

	public void makeTransactionalAll(Collection objs) {
		for (Iterator i = objs.iterator(); i.hasNext();)
			makeTransactional(i.next());
	}

	public synchronized void makeNontransactional(Object obj) {
		assertOpen();
		try {
			objectManager.makeNontransactional(obj, true);
		} catch (RuntimeException ex) {
			throw Logger.onError(ex);
		}
	}

	public void makeNontransactionalAll(Object... objs) {
		makeNontransactionalAll(Arrays.asList(objs));
	}

	public void makeNontransactionalAll(Collection objs) {
		for (Iterator i = objs.iterator(); i.hasNext();)
			makeNontransactional(i.next());
	}

	// ------------------------------------------------------------ cache

	public synchronized void evict(Object obj) {
		assertOpen();
		// There is no try block here, so failures from the store propagate as thrown rather than
		// through Logger.onError.
		objectManager.evict(obj, false);
	}

	public void evictAll(Object... objs) {
		evictAll(Arrays.asList(objs));
	}

	public void evictAll(Collection objs) {
		for (Iterator i = objs.iterator(); i.hasNext();)
			evict(i.next());
	}

	public void evictAll(boolean subclasses, Class cls) {
		// The class and subclass arguments are ignored: the whole cache is evicted.
		evictAll();
	}

	public synchronized void evictAll() {
		assertOpen();
		objectManager.evictAll();
	}

	public synchronized void refresh(Object obj) {
		assertOpen();
		try {
			objectManager.refresh(obj, false);
		} catch (RuntimeException ex) {
			throw Logger.onError(ex);
		}
	}

	public void refreshAll(Object... objs) {
		refreshAll(Arrays.asList(objs));
	}

	public void refreshAll(Collection objs) {
		for (Iterator i = objs.iterator(); i.hasNext();)
			refresh(i.next());
	}

	public synchronized void refreshAll() {
		assertOpen();
		objectManager.refreshAll();
	}

	public void refreshAll(JDOException ex) {
		// Only the exception's own failed object is refreshed. Nested exceptions are not visited,
		// and nothing happens when there is no failed object.
		Object failed = ex.getFailedObject();
		if (failed != null)
			refresh(failed);
	}

	public synchronized void retrieve(Object obj) {
		assertOpen();
		try {
			objectManager.retrieve(obj);
		} catch (RuntimeException ex) {
			throw Logger.onError(ex);
		}
	}

	/**
	 * The fetch-plan flag is ignored here and in every retrieveAll overload that takes one.
	 */
	public void retrieve(Object obj, boolean useFetchPlan) {
		retrieve(obj);
	}

	public void retrieveAll(Collection objs) {
		for (Iterator i = objs.iterator(); i.hasNext();)
			retrieve(i.next());
	}

	public void retrieveAll(Collection objs, boolean useFetchPlan) {
		retrieveAll(objs);
	}

	public void retrieveAll(Object... objs) {
		retrieveAll(Arrays.asList(objs));
	}

	public void retrieveAll(Object[] objs, boolean useFetchPlan) {
		retrieveAll(objs);
	}

	public void retrieveAll(boolean useFetchPlan, Object... objs) {
		retrieveAll(objs);
	}

	// ------------------------------------------------------------ identity

	public synchronized Object getObjectById(Object oid, boolean validate) {
		assertOpen();
		// Rejected here, so a null never reaches the store.
		if (oid == null)
			throw Logger.newUserException("Object ID is null");
		try {
			return objectManager.getObjectById(oid, validate);
		} catch (RuntimeException ex) {
			throw Logger.onError(ex);
		}
	}

	public Object getObjectById(Object oid) {
		return getObjectById(oid, true);
	}

	public <T> T getObjectById(Class<T> cls, Object key) {
		// A key that is not an OID is turned into one through its string form, so key 42 becomes
		// OID.valueOf("42"); this call always requests validation.
		Object obj = getObjectById(key instanceof OID ? key : newObjectIdInstance(cls, key), true);
		// A null result and an object of another class both fail here, with an exception that is
		// not routed through Logger.onError.
		if (!cls.isInstance(obj))
			throw new javax.jdo.JDOObjectNotFoundException("Object #" + key + " is not a " + cls.getName());
		return cls.cast(obj);
	}

	public synchronized Object getObjectId(Object obj) {
		assertOpen();
		return objectManager.getObjectId(obj);
	}

	public Object getTransactionalObjectId(Object obj) {
		return getObjectId(obj);
	}

	public Object newObjectIdInstance(Class cls, Object key) {
		// The class argument is not consulted, and a key that is already an OID is returned as is.
		return (key instanceof OID) ? key : OID.valueOf(String.valueOf(key));
	}

	public Collection getObjectsById(Collection oids, boolean validate) {
		// Results keep the order of the given ids, and the first failing id aborts the whole call.
		List list = new ArrayList(oids.size());
		for (Iterator i = oids.iterator(); i.hasNext();)
			list.add(getObjectById(i.next(), validate));
		return list;
	}

	public Collection getObjectsById(Collection oids) {
		return getObjectsById(oids, true);
	}

	public Object[] getObjectsById(Object[] oids, boolean validate) {
		// The array form goes through the collection form and returns an Object array, not an
		// array of the element type.
		return getObjectsById(Arrays.asList(oids), validate).toArray();
	}

	public Object[] getObjectsById(boolean validate, Object... oids) {
		return getObjectsById(oids, validate);
	}

	public Object[] getObjectsById(Object... oids) {
		return getObjectsById(oids, true);
	}

	public Class getObjectIdClass(Class cls) {
		// Every PersistenceCapable class shares OID as its id class; other classes get null.
		return PersistenceCapable.class.isAssignableFrom(cls) ? OID.class : null;
	}

	// ------------------------------------------------------------ extents and queries

	public <T> Extent<T> getExtent(Class<T> cls, boolean subclasses) {
		assertOpen();
		// The class name is passed along with the class, and the one-argument form sets subclasses
		// to true.
		return new ExtentImpl(this, objectManager, cls, cls.getName(), subclasses);
	}

	public <T> Extent<T> getExtent(Class<T> cls) {
		return getExtent(cls, true);
	}

	public Query newQuery() {
		assertOpen();
		return new QueryImpl(this, objectManager);
	}

	public Query newQuery(Object compiled) {
		assertOpen();
		// Only a QueryImpl serves as a template; any other value is passed on as null.
		return new QueryImpl(this, objectManager, (compiled instanceof QueryImpl) ? (QueryImpl) compiled : null);
	}

	public Query newQuery(String query) {
		// Always throws. Queries are built from a class, an extent or candidates, with a filter
		// set afterwards.
		throw PMF.unsupported("Single-string queries");
	}

	public Query newQuery(String language, Object query) {
		if (language != null && !"javax.jdo.query.JDOQL".equals(language))
			throw PMF.unsupported("Query language " + language);
		// When language is null or JDOQL, query is typed Object, so this calls newQuery(Object)
		// and not the single-string form; a string query therefore ends up passed as a null
		// template.
		return newQuery(query);
	}

	public Query newQuery(Class cls) {
		// Each class-based and extent-based form builds on the plain query and then sets the
		// class, the candidates and the filter in that order.
		Query q = newQuery();
		q.setClass(cls);
		return q;
	}

	public Query newQuery(Extent extent) {
		Query q = newQuery();
		q.setCandidates(extent);
		return q;
	}

	public Query newQuery(Class cls, Collection candidates) {
		Query q = newQuery(cls);
		q.setCandidates(candidates);
		return q;
	}

	public Query newQuery(Class cls, String filter) {
		Query q = newQuery(cls);
		q.setFilter(filter);
		return q;
	}

	public Query newQuery(Class cls, Collection candidates, String filter) {
		Query q = newQuery(cls, candidates);
		q.setFilter(filter);
		return q;
	}

	public Query newQuery(Extent extent, String filter) {
		Query q = newQuery(extent);
		q.setFilter(filter);
		return q;
	}

	public Query newNamedQuery(Class cls, String name) {
		throw PMF.unsupported("Named queries");
	}

	// ------------------------------------------------------------ settings

	public void setUserObject(Object o) {
		userObject = o;
	}

	public Object getUserObject() {
		return userObject;
	}

	public Object putUserObject(Object key, Object value) {
		// Keyed user objects are kept apart from setUserObject; put returns the previous value for
		// the key, or null.
		return userObjects.put(key, value);
	}

	public Object getUserObject(Object key) {
		return userObjects.get(key);
	}

	public Object removeUserObject(Object key) {
		return userObjects.remove(key);
	}

	public PersistenceManagerFactory getPersistenceManagerFactory() {
		return pmf;
	}

	public void setMultithreaded(boolean flag) {
		multithreaded = flag;
	}

	public boolean getMultithreaded() {
		return multithreaded;
	}

	public void setIgnoreCache(boolean flag) {
		ignoreCache = flag;
	}

	public boolean getIgnoreCache() {
		return ignoreCache;
	}

	public Date getServerDate() {
		// Time comes from the local JVM clock; the store is not asked.
		return new Date();
	}

	// Objects are written at commit only:
	public void flush() {
		// Nothing is written early, so the only effect is the active-transaction check.
		assertActiveTransaction();
	}

	public void checkConsistency() {
		// No consistency work is done beyond checking for an active transaction.
		assertActiveTransaction();
	}

	// ------------------------------------------------------------ later JDO versions' members
	// The store has no detaching, fetch plans, sequences, connections, lifecycle listeners or
	// timeouts: those throw JDOUnsupportedOptionException.

	public void setDatastoreReadTimeoutMillis(Integer ms) { throw PMF.unsupported("DatastoreReadTimeoutMillis"); }
	/**
	 * Null, as no timeout can be set.
	 */
	public Integer getDatastoreReadTimeoutMillis() { return null; }
	public void setDatastoreWriteTimeoutMillis(Integer ms) { throw PMF.unsupported("DatastoreWriteTimeoutMillis"); }
	public Integer getDatastoreWriteTimeoutMillis() { return null; }
	public boolean getDetachAllOnCommit() { return false; }
	/**
	 * Setting false matches the fixed value and is accepted silently; only true throws.
	 */
	public void setDetachAllOnCommit(boolean flag) { if (flag) throw PMF.unsupported("DetachAllOnCommit"); }
	public boolean getCopyOnAttach() { return false; }
	public void setCopyOnAttach(boolean flag) { if (flag) throw PMF.unsupported("CopyOnAttach"); }
	public <T> T detachCopy(T obj) { throw PMF.unsupported("detachCopy"); }
	public <T> Collection<T> detachCopyAll(Collection<T> objs) { throw PMF.unsupported("detachCopyAll"); }
	public <T> T[] detachCopyAll(T... objs) { throw PMF.unsupported("detachCopyAll"); }
	public FetchPlan getFetchPlan() { throw PMF.unsupported("getFetchPlan"); }
	public <T> T newInstance(Class<T> cls) { throw PMF.unsupported("newInstance"); }
	public Sequence getSequence(String name) { throw PMF.unsupported("getSequence"); }
	public JDOConnection getDataStoreConnection() { throw PMF.unsupported("getDataStoreConnection"); }
	public void addInstanceLifecycleListener(InstanceLifecycleListener l, Class... classes) { throw PMF.unsupported("addInstanceLifecycleListener"); }
	public void removeInstanceLifecycleListener(InstanceLifecycleListener l) { throw PMF.unsupported("removeInstanceLifecycleListener"); }
	public Set getManagedObjects() { throw PMF.unsupported("getManagedObjects"); }
	public Set getManagedObjects(EnumSet<ObjectState> states) { throw PMF.unsupported("getManagedObjects"); }
	public Set getManagedObjects(Class... classes) { throw PMF.unsupported("getManagedObjects"); }
	public Set getManagedObjects(EnumSet<ObjectState> states, Class... classes) { throw PMF.unsupported("getManagedObjects"); }
	public FetchGroup getFetchGroup(Class cls, String name) { throw PMF.unsupported("getFetchGroup"); }
	public void setProperty(String name, Object value) { throw PMF.unsupported("setProperty"); }
	/**
	 * No properties are exposed, so both calls return empty immutable collections.
	 */
	public Map<String, Object> getProperties() { return Collections.emptyMap(); }
	public Set<String> getSupportedProperties() { return Collections.emptySet(); }
}
