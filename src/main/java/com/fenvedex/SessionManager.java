/*
 * Opens one session on a store. It builds a persistence manager from a URL and credentials, keeps
 * its low-level PersistenceContext, type registry and storage connection, and starts a transaction
 * right away. commit and rollback each start a new transaction afterwards, so a transaction stays
 * open between calls until close rolls it back and closes the manager. A dirty flag tracks unsaved
 * changes made through the explorer.
 */
package com.fenvedex;

import com.fenvedex.jdo.PMF;
import com.fenvedex.jdo.PMImpl;

import java.net.URL;
import java.net.URLClassLoader;
import java.util.List;

import javax.jdo.PersistenceManager;
import javax.jdo.Transaction;

/**
 * Session Manager.
 * 
 */
public final class SessionManager {

	private PMImpl persistenceManager;
	private PersistenceContext store;
	private ClassInfoRegistry metadata;
	private StoreInterface connection;
	private boolean readOnly;
	private boolean dirty;

	public SessionManager(String url, boolean readOnly, String user, String password) {
		try {
			final AppContext formatter = AppContext.getInstance();
			final PMF pmf = new PMF(url);

			pmf.setSSLManager(formatter.buildConnection());
			pmf.setOptimistic(formatter.isShowBrowser());

			persistenceManager = (PMImpl) pmf.getPersistenceManager(user, password);

			// Get the store for low-level manipulations
			store = persistenceManager.getStore();

			store.setEnhancingClassLoader(getClassLoader());

			metadata = store.getTypeRegistry();

			connection = store.getStorage();

			// A transactional storage connection forces the session to read-only.
			this.readOnly = readOnly || connection.isTransactional();

			store.startTransaction();
		} catch (RuntimeException e) {
			// Release the persistence manager if it was already created
			if (persistenceManager != null) {
				// Cleanup runs only for runtime failures, and the original exception is rethrown
				// after it.
				if (persistenceManager.currentTransaction().isActive())
					persistenceManager.currentTransaction().rollback();
				persistenceManager.close();
			}
			throw e;
		}
	}

	private ClassLoader getClassLoader() {
		ClassLoader loader = getClass().getClassLoader();

		List list = AppContext.getInstance().toURLs();
		// Without extra URLs the class's own loader is used; otherwise a new child loader is built
		// on each call.
		if (list.isEmpty())
			return loader;

		URL[] urls = (URL[]) list.toArray(new URL[list.size()]);
		return new URLClassLoader(urls, loader);
	}

	public void refresh() {
		// Update the enhancing class loader of the persistence context:
		store.changeClassLoader(getClassLoader());

		// The cached registry and connection are re-read so they match the store after the loader
		// change.
		metadata = store.getTypeRegistry();
		connection = store.getStorage();
	}

	void close() {
		// Any failure during rollback or close is swallowed, so close never throws.
		try {
			try {
				if (persistenceManager.currentTransaction().isActive())
					persistenceManager.currentTransaction().rollback();
			} finally {
				if (persistenceManager != null)
					persistenceManager.close();
			}
		} catch (Throwable e) {
			// errors on close are ignored
		}
	}

	public void commit() {
		try {
			store.commitTransaction();
			dirty = false;
		} finally {
			// The finally block restarts a transaction even when commit fails, and in that case
			// dirty stays set.
			store.startTransaction();
		}
	}

	public void rollback() {
		store.rollbackTransaction();
		dirty = false;
		// Rollback discards the changes and opens a fresh transaction, just as commit does.
		store.startTransaction();
	}

	boolean usesHybridStore() {
		return connection instanceof ReplicatedConnection;
	}

	boolean isReadOnly() {
		return readOnly;
	}

	//
	//
	// Properties
	//
	//

	public PersistenceManager getPersistenceManager() {
		return persistenceManager;
	}

	public PersistenceContext getStore() {
		return store;
	}

	public ClassInfoRegistry getMetadata() {
		return metadata;
	}

	public StoreInterface getConnection() {
		return connection;
	}

	// The explorer's view of the session:

	public boolean isRemote() {
		// A session counts as remote exactly when its connection is a ReplicatedConnection.
		return usesHybridStore();
	}

	public boolean isWritable() {
		return !readOnly;
	}

	public boolean canUpdate() {
		return !readOnly;
	}

	/** True after a change made through the explorer that is not yet saved. */
	public boolean isDirty() {
		return dirty;
	}

	public void markDirty() {
		dirty = true;
	}

	public void clearDirty() {
		dirty = false;
	}

	public Object getObjectById(Object id, boolean validate) {
		return persistenceManager.getObjectById(id, validate);
	}

	/** The objects of a class (and its subclasses) as stored, for browsing its extent. */
	public QueryResultIterator findCandidates(String className, boolean subclasses) {
		return store.findCandidates(className, subclasses);
	}

	public Transaction getTransaction() {
		return persistenceManager.currentTransaction();
	}
}
